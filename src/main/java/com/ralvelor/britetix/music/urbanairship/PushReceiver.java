package com.ralvelor.britetix.music.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the push broadcast; the extra key constants are declared here, but onReceive reads only
 * the action.
 */
public class PushReceiver extends BroadcastReceiver {
	
	public static final String ACTIVITY_NAME_KEY = "activity";
	public static final String EXTRA_MESSAGE_JSON = "message";
	public static final String EXTRA_MESSAGE_ID_KEY = "_uamid";
	public static final String EXTRA_MESSAGE_TITLE = "com.urbanairship.push.ALERT";
	private static final String TAG = PushReceiver.class.getName();
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	// Any exception is only logged, so the receiver never fails the broadcast.
    	try
    	{
    		intent.getAction();
		}
		catch (Exception e)
		{
			Log.d(TAG,e.toString());
		}
    }
	
}
