/*
 * Declares an empty FragmentActivity subclass that adds no behaviour of its own.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.support.v4.app.FragmentActivity;

public class MessageActivity extends FragmentActivity {

}
