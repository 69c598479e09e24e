/*
 * Shows music playback controls over the lock screen by binding to MediaPlayerService in onCreate
 * and releasing that binding in onDestroy. Clicks go through onClick to helpers that check mBound
 * before calling the service, then set the play/pause icon themselves. While bound, a local
 * "update_track" broadcast refreshes the title, the artist, the icon and whether next/previous are
 * enabled. The window flags added in onAttachedToWindow let the activity appear over the keyguard,
 * wake the screen and keep it on.
 */
package com.ralvelor.britetix.music.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.service.MediaPlayerService;

/**
 * Displays the lock screen and allows the default functions to be used as if
 * the device is unlocked.
 */
public class LockActivity extends Activity implements OnClickListener {

	private static final String TAG = "LockActivity";
	//the controls
	private ImageButton playPauseBtn;
	private ImageButton previousBtn;
	private ImageButton nextBtn;
	private ImageButton unlock;

	private TextView title;
	private TextView artist;
	
	/**
	 * Set in onServiceConnected; only meaningful while mBound is true.
	 */
	protected MediaPlayerService mService;
	protected boolean mBound = false;
	protected ServiceConnection mConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate: "+savedInstanceState);
		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The mask extracts the screen size class: every size below xlarge is locked to portrait,
		// and xlarge screens keep the default orientation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)!=Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


			
		setContentView(R.layout.activity_lock);
		
		playPauseBtn = (ImageButton) findViewById(R.id.lock_playpause);
		previousBtn = (ImageButton) findViewById(R.id.lock_previous);
		nextBtn = (ImageButton) findViewById(R.id.lock_next);
		title = (TextView) findViewById(R.id.title);
		artist = (TextView) findViewById(R.id.artist);
		unlock =(ImageButton) findViewById(R.id.lock_unlock);
		
		playPauseBtn.setOnClickListener(this);
		previousBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		unlock.setOnClickListener(this);
	
		// The connection object must exist before bindService, which is handed mConnection on the
		// next line.
		createServiceConnection();
		Intent audioService = new Intent(this, MediaPlayerService.class);
		bindService(audioService, mConnection, Context.BIND_AUTO_CREATE);
		// Only in-process broadcasts with action "update_track" reach this receiver; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("update_track"));
	}

	/**
	 * Reads title, artist, playing state and queue bounds straight from the service, so callers
	 * must only reach it once mService is set. If no track is loaded, the views keep whatever they
	 * showed before.
	 */
	private void populateDetailsFromTrack() {
		
		if(mService.trackLoaded()){
			//Show track details
			title.setText(mService.getCurrentTrack().getTitle());
			artist.setText(mService.getCurrentTrack().getArtist());
			
			if(mService.isPlaying()){
				playPauseBtn.setImageResource(R.drawable.selector_media_pause);
			}else{
				playPauseBtn.setImageResource(R.drawable.selector_media_play);
			}
			// Enabled state mirrors the service queue, so next/previous are greyed out at either
			// end of it.
			nextBtn.setEnabled(mService.hasNext());
			previousBtn.setEnabled(mService.hasPrevious());
		}
	}

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_track")) {
				Log.d(TAG, "Got update track event");
				// Events that arrive before the connection completes are dropped;
				// onServiceConnected does the first fill instead.
				if (mBound) {
					populateDetailsFromTrack();
					//Make sure the pause icon is shown while playing
					if(mService.isPlaying()){
						playPauseBtn.setImageResource(R.drawable.selector_media_pause);
					}					
					
				}
			}
		}
	};

	@Override
	protected void onDestroy(){
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// The binding made in onCreate is released whether or not the service is connected now.
		unbindService(mConnection);
		mBound = false;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Back is disabled on the lock screen
	}
	
	@Override
	public void onAttachedToWindow() {
	    // Wakes the screen, keeps it on and lets the window show above the keyguard.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	    		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	    		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	@Override
	public void onClick(View v) {
		// Back is swallowed, so the unlock button is the way out: it finishes the activity.
		if(v.getId() == R.id.lock_unlock){
			finish();
		}else if(v.getId() == R.id.lock_playpause){
			togglePlayPause();
		}else if(v.getId() == R.id.lock_next){
			playNext();
		}else if (v.getId() ==R.id.lock_previous){
			playPrevious();
		}
	}
	
	/**
	 * pause() and play() do not check the binding themselves and rely on this guard.
	 */
	private void togglePlayPause(){
		if(!mBound){
			return;
		}
		if(mService.isPlaying()){
			pause();
		}
		else{
			play();
		}
	}

	private void playNext(){
		if(mBound && mService.hasNext()){
			mService.playNext();
			// The icon is set to pause because the service has just been asked to play the next
			// track; the refresh that follows also updates the next/previous enabled state.
			playPauseBtn.setImageResource(R.drawable.selector_media_pause);
			populateDetailsFromTrack();
		}
	}
	
	private void playPrevious(){
		if(mBound && mService.hasPrevious()){
			mService.playPrevious();
			playPauseBtn.setImageResource(R.drawable.selector_media_pause);
			populateDetailsFromTrack();
		}
	}
	
	private void pause(){
				
		mService.pause();
		playPauseBtn.setImageResource(R.drawable.selector_media_play);
	}
	
	private void play(){

		mService.play();
		playPauseBtn.setImageResource(R.drawable.selector_media_pause);
		
	}
	
	/**
	 * Disconnection only clears mBound; the click helpers and the receiver all test mBound before
	 * touching mService.
	 */
	protected void createServiceConnection() {
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBound = false;
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The cast assumes the binder is the service's LocalBinder, i.e. the service runs
				// in this process.
				MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
				mService = binder.getService();
				mBound = true;
				if (mService != null)
					populateDetailsFromTrack();
			}
		};
	}

	
	
}
