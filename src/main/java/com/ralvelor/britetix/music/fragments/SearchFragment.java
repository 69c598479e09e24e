/*
 * A search screen that loads every album, artist, genre, playlist and song from the music library
 * once, then narrows that list by prefix as the user types. The first text change starts a
 * SearchTask, which builds the adapter and gathers results off the main thread. Later changes call
 * filterSearchResults directly against whatever list has been loaded so far. When the load ends,
 * onPostExecute stores the list and filters it with the text in the box at that moment.
 * setSearchResultsClicks routes a chosen result to playback, a bookmark, a streaming list or the
 * result's own fragment.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.SearchResultAdapter;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.Genre;
import com.ralvelor.britetix.music.model.Searchable;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
	
	private static final String TAG = "SearchFragment";
	private TextView titleTxt;
	private EditText searchEditTxt;
	private ListView searchResultsList;
	/**
	 * Starts empty, so keystrokes made before the background load finishes filter to no results;
	 * onPostExecute replaces it as a whole.
	 */
	private List<Searchable> mSearchResults = new ArrayList<Searchable>();
	private SearchResultAdapter mSearchResultsAdapter;
	/**
	 * Null until the first text change and never cleared afterwards, so the library is loaded at
	 * most once per fragment instance.
	 */
	private SearchTask searchTask; 
	/**
	 * Takes focus away from the search box so the soft keyboard can be hidden.
	 */
	protected LinearLayout focusHog;
	/** The tab the search came from, whose type of results the adapter lists first. */
	private Class mSearchTop = AlbumsFragment.class;
	
	public SearchFragment() {
	}
	
	/**
	 * Chooses which result type the adapter puts first; the no-argument form keeps AlbumsFragment.
	 */
	public SearchFragment(Class searchTop) {
		mSearchTop = searchTop;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView: " +savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		searchEditTxt = (EditText) view.findViewById(R.id.search_edit_txt);
		searchResultsList = (ListView) view.findViewById(R.id.search_results);
		focusHog = (LinearLayout) view.findViewById(R.id.focushog);
		searchEditTxt.setOnClickListener(this);
		searchEditTxt.addTextChangedListener(this);
		titleTxt.setText(R.string.search);
		Button btn = (Button) view.findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A new search shows the results again after a tablet's track click hid them.
		if (s.length() > 0) {
			searchResultsList.setVisibility(View.VISIBLE);
		}
		// The first keystroke only starts the load, and its text is applied when onPostExecute
		// filters. Later keystrokes filter mSearchResults, which is the empty list until the load
		// is done.
		if (searchTask == null) {
			searchTask = new SearchTask();
			searchTask.execute();
		} else {
			filterSearchResults();
		}
	}

	@Override
	public void onClick(View v) {
		// The back button pops this fragment. A click on the search box while it already has focus
		// moves focus to focusHog and hides the keyboard.
		if (v.getId() == R.id.back_btn) {
			mActivity.removeCurrentFragmentFromBackStack();
		} else if (v.hasFocus()){
			focusHog.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Keeps items whose search string starts with the typed text, ignoring case. Empty text
	 * matches nothing. Null items and items with no search string are skipped. Any exception is
	 * printed and the list is left as it was.
	 */
	public void filterSearchResults() {
		try {
			List<Searchable> filteredResults = new ArrayList<Searchable>();
			for (Searchable s : mSearchResults) {
				if (s != null) {
					String searchString = s.getSearchString();
					if (searchString != null ) {
						String editTextStr = searchEditTxt.getText().toString();
						// Both sides are upper-cased, so typing "ro" matches "Rock" and "ROOM" but
						// not "Hard Rock".
						if (editTextStr.length() > 0 && searchString.toUpperCase().startsWith(editTextStr.toUpperCase())) {
							filteredResults.add(s);
						}
					}
				}
			}
			Log.i(TAG, "FilterSearchResults got results: " +filteredResults.size());
			mSearchResultsAdapter.setResults(filteredResults);
			searchResultsList.setAdapter(mSearchResultsAdapter);
			setSearchResultsClicks();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be constructed on the main thread after onCreateView, because its constructor touches
	 * searchResultsList. Its field initializers capture the activity before the constructor body
	 * runs.
	 */
	public class SearchTask extends AsyncTask<Void, Void, List<Searchable>> {

		private static final String TAG = "SearchTask";
		
		private MusicLibrary library = new MusicLibrary(getActivity());
		// Kept for the load, which may end after the user has left the search.
		private Context mContext = getActivity();
		
		public SearchTask() {
			// Builds the shared adapter and binds it before any filtering, which is why
			// filterSearchResults only runs once a task exists.
			mSearchResultsAdapter = new SearchResultAdapter(getActivity(), mSearchTop);
			searchResultsList.setAdapter(mSearchResultsAdapter);
			setSearchResultsClicks();
		}

		@Override
		protected List<Searchable> doInBackground(Void... nothing) {
			Log.i(TAG, "Getting all results");
			List<Searchable> results = new ArrayList<Searchable>();
			results.addAll(library.getAllAlbums());
			results.addAll(library.getAllArtists());
			results.addAll(library.getAllGenres());
			results.addAll(library.getAllPlaylists());
			results.addAll(library.getAllSongs());
			// With the youtube_enabled flag on and at least one bookmark, this adds the bookmark
			// tracks plus one made-up bookmarks album, one genre, and one Artist per distinct
			// artist name.
			if (mContext.getResources().getBoolean(R.bool.youtube_enabled)) {
				List<Track> bookmarkTracks = mActivity.getDataAdapter().getAllBookmarksAsTracks();
				
				if (bookmarkTracks.size() > 0) {
					results.addAll(bookmarkTracks);
					Album album = new Album();
					album.setId(Constants.YOUTUBE_BOOKMARK_ALBUM_ID);
					album.setAlbum(mContext.getString(R.string.bookmarks));
					album.setArtist(mContext.getString(R.string.youtube));
					Genre genre = new Genre();
					genre.setId(Constants.YOUTUBE_GENRE);
					genre.setName(mContext.getString(R.string.youtube));
					results.add(album);
					results.add(genre);
					// The map only records which artist names have already been seen. For
					// bookmarks by A, B and A, two Artist objects are made, both with the bookmark
					// artist id. The contains check relies on Artist's equals against results
					// already present.
					Map<String, Track> artistsMap = new HashMap<String, Track>();
					for (Track track : bookmarkTracks) {
						if (artistsMap.get(track.getArtist()) == null) {
							Artist artist = new Artist();
							artist.setId(Constants.YOUTUBE_BOOKMARK_ARTIST_ID);
							artist.setName(track.getArtist());
							
							if (!results.contains(artist)) {
								results.add(artist);
							}
							
							artistsMap.put(track.getArtist(), track);
						}
					}
				}
			}
			
			return results;
		}

		@Override
		protected void onPostExecute(List<Searchable> results) {
			// Filtering right after the swap applies any text typed while the load was running.
			mSearchResults = results;
			filterSearchResults();
		}
	}

	/**
	 * Results whose isVisible is false do nothing when clicked. On an XLARGE device, a result
	 * whose fragment is a NowPlayingFragment plays at once; a streaming track opens its bookmark
	 * instead. The list is then hidden and the box cleared. Otherwise, streaming items go to the
	 * matching activity loader, and the rest load their fragment.
	 */
	private void setSearchResultsClicks() {
		searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Searchable s = mSearchResultsAdapter.getItem(pos);
				Log.i(TAG, "Clicked on search result: " +s);
				if (s.isVisible()) {
					Fragment fragment = s.getFragment();
					if (fragment instanceof NowPlayingFragment && mActivity.DEVICE_TYPE == Constants.DeviceType.XLARGE) {
						// For tablet search result click, we play the selected song(s) now
						if (s instanceof Track) {
							
							if (((Track) s).isStreaming()) {
								mActivity.viewBookmark(((Track) s).getBookmark(), null);
							} else {
								mActivity.getService().playSongNow(((Track)s).getId());
							}
						}
						
						searchResultsList.setVisibility(View.GONE);
						// Clearing the text fires onTextChanged with empty text. That filters to
						// nothing and leaves the list hidden, because it is only made visible
						// again when the length is above zero.
						searchEditTxt.setText(null);
						focusHog.requestFocus();
					} else {
						if (s instanceof Track && ((Track) s).isStreaming()) {
							mActivity.viewBookmark(((Track) s).getBookmark(), null);
						} else if (s instanceof Album && ((Album) s).isStreaming()) {
							mActivity.loadYoutubeList(false, false);
						} else if (s instanceof Artist && ((Artist) s).isStreaming()) { 
							mActivity.loadArtistAlbums((Artist) s);
						} else if (s instanceof Genre && ((Genre)s).isStreaming()) {
							mActivity.loadYoutubeList(false, false);
						} else {
							// The current now-playing screen is removed before another one is
							// loaded.
							if (fragment instanceof NowPlayingFragment) {
								mActivity.removeNowPlaying();
							}
							mActivity.loadFragment(fragment);
						}
					}
					
					// The keyboard is hidden after every click on a visible result, whichever
					// branch ran.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchEditTxt.getWindowToken(), 0);
				}
			}
		});
	}

}
