/*
 * Lazily builds one PushDatabaseHelper on the first request and hands that same instance to every
 * later caller. Only the first caller's context is used to build it.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.Context;

public abstract class PushDatabaseFactory {

    private static PushDatabaseHelper mDatabaseHelper = null;

    public static PushDatabaseHelper getDatabaseHelper(Context context) {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new PushDatabaseHelper(context);
        }

        return mDatabaseHelper;
    }
}
