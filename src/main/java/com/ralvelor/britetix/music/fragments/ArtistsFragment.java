/*
 * Builds and shows the artist list: the media store artists whose ids are in the music library's
 * filtered set, plus, when the youtube_enabled resource flag is on, one entry per stream bookmark
 * artist. The list is built once in onCreate and kept across activity changes by the retained
 * instance, so onCreateView only binds it to new views. Tapping a row hands that artist to the
 * activity, and the shared nav bar is wired last.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.adapter.ArtistAdapter;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtistsFragment extends BaseFragment {
	
	private static final String TAG = "ArtistsFragment";
	
	private LinearLayout root;
	private ImageButton searchBtn;
	private TextView titleTxt;
	private ListView listView;
	private TextView noMusicTxt;
	
	private MusicLibrary mMusicLibrary;
	private ArtistAdapter adapter;
	
	/**
	 * Projection for the artist query; each cursor row is turned into an Artist.
	 */
	private String[] columns = {
            MediaStore.Audio.Artists._ID, 
            MediaStore.Audio.Artists.ARTIST, 
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, 
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};
	private List<Artist> mArtists = new ArrayList<Artist>();
	private Cursor mCursor;

	/**
	 * Replaced in onCreate by the library's set; only media store artists whose ids it holds are
	 * listed.
	 */
	private Set<Long> mFilteredArtistIdsSet = new HashSet<Long>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained instance gets no onCreate in a new activity, but its view is made there.
		mActivity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_artists, container, false);
		root = (LinearLayout)view.findViewById(R.id.root);
		titleTxt = (TextView)view.findViewById(R.id.header_title);
		listView = (ListView)view.findViewById(R.id.listView);
		noMusicTxt = (TextView)view.findViewById(R.id.no_music_txt);
		
		searchBtn = (ImageButton)view.findViewById(R.id.search_btn);
		searchBtn.setVisibility(View.VISIBLE);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.loadSearch();
			}
		});
		
		titleTxt.setText(R.string.artists);
		
	    // The adapter was made in onCreate, so it must run before any view is created.
	    listView.setAdapter(adapter);
	    adapter.setArtists(mArtists);
	    
	    // Shows the empty message when no artist is listed, neither from the media store nor
	    // from the bookmarks. The cursor is not read here: the retained instance outlives the
	    // activity that manages it.
	    if (mArtists.size() == 0) {
	    	root.setBackgroundResource(R.drawable.menu_bk);
	    	listView.setVisibility(View.GONE);
	    	noMusicTxt.setVisibility(View.VISIBLE);
	    }
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			    // pos indexes mArtists directly, the same list handed to the adapter above.
			    Artist artist = mArtists.get(pos);
			    Log.i(TAG, "Clicked on artist id: " + artist.getId());
			    mActivity.loadArtistAlbums(artist);
			}
		});
	    
	    // Runs after inflation because setupNav looks up the nav buttons inside this view.
	    super.setupNav(view);
	    
	    return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so this whole load runs once per fragment, not on each rotation.
		setRetainInstance(true);
		
		mMusicLibrary = new MusicLibrary(getActivity());
		// mActivity is already set here by BaseFragment.onCreate, which the later bookmark loop
		// depends on.
		mFilteredArtistIdsSet = mMusicLibrary.getFilteredArtistIdsSet();
	
		adapter = new ArtistAdapter(getActivity());
		// Rows come back sorted by artist name, which is the final order when bookmarks are off.
		mCursor = getActivity().managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Artists.ARTIST);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// Walks every row from the first; an empty or null cursor leaves the list empty.
			while (mCursor.getPosition() < mCursor.getCount()) {
				Artist artist = new Artist(mCursor);
				if (mFilteredArtistIdsSet.contains(artist.getId())) { 
					mArtists.add(artist);
				}
				mCursor.moveToNext();
			}
		}
        
        
        /* POPULATE ARTISTS LIST WITH YOUTUBE BOOKMARKS */
        if (getResources().getBoolean(R.bool.youtube_enabled) == true) {
	        for (StreamBookmark bookmark:mActivity.getDataAdapter().getAllBookmarks()) {
	        	// With cache expiry on, stale bookmarks are left out of the list.
	        	if (getResources().getBoolean(R.bool.expire_youtube_cache) == true) { 
		        	if (bookmark.needsRefresh()) {
		        		continue;
		        	}
	        	}
	        	Artist artist = new Artist();
	        	// negative ids keep bookmark artists apart from media store artists
	        	artist.setId( bookmark.getId() * -1L);
	        	artist.setName( bookmark.getArtist() );
	        	artist.setNumAlbums(1);
	        	// The track count is the number of bookmarks sharing this artist name.
	        	artist.setNumTracks(  this.getBookmarksByArtist(artist.getName()) );
	        	
	        	
	        	// Duplicate checks use Artist's own equality, so repeated bookmark artists may be
	        	// added once.
	        	if ( !mArtists.contains(artist)) {
	        		mArtists.add(artist);
	        	}
	        }
        	// Resorts the merged list so bookmark artists fall among the media store ones by name.
        	Collections.sort(mArtists, new TitleComparator() );
        }
	    
	}

    /**
     * Counts by exact, case-sensitive name match over all bookmarks, including stale ones skipped
     * by the caller.
     */
    private int getBookmarksByArtist(String artistName) {
        int count = 0;
        for (StreamBookmark bookmark : mActivity.getDataAdapter().getAllBookmarks()) {
        	if (bookmark.getArtist().equals(artistName)) {
				count++;
			}
        }
		return count;
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
    /*
     * Artist name comparator
     */
    public class TitleComparator implements Comparator<Artist> {    
        @Override
        public int compare(Artist artist1, Artist artist2) {
            // Two artists compare equal when either is null.
            int result = 0;
            String name1 = null;
            String name2 = null;
            if ((artist1 != null) && (artist2 != null)) {
                name1 = artist1.getName();
                name2 = artist2.getName();
                if (name1 == null) { name1 = ""; }
                if (name2 == null) { name2 = ""; }
                // For example, "<Unknown>" becomes "unknown" and so sorts before "Zed" among the u
                // names, not ahead of every letter.
                if (name1.equalsIgnoreCase("<unknown>")) { name1 = "unknown"; }
                if (name2.equalsIgnoreCase("<unknown>")) { name2 = "unknown"; }
                result = name1.toLowerCase().compareTo(name2.toLowerCase());
            }
            return result;
        }
    }

}
