/*
 * Lists one artist's albums under a header with the artist's name and a total song count, and
 * plays or queues them from a long-click menu. onCreate keeps the instance across activity
 * recreation and reads the album filter. For an artist with local music, it also opens a cursor on
 * that artist's MediaStore albums. Each onCreateView rebuilds mAlbums from that cursor or, for a
 * streaming-only artist, from the bookmarks. A non-empty list starts with an all-songs entry,
 * which opens the artist's songs and has no long-click menu, and bookmark albums play only
 * bookmarks whose artist matches exactly.
 */
package com.ralvelor.britetix.music.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.adapter.SimpleAlbumAdapter;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.LongClickable;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtistAlbumsFragment extends BaseFragment {
	
	private static final String TAG = "ArtistAlbumsFragment";
	private Cursor mCursor;
	private MusicLibrary mMusicLibrary;

	private TextView infoTxt;
	private RelativeLayout headerLayout;
	private ListView listView;
	private SimpleAlbumAdapter adapter;
	private List<Album> mAlbums = new ArrayList<Album>();
	private Artist mArtist;
	private long mArtistId;
	
	/**
	 * Album ids allowed in the list; a cursor album whose id is missing from it is skipped.
	 */
	private Set<Long> mFilteredAlbumIdsSet = new HashSet<Long>();
		
	private TextView titleTxt;
		
	/**
	 * Projection for the artist-albums query; each row is passed to new Album(Cursor).
	 */
	private String[] columns = new String[] {
			MediaStore.Audio.Artists._ID,
			MediaStore.Audio.Artists.ARTIST,
			MediaStore.Audio.Artists.Albums.ALBUM,
			MediaStore.Audio.Artists.Albums.ALBUM_ART,
			MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS,
			MediaStore.Audio.Artists.Albums.LAST_YEAR};

	public ArtistAlbumsFragment() {
		
	}
	
	/**
	 * The artist's id selects the MediaStore artist-albums content queried in onCreate.
	 */
	public ArtistAlbumsFragment(Artist artist) {
		mArtist = artist;
		mArtistId = artist.getId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
				
		// The retained instance gets no onCreate in a new activity, but its view is made there.
		mActivity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_artist_albums, container, false);
		
		headerLayout = (RelativeLayout) view.findViewById(R.id.artist_header);		
		titleTxt = (TextView) view.findViewById(R.id.title_txt);		
		listView = (ListView) view.findViewById(R.id.album_listview);
		infoTxt = (TextView) view.findViewById(R.id.info_txt);
		
		headerLayout.setBackgroundColor(getResources().getColor(R.color.now_playing_background));
		titleTxt.setTextColor(getResources().getColor(R.color.dark_text));
		
		// the view may be recreated (e.g. on returning from the back stack) - start with a fresh list
		mAlbums.clear();
		
		// A streaming-only artist gets the all-songs entry plus one YouTube album. That album's id
		// is the artist's id, and its song count is the number of bookmarks with that exact artist
		// name.
		if (mArtist.isStreaming()) {
			// streaming only artist (no local tracks)
			titleTxt.setText(mArtist.getName());
			// "all songs" entry
			Album album = new Album(Constants.ALL_SONGS_ALBUM);
			mAlbums.add(album);
			Album album2 = new Album(mArtist.getId());
			album2.setAlbum(getString(R.string.youtube));
			album2.setArtist(mArtist.getName());
			album2.setNumSongs(getBookmarksByArtist(mArtist.getName()));
			mAlbums.add(album2);
		} else {		
			// An artist whose albums have all gone since the list was read keeps the name it was
			// listed with.
			String artist = mCursor.moveToFirst() ? mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)) : mArtist.getName();
			// MediaStore's placeholder artist name is shown as the localized unknown string.
			if (artist != null && artist.equals("<unknown>")) artist = getString(R.string.unknown);
			titleTxt.setText(artist);			
			// With no rows the list stays empty, and the info text reads 0 songs.
			if (mCursor.getCount() > 0) {
				// "all songs" entry
				Album album = new Album(Constants.ALL_SONGS_ALBUM);
				mAlbums.add(album);
				mCursor.moveToFirst();
				while (mCursor.getPosition() < mCursor.getCount()) {
					Album album2 = new Album(mCursor);
					if (mFilteredAlbumIdsSet.contains(album2.getId())) {
						mAlbums.add(album2);
					}
					mCursor.moveToNext();
				}
				// check if youtube is enabled
				if (getResources().getBoolean(R.bool.youtube_enabled)) {
					// youtube enabled - now check if we have any bookmarks 
					// that match this artist name 
					for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
						// The match is against the shown title, and the loop stops at the first
						// match, so at most one YouTube album is added; its count covers every
						// bookmark carrying mArtist's name.
						if (track.getArtist().equals(titleTxt.getText().toString())) {							
							Album album2 = new Album(Constants.YOUTUBE_UNKNOWN_ALBUM);
							album2.setAlbum(getString(R.string.youtube));
							album2.setArtist(mArtist.getName());
							album2.setNumSongs(getBookmarksByArtist(mArtist.getName()));
							mAlbums.add(album2);
							break;
						}
					}
				}
			}			
		}
				
		adapter = new SimpleAlbumAdapter(getActivity());
		adapter.setAlbums(mAlbums);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Position 0 with the all-songs id shows every song of the artist; any other row,
				// the YouTube album included, goes to showAlbum.
				Album album = mAlbums.get(pos);
				Log.i(TAG, "Clicked on album id: " + album.getId());	
				if (pos == 0 && album.getId() == Constants.ALL_SONGS_ALBUM) {
					// all songs
					mActivity.showSongs(mArtist, false);
				} else {
					mActivity.showAlbum(album);
				}
				
			}
			
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {	
				Album album = mAlbums.get(pos);
				Log.i(TAG, "Long Clicked on album id: " + album.getId());
				// The all-songs row returns false, so the long click is not consumed and no menu
				// is shown.
				if (pos != 0 && album.getId() != Constants.ALL_SONGS_ALBUM) {
					showLongClickMenuForItem(album);
					return true;
				}
				return false;
			}
		});
		// Sums getNumSongs over every row, the all-songs entry included. Exactly 1 uses the
		// singular; 0 or more than 1 uses the plural.
		int totalSongs = 0;
		for (Album a : mAlbums) {
			totalSongs += a.getNumSongs();
		}
		if (totalSongs == 1) {
			infoTxt.setText(totalSongs + " " + getString(R.string.song));
		} else {
			infoTxt.setText(totalSongs + " " + getString(R.string.songs));
		}
		
		return view;
		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		mMusicLibrary = new MusicLibrary(getActivity());
		// The filter is read once per instance, so every later onCreateView uses this same set.
		mFilteredAlbumIdsSet = mMusicLibrary.getFilteredAlbumIdsSet();
		if (mArtist.isStreaming()) {
			Log.d(TAG, "It's a streaming-only artist");
		} else {
			// The cursor is opened once per retained instance and reused by every onCreateView,
			// which rewinds it. It is not managed by the activity, which may close it while this
			// instance lives on, and is closed in onDestroy.
			mCursor = getActivity().getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", mArtistId), columns, null, null, MediaStore.Audio.Albums.ALBUM);	
		}
		
	}		
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the non-streaming case has a cursor, and it is closed here once, matching its
		// single opening in onCreate.
		if (mCursor != null) mCursor.close();
	}
	
	/**
	 * Counts bookmarks whose artist equals the name exactly, case included; returns 0 when none
	 * match.
	 */
	private int getBookmarksByArtist(String artistName) {
		int count = 0;
		for (StreamBookmark bm : mActivity.getDataAdapter().getAllBookmarks()) {
			if (bm.getArtist().equals(artistName)) count++;
		}
		return count;
	}
	
	/**
	 * For a streaming album, plays the bookmarks whose artist equals the album's artist, starting
	 * at the first of them. A local album starts from its first track, and nothing happens when it
	 * has no tracks.
	 */
	protected void playNowAndReplace(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// get list of all youtube/bookmark tracks for this artist
				List<Track> tracks = new ArrayList<Track>();
				for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
					if (track.getArtist().equals(((Album) item).getArtist())) {
						tracks.add(track);
					}
				}
				mActivity.loadNowPlaying(
						tracks.get(0).getId(),
						tracks,
						false,
						false,
						tracks.get(0).getBookmark());
			} else {
				List<Track> albumTracks = mMusicLibrary.getAllTracksByAlbum(item.getId());			
				if (albumTracks != null && albumTracks.size() > 0) {		
					mActivity.loadNowPlaying(albumTracks.get(0).getId(), null, true, false);
				}
			}
		}
	}
	
	/**
	 * Queues the artist's matching bookmarks or the whole local album, then lets the base class
	 * finish; items that are not albums are ignored.
	 */
	protected void addToQueue(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// get list of all youtube/bookmark tracks for this artist
				List<Track> tracks = new ArrayList<Track>();
				for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
					if (track.getArtist().equals(((Album) item).getArtist())) {
						tracks.add(track);
					}
				}
				mActivity.getService().addTracksToQueue(tracks);
			} else {
				mActivity.getService().addAlbumToQueue(item.getId());
			}
			super.addToQueue(item);
		}
	}
	
	/**
	 * Same split as addToQueue, followed by the base class.
	 */
	protected void playNext(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// get list of all youtube/bookmark tracks for this artist
				List<Track> tracks = new ArrayList<Track>();
				for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
					if (track.getArtist().equals(((Album) item).getArtist())) {
						tracks.add(track);
					}
				}
				mActivity.getService().playTracksNext(tracks);
			} else {
				mActivity.getService().playAlbumNext(item.getId());
			}
			super.playNext(item);
		}
	}
	
	/**
	 * Unlike addToQueue and playNext, this does not call the base class afterwards.
	 */
	protected void playNow(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// get list of all youtube/bookmark tracks for this artist
				List<Track> tracks = new ArrayList<Track>();
				for (Track track : mActivity.getDataAdapter().getAllBookmarksAsTracks()) {
					if (track.getArtist().equals(((Album) item).getArtist())) {
						tracks.add(track);
					}
				}
				mActivity.getService().playTracksNow(tracks);
			} else {
				mActivity.getService().playAlbumNow(item.getId());
			}
		}
	}
	
	@Override
	public void onStart() {		
		super.onStart();
	}
	
}
