package com.ralvelor.britetix.music.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvelor.britetix.music.Constants;

/**
 * Receives the push broadcast (the action the manifest declares for it), keeps the message that its
 * extras hold in the inbox and has the unread count redrawn.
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
    		PushMessage message = new PushMessage();
    		message.setMessageId(intent.getStringExtra(EXTRA_MESSAGE_ID_KEY));
    		message.setTitle(intent.getStringExtra(EXTRA_MESSAGE_TITLE));
    		message.setContent(intent.getStringExtra(EXTRA_MESSAGE_JSON));
    		message.setSentDateInMs(System.currentTimeMillis());
    		PushDatabaseFactory.getDatabaseHelper(context.getApplicationContext()).storeToDatabase(message);
    		context.sendBroadcast(new Intent(Constants.EVENT_UPDATE_MESSAGE_COUNT));
		}
		catch (Exception e)
		{
			Log.d(TAG,e.toString());
		}
    }
	
}
