/*
 * Lists tracks for the user: either every audio track in the device's media store or only one
 * artist's, plus saved bookmarks when a resource flag enables them, sorted by title. onCreateView
 * queries the media store into mCursor, populateTracksFromDatabase turns the rows into Track
 * objects in mTracks, and the adapter, header texts and empty state are all set from that list.
 * Taps and long-press menu actions go to the hosting activity or its bound service. While started,
 * local broadcasts keep the now-playing mark current, and refreshContent rebuilds the list from a
 * fresh query and swaps it in on the UI thread.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.adapter.SongAdapter;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.LongClickable;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.util.TitleComparator;
import com.ralvelor.britetix.music.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongsFragment extends BaseFragment {

	private Cursor mCursor; 
	private SongAdapter mAdapter;
	private LinearLayout root;
	private ImageButton searchBtn;
	private TextView titleTxt, infoTxt, smallInfoTxt;
	/**
	 * The same projection is used by both query sites, so onCreateView and refreshContent load
	 * rows of the same shape into Track.
	 */
	private String[] columns = new String[] {
			MediaStore.Audio.Media._ID, 
			MediaStore.Audio.Media.ARTIST_ID, 
			MediaStore.Audio.Media.ARTIST, 
			MediaStore.Audio.Media.ALBUM, 
			MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE, 
            MediaStore.Audio.Media.DATA, 
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE };
	
	
	private ListView listView;
	private TextView noMusicTxt;
	
	/**
	 * Zero means "all tracks on the device"; any other value limits the queries to that artist's
	 * rows.
	 */
	private long mArtistId;
	private Artist mArtist;
	/**
	 * The click listeners index this list by row position, so it must stay the same list the
	 * adapter was given.
	 */
	private List<Track> mTracks = new ArrayList<Track>();
	private static final String TAG = "SongsFragment";
	
	/**
	 * Leaves mArtist null and mArtistId 0, so the fragment lists every track.
	 */
	public SongsFragment() {
	}
	
	/**
	 * A null artist behaves like the no-argument constructor and lists all tracks.
	 */
	public SongsFragment(Artist artist) {
		super();
		mArtist = artist;
		if (artist != null) {
			mArtistId = artist.getId();
		} else {
			mArtistId = 0;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_songs, container, false);
		mTracks = new ArrayList<Track>();
		
		root = (LinearLayout)view.findViewById(R.id.main);
		
		noMusicTxt = (TextView)view.findViewById(R.id.no_music_textview);
		titleTxt = (TextView)view.findViewById(R.id.albums_title);
		infoTxt = (TextView)view.findViewById(R.id.album_fragment_info_text);
		smallInfoTxt = (TextView)view.findViewById(R.id.album_fragment_small_info_text);
		listView = (ListView)view.findViewById(R.id.albums_list);
		searchBtn = (ImageButton)view.findViewById(R.id.search_btn);
		searchBtn.setVisibility(View.VISIBLE);
		searchBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mActivity.loadSearch();				
			}
		});
		
		
		// No media-store query is made for a streaming artist, so only bookmarks whose artist
		// matches the title text can be listed.
		if (mArtist != null && mArtist.isStreaming()) {
			// it's a streaming artist
			titleTxt.setText(mArtist.getName());
		} else {
		
		if (mArtistId != 0) {
			// Selection binds the artist id as an argument: for id 42 the filter is ARTIST_ID=?
			// with "42".
			mCursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
					MediaStore.Audio.Media.ARTIST_ID + "=?", 
					new String[] { String.valueOf(mArtistId) }, 
					MediaStore.Audio.Media.TITLE);
			//if tracks are from one artist
			//get the artist name from the database; an artist with no rows left keeps its listed name
			String artistName = mCursor.moveToFirst() ? mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) : mArtist.getName();
			// "<unknown>" is the media store's placeholder for a missing artist; it is swapped for
			// a localized label.
			if (artistName != null && artistName.equals("<unknown>")) {
				artistName = getString(R.string.unknown);
			}
			// The title must be set before populateTracksFromDatabase runs, because bookmarks are
			// matched to this artist by comparing against this text.
			titleTxt.setText(artistName);
			
		} else {
			//otherwise if tracks list of all tracks in device
			mCursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
					null, 
					null, 
					MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
			
			titleTxt.setText(R.string.songs);
		}
		}
		populateTracksFromDatabase(mTracks);
		
		//show the empty state if there are no tracks
		if (mTracks.size() == 0) {
			root.setBackgroundResource(R.drawable.nomusiclogo);
			listView.setVisibility(View.GONE);
			noMusicTxt.setVisibility(View.VISIBLE);
		}
		//initialize the adapter
		mAdapter = new SongAdapter(getActivity(), mActivity.getService());
		mAdapter.setTracks(mTracks);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
	        public void onItemClick(AdapterView<?> parent, View view, int pos,  
	                long id) {
				// The adapter holds the same list, so the row position indexes straight into
				// mTracks.
				Track track = mTracks.get(pos);
				Log.i(TAG, "Clicked on media id: " + track.getId());
				
				// Streaming tracks come from bookmarks and open through the bookmark view instead
				// of the local player.
				if (track.isStreaming()) {
					mActivity.viewBookmark(track.getBookmark(), mTracks);
				} else {
					if (mArtistId == 0) {
						mActivity.loadNowPlaying(track.getId(), mTracks, false, true);
					} else {
						mActivity.loadNowPlaying(track.getId(), mTracks, false, true);
					}
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Track track = mTracks.get(pos);
				Log.i(TAG, "Long Clicked on track: " + track);
				showLongClickMenuForItem(track);					
				return true;
			}
		});
		
		setupNav(view);
		
		//check if it is bound and update adapter favourites (will trigger a notify)
		if (mActivity.isBound()) {
			mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
			mAdapter.updateFavourites();
		}
		// Runs last so the count and duration reflect the final list, including any bookmarks.
		populateTrackStats();		
		return view;
	}

	/**
	 * Sets the song count in the activity and the header, and shows the summed duration. Only
	 * exactly one track gets the singular word; zero uses the plural. For example, tracks of
	 * 120000, 210000 and 90000 ms give "3 songs" and a total of 420000 ms.
	 */
	private void populateTrackStats() {
		//update main activity number of songs which will update nav
		mActivity.setNumSongs(mTracks.size());
		
		if (mTracks.size() == 1) {
			infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.song));
		} else {
			infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.songs));
		}
		
		int milliseconds = 0;
		for (Track track : mTracks) {
			milliseconds += track.getDuration();
			
		}
		
		smallInfoTxt.setText(Utils.convertMillisecondsToTimeStringWithHours(milliseconds));
	}

	
	/**
	 * Walks the cursor from its first row and keeps a track only if its MIME type is not in the
	 * service's disallowed list, its path is non-null and the path does not contain "DolbyDDPlus".
	 * Kept tracks are numbered consecutively, so rows A (kept), B (disallowed) and C (kept) give A
	 * order 1 and C order 2. Any exception is caught and printed, leaving whatever was already
	 * added in the list.
	 */
	private void populateTracksFromDatabase(List<Track> tracks) {
		try {
			//if we have a cursor, iterate through and add them 
			if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				int trackPos = 1;
				// moveToNext past the last row sets the position equal to the count, which ends
				// the loop.
				while (mCursor.getPosition() < mCursor.getCount()) {
					Track track = new Track(mCursor);
					String trackPath = track.getPath();
					if (track.isAllowed(mActivity.getService().getDisallowedMimes()) && trackPath != null && !trackPath.contains("DolbyDDPlus")) {
						track.setOrder(trackPos);
						tracks.add(track);
						trackPos ++;
					} 
					mCursor.moveToNext();
				}
			}
			
			if (getResources().getBoolean(R.bool.youtube_enabled)) {					
				// For one artist, or a streaming artist, only bookmarks whose artist name equals
				// the header title are added.
				if (mArtistId != 0 || (mArtist != null && mArtist.isStreaming())) {
					//add the bookmarks to the list - first validate that they are from this artist
					for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
						if (track != null && track.getArtist().equals(titleTxt.getText().toString())) {
							tracks.add(track);
						}
					}
				} else {
					// otherwise add all bookmarks
					tracks.addAll(mActivity.getDataAdapter().getAllBookmarksAsTracks());
				}
				// The sort runs after bookmarks are merged in, so local tracks and bookmarks are
				// interleaved by title.
				Collections.sort(tracks, new TitleComparator());
			}		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void playNowAndReplace(LongClickable item) {
		// A null list is passed, so the activity builds its own queue; the bookmark is null for
		// local tracks.
		mActivity.loadNowPlaying(item.getId(), null, false, false, item.getBookmark());
	}
	
	@Override
	protected void addToQueue(LongClickable item) {
		// Bookmarked items are queued by bookmark and local ones by media id; playNext and playNow
		// choose the same way.
		if (item.getBookmark() != null) {
			mActivity.getService().addSongToQueue(item.getBookmark());
		} else {
			mActivity.getService().addSongToQueue(item.getId());
		}
		super.addToQueue(item);
	}	
	
	@Override
	protected void playNext(LongClickable item) {
		if (item.getBookmark() != null) {
			mActivity.getService().playSongNext(item.getBookmark());
		} else {
			mActivity.getService().playSongNext(item.getId());
		}
		super.playNext(item);
	}
	
	@Override
	protected void playNow(LongClickable item) {
		if (item.getBookmark() != null) {
			mActivity.getService().playSongNow(item.getBookmark());
		} else {
			mActivity.getService().playSongNow(item.getId());
		}
		// Playing immediately changes the service's current track, so the highlight is updated
		// here rather than waiting for a broadcast.
		mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Fields such as mArtist and mArtistId survive configuration changes, while onCreateView
	    // still rebuilds the views and reloads tracks each time.
	    this.setRetainInstance(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// One receiver is registered for three actions; onStop removes all of them in one call,
		// since onStart runs again each time the screen comes back.
		LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver(mMessageReceiver, new IntentFilter("update_track"));
		LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver(mMessageReceiver, new IntentFilter("play_finished"));
		LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver(mMessageReceiver, new IntentFilter("toggle_play_pause"));
		// Tracks may have changed while the screen was stopped and heard nothing.
		if (mActivity.isBound()) {
			mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
		
	/**
	 * "update_track" moves the now-playing mark; the other two actions only redraw the rows so
	 * play state shown per row is refreshed.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_track")) {
				Log.d(TAG, "Got update track event");
				if (mActivity.isBound()) {
					mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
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
	public void onHiddenChanged(boolean hidden) {
		// Only the visible transition triggers work, and only when the service is bound, since
		// both calls read from it.
		if (!hidden) {
			//fragment is becoming visible, update now playing and favourites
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
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Queries through the content resolver rather than managedQuery, so this method owns the
	 * cursor and closes it itself. Loading runs on the calling thread, and only the list swap and
	 * view changes are posted to the UI thread. Nothing happens when mActivity is null, and
	 * exceptions are printed.
	 */
	@Override
	public void refreshContent() {
		try {
			if (mActivity != null) {
			//if tracks are from one artist
			if (mArtistId != 0) {
				mCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
						MediaStore.Audio.Media.ARTIST_ID + "=?", 
						new String[] { String.valueOf(mArtistId) }, 
						MediaStore.Audio.Media.TITLE);				
			} else {
				//otherwise if tracks list of all tracks in device
				mCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
						null, 
						null, 
						MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
				
			}
			
			// A fresh list is filled so mTracks, which the adapter and click listeners use, stays
			// intact until the swap on the UI thread.
			final List<Track> tracks = new ArrayList<Track>();
			populateTracksFromDatabase(tracks);								
			// This cursor is no one else's; onCreateView queries its own again.
			mCursor.close();
			mCursor = null;

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d(TAG, "-------------------- refreshContent ------");
						if (mAdapter != null && tracks != null) {
							Log.d(TAG, "-------- New Set of Tracks Size: " + tracks.size());
							// Reassigning mTracks keeps the click listeners in step with the
							// adapter, since they read the field each time.
							mTracks = tracks;
							mAdapter.setTracks(mTracks);
							// Tracks found after an empty first load replace the no-music state.
							if (mTracks.size() > 0) {
								listView.setVisibility(View.VISIBLE);
								noMusicTxt.setVisibility(View.GONE);
							}
							// Recomputes the count and duration header for the new list.
							populateTrackStats();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
