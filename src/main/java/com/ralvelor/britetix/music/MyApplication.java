/*
 * Application subclass holding one foreground flag that starts false and changes only through
 * setAppInForegroundBooleanValue, so isAppInForeground returns the last value set.
 */
package com.ralvelor.britetix.music;

import android.app.Application;

public class MyApplication extends Application {
	
	private static final String TAG = MyApplication.class.getName();
	
	private boolean mIsAppInForeground = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public boolean isAppInForeground() {
		return mIsAppInForeground;
	}

	public void setAppInForegroundBooleanValue(boolean state) {
		mIsAppInForeground = state;
	}
}
