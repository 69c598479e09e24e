/*
 * Plays an audio file through one of two back ends and exposes a native audio effects chain for
 * it. The constructor picks the back end once: LVAudioPlayer on SDK 18 and later (and on one SDK
 * 16 device model), otherwise the native player from the AEPInterface library. Set ctx and call
 * create() before any effect or playback call, since create() builds the AudioEffects object and,
 * on the decoder path, hands it to LVAudioPlayer. Completion and error events from either back end
 * pass through postEventFromNative to a main-looper handler and then to listeners held in static
 * fields, so every instance shares them.
 */
package com.ralvelor.britetix.music.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays audio either through LVAudioPlayer (decoder path) or through the native AEPInterface
 * player, and routes both kinds of completion and error events to the same static listeners on the
 * main thread.
 */
public class AudioEffectsPlayer implements LVAudioPlayer.OnLVAudioPlayerCompletionListener, LVAudioPlayer.OnLVAudioPlayerErrorListener {

	private static final String TAG = "AudioEffectsPlayer";
    private static final int USE_MEDIACODEC_FROM_ANDROID_LEVEL = 18;

	/**
	 * These are the event codes postEventFromNative receives. Only AEP_PLAYBACK_COMPLETE is
	 * compared by value, and AEP_ERROR is the base added to LVAudioPlayer error codes.
	 */
	private static final int AEP_NOP = 0;
	private static final int AEP_PREPARED = 1;
	private static final int AEP_PLAYBACK_COMPLETE =2;
	private static final int AEP_BUFFERING_UPDATE =3;
	private static final int AEP_SEEK_COMPLETE = 4;
	private static final int AEP_ERROR = 100;
	private static final int AEP_INFO = 200;
	
	public static final int AEP_ERROR_UNKNOWN = 1;
    public static final int AEP_ERROR_SERVER_DIED = 100;

    // Selects the API-level specific native library instead of the generic one
    static boolean bLVVideoPlayer = false;

    public Context ctx;
	private Surface mSurface;
	private AudioEffects ae_handle;
	/**
	 * All instances share this handler, and each constructor replaces it, so events from every
	 * player reach the handler built by the newest instance.
	 */
	private static Handler mEventHandler;
	/**
	 * Static, like the error listener, so a listener set through any instance gets events from all
	 * of them.
	 */
	private static OnAEPCompletionListener mOnAEPCompletionListener;
	private static OnErrorListener mOnErrorListener;
	/**
	 * Stays empty unless the Package constructor runs; create() passes it to nativeLoadLib.
	 */
	private String mCallerPackage = "";
    /**
     * Created only on the decoder path and null on the native path.
     */
    private LVAudioPlayer lvAudioPlayer = null;

	static {
		// bLVVideoPlayer's initializer comes earlier in the class, so it is already false when
		// this block runs and the generic AEPInterface library is loaded.
		if (bLVVideoPlayer) {			
			Log.v(TAG, "Loading android-level compatible AEPInterface library");
			// Maps the SDK level to a library name. For example, SDK 12 falls in the 11 to 13
			// group and loads AEPInterface-13, while 18 and any unlisted level, including those
			// above 18, load AEPInterface-18.
			switch (Build.VERSION.SDK_INT) {
				case 9:
				case 10:
					System.loadLibrary("AEPInterface-10");
					break;
				case 11:
				case 12:
				case 13:
					System.loadLibrary("AEPInterface-13");
					break;
				case 14:
					System.loadLibrary("AEPInterface-14");
					break;
				case 15:
					System.loadLibrary("AEPInterface-15");
					break;
				case 16:
					System.loadLibrary("AEPInterface-16");
					break;
				case 17:
					System.loadLibrary("AEPInterface-17");
					break;
                case USE_MEDIACODEC_FROM_ANDROID_LEVEL:
                    System.loadLibrary("AEPInterface-18");
                    break;
				default:
					System.loadLibrary("AEPInterface-18");
					break;
			}
		} else {
			Log.v(TAG, "Loading libAEPInterface.so");
			System.loadLibrary("AEPInterface");
		}
		mEventHandler = null;
		mOnAEPCompletionListener = null;
		mOnErrorListener = null;
    }
	
	
    public AudioEffectsPlayer() {
        // The decoder path is used on SDK 18 and above, or on SDK 16 when Build.MODEL matches the
        // one model string checked here, ignoring case. The null check keeps equalsIgnoreCase from
        // being called on a missing model.
        if ((Build.VERSION.SDK_INT >= USE_MEDIACODEC_FROM_ANDROID_LEVEL) || ((Build.VERSION.SDK_INT == 16) && (Build.MODEL != null) && Build.MODEL.equalsIgnoreCase("LG-E610"))) {
            mUseMediaCodecDecoder = true;
        }

        // The handler is bound to the main looper, so a player built on a background thread (the
        // now playing screen's next and previous tasks) still delivers its callbacks.
        mEventHandler = new RefreshHandler();
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer = new LVAudioPlayer();
            // Registering this instance sends LVAudioPlayer completions and errors into
            // postEventFromNative, the same path the native player's events take.
            lvAudioPlayer.setOnLVAudioPlayerCompletionListener(this);
            lvAudioPlayer.setOnLVAudioPlayerErrorListener(this);
        }
    }

    /**
     * This initializer runs before either constructor body even though the field is declared after
     * the first one, so the true set in a constructor is not reset.
     */
    private boolean mUseMediaCodecDecoder = false;

    /**
     * Makes the same back-end choice as the no-argument constructor, but also records
     * app.getName() for nativeLoadLib and passes app to LVAudioPlayer.
     */
    public AudioEffectsPlayer(Package app) {
        if ((Build.VERSION.SDK_INT >= USE_MEDIACODEC_FROM_ANDROID_LEVEL) || ((Build.VERSION.SDK_INT == 16) && (Build.MODEL != null) && Build.MODEL.equalsIgnoreCase("LG-E610"))) {
            mUseMediaCodecDecoder = true;
        }

        mEventHandler = new RefreshHandler();
        mCallerPackage = app.getName();
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer = new LVAudioPlayer(app);
            lvAudioPlayer.setOnLVAudioPlayerCompletionListener(this);
            lvAudioPlayer.setOnLVAudioPlayerErrorListener(this);
        }
    }

    /**
     * Every effect method from here to setSSEspkmode forwards to ae_handle, which only create()
     * assigns, so create() must have run first.
     */
    public void unlockEffects(boolean flag){
		ae_handle.nativeUnlockAudioEffects(flag);
	}
	
	public void enableMSR(boolean flag) {
		ae_handle.nativeEnableMSR(flag);
	}
	
	public void setGEQPreset(String PresetName, int[] BandGains){
		ae_handle.setEQPreset(PresetName, BandGains);
	}
	
	public int[] getEQCenterFreq(){
		return ae_handle.getEQCenterFreq();
	}
	
	public int[] getMinMaxGains() {
		return ae_handle.getMinMaxGains();
	}

	public int[] getBandGains(String PresetName){
		return ae_handle.getBandGains(PresetName);
	}
	
	public int getNumBands(){
		return ae_handle.getNumBands();
	}
	
	public String[] getPresetNames(){
		return ae_handle.getPresetNames();
	}
	
	public int[] getMSRParams(boolean getDefaults) {
		return ae_handle.getMSRParams(getDefaults);
	}
	
	public int[] getSLCParams(boolean getDefaults) {
		return ae_handle.getSLCParams(getDefaults);
	}
	
	public int[] getNBParams(boolean getDefaults) {
		return ae_handle.getNBParams(getDefaults);
	}

	public void setDevice(String devName) {
		ae_handle.setDevice(devName);
    }
	
	public int[] getSSEParams()
	{
		return ae_handle.getSSEParams();
	}
	
	public void setSSEParams(int[] ssefilterparams)
	{
		ae_handle.setSSEParams(ssefilterparams);
	}
	
	public void setHFEEnabled(int value) {
    	ae_handle.setHFEEnabled(value);
    }

    public void setHFEDepth(int value) {
    	ae_handle.setHFEDepth(value);
    }

    public void setVolumeEnabled(int flag) {
    	ae_handle.setVolumeEnabled(flag);
    }

    public void setVolumeGain(int gain) {
    	ae_handle.setVolumeGain(gain);
    }
    
    public void setVolumeExtGain(int gain) {
    	ae_handle.setVolumeExtGain(gain);
    }

    public void setVolumeScale(int scale) {
    	ae_handle.setVolumeScale(scale);
    }

    public void setVolumeBalance(int balance) {
    	ae_handle.setVolumeBalance(balance);
    }

    public void setVolumeMute(int value) {
    	ae_handle.setVolumeMute(value);
    }

	public void setNBEnabled(int value) {
		ae_handle.setNBEnabled(value);
    }
    
    public void setNBCutoff(int value) {
    	ae_handle.setNBCutoff(value);
    }
    
    public void setNBBoost(int value) {
    	ae_handle.setNBBoost(value);
    }
    
    public void setNBLevel(int value) {
    	ae_handle.setNBLevel(value);
    }
    
	public void setMSREnabled(int value){
		ae_handle.setMSREnabled(value);
    }
    
    public void setMUPUpmixEnabled(int value){
    	ae_handle.setMUPUpmixEnabled (value);
    }
    
    public void setMSRMaxProfile(int value){
    	ae_handle.setMSRMaxProfile(value);
    }
    
    public void setMSRBrightness(int value){
    	ae_handle.setMSRBrightness(value);
    }
    
    public void setMSRRoomMode(int value){
    	ae_handle.setMSRRoomMode(value);
    }
    
    public void setFadeEnabled(int value){
    	ae_handle.setFadeEnabled(value);
    }
    
    public void setFadeVolume(int value){
    	ae_handle.setFadeVolume(value);
		
	}
    
    public void setFadeTime(int value){
    	ae_handle.setFadeTime(value);
	}
	
	public void setGEQEnabled(int value){
		ae_handle.setGEQEnabled(value);
    }
    
    public void setGEQPreampGain(int gain){
    	ae_handle.setGEQPreampGain(gain);
    }
    
    public void setGEQMaxBoost(int maxboost){
    	ae_handle.setGEQMaxBoost(maxboost);
    }
    
    public void setGEQBandGain(int band, int gain ){
    	ae_handle.setGEQBandGain(band, gain);
    }
	
    public void setSLCEnabled(int value){
    	ae_handle.setSLCEnabled(value);
    }
    
    public void setSLCLevel(int level){
    	ae_handle.setSLCLevel(level);
    }
    
    public void setSLCDepth(int depth){
    	ae_handle.setSLCDepth(depth);
    }
    
    public void setSSEnabled(int value) {
        ae_handle.setSSEnabled(value);
    }
    
    public void setSSEWidth(int value) {
        ae_handle.setSSEWidth(value);
    }
    
    public void setSSEspkmode(int value) {
        ae_handle.setSSEspkmode(value);
    }
    
    /**
     * On the native path, the library is loaded with the SDK level and caller package and the
     * native player is created before AudioEffects is built. On the decoder path no native player
     * is created, but ctx must still be set because AudioEffects is built from it.
     */
    public void create(){
        if (!mUseMediaCodecDecoder) {
            nativeLoadLib(Build.VERSION.SDK_INT, mCallerPackage);
            nativeCreate();
        }
    	ae_handle = new AudioEffects(ctx);
    	ae_handle.enableAudioEffects(true);

        // On the decoder path, LVAudioPlayer gets the same AudioEffects object that the effect
        // methods above configure.
        if (mUseMediaCodecDecoder) {
    	    lvAudioPlayer.setAudioEffectsObject(ae_handle);
        }
    }
    
    /**
     * Always goes to the native side, whichever back end is active. A null holder clears both the
     * stored surface and the native one, and a non-null holder keeps the screen on while its
     * surface is shown.
     */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
		if (holder != null) {
			mSurface = holder.getSurface();
			nativeSetVideoSurface(mSurface);
			holder.setKeepScreenOn(true);
		} else {
			mSurface = null;
			nativeSetVideoSurface(null);
		}
    }
    
    public void setDataSource(String fn, int audiotrack, String decrypt_key) throws IOException {
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.setDataSource(fn);
        } else {
            nativeSetDataSource(fn);
        }

    }
    
    /**
     * start, stop, pause, seekTo, release and reset each test mUseMediaCodecDecoder and call
     * exactly one back end, so the back end chosen in the constructor serves the whole life of the
     * instance.
     */
    public void start(){
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.start();
        } else {
            nativeStart();
        }
    }
    
	public void stop(){
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.stop();
        } else {
            nativeStop();
        }
    }
    
	public void pause() {
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.pause();
        } else {
            nativePause();
        }
    }
    
    public boolean isPlaying() {
        return mUseMediaCodecDecoder ? lvAudioPlayer.isPlaying(): nativeIsPlaying(); 
    }

    /**
     * sec goes unchanged to whichever back end is active.
     */
    public void seekTo(int sec) {
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.seekTo(sec);
        } else {
            nativeSeek(sec);
        }
    }
    
    public int getCurrentPosition() {
        return mUseMediaCodecDecoder ? lvAudioPlayer.getCurrentPosition() : nativeGetCurrentPosition();
    }
    
    public void release() {
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.release();
        } else {
            nativeRelease();
        }
    }
    
    public void reset() {
        if (mUseMediaCodecDecoder) {
            lvAudioPlayer.reset();
        } else {
            nativeReset();
        }
    }

    
    ////////////////////////////
    //// Callback interface ////
    ////////////////////////////
    private static void postEventFromNative(int event) {
   		// Turns a back-end event into a handler message: AEP_PLAYBACK_COMPLETE becomes message 1,
   		// and every other code becomes message 2 with the code in arg1. A decoder error 5 arrives
   		// as 105 and reaches onError as 105. With no handler, the event is dropped.
   		if (event == AEP_PLAYBACK_COMPLETE) {
            	System.out.println("Playback is complete!!!");
              if (mEventHandler != null) {
                  // Sending through the main-looper handler means listeners run on the main
                  // thread, whatever thread raised the event.
                  Message m = mEventHandler.obtainMessage(1);
                  mEventHandler.sendMessage(m);
              }
   		}
   		else
   		{
            System.out.println("Error notification received!!!");
   			if (mEventHandler != null) {
                Message m = mEventHandler.obtainMessage(2, event, 0);
                mEventHandler.sendMessage(m);
            }
   		}
    }
    
    /**
     * Binds to the main looper in its constructor, so it can be built on any thread, even one
     * without a looper of its own.
     */
    class RefreshHandler extends Handler {
		RefreshHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
	    	// The what values 1 and 2 match what postEventFromNative sends. Listeners are
	    	// null-checked, so an event that arrives before a listener is registered is logged and
	    	// dropped.
	    	if (msg.what == 1){
	    		System.out.println("Calling OnAEPCompletion()..\n");
	    		if (mOnAEPCompletionListener != null)
	    			mOnAEPCompletionListener.onAEPCompletion();
	    	}
	    	else if (msg.what == 2){
	    		System.out.println("AEP ErrorCode = " + msg.arg1 );
	            if (mOnErrorListener != null)
            		mOnErrorListener.onError(msg.arg1);
	    	}
		}
    };

    /**
     * Replaces the static listener, so the change applies to every instance.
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

    @Override
    public void onLVAudioPlayerCompletion() {
        postEventFromNative(AEP_PLAYBACK_COMPLETE);
    }

    @Override
    public void onLVAudioPlayerError(int errCode) {
        // Adds AEP_ERROR to the decoder's code, so errCode 2 reaches onError as 102.
        postEventFromNative(AEP_ERROR + errCode);
    }

    ////////////////////////////
    //// Native methods    ////
    ////////////////////////////
    private native void nativeCreate();
    private native void nativePause();
    private native void nativeSeek(int seekTo);
    private native void nativeSetDataSource(String filename) throws IOException;
    private native void nativeStart();
    private native void nativeStop();
    private native void nativeRelease();
    private native void nativeReset();
    private native void nativeLoadLib(int androidVersion, String callerPackage);
    private native void nativeSetVideoSurface(Surface surface);
    /**
     * Public, unlike the other native methods. On the native path, getCurrentPosition and
     * isPlaying return these.
     */
    public        native int  nativeGetCurrentPosition();
    public        native boolean nativeIsPlaying();
}
