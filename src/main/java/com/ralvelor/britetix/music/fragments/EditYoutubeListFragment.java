/*
 * Shows every saved stream bookmark in an adapter switched to edit mode and, when the done button
 * is tapped, deletes whatever the adapter has marked before leaving the screen. onCreate builds
 * the adapter, loads the bookmarks and hands the adapter a reference to this fragment;
 * onCreateView then binds that adapter to the list, so onCreate must run first. updateCountTxt
 * reads the adapter's count into the info text. Deletion goes to both the data adapter and
 * StorageManager, after which the service playlist is cleared and a local broadcast is sent.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.adapter.StreamBookmarkAdapter;
import com.ralvelor.britetix.music.model.StreamBookmark;

import java.util.List;

public class EditYoutubeListFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "EditYoutubeListFragment";

	private Button doneBtn;
	private ListView listView;
	private TextView titleTxt;

	private TextView infoTxt;

	private List<StreamBookmark> mBookmarks;

	private StreamBookmarkAdapter mAdapter;

	public EditYoutubeListFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_youtube_list,
				container, false);

		titleTxt = (TextView) rootView.findViewById(R.id.titleTxt);
		doneBtn = (Button) rootView.findViewById(R.id.doneBtn);
		listView = (ListView) rootView.findViewById(R.id.listView);
		infoTxt = (TextView) rootView.findViewById(R.id.infoTxt);

		listView.setAdapter(mAdapter);

		doneBtn.setOnClickListener(this);

		titleTxt.setText(R.string.youtube);

		updateCountTxt();

		return rootView;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained, so on a configuration change onCreate is not run again and
		// onCreateView rebinds the same adapter and bookmark list.
		setRetainInstance(true);

		mAdapter = new StreamBookmarkAdapter(mActivity);
		mAdapter.setEditMode(true);
		mAdapter.setEditYoutubeListFragment(this);

		mBookmarks = mActivity.getDataAdapter().getAllBookmarks();

		mAdapter.setBookmarks(mBookmarks);
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.doneBtn) {
			// Nothing is written when no rows are marked; the same getToDelete collection is
			// passed to both stores so they remove identical bookmarks.
			if (mAdapter.getToDelete().size() > 0) {
				mActivity.getDataAdapter().deleteBookmarks(mAdapter.getToDelete());
				StorageManager.getInstance().deleteBookmarks(mAdapter.getToDelete());
				
				// Once bookmarks are gone the playlist is cleared and "event_remove_fragment" is
				// sent through LocalBroadcastManager, which delivers only inside this app's
				// process.
				mActivity.getService().clearPlaylist();

				Intent broadIntent = new Intent("event_remove_fragment");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
						broadIntent);
			}
			
			// Runs whether or not anything was deleted, so tapping done always closes the screen.
			getFragmentManager().popBackStack();
		}

	}

	public void updateCountTxt() {
		// Only a count of exactly one takes the singular string; 0 gives "0" plus the plural
		// string, as does 2 or more.
		if (mAdapter.getCount() == 1) {
			infoTxt.setText(mAdapter.getCount() + " "
					+ getString(R.string.bookmark));
		} else {
			infoTxt.setText(mAdapter.getCount() + " "
					+ getString(R.string.bookmarks));
		}
	}

}
