/*
 * Shows the track that is playing and lets the user control it: play and pause, skip to the next
 * or previous track, seek, loop and shuffle modes, effects, headset choice, playlists and
 * favourites. A track comes in through a constructor or playTrack(), either as a media-store id
 * that populateTrackFromDB() turns into a Track or as a stream bookmark; updatePlaylist() then
 * queues it on the service held by the activity and starts playback. populateDetailsFromTrack()
 * redraws the screen from the service's current track, and a ProgressTimer moves the seek bar once
 * a second while playback runs. Local broadcasts from the player and the mini player keep the
 * icons in step, and background tasks run the next and previous skips.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.Constants.DeviceType;
import com.ralvelor.britetix.music.Constants.LoopMode;
import com.ralvelor.britetix.music.Constants.ShuffleMode;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.adapter.SimplePlaylistAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.Utils;

import java.io.File;
import java.util.List;

public class NowPlayingFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/*****************
	 * CONSTANTS 
	 *****************/
	private static final String TAG = "NowPlayingFragment";
	
	/*********************
	 * UI COMPONENTS 
	 *********************/
	private TextView titleTxt;
	private TextView artistTxt;
	private ImageButton playPauseBtn;
	private ImageButton nextBtn;
	private ImageButton previousBtn;
	private ImageView streamingIcon;
	private ImageView dolby;
	private ImageButton eq;
	private TextView timeCompleteTxt;
	private TextView timeLeftTxt;
	private SeekBar progressSeek;
	private ImageView cover;
	private ImageButton share;
	private RelativeLayout coverHolder;
	private LinearLayout rootLayout;
	private ImageView shuffle;
	private ImageView loop;
	private ImageView mYoutubePlayImageView;
	private TextView genreTxt;
	private TextView headsetTxt;
	private ImageView headsetImg;
	private LinearLayout headsetGenreLayer;
	private ImageView addFavs;
	private ImageView addPlaylist;
	private TextView albumTxt;
	
	/* DIALOGS */
	private Dialog addToPlaylistDialog;
	
	/*********************
	 * DB Related 
	 *********************/
	private MusicLibrary mMusicLibrary;
	private Cursor mCursor;
	/**
	 * Projection for the media-store query in populateTrackFromDB(); the Track(Cursor) constructor
	 * reads its fields from these columns.
	 */
	private String[] columns = { 
			MediaStore.Audio.Media._ID, 
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ARTIST_ID, 
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID, 
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.MIME_TYPE };
	
	
	/********************
	 * TRACK DATA
	 *******************/
	private long mMediaId;
	/**
	 * Queue the service should play from; when null and playAlbum is false, updatePlaylist()
	 * queues only the chosen track.
	 */
	private List<Track> mTracks;
	private Track mTrack;
	/**
	 * When true, updatePlaylist() queues the chosen track's whole album instead of mTracks.
	 */
	private boolean playAlbum = false;
	/**
	 * Cleared after the first updatePlaylist() from onCreateView(). Because the instance is
	 * retained, a later view rebuild only redraws and does not restart playback.
	 */
	private boolean mFirstLaunch = true;
	
	/******************
	 * MISC 
	 *****************/
	private float mScale;
	/**
	 * Bitmap last decoded for the cover; it is handed to the video player and recycled in
	 * onDestroy().
	 */
	private Bitmap mCoverBitmap;
	private AudioManager mAudioManager;
	private ProgressTimer mProgressTimer;
	/**
	 * Set while a next or previous skip runs in the background; it blocks further skips and
	 * play/pause toggles until the task's onPostExecute clears it.
	 */
	private boolean waitingForPlayPrev = false;

	/**
	 * Empty constructor; with it mMediaId stays 0, so nothing is queued on first launch and the
	 * screen only shows what the service already has loaded.
	 */
	public NowPlayingFragment() {

	}

	/**
	 * songId is a media-store id. The query runs later in onCreate(), and the playback start in
	 * onCreateView().
	 */
	public NowPlayingFragment(long songId, List<Track> tracks, boolean album) {
		mMediaId = songId;
		mTracks = tracks;
		this.playAlbum = album;
	}
	
	/**
	 * Stream case. When the Track built from the bookmark reports isStreaming(),
	 * populateTrackFromDB() skips the media-store query and this track is the one queued.
	 */
	public NowPlayingFragment(StreamBookmark bookmark, List<Track> tracks) {
		mMediaId = Constants.YOUTUBE_BOOKMARK_SONG_ID;
		mTrack = StreamBookmark.asTrack(bookmark);
		mTracks = tracks;
		Log.d(TAG, "------- Got track: " + mTrack);
	}
	
	/**
	 * Switches an existing fragment to another track. It touches playPauseBtn, so it must be
	 * called only after onCreateView() has bound the views.
	 */
	public void playTrack(long songId, List<Track> tracks, boolean album) {
		mMediaId = songId;
		mTracks = tracks;
		this.playAlbum = album;
		// The track is the one songId names, also when a stream was loaded before.
		mTrack = null;
		populateTrackFromDB();
		if (mTrack == null) {
			return;
		}
		updatePlaylist();
		populateDetailsFromTrack();
		playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
	}

	/**
	 * Binds views and listeners, sizes the cover and title, then either starts the pending track
	 * (first launch) or redraws from the service.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "------------ onCreateView -----");
		getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		View view = inflater.inflate(R.layout.fragment_now_playing, container, false);
		
		coverHolder = (RelativeLayout) view.findViewById(R.id.coverHolder);
		rootLayout = (LinearLayout) view.findViewById(R.id.NowPlayingLayout);
		titleTxt = (TextView) view.findViewById(R.id.track_title);
		artistTxt = (TextView) view.findViewById(R.id.track_artist);
		albumTxt = (TextView) view.findViewById(R.id.track_album);
		playPauseBtn = (ImageButton) view.findViewById(R.id.play_pause_btn);
		previousBtn = (ImageButton) view.findViewById(R.id.btn_prev);
		nextBtn = (ImageButton) view.findViewById(R.id.btn_next);
		cover = (ImageView) view.findViewById(R.id.cover);
		streamingIcon = (ImageView) view.findViewById(R.id.streaming_icon);
		addFavs = (ImageView) view.findViewById(R.id.add_favourites);
		addPlaylist = (ImageView) view.findViewById(R.id.add_to_playlist);
		loop = (ImageView) view.findViewById(R.id.loop_btn);
		shuffle = (ImageView) view.findViewById(R.id.shuffle_btn);
		dolby = (ImageView) view.findViewById(R.id.effects_btn);
		eq = (ImageButton) view.findViewById(R.id.eq_icon_btn);
		timeCompleteTxt = (TextView) view.findViewById(R.id.time_complete);
		timeLeftTxt = (TextView) view.findViewById(R.id.time_left);
		progressSeek = (SeekBar) view.findViewById(R.id.progress_seek);
		share = (ImageButton) view.findViewById(R.id.share_btn);
		mYoutubePlayImageView = (ImageView) view.findViewById(R.id.youtube_play_icon);

		/* Change layout dimensions of cover for XLarge devices */
		if (mActivity.getDeviceType() == DeviceType.XLARGE) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) coverHolder.getLayoutParams();
			lp.width = getResources().getDimensionPixelSize(R.dimen.largeAlbumSize);
			lp.height = getResources().getDimensionPixelSize(R.dimen.largeAlbumSize);
		}
		
		genreTxt = (TextView) view.findViewById(R.id.genre);

		headsetTxt = (TextView) view.findViewById(R.id.headset_txt);
		headsetImg = (ImageView) view.findViewById(R.id.headset_img);
		
		headsetGenreLayer = (LinearLayout) view.findViewById(R.id.headset_genre_layer);

		headsetGenreLayer.setOnClickListener(this);
		
		headsetImg.setOnClickListener(this);
		headsetTxt.setOnClickListener(this);
		
		/* Show the Eq button */
		eq.setVisibility(View.VISIBLE);
		drawHeadset();
		mActivity.drawHeadsetText(headsetTxt);
		
		/* Change the effect icon */
		if (mActivity.isPrefEffectsOn())
			dolby.setImageResource(R.drawable.dolby_logo_on);
		else
			dolby.setImageResource(R.drawable.dolby_logo_off);
		
		/* Add onclick listener to the album cover */
		cover.setOnClickListener(this);
		
		/* Set the label for the title */
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleTxt.getLayoutParams();
		// Title width is the screen width less 110dp turned into pixels and rounded: with density
		// 2.0 and a 1080px screen, 1080 - (220 + 0.5) gives 859. mScale is set in onCreate(),
		// which runs before this method.
		lp.width = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth()-(110*mScale+0.5f));
		titleTxt.setLayoutParams(lp);
		titleTxt.setTextColor(getResources().getColor(R.color.dark_text));
		artistTxt.setTextColor(getResources().getColor(R.color.dark_text));

		/* Setup onClickListeners */
		dolby.setOnClickListener(this);
		shuffle.setOnClickListener(this);
		loop.setOnClickListener(this);
		eq.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		previousBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		addFavs.setOnClickListener(this);
		addPlaylist.setOnClickListener(this);
		share.setOnClickListener(this);
		mYoutubePlayImageView.setOnClickListener(this);
		
		artistTxt.setVisibility(View.VISIBLE);
		
		
		/* Update the UI */
		if (mActivity.isBound()) {
			// Only the first view creation with a known id queues and plays; later rebuilds fall
			// through to redrawing an already loaded track.
			if (mFirstLaunch && mMediaId != 0) {
				updatePlaylist();
				mFirstLaunch = false;
			} else if (mActivity.getService().trackLoaded()) {
				populateDetailsFromTrack();
				
				if (mActivity.getService().isPlaying())
					startProgressUpdate();
				else {
					playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
					stopProgressUpdate();
				}
			}
			
			setLoopIcon();
			setShuffleIcon();
		}
		
		return view;
	}
	
	/**
	 * Picks the headset image from the headset preference. A value of -1, or any value not matched
	 * below, leaves the current image unchanged.
	 */
	private void drawHeadset() {
		if (mActivity.getPrefHeadsetType() == -1) {
			// do nothing
		} else if (mActivity.getPrefHeadsetType() == 1) {
			headsetImg.setImageResource(R.raw.manu_black_e);
		} else if (mActivity.getPrefHeadsetType() == 2) {
			headsetImg.setImageResource(R.raw.manu_black_d);
		} else if (mActivity.getPrefHeadsetType() == 3) {
			headsetImg.setImageResource(R.raw.manu_black_m);
		} else if (mActivity.getPrefHeadsetType() == 7) {
			headsetImg.setImageResource(R.raw.manu_black_f);
		} else if (mActivity.getPrefHeadsetType() == 8) {
			headsetImg.setImageResource(R.raw.manu_black_g);
		}
		else if (mActivity.getPrefHeadsetType() == 9)
			headsetImg.setImageResource(R.raw.manu_h);
		else if (mActivity.getPrefHeadsetType() == 10)
			headsetImg.setImageResource(R.raw.manu_black_s);
		else if (mActivity.getPrefHeadsetType() == 11)
			headsetImg.setImageResource(R.raw.manu_h2);
	}

	/**
	 * Runs once for the retained instance: it sets up the library, the audio manager and the
	 * screen density, resolves the track, and registers the receiver for every event it handles.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it mFirstLaunch, mTrack and the receiver registrations,
		// across activity recreation, so these steps are not repeated.
		setRetainInstance(true);
		Log.d(TAG, "------------ onCreate -----");

		mMusicLibrary = new MusicLibrary(getActivity());

		mAudioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		mScale = getResources().getDisplayMetrics().density;
		
		// Runs before any view exists; it only reads the database and, on a missing row, shows a
		// toast and leaves the back stack.
		populateTrackFromDB();


		// One receiver is registered under several filters; the single unregisterReceiver in
		// onDestroy() drops them all.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("playlist_cleared"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("update_track"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("play_finished"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver,
				new IntentFilter("toggle_play_pause"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("track_errored"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("dolby_off"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("dolby_on"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver,
				new IntentFilter("com.ralvelor.britetix.sound.EVENT_SWITCH_TO_AUDIO_ONLY"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("EVENT_LOOP_ALL"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("EVENT_LOOP_OFF"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("EVENT_TOGGLE_PLAY_BTN_TO_PAUSE"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("EVENT_TOGGLE_PAUSE_BTN_TO_PLAY"));

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "------------ onStart -----");
	}
	
	
	/**
	 * Unbind the drawables of the full layout 
	 * 
	 * @param view view to be unbound
	 */
	private void unbindDrawables(View view) {
	     // Clears background callbacks depth first, then empties each group, so drawables no
	     // longer hold references to the views being thrown away.
	     if (view.getBackground() != null) {
	    	 view.getBackground().setCallback(null);
	     }
	     if (view instanceof ViewGroup) {
	          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	               unbindDrawables(((ViewGroup) view).getChildAt(i));
	          }
	          ((ViewGroup) view).removeAllViews();
	     }
	}
	
	/**
	 * Posts to the UI thread because it touches views through play(); curPos -1 marks no position,
	 * and playback resumes only if the service is paused.
	 */
	private void resumeAudioPlayback(final int curPos) {
		mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// Auto-resumed audio from interruption
				if (curPos != -1 &&  mActivity.getService().isPaused()) {
					play();
				}
			}
		});
	}
	
	/**
	 * Resolves mMediaId to a Track through the media store. It does nothing when the id is 0 or
	 * when mTrack is already a streaming track, so the track from a bookmark is kept.
	 */
	private void populateTrackFromDB() {
		if (mMediaId != 0 
				&& (mTrack == null || !mTrack.isStreaming())) {
			// managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
			mCursor = getActivity().managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
					MediaStore.Audio.Media._ID + "=?",
					new String[] { String.valueOf(mMediaId) }, null);
			// An id that matches no row (a song gone from the media store) leaves no track to
			// load: the id is cleared, so nothing is queued, the user is told and the screen
			// they came from shows again.
			if (!mCursor.moveToFirst()) {
				mMediaId = 0;
				Toast.makeText(getActivity(), R.string.track_error, Toast.LENGTH_SHORT).show();
				mActivity.removeCurrentFragmentFromBackStack();
				return;
			}
			// The path checks below only log whether the file is on storage; a missing file does
			// not stop playback setup.
			mTrack = new Track(mCursor);
			
			if (mTrack != null) {
				
				Log.d(TAG, "------- Track name: " + mTrack.getTitle());
				String trackPath = mTrack.getPath();
				
				if (trackPath == null) {
					Log.d(TAG, "------- Track Path: NULL ------------");
				} else {
					Log.d(TAG, "------- Track Path: " + trackPath);
				}
				
				if (trackPath != null) {
					File file = new File(trackPath);
				      if(file.exists()) {
				    	  Log.d(TAG, "------------ Track Path EXISTS ------------");
				      } else {
				    	  Log.d(TAG, "------------ Track Path does not EXISTS ------------");
				      }
				}
			
			}
		}
	}

	/**
	 * Reloads mTrack from the service's current track and redraws every field from it. Any
	 * exception is printed and ends the redraw early, leaving views partly updated.
	 */
	private void populateDetailsFromTrack() {
		try {
			mTrack = mActivity.getService().getCurrentTrack();

			if (mTrack != null) {
				titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.albumTitle));
				titleTxt.setText(mTrack.getTitle());
				
				// "<unknown>" is the media store's placeholder artist; it is shown as the
				// localized unknown string, and cover lookup is skipped for it below.
				if (mTrack.getArtist() != null
						&& mTrack.getArtist().equals("<unknown>"))
					artistTxt
							.setText(getActivity().getString(R.string.unknown));
				else
					artistTxt.setText(mTrack.getArtist());

				if (albumTxt != null) {
					albumTxt.setText(mTrack.getAlbum());
				}

				long duration = mTrack.getDuration();
				timeLeftTxt.setText("-"
						+ Utils.convertMillisecondsToTimeString(duration));

				// The seek bar works in milliseconds, so its max is the track duration; the cast
				// to int holds for tracks under about 24 days.
				progressSeek.setMax((int) duration);
				progressSeek.setOnSeekBarChangeListener(this);
				progressSeek.setProgress(mActivity.getService().getCurrentPosition());
				
				// Skip buttons are enabled from the service's queue, which depends on loop and
				// shuffle mode.
				previousBtn.setEnabled(mActivity.getService().hasPrevious());
				nextBtn.setEnabled(mActivity.getService().hasNext());
				
				if (mTrack.isStreaming()) {
					streamingIcon.setVisibility(View.VISIBLE);
					mYoutubePlayImageView.setVisibility(View.VISIBLE);
				} else {
					streamingIcon.setVisibility(View.GONE);
					mYoutubePlayImageView.setVisibility(View.GONE);
				}
				
				/** Try to retrieve and load the cover **/
				mCoverBitmap = null;
				// Cover lookup order: a negative id (a bookmark track) first takes the stored
				// thumbnail path, but a matching album-art row in the media store replaces it.
				if (mTrack.getArtist() == null || !mTrack.getArtist().equals("<unknown>")) {
					Cursor cursor = getActivity().managedQuery(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Audio.Albums._ID,
									MediaStore.Audio.Albums.ALBUM_ART },
							MediaStore.Audio.Albums._ID + "=?",
							new String[] { String.valueOf(mTrack.getAlbumId()) },
							null);
					
					String path = null;
					
					if (mTrack.getId() < 0) {
						path = StorageManager.getInstance().getThumbnailPath(mTrack.getBookmark());						
					} 
					
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
					}
					
					if (path != null) {
						Log.v(TAG, "Found album art: " + path);
						
						// Get image dimensions
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first decode reads only the image size, so the sample size can be
						// chosen before any pixels are loaded.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						
						// Calculate bitmap options
						int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
						// Uses the screen width as the target for both sides, because the cover is
						// drawn as a square of that width.
						options.inSampleSize = Utils.calculateInSampleSize(options, screenWidth, screenWidth);
						options.inJustDecodeBounds = false;
						
						// Decode sampled bitmap
						Bitmap bm = BitmapFactory.decodeFile(path, options);
						// A file that will not decode leaves mCoverBitmap null, so the default
						// artwork is used below.
						if (bm != null) {
							// XLARGE devices get the fixed largeAlbumSize square set up in
							// onCreateView(); others get a square as wide as the screen.
							if (mActivity.getDeviceType() == DeviceType.XLARGE) {
								mCoverBitmap = Bitmap.createScaledBitmap(bm, 
										getResources().getDimensionPixelSize(R.dimen.largeAlbumSize), 
										getResources().getDimensionPixelSize(R.dimen.largeAlbumSize),
										false);
							} else {
								mCoverBitmap = Bitmap.createScaledBitmap(bm, 
										screenWidth, 
										screenWidth,
										false);
							}
							
							// Set image view
							cover.setImageBitmap(mCoverBitmap);
							cover.setVisibility(View.VISIBLE);
						}
					}
				}
				
				/** In case cover is not retrieved, show default artwork **/
				if (mCoverBitmap == null) {
					// Fallback when no art was found or decoded. mCoverBitmap keeps the unscaled
					// default image, and the view gets a screen-width square copy.
					int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
					
					mCoverBitmap = BitmapFactory.decodeResource(getResources(),	R.raw.default_artwork);
					cover.setImageBitmap(Bitmap.createScaledBitmap(mCoverBitmap, 
							screenWidth, 
							screenWidth, 
							false));
					cover.setVisibility(View.VISIBLE);
				} 
				
				// A null genre hides the label rather than showing it empty.
				String genreString = mActivity.getGenreForTrack(mTrack);
				if (genreString == null) {
					genreTxt.setVisibility(View.GONE);
				} else {
					genreTxt.setVisibility(View.VISIBLE);
					genreTxt.setText(genreString);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each time the fragment is shown again, the headset preference is read afresh, since it may
	 * have changed while the fragment was hidden.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			drawHeadset();
			mActivity.drawHeadsetText(headsetTxt);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The cover bitmap is freed here rather than when the view goes, because the retained
		// instance can rebuild its view and reuse it.
		if (mCoverBitmap != null) {
			mCoverBitmap.recycle();
			mCoverBitmap = null;
		}
	
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
		
		// rootLayout is null when no view was ever created, so unbinding is skipped.
		if (rootLayout != null) {
			unbindDrawables(rootLayout);
		}
		
		System.gc();
	}
	
	/**
	 * Stops the once-a-second tick; it is restarted by onCreateView(), an update_track event or
	 * play().
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		/* Stop the progress update */
		stopProgressUpdate();
	}

	/**
	 * One dispatcher for every clickable view, chosen by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play_pause_btn) {
			/* Implement play/pause button */
			togglePlayPause();
		} else if (v.getId() == R.id.btn_next) {
			/* Implement next button */
			playNext();
		} else if (v.getId() == R.id.btn_prev) {
			/* Implement previous button */
			playPrevious();
		} else if (v.getId() == R.id.add_to_playlist) {
			/* Implement add to playlist button */
			showAddToPlaylistDialog();
		} else if (v.getId() == R.id.add_favourites) {
			/* Implement add to favourites button */
			addToFavourites();
		} else if (v.getId() == R.id.loop_btn) {
			/* Implement Loop modes */
			toggleLoopMode();
		} else if (v.getId() == R.id.shuffle_btn) {
			/* Implement Shuffle modes */
			toggleShuffleMode();
		} else if (v.getId() == R.id.eq_icon_btn) {
			// The equalizer, share, video player and headset screens are opened through the
			// activity.
			mActivity.loadEqualizer();
		} else if (v.getId() == R.id.share_btn) {
			mActivity.loadShare(mTrack);
			FlurryAgent.logEvent(getString(R.string.share_pressed));
		} else if (v.getId() == R.id.effects_btn) {
			toggleEffects();
		} else if (v.getId() == R.id.headset_img) {
			mActivity.loadHeadset();
		} else if (v.getId() == R.id.headset_txt) {
			mActivity.loadHeadset();
		} else if (v.getId() == R.id.headset_genre_layer) {
			mActivity.loadHeadset();
		} else if (v.getId() == R.id.cover) {
			
		} else if (v.getId() == R.id.youtube_play_icon) {
			if (mActivity != null) {
				// The current position goes to the video player along with the cover, so video
				// starts where the audio is; only streaming tracks have a video.
				int curPos = mActivity.getService().getCurrentPosition();
				if (mTrack != null && mTrack.isStreaming()) {	
					mActivity.loadVideoPlayer(mTrack.getBookmark(), curPos, mCoverBitmap);
				}
			}
		}
	}
	
	/**
	 * Flips the effects preference, tells the service, swaps the icon to match and saves the
	 * preference, all in one step.
	 */
	private void toggleEffects() {
		if (mActivity.isPrefEffectsOn()) {
			mActivity.setPrefEffectsOn(false);
			mActivity.getService().unlockEffects(false);
			dolby.setImageResource(R.drawable.dolby_logo_off);
		} else {
			mActivity.setPrefEffectsOn(true);
			mActivity.getService().unlockEffects(true);
			dolby.setImageResource(R.drawable.dolby_logo_on);
		}
		
		mActivity.savePreferences();
	}
	
	 /* Toggle looping between all tracks, single and off */
	private void toggleLoopMode() {
		// Cycles OFF to ALL to SONG and back to OFF, setting the icon for the new mode together
		// with the service mode.
		if (mActivity.isBound()) {
			switch (mActivity.getService().getLoopMode()) {
			case OFF:
				loop.setImageResource(R.drawable.loop_all_logo);
				mActivity.getService().setLoopMode(LoopMode.ALL);
				break;
			case SONG:
				loop.setImageResource(R.drawable.loop_off);				
				mActivity.getService().setLoopMode(LoopMode.OFF);
				break;
			case ALL:
				loop.setImageResource(R.drawable.loop_this_one_logo);
				mActivity.getService().setLoopMode(LoopMode.SONG);
				break;
			default:
				break;
			}
			// The new mode is stored as a preference, and the skip buttons are re-read because the
			// service's next and previous answers can change with it.
			mActivity.setPrefLoopMode(mActivity.getService().getLoopMode());
			previousBtn.setEnabled(mActivity.getService().hasPrevious());
			nextBtn.setEnabled(mActivity.getService().hasNext());
		}
	}
	
	/* Toggle shuffle on or off */
	private void toggleShuffleMode() {
		// Flips between ON and OFF; the activity and the service are both told, so they agree.
		if (mActivity.isBound()) {
			switch (mActivity.getService().getShuffleMode()) {
			case ON:
				shuffle.setImageResource(R.drawable.icon_monstr_shuffle_13);
				mActivity.setShuffleMode(ShuffleMode.OFF);
				mActivity.getService().setShuffleMode(ShuffleMode.OFF);
				break;
			case OFF:
				shuffle.setImageResource(R.drawable.icon_monstr_shuffle_13_active);
				mActivity.setShuffleMode(ShuffleMode.ON);
				mActivity.getService().setShuffleMode(ShuffleMode.ON);
				break;
			default:
				break;
			}
		}
	}
	
	/* Set loop icon from the service's loop mode */
	private void setLoopIcon() {
		// Only sets the icon from the service's current mode and changes nothing, unlike
		// toggleLoopMode().
		if (mActivity.isBound()) {
			switch (mActivity.getService().getLoopMode()) {
			case OFF:
				loop.setImageResource(R.drawable.loop_off);			
				break;
			case SONG:
				loop.setImageResource(R.drawable.loop_this_one_logo);					
				break;
			case ALL:
				loop.setImageResource(R.drawable.loop_all_logo);		
				break;
			default:
				break;
			}
		}
	}
	
	/* Set shuffle icon from the service's shuffle mode */
	private void setShuffleIcon() {
		// Icon-only counterpart of toggleShuffleMode().
		if (mActivity.isBound()) {
			switch (mActivity.getService().getShuffleMode()) {
			case ON:
				shuffle.setImageResource(R.drawable.icon_monstr_shuffle_13_active);			
				break;
			case OFF:
				shuffle.setImageResource(R.drawable.icon_monstr_shuffle_13);					
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Raises the music stream one step and shows the system volume panel; called from outside for
	 * the hardware key.
	 */
	public void onKeyUp() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Lowers the music stream one step, showing the system volume panel.
	 */
	public void onKeyDown() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	/* Display dialog to add song to a playlist */
	private void showAddToPlaylistDialog() {

		// The dialog is kept in a field so a successful create in showNewPlaylistDialog() can
		// close it too.
		addToPlaylistDialog = new Dialog(getActivity(),
				R.style.dialogStyle);
		addToPlaylistDialog.setContentView(R.layout.dialog_add_to_playlist);

		ListView listView = (ListView) addToPlaylistDialog
				.findViewById(R.id.list);

		final List<Playlist> playlists = mMusicLibrary.getAllPlaylists(
				false, false);

		final SimplePlaylistAdapter adapter = new SimplePlaylistAdapter(
				getActivity());
		adapter.setPlaylists(playlists);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// A playlist whose id is -1 is the entry that opens the new-playlist dialog
				// instead of adding.
				Playlist playlist = playlists.get(pos);
				if (playlist.getId() == -1) {
					showNewPlaylistDialog();
				} else {
					long rowId;
					
					// Stream tracks are stored as bookmarks through the data adapter; local tracks
					// by media id through the music library.
					if (mTrack.isStreaming()) {
						rowId = mActivity.getDataAdapter().addBookmarkToPlaylist(mTrack.getBookmark(), playlist.getId());						
					} else {
						rowId = mMusicLibrary.addToPlaylist(mTrack.getId(),
								playlist.getId());
					}
					// Only a positive row id counts as added; otherwise the dialog stays open with
					// no message.
					if (rowId > 0) {
						Toast toast = Toast.makeText(
								getActivity(),
								R.string.added_to_playlist,
								Toast.LENGTH_SHORT);
						toast.show();
						addToPlaylistDialog.cancel();
					}
				}

			}
		});

		addToPlaylistDialog.setCanceledOnTouchOutside(true);

		addToPlaylistDialog.show();
		FlurryAgent.logEvent(getString(R.string.add_playlist_pressed));
	}
	

	private void addToFavourites() {
		// Shows a toast when the track is already a favourite, and otherwise asks before adding
		// it.
		if (alreadyInFavourites(mTrack.getId())) {
			Toast toast = Toast.makeText(getActivity(),
					R.string.already_in_favourites, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			showAddToFavouritesDialog();
		}

	}

	private boolean alreadyInFavourites(long trackId) {
		// A track counts as a favourite if its id is in the favourites playlist or if the bookmark
		// tracks of that playlist contain an equal Track, which covers stream tracks.
		return mMusicLibrary.alreadyInFavourites(trackId) || mActivity.getDataAdapter().getAllBookmarksAsTracksFromPlaylist(mMusicLibrary.getFavouritesId()).contains(mTrack);
	}
	
	/* Dialog to add song to the favourites playlist */
	private void showAddToFavouritesDialog() {

		// Yes/no confirmation; yes adds the current track to the favourites playlist.
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_add_to_favourites);

		Button cancelBtn = (Button) dialog.findViewById(R.id.no);
		Button okBtn = (Button) dialog.findViewById(R.id.yes);

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Makes sure the favourites playlist exists and returns its id before anything is
				// added to it.
				long favId = mMusicLibrary.createFavouritesPlaylistIfNeeded();
				long rowId;
				
				if (mTrack.isStreaming()) {
					rowId = mActivity.getDataAdapter().addBookmarkToPlaylist(mTrack.getBookmark(), favId);						
				} else {
					rowId = mMusicLibrary.addToPlaylist(mTrack.getId(), favId);
				}
				
				// The dialog closes whether or not the insert worked; the success toast is shown
				// only for a positive row id.
				dialog.cancel();

				if (rowId > 0) {
					Toast toast = Toast.makeText(getActivity(),
							R.string.added_to_favourites, Toast.LENGTH_SHORT);
					if (mActivity.getDeviceType() == DeviceType.XLARGE) {
						toast.setGravity(Gravity.CENTER, 0, 0);
					}
					toast.show();
				}

			}

		});

		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

		FlurryAgent.logEvent(getString(R.string.add_fav_pressed));
	}
	
	
	/* Dialog to show hint about Dolby decoder */
	private void showDolbyEnableDialog() {

		// Hint dialog with a single button that closes it.
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_master_fx_off);

		Button okBtn = (Button) dialog.findViewById(R.id.yes);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});

		dialog.setCanceledOnTouchOutside(true);

		dialog.show();		
	}
	
	/* Dialog to add a new playlist */
	private void showNewPlaylistDialog() {

		// Asks for a name, creates the playlist and adds the current track to it.
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_new_playlist);

		final EditText editTxt = (EditText) dialog
				.findViewById(R.id.editTxt);

		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
		Button createBtn = (Button) dialog.findViewById(R.id.create);

		// Puts the cursor at the end of any preset text and focuses the field so typing starts at
		// once.
		editTxt.setSelection(editTxt.getText().length());
		editTxt.requestFocus();

		/* Dismiss dialog on cancel btn */
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});

		/* Create playlist on btn click */
		createBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name returns early and leaves the dialog open.
				String name = editTxt.getText().toString();

				/* Check if fields that have to be filled are empty */
				if (name.equals("")) {
					return;
				}

				// Names are compared ignoring case, so "Rock" is refused when "rock" exists; the
				// dialog stays open so the name can be changed.
				for (Playlist playlist : mMusicLibrary.getAllPlaylists()) {
					if (playlist.getName().equalsIgnoreCase(name)) {
						Toast toast = Toast.makeText(getActivity(),
								R.string.already_exists,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						return;
					}
				}

				long id = mMusicLibrary.createPlaylist(name);
				// An id of 0 means the playlist could not be created.
				if (id == 0) {
					Toast toast = Toast.makeText(getActivity(),
							R.string.unable_to_create_playlist,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				} else {
					long rowId;
					
					if (mTrack.isStreaming()) {
						rowId = mActivity.getDataAdapter().addBookmarkToPlaylist(mTrack.getBookmark(), id);						
					} else {
						rowId = mMusicLibrary.addToPlaylist(mTrack.getId(), id);
					}
					
					
					if (rowId > 0) {
						Toast toast = Toast.makeText(
								getActivity(),
								R.string.created_and_added_to_playlist,
								Toast.LENGTH_SHORT);
						if (mActivity.getDeviceType() == DeviceType.XLARGE) {
							toast.setGravity(Gravity.CENTER, 0, 0);
						}
						toast.show();
						dialog.cancel();
						// After a successful add, the add-to-playlist dialog underneath is closed
						// as well, so the user lands back on this screen.
						if (addToPlaylistDialog != null
								&& addToPlaylistDialog.isShowing())
							addToPlaylistDialog.cancel();
					}
				}

				// Closes the dialog after a failed create or a failed add as well.
				dialog.cancel();
			}

		});

		dialog.setCanceledOnTouchOutside(true);
		// Opens the keyboard with the dialog, since the name field already has focus.
		dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();

	}

	/* Play next song */
	private void playNext() {
		// The seek bar is disabled while the skip runs, so a seek cannot land on the track being
		// replaced.
		if (mActivity.isBound() && mActivity.getService().hasNext() && !waitingForPlayPrev) {
			progressSeek.setEnabled(false);
			waitingForPlayPrev = true;
			// The service's playNext() runs off the UI thread; PlayNextTask's onPostExecute
			// restores the controls.
			new PlayNextTask().execute();
		}
	}

	/* Play previous song */
	private void playPrevious() {
		// Same guard and flow as playNext(), using PlayPrevTask.
		if (mActivity.isBound() && mActivity.getService().hasPrevious() && !waitingForPlayPrev) {
			progressSeek.setEnabled(false);
			waitingForPlayPrev = true;
			new PlayPrevTask().execute();
		}
	}
	
	/**
	 * The first call builds a timer whose constructor starts it; later calls restart the same
	 * timer.
	 */
	private void startProgressUpdate() {
		if (mProgressTimer == null) {
			// Long.MAX_VALUE keeps the countdown from finishing in practice, making it a
			// one-second repeating tick.
			mProgressTimer = new ProgressTimer(Long.MAX_VALUE, 1000);
		} else {
			mProgressTimer.start();
		}
	}
	
	/**
	 * Cancels without discarding the timer, so startProgressUpdate() can restart it.
	 */
	private void stopProgressUpdate() {
		if (mProgressTimer != null) {
			mProgressTimer.cancel();
		}
	}
	/* Pause the track */
	private void pause() {
		// Service first, then icon and timer, so the screen shows the state after the call.
		mActivity.getService().pause();
		playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
		stopProgressUpdate();
	}

	/* Play the track */
	private void play() {
		// Mirror of pause(): starts the service, shows the pause icon and resumes progress ticks.
		mActivity.getService().play();
		playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
		startProgressUpdate();
	}

	private void togglePlayPause() {
		// Ignored while a skip runs, because the service is between tracks.
		if (!waitingForPlayPrev) {
			if (mActivity.getService().isPlaying())
				pause();
			else
				play();
		}
	}

	/**
	 * Repeating tick that copies the service's playback position into the seek bar and both time
	 * labels.
	 */
	protected class ProgressTimer extends CountDownTimer {

		/**
		 * Starts itself on construction, which startProgressUpdate() relies on for the first call.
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
			// No update once the activity is finishing.
			if (!mActivity.isFinishing()) {
				int position = mActivity.getService().getCurrentPosition();

				// Stop updating progress near the end of the track
				if (mTrack.getDuration() - position > 100) {
					progressSeek.setProgress(position);
					timeLeftTxt.setText("-"
							+ Utils.convertMillisecondsToTimeString(mTrack
									.getDuration() - position));
					timeCompleteTxt.setText(Utils
							.convertMillisecondsToTimeString(position));
				} else {
					// With a duration of 180000 ms and position 179950, 50 ms are left, which is
					// 100 or less, so the tick cancels itself instead of updating.
					cancel();
				}
			}
		}
	}

	/**
	 * Called both for user drags and for setProgress() from the timer, so the labels follow either
	 * source; for progress 60000 of a 180000 ms track they show the times for 60000 elapsed and
	 * 120000 left.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		if (seekBar.equals(progressSeek)) {
			timeLeftTxt.setText("-"
					+ Utils.convertMillisecondsToTimeString(mTrack.getDuration()
							- progress));
			timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(progress));
		}
	}

	/**
	 * Pauses ticks while the user drags, so the timer does not pull the thumb back.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(progressSeek)) {
			stopProgressUpdate();
		}
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(progressSeek)) {
			// Seeks only when the drag ends, to the final thumb position.
			mActivity.getService().seekTo(seekBar.getProgress());
			// Ticks restart only while playing, so a seek during pause leaves the timer stopped.
			if (mActivity.isBound() && mActivity.getService().isPlaying())
				startProgressUpdate();
		}
	}

	/* Receive status updates from the controller */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Handles every registered action; each one updates only views or timers and leaves the
		// service's state unchanged.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("update_track")) {
				Log.d(TAG, "Got update track event");
				
				// update_track redraws from the service, switches to the pause icon only when
				// playing, and refreshes the loop and shuffle icons.
				if (mActivity.isBound()) {
					populateDetailsFromTrack();
					
					if (mActivity.getService().isPlaying()) {
						playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
						startProgressUpdate();
					}
					
					setLoopIcon();
					setShuffleIcon();
				}

			} else if (intent.getAction().equals("track_errored")) {
				// A "wma" mime extra picks a format-specific message; any other value shows the
				// general track error.
				Log.d(TAG, "Got Track error event");
				
				
				String extra = intent.getExtras().getString("mime");
				int msg = R.string.track_error;
				if (extra != null && extra.equals("wma")) {
					msg = R.string.track_error_wma;
				}
				
				Toast t = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
				// Play/pause stays disabled until a next or previous task re-enables it.
				playPauseBtn.setEnabled(false);
				stopProgressUpdate();
				
			} else if (intent.getAction()
					.equals("playlist_cleared")) {
				Log.d(TAG, "Got playlist cleared event");
			} else if (intent.getAction().equals(
					"toggle_play_pause")) {
				// Sent when playback was toggled elsewhere; the icon and timer follow the
				// service's actual state.
				if (mActivity.getService().isPlaying()) {
					playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
					startProgressUpdate();
				} else {
					playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
					stopProgressUpdate();
				}
			} else if (intent.getAction()
					.equals("play_finished")) {
				Log.d(TAG, "Got track completed event");
				// On completion the seek bar and labels return to the start, showing the full
				// duration as time left.
				playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
				stopProgressUpdate();
				progressSeek.setProgress(0);
				timeLeftTxt.setText("-"
						+ Utils.convertMillisecondsToTimeString(mTrack.getDuration()));
				timeCompleteTxt.setText("0:00");
			} else if (intent.getAction().equals("dolby_off")) {
				Log.d(TAG, "Got dolby off event");
				
				dolby.setImageResource(R.drawable.dolby_logo_off);

			} else if (intent.getAction().equals("dolby_on")) {
				Log.d(TAG, "Got dolby on event");
				dolby.setImageResource(R.drawable.dolby_logo_on);
			} else if (intent.getAction().equals(
					"com.ralvelor.britetix.sound.EVENT_SWITCH_TO_AUDIO_ONLY")) {
				Log.d(TAG, "Got switch to audio event");
				// curPos defaults to -1 when the extra is absent; only a positive position resumes
				// audio.
				int curPos = intent.getIntExtra("com.ralvelor.britetix.sound.EXTRA_CUR_POS", -1);
				if (curPos > 0) {					
					resumeAudioPlayback(curPos);
				}				
			} else if (intent.getAction().equals("EVENT_LOOP_OFF")) {
				// Loop and play-button events may come before a view exists, so each view is
				// checked for null.
				if (loop != null) {
					loop.setImageResource(R.drawable.loop_off);
				}
				
			} else if (intent.getAction().equals("EVENT_LOOP_ALL")) {
				if (loop != null) {
					loop.setImageResource(R.drawable.loop_all_logo);
				}
			} else if (intent.getAction().equals("EVENT_TOGGLE_PLAY_BTN_TO_PAUSE")) {
				if (playPauseBtn != null) {
					playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
				}
			} else if (intent.getAction().equals("EVENT_TOGGLE_PAUSE_BTN_TO_PLAY")) {
				if (playPauseBtn != null) {
					playPauseBtn.setImageResource(R.raw.iconmonstr_play_4);
				}
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Runs the service's skip on a worker thread and restores the controls on the UI thread
	 * afterwards.
	 */
	public class PlayNextTask extends AsyncTask<Void, Void, Void> {

		private static final String TAG = "PlayNextTask";
		
		@Override
		protected Void doInBackground(Void... nothing) {
			Log.i(TAG, "Running PlayNextTask");
			// The service's call runs off the UI thread; no views are touched here.
			mActivity.getService().playNext();			
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			Log.i(TAG, "Finished PlayNextTask");
			// The flag is cleared before the controls are re-enabled, so a new skip or toggle is
			// possible from here on.
			waitingForPlayPrev = false;
			
			progressSeek.setEnabled(true);

			playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
			playPauseBtn.setEnabled(true);
			startProgressUpdate();
			populateDetailsFromTrack();
			
			FlurryAgent.logEvent(getString(R.string.next_pressed));
		}
	}
	
	/**
	 * Mirror of PlayNextTask for the previous track.
	 */
	public class PlayPrevTask extends AsyncTask<Void, Void, Void> {
		
		private static final String TAG = "PlayPrevTask";

		@Override
		protected Void doInBackground(Void... nothing) {
			Log.i(TAG, "Running PlayPrevTask");
			mActivity.getService().playPrevious();
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			Log.i(TAG, "Finished PlayPrevTask");
			// Clears the shared guard set by playPrevious().
			waitingForPlayPrev = false;
			
			progressSeek.setEnabled(true);

			playPauseBtn.setImageResource(R.raw.iconmonstr_pause_4);
			playPauseBtn.setEnabled(true);
			startProgressUpdate();
			populateDetailsFromTrack();
			
			FlurryAgent.logEvent(getString(R.string.prev_pressed));
		}
	}

	/**
	 * Builds the service's queue around mTrack, then redraws, plays and starts ticks; mTrack must
	 * already be resolved.
	 */
	private void updatePlaylist() {
		// Album mode wins over a given list; with neither, the queue holds only this track.
		if (playAlbum) {
			mActivity.getService().playAlbumFromTrack(mTrack);
		} else if (mTracks != null) {
			mActivity.getService().playPlaylistFromTrack(mTrack, mTracks);
		} else {
			mActivity.getService().clearAndAdd(mTrack);
		}
		
		/* Update UI and start playing the track */
		populateDetailsFromTrack();
		// Details are drawn before playCurrentTrack() starts, so the screen shows the new track
		// once sound begins.
		mActivity.getService().playCurrentTrack();
		startProgressUpdate();
		// Tells the mini player and the other screens that a track is loaded.
		mActivity.getService().sendUpdateTrackMessage();
	}
	
}
