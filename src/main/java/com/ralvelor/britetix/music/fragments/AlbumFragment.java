/*
 * Displays one album's tracks. onCreate queries MediaStore for the album's audio rows into
 * mCursor. onCreateView fills the header from the first row, draws a cropped cover, builds mTracks
 * from the cursor and hands it to a TrackAdapter. When the youtube_enabled resource is set and the
 * album is streaming, the list and header come instead from the data adapter's bookmarks whose
 * artist matches the album's. Taps play a local track or open a bookmark, and long-press menu
 * actions call the bound service. A local broadcast receiver, registered between onStart and
 * onStop, keeps the now-playing row current, and refreshContent re-queries and swaps in a new list
 * on the UI thread.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.TrackAdapter;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.LongClickable;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the tracks of a single album.
 */

public class AlbumFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "AlbumFragment";
	/**
	 * Album key used by both MediaStore queries and the album-art lookup; it is set by the
	 * two-argument constructor or restored from saved state in onCreate.
	 */
	private long mAlbumId;
	private TrackAdapter mAdapter;
	private TextView titleTxt;
	private TextView artistTxt;
	private TextView infoTxt;
	private TextView albumTxt;
	private ImageView cover;

	private ListView listView;
	private ImageView addFavs;

	private ImageButton shuffle;
	private ImageButton share;
	@SuppressWarnings("unused")
	private float mScale;
	private Bitmap mCoverBitmap;
	/**
	 * Vertical pixel offset saved from getScrollY and reapplied with scrollTo when the view is
	 * built; 0 means no scroll is applied.
	 */
	private int scrollPos = 0;

	/**
	 * Projection shared by the query in onCreate and the one in refreshContent; each row is passed
	 * to Track's cursor constructor.
	 */
	private String[] columns = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.YEAR,
			MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.MIME_TYPE };
	/**
	 * Owned by this fragment: opened in onCreate, replaced in refreshContent and closed in
	 * onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Click handlers index this list by row position, so it must be the list the adapter shows;
	 * refreshContent keeps them paired by assigning both together.
	 */
	private List<Track> mTracks = new ArrayList<Track>();
	private Album mAlbum;
	/**
	 * Passed on unchanged to loadNowPlaying for taps and for play-now-and-replace.
	 */
	private boolean fromNowPlaying = false;

	public AlbumFragment() {
	}

	/**
	 * The only place mAlbum is set; populateTracksFromDB and refreshContent read its streaming
	 * flag, artist and title.
	 */
	public AlbumFragment(Album album, boolean fromNowPlaying) {
		this.fromNowPlaying = fromNowPlaying;
		mAlbum = album;
		mAlbumId = album.getId();
		Log.e(TAG, "Got album: " + mAlbum );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_album, container, false);

		cover = (ImageView) view.findViewById(R.id.cover);
		titleTxt = (TextView) view.findViewById(R.id.title);
		albumTxt = (TextView) view.findViewById(R.id.title);

		artistTxt = (TextView) view.findViewById(R.id.artist);
		infoTxt = (TextView) view.findViewById(R.id.info);
		shuffle = (ImageButton) view.findViewById(R.id.shuffle);
		addFavs = (ImageView) view.findViewById(R.id.music_favs_button);
		share = (ImageButton) view.findViewById(R.id.share);
		listView = (ListView) view.findViewById(R.id.tracks_view);

		artistTxt.setVisibility(View.VISIBLE);

		addFavs.setOnClickListener(this);
		shuffle.setOnClickListener(this);
		share.setOnClickListener(this);

		// Every row shares the album id, so the first row gives the header. The count covers all
		// rows before mime filtering and can exceed the list length: 1 row gives the singular song
		// string, 3 rows the plural.
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			titleTxt.setText(mCursor.getString(mCursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
			String artistText = mCursor.getString(mCursor
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			// The literal "<unknown>" artist is shown as the app's localized unknown string.
			if (artistText != null && artistText.equals("<unknown>")) {
				artistTxt.setText(getActivity().getString(R.string.unknown));
			} else {
				artistTxt.setText(artistText);
			}
			albumTxt.setText(mCursor.getString(mCursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
			int c = mCursor.getCount();
			if (c == 1) {
				infoTxt.setText("" + c + " " + getString(R.string.song));
			} else {
				infoTxt.setText("" + c + " " + getString(R.string.songs));
			}
		}

		drawAlbumArt();

		// This must run after the header has been filled, because the streaming branch overwrites
		// the header text. The view is made again on returning from the back stack, so the list
		// starts empty.
		mTracks.clear();
		populateTracksFromDB();
		mAdapter = new TrackAdapter(getActivity(), mActivity.getService());
		mAdapter.setTracks(mTracks);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes mTracks directly, which holds because the adapter was given this
				// list.
				Track item = mTracks.get(pos);
				Log.i(TAG, "Clicked on media id: " + item.getId());
				// Bookmarks open in the activity's bookmark viewer along with the whole list;
				// local tracks open the now-playing screen by media id.
				if (item.isStreaming()) {
					mActivity.viewBookmark(item.getBookmark(), mTracks);
				} else {
					mActivity.loadNowPlaying(item.getId(), null, true,
							fromNowPlaying);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Track item = mTracks.get(pos);
				Log.i(TAG, "Long Clicked on media id: " + item.getId());
				showLongClickMenuForItem(item);
				return true;
			}
		});

		// Restores the offset saved by onSaveInstanceState; it is a pixel scroll of the view, not
		// a list position.
		if (scrollPos != 0) {
			listView.scrollTo(0, scrollPos);
		}

		// Highlighting needs the service's current track, which is only available once bound;
		// onStart and the receiver repeat this later.
		if (mActivity.isBound()) {
			mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
			mAdapter.updateFavourites();
		}

		if (mActivity.getDeviceType() == Constants.DeviceType.XLARGE) {
			titleTxt.setTextColor(getResources().getColor(R.color.dark_text));
			artistTxt.setTextColor(getResources().getColor(R.color.dark_text));
		}

		return view;
	}

	/**
	 * Fills the track list from the album cursor, or from the bookmarks of
	 * the album's artist for streaming albums.
	 */
	private void populateTracksFromDB() {
		// The do-while is entered only when count > 0 guarantees a first row, and it stops once
		// moveToNext leaves the position at count, past the last row. Rows whose mime type is in
		// the service's disallowed set are skipped.
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			do {
				Track nextTrack = new Track(mCursor);
				if (nextTrack.isAllowed(mActivity.getService()
						.getDisallowedMimes())) {
					mTracks.add(nextTrack);
				}
				mCursor.moveToNext();
			} while (mCursor.getPosition() < mCursor.getCount());
		}

		// For a streaming album the cursor result is discarded and replaced by every bookmark
		// whose artist equals the album artist.
		if (getResources().getBoolean(R.bool.youtube_enabled)
				&& mAlbum.isStreaming()) {
			mTracks.clear();
			long count = 0;
			long duration = 0;
			for (Track bookmark : mActivity.getDataAdapter()
					.getAllBookmarksAsTracks()) {
				if (bookmark.getArtist().equals(mAlbum.getArtist())) {
					count++;
					duration += bookmark.getDuration();
					mTracks.add(bookmark);
				}

			}
			// Milliseconds become whole minutes by truncating integer division: 150000 ms gives
			// 150 s, then 2 min.
			duration = duration / 1000 / 60;
			infoTxt.setText("" + count + " " + getString(R.string.songs) + ", "
					+ duration + " " + getString(R.string.mins));
			titleTxt.setText(getActivity().getString(R.string.youtube));
			artistTxt.setText(mAlbum.getArtist());
		}

		if (mTracks != null) {
			// The final order is by title, ignoring case, and replaces the track-number order of
			// the query.
			Collections.sort(mTracks, new TrackTitleComparator()); // sort by
																	// comparator
		}
	}

	private void drawAlbumArt() {
		// Looks up the album's ALBUM_ART path in the albums table; managedQuery leaves this
		// cursor's lifecycle to the activity.
		final Cursor albumArtCursor = getActivity().managedQuery(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums.ALBUM_ART },
				MediaStore.Audio.Albums._ID + "=?",
				new String[] { String.valueOf(mAlbumId) }, null);
		if (albumArtCursor != null && albumArtCursor.getCount() > 0) {
			albumArtCursor.moveToFirst();
			String coverPath = albumArtCursor
					.getString(albumArtCursor
							.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

			if (coverPath != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image dimensions, so a sample size can be chosen
				// before the full decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(coverPath, options);

				// XLARGE landscape targets a square of largeAlbumSize. Any other case targets the
				// screen width by width / 2.5, so a 1080 px wide screen gives 1080 x 432.
				if (mActivity.getDeviceType() == Constants.DeviceType.XLARGE
						&& getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					options.inSampleSize = Utils.calculateInSampleSize(options,
							getResources().getDimensionPixelSize(
									R.dimen.largeAlbumSize),
							getResources().getDimensionPixelSize(
									R.dimen.largeAlbumSize));
				} else {
					options.inSampleSize = Utils
							.calculateInSampleSize(
									options,
									getActivity().getWindowManager()
											.getDefaultDisplay().getWidth(),
									(int) (getActivity().getWindowManager()
											.getDefaultDisplay().getWidth() / 2.5f));
				}
				options.inJustDecodeBounds = false;
				mCoverBitmap = BitmapFactory.decodeFile(coverPath, options);

				if (mCoverBitmap != null) {

					if (mActivity.getDeviceType() == Constants.DeviceType.XLARGE
							&& getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// The large landscape cover keeps the whole decoded image.
					} else {
						// Keeps the top strip of the bitmap at full width and height / 2.5, so a
						// 1000 px tall image yields a 400 px strip.
						mCoverBitmap = Bitmap.createBitmap(
								mCoverBitmap,
								0,
								0,
								mCoverBitmap.getWidth(),
								(int) (mCoverBitmap.getHeight() / 2.5f));
					}
					cover.setImageBitmap(mCoverBitmap);
				}
			}
		}
		// Runs when there is no art row, no path, or the decode returned null; the default
		// background is cropped to the same strip shape.
		if (mCoverBitmap == null) {
			mCoverBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_bg);
			cover.setImageBitmap(Bitmap.createBitmap(mCoverBitmap, 0, 0,
					mCoverBitmap.getWidth(),
					(int) (mCoverBitmap.getHeight() / 2.5f)));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		// Both values are read back in onCreate when the fragment is created again with this
		// state.
		outState.putLong("albumId", mAlbumId);
		outState.putInt("scrollPos", listView.getScrollY());
	}

	@Override
	protected void playNowAndReplace(LongClickable item) {
		// This is the same call a tap on a local track makes.
		mActivity.loadNowPlaying(item.getId(), null, true, fromNowPlaying);
	}

	@Override
	protected void addToQueue(LongClickable item) {
		mActivity.getService().addSongToQueue(item.getId());
		super.addToQueue(item);
	}

	@Override
	protected void playNext(LongClickable item) {
		mActivity.getService().playSongNext(item.getId());
		super.playNext(item);
	}

	@Override
	protected void playNow(LongClickable item) {

		// Unlike addToQueue and playNext, the base implementation is not called; the adapter's
		// highlight is updated at once from the service.
		mActivity.getService().playSongNow(item.getId());
		mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps mCursor and the track list across configuration changes, so
		// this query is not repeated then.
		setRetainInstance(true);

		// Saved state overrides the id taken from the constructor.
		if (savedInstanceState != null) {
			mAlbumId = savedInstanceState.getLong("albumId");
			scrollPos = savedInstanceState.getInt("scrollPos");
		}
		mScale = getResources().getDisplayMetrics().density;

		// The rows are sorted by track number and then re-sorted by title when the list is
		// populated. The cursor is not managed by the activity, which may close it while this
		// retained instance lives on; it is closed in onDestroy.
		mCursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
				MediaStore.Audio.Media.ALBUM_ID + "=?",
				new String[] { String.valueOf(mAlbumId) },
				MediaStore.Audio.Media.TRACK);

		mCursor.moveToFirst();
	}

	@Override
	public void onStart() {
		super.onStart();
		// One receiver serves all three actions; onReceive tells them apart by the action string.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("update_track"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("play_finished"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("toggle_play_pause"));
		// Tracks may have changed while the screen was stopped and heard nothing.
		if (mActivity.isBound()) {
			mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart registers the receiver again, so it is removed while the screen is stopped.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		// On becoming visible again, the shuffle icon and the highlighted row are re-synced with
		// the service, whose state may have changed meanwhile.
		if (!hidden) {
			setShuffleIcon();

			if (mActivity.isBound()) {
				mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
				mAdapter.updateFavourites();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The decoded cover is recycled when the fragment is destroyed; nulling the field means no
		// later access reaches a recycled bitmap.
		if (mCoverBitmap != null) {
			mCoverBitmap.recycle();
			mCoverBitmap = null;
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
		mCursor.close();
	}

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update_track moves the highlight to the service's current track; the other two
			// actions only ask the adapter to redraw its rows.
			if (intent.getAction().equals("update_track")) {
				Log.d(TAG, "Got update track event");
				if (mActivity.isBound()) {
					mAdapter.setNowPlaying(mActivity.getService()
							.getCurrentTrack());
				}
			} else if (intent.getAction().equals("toggle_play_pause")) {
				Log.d(TAG, "Got toggle play/pause");
				mAdapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("play_finished")) {
				Log.d(TAG, "Got toggle play/pause");
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the shuffle id has a case; clicks on the other registered buttons reach the default
		// branch and do nothing here.
		switch (v.getId()) {
		case R.id.shuffle:
			toggleShuffleMode();
			break;
		default:
			break;
		}
	}

	private void toggleShuffleMode() {

		// Flips the service's mode and shows the icon for the new mode; nothing happens while
		// unbound.
		if (mActivity.isBound()) {
			switch (mActivity.getService().getShuffleMode()) {
			case ON:
				shuffle.setImageResource(R.drawable.shuffle_off);
				mActivity.getService().setShuffleMode(Constants.ShuffleMode.OFF);
				break;
			case OFF:
				shuffle.setImageResource(R.drawable.shuffle_on);
				mActivity.getService().setShuffleMode(Constants.ShuffleMode.ON);
				break;
			}
		}
	}

	private void setShuffleIcon() {

		if (mActivity.isBound()) {
			// Shows the icon for the current mode without changing it, unlike toggleShuffleMode.
			switch (mActivity.getService().getShuffleMode()) {
			case ON:
				shuffle.setImageResource(R.drawable.shuffle_on);
				break;
			case OFF:
				shuffle.setImageResource(R.drawable.shuffle_off);
				break;
			}
		}
	}

	/**
	 * Update track info and content in the background then update the list view
	 * on UI thread.
	 */
	@Override
	public void refreshContent() {
		try {
			Log.d(TAG, "--------- refreshContent --------- ");
			// This method rebuilds the track list off the UI thread. Only the finished list is
			// handed to the adapter, inside runOnUiThread. The cursor it replaces is closed.
			mCursor.close();
			mCursor = getActivity().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
					MediaStore.Audio.Media.ALBUM_ID + "=?",
					new String[] { String.valueOf(mAlbumId) }, MediaStore.Audio.Media.TRACK);

			// count and tempDuration total only the tracks that pass the mime filter, unlike the
			// header in onCreateView, which counts every row.
			long count = 0;
			long tempDuration = 0;
			// Unlike populateTracksFromDB, this list is not re-sorted by title, so its rows keep
			// the query's track-number order.
			final List<Track> tracks = new ArrayList<Track>();
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				do {
					Track nextTrack = new Track(mCursor);
					if (nextTrack.isAllowed(mActivity.getService()
							.getDisallowedMimes())) {
						count++;
						tempDuration += nextTrack.getDuration();
						tracks.add(nextTrack);
					}
					mCursor.moveToNext();
				} while (mCursor.getPosition() < mCursor.getCount());
				// Converted to whole minutes as in populateTracksFromDB: 200000 ms gives 200 s,
				// then 3 min.
				tempDuration = tempDuration / 1000 / 60;
			}

			if (getResources().getBoolean(R.bool.youtube_enabled)
					&& mAlbum.isStreaming()) {
				tracks.clear();
				count = 0;
				tempDuration = 0;
				for (Track bookmark : mActivity.getDataAdapter()
						.getAllBookmarksAsTracks()) {
					if (bookmark.getArtist().equals(mAlbum.getArtist())) {
						count++;
						tempDuration += bookmark.getDuration();
						tracks.add(bookmark);
					}
				}
				// The local totals were dropped with the local tracks; only the bookmarks count.
				tempDuration = tempDuration / 1000 / 60;
			}

			// Copied into final locals so the Runnable can capture them.
			final int tmpMatches = (int) count;
			final long tmpDuration = tempDuration;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d(TAG, "-------------------- refreshContent ------");
						if (mAdapter != null && tracks != null) {
							Log.d(TAG,
									"-------- New Set of Tracks Size: "
											+ tracks.size());
							// mTracks and the adapter's list are swapped together on the UI
							// thread, so click positions keep matching the rows shown.
							mTracks = tracks;
							mAdapter.setTracks(mTracks);
							infoTxt.setText("" + tmpMatches + " "
									+ getString(R.string.songs) + ", "
									+ tmpDuration + " "
									+ getString(R.string.mins));
							// A streaming album is titled "YouTube"; any other keeps its own title.
							titleTxt.setText(mAlbum.isStreaming() ? getActivity().getString(
									R.string.youtube) : mAlbum.getAlbum());
							artistTxt.setText(mAlbum.getArtist());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders tracks by lower-cased title. A null title counts as empty and so sorts before any
	 * non-empty title, and a null track compares equal to anything.
	 */
	private static class TrackTitleComparator implements Comparator<Track> {

		@Override
		public int compare(Track item1, Track item2) {
			int comp = 0;
			if (item1 != null && item2 != null) {
				// Prevent some crashes just in case
				String title1 = item1.getTitle();
				String title2 = item2.getTitle();
				if (title1 == null) {
					title1 = "";
				}
				if (title2 == null) {
					title2 = "";
				}
				comp = title1.toLowerCase().compareTo(title2.toLowerCase());
			}

			return comp;
		}
	}
}
