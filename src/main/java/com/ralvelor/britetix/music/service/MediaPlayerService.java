/*
 * Runs as a sticky foreground Android service that owns the now-playing queue and drives an
 * AudioEffectsPlayer for normal tracks and a separate DolbyAudioPlayer for Dolby tracks. Callers
 * bind through LocalBinder or use the static reference, then queue tracks. Each queue change that
 * needs sound goes through playTrack, which resets or builds the player, sets the data source,
 * applies EQ, headset and effect settings read from SharedPreferences, and refreshes the
 * notification. Player completion callbacks advance the queue according to the loop mode. State
 * changes reach the UI as local broadcasts and reach remote clients through
 * BritetixSoundRemoteService. The queue is saved to preferences as comma-separated ids on destroy
 * and rebuilt by restorePlaylist.
 */
package com.ralvelor.britetix.music.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.Constants.LoopMode;
import com.ralvelor.britetix.music.Constants.ShuffleMode;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.activities.LockActivity;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.model.EQPreset;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements the player's completion and error callbacks, so the service itself decides what
 * happens at the end of a track and when a load or playback error occurs.
 */
public class MediaPlayerService extends Service implements AudioEffectsPlayer.OnAEPCompletionListener, AudioEffectsPlayer.OnErrorListener{

	/**
	 * An intent with this action makes onStartCommand bring MainActivity to the front before the
	 * preferences are reloaded.
	 */
	public static final String ACTION_LAUNCH = "com.britetix.sound.service.MediaPlayerService.LAUNCH";

	private static final String UUID_EQ = "0bed4300-ddd6-11db-8f34-0002a5d5c51b";
	private static final String TAG = "MediaPlayerService";
	/**
	 * Preferences key that savePlaylist writes and restorePlaylist reads: the track ids followed
	 * by the queue position.
	 */
	private static final String PREF_PLAYLIST = "playlist";

    /**
     * Static handle returned by getReference. It is set in onCreate, onStartCommand and onStart,
     * and cleared in onDestroy or when storage is unavailable, so callers must handle null.
     */
    private static MediaPlayerService mSelfRef = null;
	private DatabaseAdapter mDataAdapter;
	private List<EQPreset> mPresets;
	private EQPreset mSelectedPreset;
	private NotificationManager mNotificationManager;
	/**
	 * Now-playing queue. The queue methods change this one object, except restorePlaylist, which
	 * swaps in a newly built Playlist.
	 */
	private Playlist mPlaylist = new Playlist(Constants.NOW_PLAYING_PLAYLIST);
	private Constants.LoopMode mLoopMode = Constants.LoopMode.OFF;
	private Constants.ShuffleMode mShuffleMode = Constants.ShuffleMode.OFF;
	private MusicLibrary musicLibrary;
	/**
	 * Main player. It is null after release or stopPlayback and is built again by playTrack,
	 * preparePlayer or init.
	 */
	private AudioEffectsPlayer mPlayer;
	/**
	 * Second player used only for Dolby tracks; only playDolbyTrack(Track) creates it.
	 */
	private DolbyAudioPlayer mDolbyPlayer;
	/**
	 * Last device parameter name passed to setDevice; unlockEffects compares it to decide whether
	 * to switch the SS effect.
	 */
	private String headsetString;
	private String[] disallowedMimes;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set once a data source loads successfully; only clearPlaylist clears it again.
	 */
	private boolean hasTrack = false; 
	/**
	 * Set by pause and cleared by play and release. It differs from isPlaying, which asks the
	 * player directly.
	 */
	private boolean paused;
	private boolean hasFocus = true;
	private AudioManager am;
	/**
	 * While set, the next completion callback only clears it instead of advancing the queue.
	 */
	private boolean mIsVideoPlaying = false;
	/**
	 * Recorded on each focus loss so that a later gain restarts playback only if it was actually
	 * running.
	 */
	private boolean wasPlayingBeforeDuck = false; 
	/**
	 * Every loss type, the duckable one included, pauses instead of lowering volume. Every gain
	 * type resumes only when wasPlayingBeforeDuck is set. Each pause or resume is followed by a
	 * toggle broadcast so the UI flips its play/pause control.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
	        	Log.i(TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
	        	hasFocus = false;
	        	// Must be read before the pause below, because pause makes isPlaying false.
	        	wasPlayingBeforeDuck = ( mPlayer == null || !mPlayer.isPlaying() ) ? false : true;
	        	if ( mPlayer != null ) {
	        		mPlayer.pause();
	        	}
	        	sendTogglePlayPauseMessage();
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
	            // Pause playback
	        	Log.i(TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
	        	hasFocus = false;
	        	wasPlayingBeforeDuck = ( mPlayer == null || !mPlayer.isPlaying() ) ? false : true;
	        	if ( mPlayer != null ) {
	        		mPlayer.pause();
	        	}
	        	sendTogglePlayPauseMessage();
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
	            // Resume playback 
	        	Log.i(TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
	        	hasFocus = true;
	        	// A gain with nothing to resume sends no broadcast, so the UI control is left as
	        	// it is.
	        	if ( wasPlayingBeforeDuck ) {
	        		if ( mPlayer != null ) {
	        			mPlayer.start();
	        		}
	        		sendTogglePlayPauseMessage();
	        	}
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ) {
	        	Log.i(TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
	        	hasFocus = true;
	        	if ( wasPlayingBeforeDuck ) {
	        		if ( mPlayer != null ) {
	        			mPlayer.start();
	        		}
	        		sendTogglePlayPauseMessage();
	        	}
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	        	Log.i(TAG,"AUDIOFOCUS_GAIN");
	        	hasFocus = true;
	        	if ( wasPlayingBeforeDuck ) {
	        		if ( mPlayer != null ) {
	        			mPlayer.start();
	        		}
	        		sendTogglePlayPauseMessage();
	        	}
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	        	Log.i(TAG,"AUDIOFOCUS_LOSS");
	        	hasFocus = false;
	        	// A permanent loss that follows a transient one records false here, because the
	        	// player was already paused by the earlier loss.
	        	wasPlayingBeforeDuck = ( mPlayer == null || !mPlayer.isPlaying() ) ? false : true;
	        	if ( mPlayer != null ) {
	        		mPlayer.pause();
	        	}
	        	sendTogglePlayPauseMessage();
	        } 
	    }
	};

	/**
	 * Returns null before the service is created, after it is destroyed, or when storage was
	 * missing at creation.
	 */
	public static MediaPlayerService getReference() {return mSelfRef;}
    
    public boolean hasFocus() {return hasFocus;}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        mSelfRef = this;
        if (intent != null) {
        	String action = intent.getAction();
        	if (action != null && action.equals(ACTION_LAUNCH)) {
        		launchApp();
        	}
        }
        loadPrefs();
        
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    
    /**
     * Maps stored ints to modes. For shuffle, 0 is OFF and any other value is ON. For loop, 0 is
     * OFF, 1 is SONG and anything else is ALL, so 2 and -1 both give ALL. A failed read, such as a
     * value stored with another type, is only printed and keeps the previous modes.
     */
    private void loadPrefs() {
    	try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int shuffleInt = prefs.getInt("shuffle_mode", 0);
			if ( shuffleInt == 0 ) {
				mShuffleMode = ShuffleMode.OFF;
			} else {
				mShuffleMode = ShuffleMode.ON;
			}
			int loopInt = prefs.getInt("loop_mode", 0);
			if ( loopInt == 0 ) {
				mLoopMode = LoopMode.OFF;
			} else if ( loopInt == 1) {
				mLoopMode = LoopMode.SONG;
			} else {
				mLoopMode = LoopMode.ALL;
			}
    	} catch ( Exception e ) {
    		e.printStackTrace();
    	}
    }
    
private void launchApp() {
		// Launch main activity
		Intent newLaunch = new Intent(this, MainActivity.class);
		// NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
		// brings an existing MainActivity forward instead of stacking another copy.
		newLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(newLaunch);		
	}
	
	public void showHeadsetReplugDialog() {
		sendHeadsetReplugMessage();
	}

	/**
	 * Compares the track's MIME type for exact string equality against the resource array that
	 * init loads. The array must already be set, so init has to have run. A track with a null MIME
	 * type never matches.
	 */
	public boolean isDisallowedMime(Track track) {
		boolean disallowed = false;
		for ( int i = 0; i < getDisallowedMimes().length; i++ ) {
			if ( getDisallowedMimes()[i].equals(track.getMimeType()) ) {
				disallowed = true;
				break;
			}
		}
		return disallowed;
	}

	/**
	 * Called from onCreate only when storage is available. The player must exist before setupEQ,
	 * which reads preset names and the band count from it. The package passed in is the service's
	 * own package with the ".service" suffix removed.
	 */
	public void init() {
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		setDisallowedMimes(getResources().getStringArray(R.array.disallowed_mime_types));
    	mPlayer = new AudioEffectsPlayer(Package.getPackage(getClass().getPackage().getName().replace(".service", "")));
    	mPlayer.ctx = getApplicationContext();
    	mPlayer.setOnAEPCompletionListener(this);
    	mPlayer.setOnErrorListener(this);
        mPlayer.create();
        setupEQ();
        getAudioFocus();
        // onDestroy unregisters this receiver only when musicLibrary is set, which onCreate does
        // together with calling init.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Shows the lock screen player when the screen turns off during playback, in builds that
	 * have it. Registered in init, so only when storage is available.
	 */
	private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( isPlaying() && getResources().getBoolean(R.bool.lock_screen) ) {
				Intent lock = new Intent(MediaPlayerService.this, LockActivity.class);
				lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(lock);
			}
		}
	};
	
	/**
	 * Requests long-term focus on the music stream. Only a granted request sets hasFocus and
	 * registers RemoteControlReceiver for media buttons; a denied request leaves hasFocus
	 * unchanged.
	 */
	public void getAudioFocus() {
		int result = am.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            	hasFocus = true;
            	am.registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
            }
	}
	
	private void loseAudioFocus() {
		if ( am != null ) {
			am.abandonAudioFocus(afChangeListener);
		}
	}
	
	/**
	 * Empties the queue, releases both players and then builds a fresh idle player with effects
	 * applied, so later calls find mPlayer non-null.
	 */
	public void clearPlaylist() {
		mPlaylist.clear();
		hasTrack = false;
		release();
		preparePlayer();
	}

	public Playlist getPlaylist() {
		return mPlaylist;
	}

	public AudioEffectsPlayer getAudioEffectsPlayer() {
		return mPlayer;
	}
	
	public Track getCurrentTrack() {
		return mPlaylist.getCurrentTrack();
	}
	
	/**
	 * Chooses pause or play from the player's real state, not from the paused flag, and broadcasts
	 * the toggle before acting.
	 */
	public void togglePlayPause() {
		sendTogglePlayPauseMessage();
		if ( isPlaying() ) {
			pause();
		} else {
			play();
		}
	}
	
	public int getAudioSessionId() {
		return 0;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Remote clients are told the current status even when there is no player to pause.
	 */
	public void pause() {
		if ( mPlayer != null ) {
			mPlayer.pause();
			paused = true;
		}
		
        BritetixSoundRemoteService.publishCurrentStatusToRegisteredClients();	
	}
	
	/**
	 * With no player, this plays the queue's current track from the start through playTrack, which
	 * builds a new player; otherwise it resumes the existing one.
	 */
	public void play() {
		if ( mPlayer != null ) {
			mPlayer.start();
			paused = false;
		} else {
			playCurrentTrack();
		}
		BritetixSoundRemoteService.publishCurrentStatusToRegisteredClients();
	}
	
	/**
	 * The player is released and dropped after stop, so the next play or playTrack builds a new one.
	 */
	public void stopPlayback() {
		if ( mPlayer != null ) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * With loop mode ALL this is always true, even at the end of the queue.
	 */
	public boolean hasNext() {
		return mPlaylist.hasNext() || mLoopMode == LoopMode.ALL;
	}
	
	public boolean hasPrevious() {
		return mPlaylist.hasPrevious() || mLoopMode == LoopMode.ALL;
	}
	
	public void seekTo(int progress) {
		if ( mPlayer != null ) {
			mPlayer.seekTo(progress);
		}
	}
	
	public int getCurrentPosition() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	/**
	 * hasItems is sampled before adding. Adding to an empty queue loads the new track without
	 * starting it, while adding to a non-empty queue leaves playback alone.
	 */
	public void addSongToQueue(long id) {
		Track track = musicLibrary.getTrackById(id);
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.addToEnd(track);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}
	
	public void addSongToQueue(StreamBookmark bookmark) {
		Track track = StreamBookmark.asTrack(bookmark);
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.addToEnd(track);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}
	
	/**
	 * A null or empty album leaves the queue unchanged. On an empty queue, playTrack still runs
	 * with whatever the queue reports as current, and playTrack does nothing for a null track.
	 */
	public void addAlbumToQueue(long albumId) {
		List<Track> tracks = musicLibrary.getAllTracksByAlbum(albumId);
		boolean hasItems = mPlaylist.hasItems();
		if ( tracks != null && tracks.size() > 0 ) {
			mPlaylist.addAllToEnd(tracks);
		}
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}

	public void addTracksToQueue(List<Track> tracks) {
		boolean hasItems = mPlaylist.hasItems();
		if ( tracks != null && tracks.size() > 0 ) {
			mPlaylist.addAllToEnd(tracks);
		}
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}
	
	/**
	 * Inserts after the current entry through the Playlist; only an empty queue triggers loading.
	 */
	public void playSongNext(long id) {
		Track track = musicLibrary.getTrackById(id);
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.insertNext(track);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}
	
	public void playSongNext(StreamBookmark bookmark) {
		Track track = StreamBookmark.asTrack(bookmark);
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.insertNext(track);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}

	/**
	 * Plays whatever the queue reports as current after insertNow, then tells the UI that a new
	 * track is up.
	 */
	public void playSongNow(long id) {
		Track track = musicLibrary.getTrackById(id);
		mPlaylist.insertNow(track);
		playCurrentTrack();
		sendUpdateTrackMessage();
	}
	
	/**
	 * Jumps to queue index pos and plays the track found there.
	 */
	public void playSongNowFromPos(long id, int pos) {
		mPlaylist.setPosition(pos);
		playCurrentTrack();
		sendUpdateTrackMessage();
	}
	
	public void playSongNow(StreamBookmark bookmark) {
		Track track = StreamBookmark.asTrack(bookmark);
		mPlaylist.insertNow(track);
		playCurrentTrack();
		sendUpdateTrackMessage();
	}
	
	public void playAlbumNext(long albumId) {
		List<Track> tracks = musicLibrary.getAllTracksByAlbum(albumId);
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.insertNext(tracks);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}

	public void playTracksNext(List<Track> tracks) {
		boolean hasItems = mPlaylist.hasItems();
		mPlaylist.insertNext(tracks);
		if ( !hasItems ) {
			this.playTrack(getCurrentTrack(), false);
		}
	}

	/**
	 * Unlike playSongNow, this sends no update_track broadcast.
	 */
	public void playAlbumNow(long albumId) {
		List<Track> tracks = musicLibrary.getAllTracksByAlbum(albumId);
		mPlaylist.insertNow(tracks);
		playCurrentTrack();
	}

	public void playTracksNow(List<Track> tracks) {
		mPlaylist.insertNow(tracks);
		playCurrentTrack();
	}
	
	/**
	 * When saveToPlaylist is false, the given list is not used and the existing queue restarts
	 * from index 0.
	 */
	public void playTracksNow(List<Track> tracks, boolean saveToPlaylist) {
		if ( mPlaylist != null ) {
			if ( saveToPlaylist ) {
				mPlaylist.insertNow(tracks);
			}
			mPlaylist.setPosition(0);
			playCurrentTrack();
		}
	}
	
	/**
	 * Same as above, but starts from index pos. Example: with saveToPlaylist false and pos 2, the
	 * third entry of the existing queue plays.
	 */
	public void playTracksNowFromPos(List<Track> tracks, int pos, boolean saveToPlaylist) {
		if ( mPlaylist != null ) {
			if ( saveToPlaylist ) {
				mPlaylist.insertNow(tracks);
			}
			mPlaylist.setPosition(pos);
			playCurrentTrack();
		}
	}

	public LoopMode getLoopMode() {
		return mLoopMode;
	}

	/**
	 * Turns shuffle on and reorders at once, around the current track.
	 */
	public void shufflePlaylistTracks() {
		mShuffleMode = ShuffleMode.ON;
		shuffleTracks();
	}

	/**
	 * Turns shuffle off and restores the sorted order, keeping the current track selected.
	 */
	public void unshufflePlaylistTracks() {
		mShuffleMode = ShuffleMode.OFF;
		unShuffleTracks();
	}
	
	public void setLoopMode(LoopMode loopMode) {
		setLoopMode(loopMode, true);
	}

	/**
	 * Only stores the mode; playNext, hasNext and onAEPCompletion read it later. The analytics
	 * event is logged whether or not a toast is shown.
	 */
	public void setLoopMode(LoopMode loopMode, boolean toastNotify) {
		mLoopMode = loopMode;
		switch ( mLoopMode ) {
			case OFF:
				if ( toastNotify ) {
					Toast t = Toast.makeText(this, R.string.looping_off, Toast.LENGTH_SHORT);
		   			t.setGravity(Gravity.CENTER, 0, 0);
		   			t.show();
		   		}
				FlurryAgent.logEvent(getString(R.string.loop_off));
				break;
			case SONG:
				if ( toastNotify ) {
					Toast t = Toast.makeText(this, R.string.looping_song, Toast.LENGTH_SHORT);
		   			t.setGravity(Gravity.CENTER, 0, 0);
		   			t.show();
				}
	   			FlurryAgent.logEvent(getString(R.string.loop_once));
	   			break;
			case ALL:
				if ( toastNotify ) {
					Toast t = Toast.makeText(this, R.string.looping_playlist, Toast.LENGTH_SHORT);
		   			t.setGravity(Gravity.CENTER, 0, 0);
		   			t.show();
			   	}
	   			FlurryAgent.logEvent(getString(R.string.loop_all));
	   			break;
		}
	}
	
	
	public ShuffleMode getShuffleMode() {
		return mShuffleMode;
	}
	
	/**
	 * The branch depends on the mode held before the call. From OFF the queue is shuffled; from
	 * any other mode it is sorted back. The argument is stored afterwards.
	 */
	public void setShuffleMode(ShuffleMode shuffleMode) {
		if ( mShuffleMode == ShuffleMode.OFF ) {
			shuffleTracks();
			FlurryAgent.logEvent(getString(R.string.shuffle_on));
		}else {
			unShuffleTracks();
			FlurryAgent.logEvent(getString(R.string.shuffle_off));
		}
		mShuffleMode = shuffleMode;
	}
	
	/**
	 * Removes the current track, shuffles the rest and puts it back at index 0, so playback
	 * continues from the same track at position 0. Example: [A,B,C,D] with C current becomes [C,
	 * then A, B, D in random order] at position 0. The edits go through getTracks, so they rely on
	 * it returning the queue's own list. With duplicates, remove drops the first equal entry.
	 */
	private void shuffleTracks() {
		if ( mPlaylist.hasItems() ) {
			Track track = getCurrentTrack();
			mPlaylist.getTracks().remove(getCurrentTrack());
			Collections.shuffle(mPlaylist.getTracks());
			mPlaylist.getTracks().add(0, track);
			mPlaylist.setPosition(0);
			sendUpdateTrackMessage();
		}
	}
	
	/**
	 * Sorts by Track's natural ordering and then finds the current track again by equals. With
	 * duplicates the last match wins; if no match is found, the position keeps its old index.
	 */
	private void unShuffleTracks() {
		if ( mPlaylist.hasItems() ) {
			Track track = getCurrentTrack();
			Collections.sort(mPlaylist.getTracks());
			int i = 0;
			for ( Track song : mPlaylist.getTracks() ) {
				if ( song.equals(track) ) {
					mPlaylist.setPosition(i);
				}
				i++;
			}
			sendUpdateTrackMessage();
		}
	}

	public boolean trackLoaded() {
		return hasTrack;
	}

	/**
	 * Releases the players, replaces the queue and points at the entry whose id matches (the last
	 * match wins). It shuffles if shuffle is on but does not start playback.
	 */
	public void playPlaylistFromTrack(Track track, List<Track> tracks) {
		this.release();
		mPlaylist.clearAndAddAll(tracks);
		int i = 0;
		for ( Track t : mPlaylist.getTracks() ) {
			if ( track.getId() == t.getId() ) {
				mPlaylist.setPosition(i);
			}
			i++;
		}
		if ( mShuffleMode == ShuffleMode.ON ) {
			shuffleTracks();
		}
	}
	
	/**
	 * Same steps as playPlaylistFromTrack, with the album's tracks as the queue and matching by
	 * equals instead of by id.
	 */
	public void playAlbumFromTrack(Track track) {
		this.release();
		
		Log.i(TAG,"playAlbumFromTrack: "+track);
		
		mPlaylist.clearAndAddAll(musicLibrary.getAllTracksByAlbum(track));
		int i = 0;
		for ( Track t : mPlaylist.getTracks() ) {
			if ( track.equals(t) ) {
				mPlaylist.setPosition(i);
			}
			i++;
		}
		if ( mShuffleMode == ShuffleMode.ON ) {
			shuffleTracks();
		}
	}

	/**
	 * Releases both players before the queue is replaced, so the old source stops.
	 */
	public void clearAndAdd(Track track) {
		this.release();
		mPlaylist.clearAndAdd(track);
	}

	/**
	 * At the end of the queue with loop ALL, this wraps to index 0. Without ALL it does nothing
	 * and sends no broadcast. Example: size 3 at position 2 with ALL goes to position 0.
	 */
	public void playNext() {
		if ( mPlaylist.hasNext() || mLoopMode == LoopMode.ALL ) {
			if ( mPlaylist.hasNext() ) {
				playTrack(mPlaylist.getNextTrack());
			} else {
				mPlaylist.setPosition(0);
				playTrack(mPlaylist.getCurrentTrack());
			}
			sendUpdateTrackMessage();
		}
	}

	/**
	 * At the start of the queue with loop ALL, this wraps to the last index. Example: size 3 at
	 * position 0 goes to position 2.
	 */
	public void playPrevious() {
		if ( mPlaylist.hasPrevious() || mLoopMode == LoopMode.ALL ) {
			if ( mPlaylist.hasPrevious() ) {
				playTrack(mPlaylist.getPreviousTrack());
			} else {
				mPlaylist.setPosition(mPlaylist.getSize()-1);
				playTrack(mPlaylist.getCurrentTrack());
			}
			sendUpdateTrackMessage();
		}
	}

	/**
	 * Loads and starts the current track immediately.
	 */
	public void playCurrentTrack() {
		playTrack(mPlaylist.getCurrentTrack());
	}
	
	/**
	 * Loads the track without starting it; used when a restored queue should wait for the user.
	 */
	private void prepareTrack(Track track) {
		playTrack(track, false);
	}

	private void playTrack(Track track) {
		playTrack(track, true);
	}
	
	/**
	 * Leaves an idle player with effects applied. An existing instance is reset and reused;
	 * otherwise a new one is built the same way as in init, but without setupEQ.
	 */
	private void preparePlayer() {
		Log.v(TAG,"in preparePlayer()");
		if (  mPlayer != null ) {
			mPlayer.reset();
		} else {
	    	mPlayer = new AudioEffectsPlayer(Package.getPackage(getClass().getPackage().getName().replace(".service", "")));
	    	mPlayer.ctx = getApplicationContext();
	    	mPlayer.setOnAEPCompletionListener(this);
	    	mPlayer.setOnErrorListener(this);
	        mPlayer.create();
		}
		applyEQAndHeadset();
	}
	
	/**
	 * playOnComplete selects between starting playback right away and only loading the source. Any
	 * Dolby player is stopped first so that only one player outputs sound. A disallowed MIME type
	 * (WMA) and an IOException are reported to listeners; the other exceptions are just logged.
	 */
	private void playTrack(Track track, boolean playOnComplete) {
		if ( track != null ) {			
			Log.d(TAG, "playTrack: "+track);
			if (  mDolbyPlayer != null ) {
				Log.v(TAG,"---------------DolbyPlayer releasing---------");
				mDolbyPlayer.stop();
				mDolbyPlayer.reset();
				mDolbyPlayer.release();
			}
			// Reuses the existing player after reset; otherwise builds one wired to this service's
			// callbacks.
			if (  mPlayer != null ) {
				mPlayer.reset();
			} else {
		    	mPlayer = new AudioEffectsPlayer(Package.getPackage(getClass().getPackage().getName().replace(".service", "")));
		    	mPlayer.ctx = getApplicationContext();
		    	mPlayer.setOnAEPCompletionListener(this);
		    	mPlayer.setOnErrorListener(this);
		        mPlayer.create();
			}
			// Checked after the player is reset, so a rejected track leaves an idle player and
			// hasTrack unchanged.
			if ( isDisallowedMime(track) ) {
				sendErrorMessage("wma");
				return;
			}
			try {
				mPlayer.setDataSource(track.getUri().getPath(), track.getBitRate(), track.getMimeType());
				hasTrack = true;
				// Effects are applied after the source is set and before start, so playback begins
				// with the saved EQ, headset and effect settings.
				applyEQAndHeadset();
				if (playOnComplete) {
					mPlayer.start();
				}
				// The notification text is rebuilt from the new current track, and remote clients
				// get the new status.
				updateNotification();
                BritetixSoundRemoteService.publishCurrentStatusToRegisteredClients();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				sendErrorMessage(null);
			}
		}
	}
	
    private void showForegroundNotification() {
        // Going foreground with this notification keeps the service from being treated as idle
        // background work.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    /**
     * Rebuilt from the current track on every call. Tapping it opens MainActivity, and CLEAR_TOP
     * with SINGLE_TOP reuses an existing instance instead of stacking a new one.
     */
    private Notification createNotification() {
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(buildNotificationString())
                .setSmallIcon(R.drawable.notification_icon);
        // Creates an explicit intent for an Activity in your app
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
        mNotifyBuilder.setContentIntent(pi);
        return mNotifyBuilder.build();
    }

    private void updateNotification() {
		// Uses the same id as startForeground, so it replaces the foreground notification in
		// place.
		mNotificationManager.notify(NOTIFICATION_ID, createNotification());
    }

	/**
	 * Example: artist "<unknown>" and title "Song" give the localized unknown string followed by "
	 * - Song". A null artist is concatenated as "null".
	 */
	private String buildNotificationString() {
		Track track = getCurrentTrack();
		String s;
		if ( track != null ) {
			String artist = track.getArtist();
			if ( artist != null && artist.equals("<unknown>")) {
				artist = getString(R.string.unknown);
			}
			s = artist + " - " + track.getTitle();
		} else {
			s = getString(R.string.notification_msg);
		}
		return s;
	}
	
	/**
	 * Releases and drops the Dolby player; the pause and play methods below do nothing once it is
	 * null.
	 */
	public void stopDolbyTrack() {
		if (  mDolbyPlayer != null ) {
			mDolbyPlayer.release();
			mDolbyPlayer = null;
		}
	}
	
	public void pauseDolbyTrack() {
		if (  mDolbyPlayer != null ) {
			mDolbyPlayer.pause();
		}
	}
	
	public void playDolbyTrack() {
		if (  mDolbyPlayer != null ) {
			mDolbyPlayer.start();
		}
	}
	
	/**
	 * Starting a Dolby track stops the main player and clears the queue, so the two players
	 * never run at the same time.
	 */
	public void playDolbyTrack(Track track ) {
		if ( track != null ) {
			Log.d(TAG, "playDolbyTrack: "+track);
			if (  mPlayer != null ) {
				mPlayer.stop();
				this.clearPlaylist();
				// The mini player shows the queue just cleared; it removes itself on this.
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event_remove_fragment"));
			}
			if (  mDolbyPlayer != null ) {
				mDolbyPlayer.release();
				mDolbyPlayer = null;
			}
			mDolbyPlayer = new DolbyAudioPlayer(Package.getPackage(getClass().getPackage().getName().replace(".service", "")));
			mDolbyPlayer.ctx = getApplicationContext();
			try {
				// Dolby completion only broadcasts its own message; unlike onAEPCompletion, it
				// does not advance the queue.
				mDolbyPlayer.setOnAEPCompletionListener(new DolbyAudioPlayer.OnAEPCompletionListener(){

					@Override
					public void onAEPCompletion() {
						sendDolbyCompletionMsg();
					}
			       
			    });
				// Dolby errors go to the same handler as main-player errors and are reported the
				// same way.
				mDolbyPlayer.setOnErrorListener(new DolbyAudioPlayer.OnErrorListener(){

					@Override
					public void onError(int errorCode) {
						MediaPlayerService.this.onError(errorCode);
					}
			    });
				mDolbyPlayer.create();
				mDolbyPlayer.setDataSource(track.getUri().getPath(), track.getBitRate(), track.getMimeType());
				mDolbyPlayer.start();
			} catch (IllegalArgumentException e) {
				// Every load failure here is reported to listeners, unlike playTrack, which
				// reports only IOException.
				e.printStackTrace();
				sendErrorMessage(null);
			} catch (SecurityException e) {
				e.printStackTrace();
				sendErrorMessage(null);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				sendErrorMessage(null);
			} catch (IOException e) {
				e.printStackTrace();
				sendErrorMessage(null);
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same binder to every client, giving direct access to this service object.
		return mBinder; 
	}

	/**
	 * Goes foreground before anything else. Without storage it broadcasts the problem and runs its
	 * own teardown, leaving no player; musicLibrary stays null, and onDestroy uses that to skip
	 * unregistering the receiver.
	 */
	@Override
    public void onCreate() {
		Log.d(TAG, "onCreate");
		mSelfRef = this;
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
   	 	StorageManager.initialise(getApplicationContext());
   	 	showForegroundNotification();
		
		if ( MainActivity.isStorageAvailable() ) {
			musicLibrary = new MusicLibrary(this);
	    	init();
		} else {
			sendStorageProblemMessage();
		    onDestroy();
			mSelfRef = null;
		}
    }


	@Override
    public void onDestroy() {
		Log.d(TAG, "onDestroy");
        super.onDestroy();
        savePlaylist();
        stopForeground(true);
        release();
        mNotificationManager.cancel(NOTIFICATION_ID);
        loseAudioFocus();
        if ( musicLibrary != null ) {
        	unregisterReceiver(mScreenOffReceiver);
        }
        if ( mDataAdapter != null ) {
        	mDataAdapter.close();
        	mDataAdapter = null;
        }
		mSelfRef = null;
    }
	
	/**
	 * Lets clients bound in the same process fetch the service object itself.
	 */
	public class LocalBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}
	
	/**
	 * Runs restorePlaylist on a background thread, so the preference, library and database reads
	 * happen off the main thread.
	 */
	public class PlaylistRestorer extends AsyncTask<Void, Void, Void> {
		private static final String TAG = "PlaylistRestorer";
		protected Void doInBackground(Void... nothing) {
			Log.i(TAG, "Running PlaylistRestorer");
			restorePlaylist();
			return null;
		}
		protected void onPostExecute(Void nothing) {
			Log.i(TAG, "Finished PlaylistRestorer");
		}
	}

    /**
     * Writes each track id followed by a comma, then the position. Example: ids 5, 9 and -3 at
     * position 1 give "5,9,-3,1", and an empty queue saves "". Negative ids are read back as
     * stream bookmarks. Shuffle is undone first, so the sorted order and its position are what get
     * saved.
     */
    public void savePlaylist() {
        StringBuilder sb = new StringBuilder();
        if ( this.mPlaylist.hasItems() ) {
        	if ( mShuffleMode == ShuffleMode.ON ) {
	    		this.unShuffleTracks();
	    		mShuffleMode = ShuffleMode.OFF;
	    	}
        	for ( Track t : this.mPlaylist.getTracks() ) {
        		sb.append(t.getId());
	            sb.append(",");
        	}
        	sb.append(this.mPlaylist.getPosition());
        }
		Log.v(TAG, "Saving playlist: " + sb.toString());
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(PREF_PLAYLIST, sb.toString());
		editor.commit();
    }
    
    /**
     * Every entry except the last is an id; the last is the position. Negative ids are looked up
     * as stream bookmarks by their absolute value, others in the library map. Ids that resolve to
     * nothing are skipped but still advance x. A malformed number aborts the whole restore and
     * keeps the old queue.
     */
    private void restorePlaylist() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String savedPlaylist = prefs.getString(PREF_PLAYLIST, null);
		Log.v(TAG, "Restoring playlist: " + savedPlaylist);
		if (savedPlaylist != null && !savedPlaylist.equals("")) {
			int x = 0;
	        try {
				Playlist playlist = new Playlist();
		        playlist.setId(Constants.NOW_PLAYING_PLAYLIST);
		    	String[] ids = savedPlaylist.split(",");
		    	Map<Long,Track> allTracksMap = musicLibrary.getAllSongsMap();
		    	List<Track> tracks = new ArrayList<Track>();
		        // Stops one short of the end, because the last entry is the saved position rather
		        // than an id.
		        for ( int i = 0; i < ids.length - 1; i++ ) {
		        	Long id = Long.parseLong(ids[i]);
		        	Track toAdd = null;
		        	if ( id < 0 ) {
		        		id = id * -1;
		        		StreamBookmark bookmark = this.getDataAdapter().getBookmark(id);
		        		if ( bookmark != null ) {
		        			toAdd = StreamBookmark.asTrack(bookmark);
		        		}
		        	} else {
		        		toAdd = allTracksMap.get(id);
		        	}
		        	if ( toAdd != null ) {
		        		toAdd.setOrder(x);
		        		tracks.add(toAdd);
		        	}
		            x++;
		        }
		        playlist.setTracks(tracks);
		        int position = Integer.parseInt(ids[ids.length - 1]);
		        // The saved position counts saved slots, skipped ones too, and each restored track
		        // keeps its slot as its order: the position becomes the number of restored tracks
		        // before that slot, and is checked against the restored list.
		        int slot = position;
		        position = 0;
		        // Example: "5,9,7,2" with id 9 missing keeps 5 at order 0 and 7 at order 2. Slot 2
		        // has one restored track before it, so position 1 points at 7.
		        for ( Track t : tracks ) {
		        	if ( t.getOrder() < slot ) position++;
		        }
		        if (position >= tracks.size())
		        	position = 0;
		        playlist.setPosition(position);
				Log.i(TAG, "Restoring playlist: " + playlist);
		        mPlaylist = playlist;
		        // Loads the current track without starting it, then tells the UI that the queue is
		        // back.
		        prepareTrack(getCurrentTrack());
		        sendPlaylistRestoredMsg();
	        } catch (NumberFormatException nfe) {
	            nfe.printStackTrace();
	        }
		} else {
			// With nothing saved, only an idle player with effects applied is prepared.
			preparePlayer();
		}
    }

    @Override
    public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
		mSelfRef = this;
     }

	@Override
	public void onAEPCompletion() {
		if ( mIsVideoPlaying ) {
			mIsVideoPlaying = false;
		} else {
			BritetixSoundRemoteService.publishCurrentStatusToRegisteredClients();
			
			if ( mLoopMode == LoopMode.SONG ) {	
				playCurrentTrack();
				sendUpdateTrackMessage();
			} else if ( this.hasNext() ) {	
				if ( !mPlaylist.hasNext() && mLoopMode == LoopMode.ALL ) {
					mPlaylist.setPosition(0);
					playCurrentTrack();	
				} else {
					playTrack(mPlaylist.getNextTrack());
				}
				sendUpdateTrackMessage();
			} else if ( mLoopMode == LoopMode.ALL ) {		
				mPlaylist.setPosition(0);
				playCurrentTrack();
				sendUpdateTrackMessage();
			} else {		
				sendCompletionMessage();
			}
		}
	}
	
	/**
	 * Set while a video plays so that its completion is not taken as the end of the current audio
	 * track.
	 */
	public void setVideoPlayingFlag(boolean isVideoPlaying) {
		mIsVideoPlaying = isVideoPlaying;
	}
	
	/**
	 * Resets paused and drops both players; anything that needs sound later relies on playTrack or
	 * preparePlayer to build a new one. The notification is refreshed from the current track.
	 */
	private void release() {
		paused = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;			
		}
		if (  mDolbyPlayer != null ) {
			mDolbyPlayer.release();
			mDolbyPlayer = null;
		}
		updateNotification();
	}

	/**
	 * Remembered even without a player, so unlockEffects can still compare it; the player receives
	 * it only if one exists.
	 */
	public void setDevice(String uuid) {
		Log.v(TAG, "Calling setDevice: " + uuid);
		headsetString = uuid;
		if ( mPlayer != null ) {
			mPlayer.setDevice(uuid);
		}
	}

	/**
	 * Unlike most methods here, these EQ queries call mPlayer without a null check, so they need a
	 * live player.
	 */
	public List<String> getPresetNames() {
		return Arrays.asList(mPlayer.getPresetNames());
	}
	
	public int getEQNumBands() {
		return mPlayer.getNumBands();
	}

	/**
	 * Effects default to on when the preference has never been saved.
	 */
	public boolean getPrefEffectsOn() { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("effects_on", true);
	}
	
	public boolean getPrefEnableMSR() { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("msr_on", true);
	}
	
	public int getEQNumPresets() {
		return mPlayer.getPresetNames().length;
	}

	public List<EQPreset> getEQPresets() {
		return mPresets;
	}
	
	/**
	 * Returns null when no preset has the id CUSTOM.
	 */
	public EQPreset getCustomPreset() {
        EQPreset preset = null;
    	for (EQPreset p : mPresets ) {
    		if ( p.getId().equals("CUSTOM") ) {
    			preset = p;
    			break;
    		}
    	}
    	return preset;
	}
	
	//MSR enable
    private void setMSRParameters(boolean isEffectsOn) {
	
		if ( isEffectsOn == true ) {
			int[] params = mPlayer.getMSRParams(true); 
			Log.d(TAG,"----- setMSRParameters: isEffectsOn ------");
			mPlayer.setMSREnabled(params[0]);
 
		} else {
			Log.d(TAG,"----- setMSRParameters: isEffectsOff ------");	
			mPlayer.setMSREnabled(0);
		}
	}
    
    //NB enable
    private void setNBParameters(boolean isEffectsOn) {
	
		if ( isEffectsOn == true ) {
			int[] params = mPlayer.getNBParams(true); 
			mPlayer.setNBEnabled( params[0]);
		} else {
			mPlayer.setNBEnabled(0);
		}
	}
    
    //SLC enable
    private void setSLCParameters( boolean isEffectsOn, EQPreset eqPreset){
    	if ( isEffectsOn == true ) {
    		if ( eqPreset.getId().equals("CUSTOM")){
    			
    			int[] params = mPlayer.getSLCParams(true);
    			mPlayer.setSLCLevel( params[1] );
    			mPlayer.setSLCDepth( params[2] );
    			mPlayer.setSLCEnabled( params[0] );
            } else {
            	if ( eqPreset.getId().equals("SPEECH")){
            		mPlayer.setSLCEnabled( 1 );
                	mPlayer.setSLCDepth( 1 );
                }
                else{
                	mPlayer.setSLCEnabled( 1 );
                	mPlayer.setSLCDepth( 0 );
                }
    		}
    	} else {
    		mPlayer.setSLCEnabled( 0 );
    	}
    }


	/**
	 * For CUSTOM, the band gains the player reports for that id go through the two-argument
	 * overload; with no player nothing happens, not even the selection. Other presets are selected
	 * by id with null levels, and the effects are reapplied.
	 */
	public void useEQPreset(EQPreset eqPreset) {
		Log.i(TAG, "Using preset: " + eqPreset);
		if ( eqPreset.getId().equals("CUSTOM") ) {
			if ( mPlayer != null ) {
				useEQPreset(eqPreset,mPlayer.getBandGains(eqPreset.getId()));
		    }
		} else {
			mSelectedPreset = eqPreset;
			if ( mPlayer != null ) {
				mPlayer.setGEQPreset(eqPreset.getId(), null);
			}
			unlockEffects(getPrefEffectsOn());
		}
	}

	/**
	 * Stores the selection and passes the levels to the player. Example: levels {3,0,-2} are
	 * logged as "3,0,-2,". Requires mPlayer to be non-null.
	 */
	public void useEQPreset(EQPreset eqPreset, int[] bandLevels) {
		mSelectedPreset = eqPreset;
	   	StringBuilder sb = new StringBuilder();
	   	for ( int i = 0; i < bandLevels.length; i++ ) {
	   		sb.append(bandLevels[i]);
	   		sb.append(",");
	   	}
		Log.i(TAG, "Using preset: " + eqPreset.getId() + " levels: "+sb.toString());
		mPlayer.setGEQPreset(eqPreset.getId(), bandLevels);
		unlockEffects(getPrefEffectsOn());
	}

	public int[] getBandLevels(String id) {
		return mPlayer.getBandGains(id);
	}

	/**
	 * band must be a valid index into the player's center-frequency array.
	 */
	public int getCenterFreq(int band) {
		return mPlayer.getEQCenterFreq()[band];
	}

	/**
	 * Indexes the sorted list; returns null when the list is missing or pos is at or beyond its
	 * size.
	 */
	public EQPreset getEQPresetForPos(int pos) {
		return (mPresets != null && mPresets.size() > pos) ? mPresets.get(pos) : null;
	}

	/**
	 * Builds one EQPreset per player preset name and records its original index with setPos, then
	 * sorts them, so a preset's list index can differ from its pos. The stored eq_preset_pos is
	 * then used as a list index, defaulting to the CUSTOM preset's index. Lookup failures are only
	 * logged.
	 */
	private void setupEQ() {
		int numPresets = getEQNumPresets();
		Log.d(TAG, "num Presets: " + numPresets);
		Log.d(TAG, "num Bands: " + getEQNumBands());
		
		mPresets = new ArrayList<EQPreset>();
    	String[] presetNames = getPresetNames().toArray(new String[getPresetNames().size()]);
    	if ( presetNames != null ) {
			for (int i = 0; i < presetNames.length; i++) {
				EQPreset preset = new EQPreset(presetNames[i], this.getApplicationContext());
				preset.setPos(i);
				mPresets.add(preset);
			}
		}
    	Collections.sort(mPresets);
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int presetPos = prefs.getInt("eq_preset_pos", getCustomPresetPosition());
			mSelectedPreset = getEQPresetForPos(presetPos);
	    } catch (Exception e) {
	    	Log.d(TAG,"------ error in Setting EQPreset -------");
	    	e.printStackTrace();
	    }
	}

	public void enableMSR(boolean isEnabled){
		if ( mPlayer != null ) {
			mPlayer.enableMSR(isEnabled);
		}
	}
	/**
	 * The SS effect is switched only for the two headset names checked here; MSR, NB and SLC are
	 * set for every device. A dolby_on or dolby_off broadcast matches the new state. Nothing
	 * happens without a player.
	 */
	public void unlockEffects(boolean isEnabled) {
		Log.v(TAG, "Unlocking effects: " + isEnabled);
		if ( mPlayer != null ) {
			if ( headsetString != null &&
				( headsetString.equals( "aep_nathan_control_params") ||
			      headsetString.equals( "aep_solemate_nfc_control_params")) 
			   ) {
				mPlayer.setSSEnabled(isEnabled ? 1 : 0);
			 }
	
			this.setMSRParameters(isEnabled);
			this.setNBParameters(isEnabled);
			this.setSLCParameters(isEnabled, mSelectedPreset);
			if ( isEnabled ) {
				FlurryAgent.logEvent(getString(R.string.dolby_on));
				sendDolbyOnMessage();
			} else {
				FlurryAgent.logEvent(getString(R.string.dolby_off));
				sendDolbyOffMessage();
			}
		}
	}

	/**
	 * Maps the stored type to device parameters, applies them and logs the name used.
	 */
	public void setHeadset(int headsetType) {
    	setDevice(getHeadsetString(headsetType));
		FlurryAgent.logEvent(getString(R.string.using_headset) +" "+ getHeadsetString(headsetType));
	}
	
    /**
     * Types without a case, including the -1 that applyEQAndHeadset uses when no headset is saved,
     * fall back to the default parameters, as do 4, 5 and 6.
     */
    public String getHeadsetString(int headsetType) {
    	String device = "aep_default_control_params";
        switch (headsetType) {
        	case 1:
        		device = "aep_revo_wireless_control_params";
        		break;
        	case 2:
        		device = "aep_revo_control_params";
        		break;
        	case 3:
        		device = "aep_vox_control_params";
        		break;
        	case 4:
        		device = "aep_default_control_params";
        		break;
        	case 5:
        		device = "aep_default_control_params";
        		break;
        	case 6:
        		device = "aep_default_control_params";
        		break;
        	case 7:
        		device = "aep_rox_control_params";
        		break;
        	case 8:
        		device = "aep_nathan_control_params";
        		break;
        	case 9:
        		device = "aep_solemate_nfc_control_params";
        		break;
        	case 10:
        		device = "aep_vega_control_params";
        		break;
        	case 11:
        		device = "aep_pulse_wireless_control_params";
        		break;
	    } 
        return device;
    }

	public String[] getDisallowedMimes() {
		return disallowedMimes;
	}

	public void setDisallowedMimes(String[] disallowedMimes) {
		this.disallowedMimes = disallowedMimes;
	}
	
	/**
	 * Selects the preset at the CUSTOM index; with no CUSTOM preset, that index is past the end
	 * and the lookup gives null.
	 */
	public void selectCustomPreset() {
		int presetPos = getCustomPresetPosition();
		useEQPreset(getEQPresetForPos(presetPos));
	}
	
	/**
	 * Reads the saved preset index, headset type and MSR flag and pushes them into mPlayer. Saved
	 * custom levels for the selected preset override it and are applied as the CUSTOM preset.
	 * Example: a selected preset with a saved "eq_custom_" entry plays those levels. The selected
	 * preset must resolve, since its id builds the custom-levels key.
	 */
	private void applyEQAndHeadset() {
		Log.v(TAG,"in applyEQAndHeadset()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int presetPos = prefs.getInt("eq_preset_pos", getCustomPresetPosition());
		int headsetType = prefs.getInt("headset_type", -1);
		boolean msrEnabled = prefs.getBoolean("msr_on", true);
		
		mSelectedPreset = getEQPresetForPos(presetPos);
		
		this.setHeadset(headsetType);
		int[] customLevels = getCustomEQ(mSelectedPreset);
		if ( customLevels != null ) {
			this.useEQPreset(getCustomPreset(), customLevels);
		} else {
			this.useEQPreset(mSelectedPreset);
		}
		// useEQPreset already called this; it runs again here so effects end matching the
		// preference even on the CUSTOM path with no player.
		unlockEffects(getPrefEffectsOn());
		enableMSR(msrEnabled);
		FlurryAgent.logEvent(getString(R.string.using_preset) +" "+ mSelectedPreset.getName());
	}

	/**
	 * Index of CUSTOM in the sorted list. With no CUSTOM preset this returns the list size, and
	 * with no list it returns 0.
	 */
	public int getCustomPresetPosition() {
		int pos = 0;
		if ( mPresets != null  ) {
			for ( EQPreset preset : mPresets ) {
				if ( preset.getId().equals("CUSTOM") ) {
					break;
				}
				pos++;
			}
		}
		return pos;
	}

	/**
	 * Removes the saved levels, so getCustomEQ returns null and the preset plays with its own
	 * values.
	 */
	public void clearCustomEQ(EQPreset eqPreset) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("eq_custom_"+eqPreset.getId());
		editor.commit();
		Log.i(TAG, "Clearing custom eq: " + "eq_custom_"+eqPreset.getId());
	}

	/**
	 * Saved under "eq_custom_" plus the preset id, in the format Utils.getBandLevelsString
	 * produces.
	 */
	public void saveCustomEQ(EQPreset eqPreset, int[] bandLevels) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String customEQString = Utils.getBandLevelsString(bandLevels);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eq_custom_"+eqPreset.getId(), customEQString);
		editor.commit();
		Log.i(TAG, "Saving custom eq: " + "eq_custom_"+eqPreset.getId() + ":  " + customEQString );
	}

	/**
	 * Returns null when nothing is saved or when Utils.getBandLevelsFromString gives null. The
	 * loop below only builds a log line.
	 */
	public int[] getCustomEQ(EQPreset eqPreset) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String customEQString = prefs.getString("eq_custom_"+eqPreset.getId(), null);
		int[] levels = null;
		Log.i(TAG, "Got custom eq String: " + "eq_custom_"+eqPreset.getId() + ": " + customEQString);
		if ( customEQString != null ) {
			levels = Utils.getBandLevelsFromString(customEQString);
		}
		if ( levels != null ) {
		   	StringBuilder sb = new StringBuilder();
		   	for ( int i = 0; i < levels.length; i++ ) {
		   		sb.append(levels[i]);
		   		sb.append(",");
		   	}
			Log.i(TAG, "Got custom eq: " + "eq_custom_"+eqPreset.getId() + ": " + sb.toString());
		}
		return levels;
	}

	private void sendStorageProblemMessage() {
		 Log.d(TAG, "Broadcasting storage problem message");
		 Intent intent = new Intent("storage_problem");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendDolbyOnMessage() {
		 Log.d(TAG, "Broadcasting dolby on message");
		 Intent intent = new Intent("dolby_on");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendDolbyOffMessage() {
		 Log.d(TAG, "Broadcasting dolby off message");
		 Intent intent = new Intent("dolby_off");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * mime is "wma" for a rejected type and null for load and player errors; receivers read it
	 * from the "mime" extra.
	 */
	private void sendErrorMessage(String mime) {
		 Log.d(TAG, "Broadcasting error message");
		 Intent intent = new Intent("track_errored");
		 intent.putExtra("mime", mime);
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void sendUpdateTrackMessage() {
		 Log.d(TAG, "Broadcasting new track message");
		 Intent intent = new Intent("update_track");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendCompletionMessage() {
		 Log.d(TAG, "Broadcasting completion message");
		 Intent intent = new Intent("play_finished");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendDolbyCompletionMsg() {
		 Log.d(TAG, "Broadcasting dolby completion message");
		 Intent intent = new Intent("dolby_play_finished");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Also sent by the focus listener, so the UI follows pauses and resumes that the user did not
	 * trigger.
	 */
	public void sendTogglePlayPauseMessage() {
		 Log.d(TAG, "Broadcasting toggle play/pause message");
		 Intent intent = new Intent("toggle_play_pause");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
		
	public void sendNextMessage() {
		 Log.d(TAG, "Broadcasting next message");
		 Intent intent = new Intent("next");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void sendPrevMessage() {
		 Log.d(TAG, "Broadcasting next message");
		 Intent intent = new Intent("prev");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void sendPlaylistRestoredMsg() {
		 Log.d(TAG, "Broadcasting playlist restored message");
		 Intent intent = new Intent("playlist_restored");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendHeadsetReplugMessage() {
		 Log.d(TAG, "Broadcasting headset replug message");
		 Intent intent = new Intent("replug_headset");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Opens the adapter on first use and keeps it; onDestroy closes it and clears the field.
	 */
	public DatabaseAdapter getDataAdapter() {
		if ( mDataAdapter == null ) {
			mDataAdapter = new DatabaseAdapter(this);
			mDataAdapter.open();
    	}
		return mDataAdapter;
	}
	
	/**
	 * Shared by startForeground, notify and cancel, so all three act on the same notification.
	 */
	private static final int NOTIFICATION_ID = 1337;

	@Override
	public void onError(int errorCode) {
		sendErrorMessage(null);
	}

}
