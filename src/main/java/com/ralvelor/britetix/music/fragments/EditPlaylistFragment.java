/*
 * Edits one media-store playlist, or the service's now-playing list: tracks can be reordered by
 * dragging, the playlist renamed and saved, or the user sent on to the song picker. onCreate
 * builds the Playlist from media-store tracks, adding bookmarked streams when YouTube is enabled
 * and sorting by play order. For the now-playing id it instead takes the bound service's playlist.
 * The adapter holds that Playlist and the drop listener reorders it. saveTracks writes it back,
 * and a receiver registered in onCreate replaces the tracks when a "playlist_updated" broadcast
 * arrives.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.PlaylistTrackAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.BritetixSoundRemoteService;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.PlayOrderComparator;
import com.ralvelor.britetix.music.view.TouchListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EditPlaylistFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = "EditPlaylistFragment";
	private TouchListView listView;
	/**
	 * A placeholder, so id and name can be set before onCreate; for the now-playing list it is
	 * replaced by the service's own Playlist.
	 */
	private Playlist mPlaylist = new Playlist();
	private PlaylistTrackAdapter mAdapter;
	private Button save;
	private Button add;
	private Button rename;
	private Cursor mCursor;
	private EditText editTxt;
	private MusicLibrary mMusicLibrary;
	private long mPlaylistId;
	private String[] columns = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
	private TextView titleTxt;
	private boolean nowPlaying = false;
	/**
	 * The name last known to be stored; it fills the rename dialog and decides whether a new name
	 * is a change.
	 */
	private String origPlaylistName = "";
	
	public EditPlaylistFragment() {}

	public EditPlaylistFragment(long playlistId) {
		mPlaylistId = playlistId;
		mPlaylist.setId(mPlaylistId);
		// The id goes in the arguments too, for a fragment the system recreates through the empty
		// constructor.
		Bundle args = new Bundle();
		args.putLong("playlist_id", playlistId);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_edit_playlist, container, false);
		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		listView = (TouchListView)view.findViewById(R.id.list_view);
		save = (Button)view.findViewById(R.id.save_btn);
		add = (Button)view.findViewById(R.id.add_btn);
		rename = (Button) view.findViewById(R.id.rename_btn);	
		save.setOnClickListener(this);
		add.setOnClickListener(this);
		rename.setOnClickListener(this);

		// The adapter was built in onCreate, which runs before onCreateView, so it is already set
		// here.
		listView.setAdapter(mAdapter);
	
		// -999 is the id of the now playing list
		if (mPlaylistId == Constants.NOW_PLAYING_PLAYLIST) {
			nowPlaying = true;
			titleTxt.setText(getString(R.string.now_playing));
		} else {
			// managedQuery ties the cursor to the activity's lifecycle. If no row is found, the
			// title stays unset and origPlaylistName stays "".
			mCursor = getActivity().managedQuery(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, "_id=?", 
					new String[]{String.valueOf(mPlaylistId)}, MediaStore.Audio.Playlists.NAME);
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				mPlaylist.setName(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
				origPlaylistName = mPlaylist.getName();
				titleTxt.setText(mPlaylist.getName());
			}
			
		}
		
		listView.setDropListener(onDrop);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Log.i(TAG, "onCreate");
		// The id is read from the arguments every time, so both constructors and a recreated
		// fragment end up with the same value.
		mPlaylistId = getArguments().getLong("playlist_id");
		mPlaylist.setId(mPlaylistId);
		mMusicLibrary = new MusicLibrary(getActivity());
		mAdapter = new PlaylistTrackAdapter(getActivity(), mActivity.getService());
		mAdapter.setEditingModeOn();
		mAdapter.setPlaylist(mPlaylist);
		// -999 is the id of the now playing list
		if (mPlaylistId != Constants.NOW_PLAYING_PLAYLIST) {
			// Bookmarks are appended after the media-store tracks, and the sort then mixes both
			// kinds by play order.
			mPlaylist.setTracks(mMusicLibrary.getAllTracksByPlaylist(mPlaylistId));
			if (getResources().getBoolean(R.bool.youtube_enabled)) {
				mPlaylist.getTracks().addAll(mActivity.getDataAdapter().getAllBookmarksAsTracksFromPlaylist(mPlaylistId));
			}
			Collections.sort(mPlaylist.getTracks(), new PlayOrderComparator());
			mAdapter.setPlaylist(mPlaylist);
		}
		// If the service isn't bound, the now-playing screen keeps the placeholder Playlist set on
		// the adapter above.
		if (mActivity.isBound() && mPlaylistId == Constants.NOW_PLAYING_PLAYLIST) {
			// From here on, renames and received tracks act on the service's Playlist object, not
			// the placeholder.
			mPlaylist = mActivity.getService().getPlaylist();
			mAdapter.setPlaylist(mPlaylist);
		}
		// Registered once, until onDestroy: the songs screen sends its picks while this one is
		// stopped under it, also when both were recreated and this one was never started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("playlist_updated"));
	}
		
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_btn) {
			Log.i(TAG, "saving: " + mAdapter.getPlaylist().getTracks());
			saveTracks();
			// Clients are told the playlists changed before the screen is popped.
			BritetixSoundRemoteService.publishInvalidatedPlaylistsMessageToRegisteredClients();
			getFragmentManager().popBackStack();
		} else if (v.getId() == R.id.add_btn) {
			// The songs screen reads the playlist back from both stores.
			saveTracks();
			mActivity.loadAddToPlaylist(mPlaylistId, mPlaylist.getName());
		} else if (v.getId() == R.id.rename_btn) {
			showRenameDialog();
		}
	}
	
	/**
	 * Local tracks go to the media store, YouTube tracks to DatabaseAdapter's links.
	 */
	private void saveTracks() {
		mMusicLibrary.clearAndUpdatePlaylist(mAdapter.getPlaylist());
		if (getResources().getBoolean(R.bool.youtube_enabled)) {
			// The bookmark links for this id are cleared before the adapter's playlist is written
			// back.
			mActivity.getDataAdapter().clearPlaylist(mPlaylistId);
			mActivity.getDataAdapter().addBookmarksToPlaylist(mAdapter.getPlaylist());
		}
	}

	private void showRenameDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_rename_playlist);
		final EditText editTxt = (EditText)dialog.findViewById(R.id.edit_txt);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		Button renameBtn = (Button)dialog.findViewById(R.id.rename_btn);
		editTxt.setText(origPlaylistName);
		editTxt.setSelection(editTxt.getText().length());
		editTxt.requestFocus();
		final List<Playlist> playlists = mMusicLibrary.getAllPlaylists();
		
		renameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = editTxt.getText().toString();
				// An empty or unchanged name just closes the dialog. A name equal,
				// case-sensitively, to any playlist listed when the dialog opened shows a toast
				// and keeps the dialog open.
				if (newName == null || newName.isEmpty() || newName.equals(origPlaylistName)) {
					dialog.cancel();
					return;
				}
				for (Playlist list : playlists) {
					if (list.getName().equals(newName)) {
						Toast toast = Toast.makeText(getActivity(), R.string.already_exists, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						return;
					}
				}
				Log.i(TAG, "Renaming playlist to: " + editTxt.getText().toString());
				// The new name is set on the adapter's playlist before it is stored.
				// origPlaylistName is updated so that a later rename compares against this name.
				mAdapter.getPlaylist().setName(editTxt.getText().toString());
				mMusicLibrary.editPlaylist(mAdapter.getPlaylist());
				titleTxt.setText(editTxt.getText().toString());
				origPlaylistName = editTxt.getText().toString();
				dialog.cancel();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	// With rows A, B, C, drop(0, 2) removes A and inserts it at index 2, giving B, C, A.
        	Track item = (Track)mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);
        }
    };
    
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The update is ignored unless the service is bound or when the extra is missing.
			if (intent.getAction().equals("playlist_updated")) {
				Log.d(TAG, "Got update playlist event");
				if (mActivity.isBound()) {
					Parcelable[] parcelTracks = (Parcelable[]) intent.getExtras().get("track_parcels");
					if (parcelTracks != null) {
						// The tracks are copied into a LinkedList because Arrays.asList returns a
						// fixed-size list.
						List<Track> tracks = new LinkedList<Track>(
								Arrays.asList((Track[]) parcelTracks));
						mPlaylist.setTracks(tracks);
						Log.i(TAG, "Got tracks: " + Arrays.asList(parcelTracks));
						mAdapter.setPlaylist(mPlaylist);
					}
				}
			}
		}
	};
}
