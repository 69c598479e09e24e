package com.ralvelor.britetix.music.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks in the Dolby folder, which the library screens leave out. A tapped track opens
 * in the Dolby player.
 */
public class DolbyListFragment extends BaseFragment {
	private static final String TAG = "DolbyListFragment";

	private TextView titleTxt;
	private ListView listView;

	private List<Track> mTracks = new ArrayList<Track>();

	private ArrayAdapter<String> mAdapter;

	/**
	 * The framework recreates fragments through this no-argument constructor.
	 */
	public DolbyListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dolby_list, container, false);

		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		listView = (ListView) view.findViewById(R.id.dolby_list);

		titleTxt.setText(R.string.dolby_player);

		// onCreate runs before onCreateView, so the adapter already exists here. A retained
		// instance keeps the same adapter for the new view.
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The position indexes mTracks directly, because the list has no header rows.
				mActivity.loadFragment(new DolbyPlayerFragment(mTracks.get(pos)));
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the track list survives configuration changes without querying again.
		setRetainInstance(true);

		// The query runs on the calling thread. An empty folder gives an empty list.
		mTracks = new MusicLibrary(getActivity()).getAllSongsInDirectory(Constants.DOLBY_FOLDER);

		// Rows show the titles in the same order as mTracks, so a position indexes both.
		List<String> titles = new ArrayList<String>();
		for (Track track : mTracks) {
			titles.add(track.getTitle());
		}
		// Each row is one title in a simple_list_item_1 text row.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
	}
}
