/*
 * Lists the device's genres from MusicLibrary, adds a YouTube pseudo-genre when YouTube is enabled
 * and bookmarks exist, and routes taps: streaming entries open the YouTube list after a
 * data-warning check, others open albums for that genre id. onCreate builds the genre list and
 * adapter once because the instance is retained, and onCreateView binds them each time the view is
 * made. The list is sorted by name only when YouTube is enabled.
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
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.GenreAdapter;
import com.ralvelor.britetix.music.model.Genre;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GenreFragment extends BaseFragment {
	private static final String TAG = "GenreFragment";

	private ListView listView;

	private TextView titleTxt;

	private ImageButton searchBtn;

	private List<Genre> genres = new ArrayList<Genre>();

	private GenreAdapter adapter;

	private String[] columns = { MediaStore.Audio.Genres._ID,
			MediaStore.Audio.Genres.NAME };

	private Cursor mCursor;

	private MusicLibrary mMusicLibrary;

	public GenreFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genre, container,
				false);

		titleTxt = (TextView) rootView.findViewById(R.id.titleTxt);
		listView = (ListView) rootView.findViewById(R.id.listView);
		searchBtn = (ImageButton) rootView.findViewById(R.id.searchBtn);

		searchBtn.setVisibility(View.VISIBLE);

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.loadSearch();
			}
		});

		titleTxt.setText(R.string.genre);

		listView.setAdapter(adapter);
		// The adapter gets the same list object the click handler indexes, so a row position maps
		// directly to an entry in genres.
		adapter.setGenres(genres);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Genre genre = genres.get(position);

				if (genre.isStreaming()) {
					// The data warning takes precedence; the YouTube list opens directly only when
					// no warning is needed.
					if (mActivity.needShowDataWarning()) {
						Log.d(TAG, "Need to show data warning dialog!");
						mActivity.showDataWarningDialog(false, false);
					} else {
						mActivity.loadYoutubeList(false, false);
					}
				} else {
					String genreName = genre.getName();
					long genreId = genre.getId();

					// MediaStore names an untagged genre "<unknown>"; only the name passed on is
					// localized, the genre's own name stays unchanged.
					if (genreName != null && genreName.equals("<unknown>")) {
						genreName = getActivity().getString(R.string.unknown);
					}
							
				    Log.i(TAG, "Clicked on genre id: " + genreId);
				    mActivity.showAlbums(genreId, genreName, false);
				}
				
			}

		});

		setupNav(rootView);

		return rootView;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so this query and the bookmark lookup run once rather than on every rotation.
		setRetainInstance(true);

		adapter = new GenreAdapter(getActivity());

		mMusicLibrary = new MusicLibrary(getActivity());
		genres = mMusicLibrary.getAllGenres();
		
		// Album and song data are filled in before the pseudo-genre is added, so that entry is not
		// part of it.
		populateAlbumsSongsData();

		if (getResources().getBoolean(R.bool.youtube_enabled)) {
			int bookmarkCount = mActivity.getDataAdapter().getAllBookmarks()
					.size();

			if (bookmarkCount > 0) {
				// Pseudo-genre for the saved YouTube bookmarks
				Genre myGenre = new Genre();
				// The pseudo-genre reports one album and one track per bookmark, e.g. 5 bookmarks
				// gives 5 tracks.
				myGenre.setId(Constants.YOUTUBE_GENRE);
				myGenre.setName(getString(R.string.youtube));
				myGenre.setNumAlbums(1);
				myGenre.setNumTracks(bookmarkCount);
				
				genres.add(myGenre);
			}
			
			// Sorting happens only inside this branch, so with YouTube disabled genres keep the
			// order getAllGenres returned.
			Collections.sort(genres, new GenreComparator());
		}

		mCursor = getActivity().managedQuery(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Audio.Genres.NAME);
	}

	private void populateAlbumsSongsData() {
		mActivity.populateGenreAlbumsSongsData(genres);
	}

	/**
	 * Orders genres by lower-cased name, so "rock" and "Rock" compare equal; both names must be
	 * non-null.
	 */
	public class GenreComparator implements Comparator<Genre> {
		@Override
		public int compare(Genre genre1, Genre genre2) {
			return genre1.getName().toLowerCase()
					.compareTo(genre2.getName().toLowerCase());
		}
	}

	public void onStart() {
		super.onStart();
	}

}
