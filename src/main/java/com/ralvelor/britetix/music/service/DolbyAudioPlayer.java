/*
 * Wraps a native player from the dm3plus library, which is loaded when the class is first used.
 * Call create() first: it loads the native side with the SDK level and creates the player, and
 * every other method forwards straight to a native call. Native events go through
 * postEventFromNative to a handler and then to listeners, all kept in static fields that every
 * instance shares.
 */
package com.ralvelor.britetix.music.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class DolbyAudioPlayer {

	private static final String TAG = "DolbyAudioPlayer";

	/**
	 * postEventFromNative acts only on DAP_PLAYBACK_COMPLETE and DAP_ERROR.
	 */
	private static final int DAP_NOP = 0;
	private static final int DAP_PREPARED = 1;
	private static final int DAP_PLAYBACK_COMPLETE =2;
	private static final int DAP_BUFFERING_UPDATE =3;
	private static final int DAP_SEEK_COMPLETE = 4;
	private static final int DAP_ERROR = 100;
	private static final int DAP_INFO = 200;
	
	public static final int AEP_ERROR_UNKNOWN = 1;
    public static final int AEP_ERROR_SERVER_DIED = 100;

    public Context ctx;
	/**
	 * Each constructor replaces this handler, so the newest instance's handler receives events for
	 * all instances.
	 */
	private static Handler mEventHandler;
	private static OnAEPCompletionListener mOnAEPCompletionListener;
	private static OnErrorListener mOnErrorListener;
	private String mCallerPackage = "";

	static {
		System.loadLibrary("dm3plus");
	}
	
    /**
     * RefreshHandler uses Handler's no-argument constructor, which binds to the creating thread's
     * looper. The player must therefore be built on a thread that has a looper, and callbacks run
     * on that thread.
     */
    public DolbyAudioPlayer() {
        // Default version
        mEventHandler =new RefreshHandler();
    }
	
	public DolbyAudioPlayer(Package app) {
		mEventHandler = new RefreshHandler();
		mCallerPackage = app.getName();		
	}

   
    public void create(){
    	// Build.VERSION.SDK holds the SDK level as a string. Integer.valueOf parses it, for
    	// example "17" to 17, and the result is unboxed for nativeLoadLib. A non-numeric string
    	// would throw NumberFormatException.
    	nativeLoadLib(Integer.valueOf(Build.VERSION.SDK));
        nativeCreate();
    }
    
    public void setDataSource(String fn, int audiotrack, String decrypt_key) throws IOException {
        nativeSetDataSource(fn);
    }
    
    public void start(){
        nativeStart();
    }
    
	public void stop(){
        nativeStop();
    }

	public void pause(){
        nativePause();
    }

    public void release(){
        nativeRelease();
    }
    
    public void reset(){
        nativeReset();
    }
    
    /**
     * Code 2 (complete) becomes message 1; an error (100) becomes message 2 with the code in
     * arg1. The other events (prepared, buffering, seek complete, info) are no errors and are dropped.
     */
    private static void postEventFromNative(final int event) {
    	System.out.println("Hello..We have done it finally!!!");
    	if (event == DAP_PLAYBACK_COMPLETE) {
              if (mEventHandler != null) {
                  Message m = mEventHandler.obtainMessage(1);
                  mEventHandler.sendMessage(m);
              }
   		}
   		else if (event == DAP_ERROR)
   		{   			
   			if (mEventHandler != null) {
                Message m = mEventHandler.obtainMessage(2, event, 0);
                mEventHandler.sendMessage(m);
            }
   		}
    }
    
    class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
	    	// Listeners are called without a null check, so both must be registered before the
	    	// first completion or error message is handled.
	    	if (msg.what == 1){
	    		System.out.println("Calling OnAEPCompletion()..\n");
	    			mOnAEPCompletionListener.onAEPCompletion();
	    	}
	    	else if (msg.what == 2){
		    	mOnErrorListener.onError(msg.arg1); // msg.arg1 has the error code	
	    	}
		}
    };

    /**
     * Static field, so a listener set on any instance receives events from every instance.
     */
    public void setOnAEPCompletionListener(OnAEPCompletionListener listener)
    {
    	mOnAEPCompletionListener =listener;
    }
    
    public interface OnAEPCompletionListener {
    	void onAEPCompletion();
    }
    
    public void setOnErrorListener(OnErrorListener listener)
    {
    	mOnErrorListener =listener;
    }
    
    public interface OnErrorListener {
    	void onError(int errorCode);
    }


    ////////////////////////////
    //// Native methods    ////
    ////////////////////////////
    private native void nativeCreate();
    private native void nativePause();
    private native void nativeSetDataSource(String filename) throws IOException;
    private native void nativeStart();
    private native void nativeStop();
    private native void nativeRelease();
    private native void nativeReset();
    private native void nativeLoadLib(int androidVersion);
}
