/*
 * A compact now-playing panel that mirrors the playback service reached through mActivity. It
 * shows title, artist, album art, elapsed and remaining time, and forwards play/pause, previous,
 * next and seek gestures to that service. Local broadcasts registered in onCreate drive most
 * refreshes, and populateDetailsFromTrack is the shared refresh path used by view creation, track
 * updates and the skip buttons. While playing, one ProgressTimer polls the service position each
 * second; startProgressUpdate and stopProgressUpdate both work on that single mProgressTimer
 * instance.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.util.Utils;

public class SimpleNowPlayingFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "SimpleNowPlayingFragment";

	private ProgressTimer mProgressTimer;

	/**
	 * Copied from the current track by populateDetailsFromTrack; stays 0 until a track has been
	 * shown.
	 */
	private long mTrackId = 0;

	private ImageView cover;
	private TextView title;
	private TextView artist;
	private ImageButton playPauseBtn;
	private ImageButton previousBtn;
	private ImageButton nextBtn;
	private TextView timeCompleteTxt;
	private TextView timeLeftTxt;
	private SeekBar progressSeek;
	/**
	 * Last decoded cover image, reassigned on every populateDetailsFromTrack call and recycled in
	 * onDestroy.
	 */
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Because the instance is retained, onCreate and onDestroy run once across configuration
		// changes, so the receiver registrations survive rotation.
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);

		// request broadcasts
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("update_track"));
		// The same receiver is registered once per action; the single unregisterReceiver call in
		// onDestroy drops all four registrations.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("play_finished"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("toggle_play_pause"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("event_remove_fragment"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clear all broadcast listeners
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		// If bitmap is not null, recycle it, we dont need it anymore.
		if (bitmap != null) {
			bitmap.recycle();
		}
		// Ask the system to reclaim memory
		System.gc();
	}

	/**
	 * Receiver for track and playback events
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only switches the icon to pause when playing; the play icon is left as it was
			// otherwise.
			if (intent.getAction().equals("update_track")) {
				Log.d(TAG, "Got update track event");
				populateDetailsFromTrack();

				// play/pause icon needs updating
				if (mActivity.getService().isPlaying()) {
					playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
					startProgressUpdate();
				}

			} else if (intent.getAction().equals("toggle_play_pause")) {
				// Also fires for this fragment's own toggles, so the icon and timer follow
				// whatever state the service reports when the broadcast arrives.
				if (mActivity.getService().isPlaying()) {
					playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
					startProgressUpdate();
				} else {
					playPauseBtn.setImageResource(R.drawable.icon_btn_play);
					stopProgressUpdate();
				}
			} else if (intent.getAction().equals("play_finished")) {
				// Resets the display to the start of the current track: seek bar at 0, elapsed
				// "0:00" and remaining equal to the full duration.
				Log.d(TAG, "Got track completed event");
				// reset the play/pause icon
				playPauseBtn.setImageResource(R.drawable.icon_btn_play);
				// reset progress counters etc before reloading screen
				stopProgressUpdate();
				// reset timers etc
				if (progressSeek != null) {
					progressSeek.setProgress(0);
				}
				if (timeLeftTxt != null) {
					timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(mActivity.getService().getCurrentTrack().getDuration()));
				}
				if (timeCompleteTxt != null) {
					timeCompleteTxt.setText("0:00");
				}
			} else if (intent.getAction().equals("event_remove_fragment")) {
				Log.d(TAG, "------ Removing Fragment ------");
				// Lets other components close this panel without holding a reference to it.
				getFragmentManager().beginTransaction().remove(SimpleNowPlayingFragment.this).commit();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_simple_now_playing, container, false);

		cover = (ImageView) rootView.findViewById(R.id.coverArt);
		title = (TextView) rootView.findViewById(R.id.playerLine1);
		artist = (TextView) rootView.findViewById(R.id.playerLine2);
		playPauseBtn = (ImageButton) rootView.findViewById(R.id.playButton);
		previousBtn = (ImageButton) rootView.findViewById(R.id.previousButton);
		nextBtn = (ImageButton) rootView.findViewById(R.id.nextButton);
		timeCompleteTxt = (TextView) rootView.findViewById(R.id.positionText);
		timeLeftTxt = (TextView) rootView.findViewById(R.id.remainingText);
		progressSeek = (SeekBar) rootView.findViewById(R.id.progressSeekBar);

		// OnClickListeners
		cover.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		// The previous and next buttons may be absent from the layout, so they are null-checked;
		// cover and play button are assumed present.
		if (previousBtn != null) {
			previousBtn.setOnClickListener(this);
		}
		if (nextBtn != null) {
			nextBtn.setOnClickListener(this);
		}

		// Get extra info track data if we have it
		if (mActivity.isBound() && mActivity.getService().trackLoaded()) {

			// Without a bound service and a loaded track, the views keep their layout defaults
			// until an "update_track" broadcast arrives.
			populateDetailsFromTrack();
		}

		return rootView;
	}

	/**
	 * Any exception during the refresh is printed and swallowed, so the UI can be left partly
	 * updated.
	 */
	private void populateDetailsFromTrack() {
		try {
			if (mActivity.isBound()) {
				// If music is playing, update UI
				if (mActivity.getService().isPlaying()) {
					playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
					startProgressUpdate();
				}

				// Stays 0 when there is no track, giving a seek bar max of 0 and a remaining time
				// built from 0.
				long duration = 0;
				Track track = mActivity.getService().getCurrentTrack();
				if (track != null) {
					title.setText(track.getTitle());
					artist.setText(track.getArtist());
					mTrackId = track.getId();
					duration = track.getDuration();
				}

				// And progress info, if relevant
				if (progressSeek != null) {
					// Max and progress are both milliseconds; for example, a 215000 ms track gets
					// max 215000.
					progressSeek.setMax((int) duration);
					progressSeek.setOnSeekBarChangeListener(this);
					// The listener is attached first, so this setProgress runs onProgressChanged,
					// which rewrites both time labels.
					progressSeek.setProgress(mActivity.getService().getCurrentPosition());

				}
				if (timeLeftTxt != null) {
					timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(duration));
				}

				if (previousBtn != null) {
					previousBtn.setEnabled(mActivity.getService().hasPrevious());
				}
				if (nextBtn != null) {
					nextBtn.setEnabled(mActivity.getService().hasNext());
				}

				// Load the album art
				bitmap = null;
				// Check if there is no track or its data(artist) is unknown first, if
				// so, then hide the image view
				if (track == null || (track.getArtist() != null && track.getArtist().equals("<unknown>"))) {
					// Hidden here, but since bitmap stays null the fallback at the end still shows
					// the folder icon.
					cover.setVisibility(View.INVISIBLE);
				} else {
					// Retrieve the path of the thumb nail
					Cursor cursor = getActivity().managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
							"_id", "album_art" }, "_id=?", new String[] { String.valueOf(track.getAlbumId()) }, null);

					String thumbnailPath = null;
					// Tracks with a negative id take their art path from StorageManager via the
					// bookmark.
					if (track != null && track.getId() < 0) {
						thumbnailPath = StorageManager.getInstance().getThumbnailPath(track.getBookmark());
					}
					// A MediaStore album row, when found, overrides that path; its album_art
					// column may itself be null.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						thumbnailPath = cursor.getString(cursor.getColumnIndex("album_art"));
					}

					// If we found some path then load the image
					if (thumbnailPath != null) {
						Log.v(TAG, "Found album art: " + thumbnailPath);
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// The first pass reads only the image bounds, without allocating pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(thumbnailPath, options);
						// Downscale factor from the bounds and the miniCover size; for example,
						// inSampleSize 4 decodes a 1000 px image to 250 px.
						options.inSampleSize = Utils.calculateInSampleSize(options, getResources().getDimensionPixelSize(R.dimen.miniCover), getResources().getDimensionPixelSize(R.dimen.miniCover));

						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(thumbnailPath, options);

						if (bitmap != null) {
							cover.setImageBitmap(bitmap);
							cover.setVisibility(View.VISIBLE);
						} else {
							cover.setVisibility(View.INVISIBLE);
						}
					} else {
						cover.setVisibility(View.INVISIBLE);
					}
				}

				// Last fallback if we can't find anything else to use
				if (bitmap == null) {
					// Reached when no art decoded, including the hidden-cover case above.
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folders);
					cover.setImageBitmap(bitmap);
					cover.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// The timer restarts only when a later toggle, track update, seek or skip calls
		// startProgressUpdate.
		stopProgressUpdate();
	}

	private void startProgressUpdate() {
		if (progressSeek != null) {
			if (mProgressTimer == null) {
				// With Long.MAX_VALUE the countdown never finishes in practice. The constructor
				// starts it, so the first call only builds it and later calls restart the same
				// instance.
				mProgressTimer = new ProgressTimer(Long.MAX_VALUE, 1000);
			} else {
				mProgressTimer.start();
			}
		}
	}

	private void stopProgressUpdate() {
		// The timer is left running if progressSeek is null.
		if (mProgressTimer != null && progressSeek != null) {
			mProgressTimer.cancel();
		}
	}

	private void sendTogglePlayPauseMessage() {
		Log.d(TAG, "Broadcasting toggle play/pause message");
		Intent intent = new Intent("toggle_play_pause");
		// LocalBroadcastManager.sendBroadcast delivers asynchronously on the main thread, so
		// receivers see the state after the play/pause below has run.
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}

	private void togglePlayPause() {
		sendTogglePlayPauseMessage();
		if (mActivity.getService().isPlaying()) {
			// The icon and timer are updated directly here as well as by the receiver.
			mActivity.getService().pause();
			playPauseBtn.setImageResource(R.drawable.icon_btn_play);
			stopProgressUpdate();
		} else {
			mActivity.getService().play();
			playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
			startProgressUpdate();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.coverArt:
			mActivity.loadNowPlaying();
			break;

		case R.id.playButton:
			togglePlayPause();
			break;

		case R.id.previousButton:
			playPrevious();
			break;

		case R.id.nextButton:
			playNext();
			break;

		default:
			break;
		}
	}

	private void playNext() {
		if (mActivity.isBound()) {
			if (mActivity.getService().hasNext()) {
				// Controls are disabled only for the duration of the service call.
				progressSeek.setEnabled(false);
				playPauseBtn.setEnabled(false);

				mActivity.getService().playNext();

				progressSeek.setEnabled(true);
				// Assumes the skipped-to track starts playing.
				playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
				playPauseBtn.setEnabled(true);
				startProgressUpdate();

				populateDetailsFromTrack();
				// Event name comes from a string resource.
				FlurryAgent.logEvent(getString(R.string.next_pressed));
			}
		}
	}

	private void playPrevious() {
		if (mActivity.isBound()) {
			if (mActivity.getService().hasPrevious()) {
				// Same sequence as playNext, only with the previous track.
				progressSeek.setEnabled(false);
				playPauseBtn.setEnabled(false);

				mActivity.getService().playPrevious();

				progressSeek.setEnabled(true);
				playPauseBtn.setImageResource(R.drawable.icon_btn_pause);
				playPauseBtn.setEnabled(true);
				startProgressUpdate();

				populateDetailsFromTrack();

				FlurryAgent.logEvent(getString(R.string.prev_pressed));
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Remaining is duration minus progress; for example, duration 200000 and progress 65000
		// show remaining 135000 and elapsed 65000, both formatted.
		if (seekBar.equals(progressSeek)) {

			timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(mActivity.getService().getCurrentTrack().getDuration() - progress));
			timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops ticks so they don't move the thumb while the user drags it.
		if (seekBar.equals(progressSeek)) {
			stopProgressUpdate();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(progressSeek)) {
			// Seeks once, on release, to the dragged millisecond position.
			mActivity.getService().seekTo(seekBar.getProgress());

			// Polling resumes only if playback is still running.
			if (mActivity.isBound() && mActivity.getService().isPlaying()) {
				startProgressUpdate();
			}
		}
	}

	protected class ProgressTimer extends CountDownTimer {

		/**
		 * Starts counting as soon as it is constructed.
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
			// Update the progress bar
			if (!mActivity.isFinishing()) {
				int currentPosition = mActivity.getService().getCurrentPosition();
				// Stops within the last 100 ms; for example, duration 180000 and position 179950
				// leave 50, which cancels the timer and leaves the final reset to "play_finished".
				if (mActivity.getService().getCurrentTrack().getDuration() - currentPosition > 100) {
					progressSeek.setProgress(currentPosition);
					timeLeftTxt.setText("-" + Utils.convertMillisecondsToTimeString(mActivity.getService().getCurrentTrack().getDuration() - currentPosition));
					timeCompleteTxt.setText(Utils.convertMillisecondsToTimeString(currentPosition));
				} else {
					this.cancel();
				}
			}
		}
	}

}
