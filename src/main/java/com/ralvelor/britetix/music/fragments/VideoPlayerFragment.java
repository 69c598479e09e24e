/*
 * Plays a bookmark's locally stored video file in a MediaPlayer drawn on a SurfaceView, under a
 * tappable overlay with play/pause, effects, equalizer, next/previous and a seek bar that hides
 * itself four seconds after the last interaction. Each player action is mirrored on the activity's
 * service (clearAndAdd, play, pause, seekTo and the video playing flag), and the local broadcasts
 * "toggle_play_pause", "next" and "prev" drive the same paths from outside. Moving to another
 * bookmark resets the player and either sets the file directly or, when the bookmark needs a
 * refresh, runs YoutubeExtractor, then YoutubeDownloader, then polls the download once a second
 * before playing. Surface and video size callbacks feed setDisplayModeFit, which sizes the surface
 * to keep the stream's aspect ratio.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.YoutubeExtractionResult;
import com.ralvelor.britetix.music.util.Download;
import com.ralvelor.britetix.music.util.Utils;
import com.ralvelor.britetix.music.util.YoutubeDownloader;
import com.ralvelor.britetix.music.util.YoutubeExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Fragment that plays a bookmarked video from the file system using an internal
 * video player.
 */
public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, YoutubeDownloader.YoutubeDownloaderResponse,
		YoutubeExtractor.YoutubeExtractorResponse, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	private static final String TAG = "VideoPlayerFragment";
	/**
	 * The one player reused for every bookmark: checkRefreshNeeded resets it before a new data
	 * source is set, and onDestroy releases it.
	 */
	private MediaPlayer mp = new MediaPlayer();
	/**
	 * Index of the current bookmark in bookmarks, found by id in onCreate and moved by
	 * playNext/playPrev; those two don't check bounds, so the receiver tests hasNext/hasPrev first
	 * and drawUi disables the buttons at either end.
	 */
	private int pos = 0;
	private AudioManager mAudioManager;
	/**
	 * Music stream level to restore after the mute in onCreate; onKeyUp and onKeyDown update it,
	 * so a volume change made during playback survives the next restore.
	 */
	private int currentVol = 0;
	private List<StreamBookmark> bookmarks;
	/**
	 * Set by any pause from the button or a broadcast; onResume restarts the service only while
	 * this is false, so a paused video stays paused after the screen returns.
	 */
	private boolean wasPaused = false;

	private SurfaceView surface;
	private ImageButton playPauseBtn;
	private ImageButton expandDeflateBtn;
	private ImageView dolby;
	private ImageButton eq;
	private SeekBar progressSeek;
	private TextView timeCompleteTxt;
	private TextView timeLeftTxt;
	private ImageButton next;
	private ImageButton prev;
	private LinearLayout timeSeekLayout;
	/**
	 * Kept in step by showOverlay/removeOverlay so onConfigurationChanged can rebuild the overlay
	 * in the same state.
	 */
	private boolean mIsOverlayShown = false;
	private View mMainView = null;
	private LinearLayout downloadProgressLayer;
	private ProgressBar downloadProgress;
	private SurfaceHolder surfaceHolder;

	private int mSeekPos = -1; // position handed back when switching over to
								// audio only mode
	private boolean mHandOverSeekDone = false;
	/**
	 * Created lazily by startProgressUpdate and then only cancelled and restarted, never replaced.
	 */
	private ProgressTimer mProgressTimer;
	private Handler removeOverlayHandler;
	/**
	 * Posts progressCheckTask while a refreshed bookmark downloads.
	 */
	private Handler progressHandler;
	private StreamBookmark bookmark;

	/**
	 * Stream size comes from onVideoSizeChanged and holder size from surfaceChanged or the surface
	 * frame; both pairs are read by setDisplayModeFit. Until the first size callback the stream is
	 * 0x0, which matches none of its branches, so the layout is left alone.
	 */
	private int mStreamHeight;
	private int mStreamWidth;
	private int mHolderHeight;
	private int mHolderWidth;

	/**
	 * Only stores the bookmark; the player, views and lists are set up in onCreate and
	 * onCreateView.
	 */
	public VideoPlayerFragment(StreamBookmark bookmark) {
		super();
		this.bookmark = bookmark;
	}

	/**
	 * set position (in ms) in stream to start from and to hand back when
	 * switching to audio only mode
	 * 
	 * @param seekPos
	 */
	public void setSeekPos(int seekPos) {
		this.mSeekPos = seekPos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_player, container, false);
		surface = (SurfaceView) view.findViewById(R.id.surface_view);
		timeSeekLayout = (LinearLayout) view.findViewById(R.id.time_seek_layout);

		playPauseBtn = (ImageButton) view.findViewById(R.id.img_btn_play_pause);
		progressSeek = (SeekBar) view.findViewById(R.id.seek_bar_time);
		timeCompleteTxt = (TextView) view.findViewById(R.id.txt_video_time_complete);
		timeLeftTxt = (TextView) view.findViewById(R.id.txt_video_time_left);
		dolby = (ImageView) view.findViewById(R.id.img_btn_dolby);
		eq = (ImageButton) view.findViewById(R.id.img_btn_eq);
		next = (ImageButton) view.findViewById(R.id.img_btn_next);
		prev = (ImageButton) view.findViewById(R.id.img_btn_prev);
		expandDeflateBtn = (ImageButton) view.findViewById(R.id.img_btn_expand_deflate);
		downloadProgressLayer = (LinearLayout) view.findViewById(R.id.download_progress_view);
		downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);

		// surfaceCreated then attaches the player's display, and surfaceChanged triggers the first
		// resize.
		surface.getHolder().addCallback(this);
		// Older platform versions need push buffers for a surface that shows video; newer ones
		// ignore this call.
		surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mp.setOnCompletionListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnVideoSizeChangedListener(this);

		// Outside Android 3.x the file is set and prepared here; on 3.x surfaceCreated does it
		// instead with the opposite check, so either way the source is set once at startup.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setDataSource(bookmark);
		}

		// The service gets the same bookmark as a track so its play, pause and seek calls follow
		// the video.
		mActivity.getService().clearAndAdd(StreamBookmark.asTrack(bookmark));

		if (mActivity.isPrefEffectsOn()) {
			dolby.setImageResource(R.drawable.video_dolby_on);
		}
		else {
			dolby.setImageResource(R.drawable.video_dolby_off);
		}
		// Only ACTION_DOWN toggles the overlay; returning true consumes the whole gesture, so one
		// tap toggles exactly once.
		surface.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleOverlay();
				}
				return true;
			}
		});
		expandDeflateBtn.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		dolby.setOnClickListener(this);
		eq.setOnClickListener(this);
		next.setOnClickListener(this);
		prev.setOnClickListener(this);
		// The first call creates the timer, whose constructor starts it.
		startProgressUpdate();
		mMainView = view;
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance, with its MediaPlayer, survives configuration changes: onCreate
		// and onDestroy run once while the view is rebuilt.
		setRetainInstance(true);
		removeOverlayHandler = new Handler();
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The music stream is muted while the video prepares and seeks; onSeekComplete, or a data
		// source that can't be set, restores currentVol, so the saved level must be read before
		// this line.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		// Loaded once; next and previous walk this list by pos.
		bookmarks = mActivity.getDataAdapter().getAllBookmarks();

		// Linear search by id: if the bookmark is the third entry, pos stops at 2; with no match
		// pos ends equal to the list size.
		for (StreamBookmark sb : bookmarks) {
			if (bookmark.getId() == sb.getId()) {
				break;
			}
			pos++;
		}
		Log.d(TAG, "Found position: " + pos);

		progressHandler = new Handler();
		// One receiver is registered for all three actions, so the single unregister in onDestroy
		// removes every registration.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("toggle_play_pause"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("next"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("prev"));

		// Schedules the first hide of the overlay in four seconds.
		startRemoveOverlay();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged: " + newConfig);

		// Landscape lets the surface fill its parent; portrait leaves the size to
		// setDisplayModeFit and instead flips the overlay after 250 ms, ending in its current
		// state, so the layout is redone.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			surface.setLayoutParams(lp);
			Log.d(TAG, "Setting WxH to MATCH_PARENT");
		}
		else {
			try {
				if (mIsOverlayShown) {
					refreshOverlay(250, true);
				}
				else {
					refreshOverlay(250, false);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onResume() {
		super.onResume();

		// Also runs on the first resume after creation, where the player's position is still 0
		// until it has prepared.
		if (!wasPaused) {
			mActivity.getService().play();
			mActivity.getService().seekTo(mp.getCurrentPosition());
		}
		startProgressUpdate();
	}

	public void onPause() {
		super.onPause();
		// Pauses the service, returns orientation control to the activity and stops the per-second
		// updates; onResume reverses the first and last of these.
		mActivity.getService().pause();
		mActivity.setOrientation();
		stopProgressUpdate();
	}

	/**
	 * Set orientation to sensor
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Lets the video rotate with the device in every direction while shown; onPause hands
		// orientation back through setOrientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	public void onDestroy() {
		super.onDestroy();
		// Clears the video flag, drops all three broadcast registrations and releases the player,
		// which can't be used after this.
		mActivity.getService().setVideoPlayingFlag(false);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		mp.release();
	}


	/**
	 * This allows 'back' to take the user back to audio only mode
	 */
	@Override
	public boolean onBackPressed() {
		// Sends back the hand-over position from setSeekPos, not the current playback position;
		// with no hand-over nothing is sent, and true is returned in both cases.
		if (mSeekPos != -1) {
			Intent intent = new Intent("com.ralvelor.britetix.sound.EVENT_SWITCH_TO_AUDIO_ONLY");
			intent.putExtra("com.ralvelor.britetix.sound.EXTRA_CUR_POS", mSeekPos);
			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
			mActivity.showNowPlayingFragmentOnLargeScreens();
		}
		return true;
	}

	/**
	 * Sets up the seek bar and the next/previous buttons for the current bookmark
	 */
	private void drawUi() {
		// Bookmark duration in milliseconds, cast to int, becomes the seek bar range; called from
		// onPrepared and after each bookmark change.
		progressSeek.setMax((int) bookmark.getDurationMilliseconds());
		progressSeek.setEnabled(true);
		progressSeek.setOnSeekBarChangeListener(this);
		next.setEnabled(hasNext());
		next.setClickable(hasNext());
		prev.setEnabled(hasPrev());
		prev.setClickable(hasPrev());
	}

	private void playNext() {
		// The bookmark must be replaced before checkRefreshNeeded, which reads it to choose
		// between playing the file and refreshing it.
		pos++;
		bookmark = bookmarks.get(pos);
		checkRefreshNeeded();
		mActivity.getService().setVideoPlayingFlag(true);
	}

	private void playPrev() {
		pos--;
		bookmark = bookmarks.get(pos);
		checkRefreshNeeded();
		mActivity.getService().setVideoPlayingFlag(true);
	}

	/**
	 * Checks if a track needs to be refreshed before allowing to carry on
	 */
	private void checkRefreshNeeded() {
		// reset returns the player to its idle state, which setDataSource needs before a new
		// source can be set.
		mp.reset();
		mActivity.getService().pause();
		// Stays disabled until playback starts, either below or in checkProgress after a download
		// succeeds.
		playPauseBtn.setEnabled(false);
		// Refresh path: the extractor calls processExtraction, which starts YoutubeDownloader,
		// whose processDownload starts the polling in checkProgress.
		if (getResources().getBoolean(R.bool.expire_youtube_cache) && bookmark.needsRefresh()) {
			Log.e(TAG, "Bookmark needs a refresh");
			// checkProgress sets the surface back to transparent once the download has succeeded.
			surface.setBackgroundColor(Color.BLACK);
			downloadProgressLayer.setVisibility(View.VISIBLE);
			YoutubeExtractor extractor = new YoutubeExtractor(mActivity, bookmark, this);
			extractor.execute();
		}
		else {
			setDataSource(bookmark);
			mActivity.getService().clearAndAdd(StreamBookmark.asTrack(bookmark));
			mActivity.getService().play();
			startProgressUpdate();
			playPauseBtn.setImageResource(R.drawable.video_pause);
			playPauseBtn.setEnabled(true);
		}
		// Runs on both paths, so the seek range and the next/previous buttons match the new
		// bookmark at once.
		drawUi();
	}

	/**
	 * Sets the bookmark's file on the file system as data source and prepares
	 * the player asynchronously.
	 * 
	 * @param bookmark
	 */
	private void setDataSource(StreamBookmark bookmark) {
		try {
			// Passes the file descriptor rather than a path; closing the stream after the call is
			// allowed, as MediaPlayer does not need the caller's descriptor to stay open.
			FileInputStream fi = new FileInputStream(new File(StorageManager.getInstance().getBookmarkPath(bookmark)));
			mp.setDataSource(fi.getFD());
			// Preparation is asynchronous; onPrepared starts playback and the seek that restores
			// the volume.
			mp.prepareAsync();
			fi.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
		}
		catch (IOException e) {
			e.printStackTrace();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
		}
	}

	/**
	 * Check if there is a next element at all
	 * 
	 * @return true if the list has a next item available
	 */
	private boolean hasNext() {
		// With three bookmarks, pos 1 gives true and pos 2 gives false.
		return ((pos + 1) < bookmarks.size());
	}

	/**
	 * Check if there is a previous element
	 * 
	 * @return true if the list has an element available before current position
	 */
	private boolean hasPrev() {
		return (pos > 0);
	}

	/**
	 * Remove the overlay after four seconds
	 */
	private void startRemoveOverlay() {
		Log.d(TAG, "Posting removeOverlayTask");
		// Removing the pending task first makes repeated taps restart the four-second count
		// instead of stacking hides.
		removeOverlayHandler.removeCallbacks(removeOverlayTask);
		removeOverlayHandler.postDelayed(removeOverlayTask, 4000);
	}

	/**
	 * Hides and shows the overlay after a delay so the layout gets refreshed,
	 * ending in the given overlay state.
	 * 
	 * @param milliSecs
	 * @param showOverlay
	 */
	private void refreshOverlay(long milliSecs, final boolean showOverlay) {
		// The runnable runs on the thread that creates the Handler; the second call inside decides
		// the final overlay state.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (showOverlay) {
					removeOverlay();
					showOverlay();
				}
				else {
					showOverlay();
					removeOverlay();
				}
			}
		}, milliSecs);
	}


	private Runnable removeOverlayTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Running removeOverlaytask");
			removeOverlay();
		}
	};

	private Runnable progressCheckTask = new Runnable() {
		@Override
		public void run() {
			checkProgress();
		}
	};

	/**
	 * Removes all GUI elements except the surface view for the stream from view
	 * 
	 */
	private void removeOverlay() {
		// Leaves the expand/deflate button and the surface as they are.
		mIsOverlayShown = false;
		playPauseBtn.setVisibility(View.GONE);
		dolby.setVisibility(View.GONE);
		eq.setVisibility(View.GONE);
		timeSeekLayout.setVisibility(View.GONE);
		next.setVisibility(View.GONE);
		prev.setVisibility(View.GONE);

	}

	/**
	 * Show all GUI elements when user clicks on surface view
	 */
	private void showOverlay() {
		Log.d(TAG, "SHOWING");
		mIsOverlayShown = true;
		playPauseBtn.setVisibility(View.VISIBLE);
		dolby.setVisibility(View.VISIBLE);
		eq.setVisibility(View.VISIBLE);
		timeSeekLayout.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		prev.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles play and pause states and sets the image resource for the image button element accordingly
	 */
	private void togglePlayPause() {
		// The player's own state chooses the branch, and the service, timer, icon, wasPaused and
		// video flag all follow it.
		if (mp.isPlaying()) {
			mp.pause();
			mActivity.getService().pause();
			stopProgressUpdate();
			playPauseBtn.setImageResource(R.drawable.video_play);
			wasPaused = true;
			mActivity.getService().setVideoPlayingFlag(false);
		}
		else {
			mp.start();
			mActivity.getService().play();
			// Resyncs the service only in hand-over mode, where its position came from the
			// audio-only screen.
			if (mSeekPos != -1) {
				mActivity.getService().seekTo(mp.getCurrentPosition());
			}
			startProgressUpdate();
			playPauseBtn.setImageResource(R.drawable.video_pause);
			wasPaused = false;
			mActivity.getService().setVideoPlayingFlag(true);
		}
	}

	/**
	 * Every action except the equalizer restarts the four-second hide.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.img_btn_play_pause) {
			togglePlayPause();
			startRemoveOverlay();
		}
		else if (v.getId() == R.id.img_btn_dolby) {
			toggleEffects();
			startRemoveOverlay();
		}
		else if (v.getId() == R.id.img_btn_eq) {
			mActivity.loadEqualizer();
		}
		else if (v.getId() == R.id.img_btn_expand_deflate) {
			// The expand/deflate button has no action
		}
		else if (v.getId() == R.id.img_btn_next) {
			playNext();
			startRemoveOverlay();
		}
		else if (v.getId() == R.id.img_btn_prev) {
			playPrev();
			startRemoveOverlay();
		}

	}

	/**
	 * Toggle the overlay from visible to not visible
	 */
	private void toggleOverlay() {
		// The dolby icon's visibility stands in for the overlay state, since showOverlay and
		// removeOverlay change all overlay views together.
		if (dolby.getVisibility() == View.VISIBLE) {
			removeOverlay();
		}
		else {
			showOverlay();
			startRemoveOverlay();
		}
	}

	/**
	 * Toggle the sound effects on or off
	 * 
	 */
	private void toggleEffects() {
		// Flips the saved preference, the service's effects and the icon together, then persists
		// the preference.
		if (mActivity.isPrefEffectsOn()) {
			mActivity.setPrefEffectsOn(false);
			mActivity.getService().unlockEffects(false);
			dolby.setImageResource(R.drawable.video_dolby_off);
		}
		else {
			mActivity.setPrefEffectsOn(true);
			mActivity.getService().unlockEffects(true);
			dolby.setImageResource(R.drawable.video_dolby_on);
		}
		mActivity.savePreferences();
	}

	/**
	 * Set up a timer that notifies every second to update player time
	 */
	private void startProgressUpdate() {
		// A duration of Long.MAX_VALUE with 1000 ms ticks makes the timer tick each second until
		// cancel is called; a later start restarts the count.
		if (mProgressTimer == null) {
			mProgressTimer = new ProgressTimer(Long.MAX_VALUE, 1000);
		}
		else {
			mProgressTimer.start();
		}
	}

	/**
	 * cancel {@link ProgressTimer}
	 */
	private void stopProgressUpdate() {
		if (mProgressTimer != null) {
			mProgressTimer.cancel();
		}
	}

	// ****************** SEEKBAR ***************************

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for user drags and for the timer's setProgress alike: with a 200000 ms duration
		// and progress 50000, time left shows the string for 150000 with a leading minus.
		if (seekBar.equals(progressSeek)) {
			timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(bookmark.getDurationMilliseconds() - progress));
			timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(progressSeek)) {
			// Cancels the hide and stops the ticks so the timer doesn't move the thumb while the
			// user drags it.
			removeOverlayHandler.removeCallbacks(removeOverlayTask);
			stopProgressUpdate();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(progressSeek)) {
			startRemoveOverlay();
			// The seek listener set in onPrepared then restores the volume and moves the service
			// to the new position.
			mp.seekTo(seekBar.getProgress());
			startProgressUpdate();
		}
	}

	// *********** Player events **********

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resets the controls to the start; the player itself is not rewound here.
		stopProgressUpdate();
		playPauseBtn.setImageResource(R.drawable.video_play);
		progressSeek.setProgress(0);
		timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(bookmark.getDurationMilliseconds()));
		timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(0L));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		drawUi();
		// The player's own volume is set to zero and never raised in this class; the service holds
		// the same track and is seeked to the player's position.
		mp.setVolume(0, 0);
		// Each completed seek restores the saved stream volume and moves the service to the
		// player's position.
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
				mActivity.getService().seekTo(mp.getCurrentPosition());
			}
		});
		// Started before the seek, so the hand-over position or 0 is applied to a running player.
		mp.start();
		// mSeekPos of -1 means no hand-over position, so playback starts at 0; the hand-over
		// position is the first video's only, a next or previous one starts at 0.
		if (mSeekPos != -1 && !mHandOverSeekDone) {
			mp.seekTo(mSeekPos);
		}
		else {
			mp.seekTo(0);
		}
		mHandOverSeekDone = true;
		startProgressUpdate();
		playPauseBtn.setImageResource(R.drawable.video_pause);
		mActivity.getService().setVideoPlayingFlag(true);
	}

	/**
	 * Raises the music stream volume and remembers the new level
	 */
	public void onKeyUp() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Lowers the music stream and records the new level for the next restore.
	 */
	public void onKeyDown() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// ******************** OVERRIDE *******************************

	@Override
	public void processExtraction(YoutubeExtractionResult result) {
		// A null result starts no download, so the progress layer stays shown and the play button
		// stays disabled.
		if (result != null) {
			YoutubeDownloader downloader = new YoutubeDownloader(result, result.getBookmark(), this, mActivity);
			downloader.execute();
		}
	}

	@Override
	public void processDownload(StreamBookmark bookmark) {
		// Keeps the bookmark handed back by the downloader; removing any pending check first keeps
		// a single polling chain.
		this.bookmark = bookmark;
		progressHandler.removeCallbacks(progressCheckTask);
		progressHandler.postDelayed(progressCheckTask, 1000);
	}

	/**
	 * Polls the download of the current bookmark, which Downloader keeps in the activity's
	 * downloads, and starts playback once it has finished.
	 */
	private void checkProgress() {
		// Each check removes the pending task first; it is reposted below only while the download
		// is running.
		progressHandler.removeCallbacks(progressCheckTask);
		// The download is looked up by the bookmark's file path.
		Download download = mActivity.getDownload(StorageManager.getInstance().getBookmarkPath(bookmark));

		// With no download for the bookmark, or no screen left (the player was left while the
		// refresh ran), polling stops and nothing plays.
		if (download != null && getActivity() != null) {
			long totalSizeBytes = download.getTotal();
			long bytesDownloadedSoFar = download.getProgress();
			Log.d(TAG, "Status: " + download.getStatus() + " Downloaded: " + totalSizeBytes + "/" + bytesDownloadedSoFar);

			// ProgressBar takes int values, so both byte counts are cast.
			downloadProgress.setMax((int) totalSizeBytes);
			downloadProgress.setProgress((int) bytesDownloadedSoFar);

			if (download.isSuccess()) {
				progressHandler.removeCallbacks(progressCheckTask);
				downloadProgressLayer.setVisibility(View.GONE);
				surface.setBackgroundColor(Color.TRANSPARENT);
				setDataSource(bookmark);
				mActivity.getService().clearAndAdd(StreamBookmark.asTrack(bookmark));
				mActivity.getService().play();
				playPauseBtn.setEnabled(true);
				// Clears the bar so the next refresh starts empty.
				downloadProgress.setProgress(0);
			}
			else if (download.isFailure()) {
				// A failed download ends the polling; the bookmark stays stale and nothing plays.
				downloadProgressLayer.setVisibility(View.GONE);
				Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			}
			else {
				// Still running: check again in one second.
				progressHandler.postDelayed(progressCheckTask, 1000);
			}
		}
	}

	/**
	 * A CountDownTimer that starts itself when built and refreshes the seek bar and time labels
	 * from the player on each tick; onFinish is empty since a Long.MAX_VALUE countdown never
	 * reaches it.
	 */
	protected class ProgressTimer extends CountDownTimer {

		/**
		 * @param millisInFuture
		 * @param countDownInterval
		 */
		public ProgressTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			start();
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Skips updates once the activity is finishing.
			if (!mActivity.isFinishing()) {
				int position = mp.getCurrentPosition();
				// For a 180 s bookmark at position 179950, timeLeft is 50, not above 100, so the
				// timer cancels itself and onCompletion resets the controls.
				long timeLeft = (bookmark.getDurationSeconds() * 1000L) - position;
				if (timeLeft > 100) {
					progressSeek.setProgress(position);
					timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(bookmark.getDurationMilliseconds() - position));
					timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(position));
				}
				else {
					cancel();
				}
			}
		}

	}

	/**
	 * For "toggle_play_pause" the player follows the service's current state instead of toggling
	 * itself: a service that is not playing pauses the video, otherwise the video starts; nothing
	 * happens while unbound. "next" and "prev" move only when a neighbour exists.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("toggle_play_pause")) {
				Log.d(TAG, "Got toggle play/pause event");
				if (mActivity.isBound()) {
					if (!mActivity.getService().isPlaying()) {
						mp.pause();
						stopProgressUpdate();
						playPauseBtn.setImageResource(R.drawable.video_play);
						wasPaused = true;
						mActivity.getService().setVideoPlayingFlag(false);
					}
					else {
						mp.start();
						startProgressUpdate();
						playPauseBtn.setImageResource(R.drawable.video_pause);
						wasPaused = false;
						mActivity.getService().setVideoPlayingFlag(true);
					}
				}
			}
			else if (intent.getAction().equals("next")) {

				if (hasNext()) {
					playNext();
				}

			}
			else if (intent.getAction().equals("prev")) {
				if (hasPrev()) {
					playPrev();
				}
			}
		}
	};

	/**
	 * Get a new height and width for the video
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged: " + width + "x" + height);
		// Stores the new surface size, which setDisplayModeFit reads next.
		mHolderHeight = height;
		mHolderWidth = width;

		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape a reported 720x1280 is swapped to width 1280 and height 720.
			if (mHolderHeight > mHolderWidth) {
				Log.e(TAG, "Some kind of mistake, swapping values");
				mHolderHeight = width;
				mHolderWidth = height;
			}
		}
		setDisplayModeFit();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated: " + holder);
		// Kept for onVideoSizeChanged, which reads the surface frame from it.
		surfaceHolder = holder;
		mp.setDisplay(holder);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setDataSource(bookmark);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed: " + holder);
		// Detaches the player from the destroyed surface; surfaceCreated attaches the next one.
		mp.setDisplay(null);
	}

	/**
	 * Get the streams actual width and height
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged: " + width + "x" + height);
		mStreamWidth = width;
		mStreamHeight = height;
		// Reads the holder size from the surface frame, so surfaceCreated must have stored
		// surfaceHolder first.
		mHolderHeight = surfaceHolder.getSurfaceFrame().height();
		mHolderWidth = surfaceHolder.getSurfaceFrame().width();
		setDisplayModeFit();
	}

	/**
	 * Function that will resize the surface so the stream fits the display size
	 * while keeping its aspect ratio
	 */
	private void setDisplayModeFit() {
		Log.i(TAG, "Resizing surface to fit");
		// Only a stream strictly taller or wider than its other side is resized: square streams,
		// and sizes equal to the holder's, match no branch and keep the current layout.
		double ratio = 1.0;
		int streamHeight = mStreamHeight;
		int streamWidth = mStreamWidth;
		int holderHeight = mHolderHeight;
		int holderWidth = mHolderWidth;

		Log.d(TAG, "Stream: " + streamWidth + "x" + streamHeight);
		Log.d(TAG, "Holder: " + holderWidth + "x" + holderHeight);

		ViewGroup.LayoutParams lp = null;
		if (streamHeight > streamWidth && streamHeight > holderHeight) { // portrait,
																			// bigger
																			// video
			Log.d(TAG, "portrait, taller");
			// Portrait stream 720x1280 in a holder 1080x960: ratio 1280/960 gives a 540x960
			// surface.
			ratio = streamHeight / (double) holderHeight;
			lp = surface.getLayoutParams();
			lp.height = (int) (streamHeight / ratio);
			lp.width = (int) (streamWidth / ratio);
		}
		else if (streamWidth > streamHeight && streamWidth > holderWidth) { // landscape,
																			// bigger
																			// video
			Log.d(TAG, "landscape, wider");
			// Landscape stream 1920x1080 in a holder 1280x720: ratio 1.5 gives 1280x720.
			ratio = streamWidth / (double) holderWidth;
			lp = surface.getLayoutParams();
			lp.height = (int) (streamHeight / ratio);
			lp.width = (int) (streamWidth / ratio);
			// A stream taller than the holder's shape is capped by height as below; a 1440x1080
			// stream in a 1280x600 holder becomes 800x600.
			if (lp.height > holderHeight) {
				lp.height = holderHeight;
				lp.width = (int) (holderHeight * ((double) streamWidth / (double) streamHeight));
			}
		}
		else if (streamHeight > streamWidth && holderHeight > streamHeight) { // Smaller
																				// video
			Log.d(TAG, "portrait, smaller");
			// Portrait stream 360x640 in a holder 1080x1920: ratio 3 gives 1080x1920.
			ratio = holderHeight / (double) streamHeight;
			lp = surface.getLayoutParams();
			lp.height = (int) (streamHeight * ratio);
			lp.width = (int) (streamWidth * ratio);
		}
		else if (streamWidth > streamHeight && holderWidth > streamWidth) {
			Log.d(TAG, "landscape, smaller");
			// Landscape stream 640x360 in a holder 1280x720: ratio 2 gives 1280x720; in a 1280x600
			// holder the height check below gives 1066x600.
			ratio = holderWidth / (double) streamWidth;
			lp = surface.getLayoutParams();
			lp.height = (int) (streamHeight * ratio);
			lp.width = (int) (streamWidth * ratio);
			if (lp.height > holderHeight) // Didn't fit, avoid stretching
			{
				lp.height = holderHeight;
				lp.width = (int) (holderHeight * ((double) streamWidth / (double) streamHeight));
			}
		}

		// lp stays null when no branch matched, and the surface then keeps its current size.
		if (lp != null) {
			surface.setLayoutParams(lp);
			Log.v(TAG, "ratio: " + ratio);
			Log.v(TAG, "Setting layout size to: " + lp.width + "*" + lp.height);
		}
	}
}
