/*
 * Shows the party playlists held by the activity's data adapter as a list, and lets the user open
 * one or create a new one on the jukebox server. The list and its count label are rebuilt when the
 * view is created and each time the fragment is shown again. Creating a playlist runs as a chain
 * of background tasks. If no jukebox user id is stored yet, JukeboxUserIdCreator fetches one,
 * saves it and then starts PartyPlaylistCreator. PartyPlaylistCreator posts the playlist, stores
 * the returned remote id and link, adds a local row and opens the playlist.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.adapter.PlaylistAdapter;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.JukeboxAPI;
import com.ralvelor.britetix.music.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JukeboxPlaylistsFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "PlaylistsFragment";
	private TextView infoTxt, titleTxt;
	private ListView listView;
	/**
	 * Replaced by a fresh list on every buildAndDisplayPlaylists call; the item click handler
	 * reads the clicked row from it by position.
	 */
	private List<Playlist> mPlaylists = new ArrayList<Playlist>();
	private PlaylistAdapter mAdapter;
	private Button createBtn;
	private LinearLayout warningLayer;

	private MusicLibrary mMusicLibrary;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_jukebox_playlists, container, false);

		infoTxt = (TextView) v.findViewById(R.id.infoTxt);
		titleTxt = (TextView) v.findViewById(R.id.titleTxt);

		listView = (ListView) v.findViewById(R.id.listView);
		createBtn = (Button) v.findViewById(R.id.createBtn);
		warningLayer = (LinearLayout) v.findViewById(R.id.warningLayer);

		createBtn.setVisibility(View.VISIBLE);
		createBtn.setOnClickListener(this);
		titleTxt.setText(R.string.jukebox);

		// Must come after the findViewById calls, because building the list writes to listView,
		// warningLayer and infoTxt.
		buildAndDisplayPlaylists();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Playlist playlist = mPlaylists.get(pos);
				Log.i(TAG, "Clicked on playlist: " + playlist);

				// Only party playlists react to a click and other kinds are ignored; opening one
				// needs a connection, otherwise the connection dialog is shown instead.
				if (playlist.isPartyPlaylist()) {
					if (mActivity.isConnected()) {
						mActivity.loadPartyPlaylist((PartyPlaylist) playlist);
					} else {
						mActivity.showJukeBoxNeedsConnectionDialog();
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mMusicLibrary across configuration changes, while
		// onCreateView still rebuilds the list whenever a new view is made.
		setRetainInstance(true);
		mMusicLibrary = new MusicLibrary(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Rebuilding on reshow brings the list and its count up to date with any changes made
			// while the fragment was hidden.
			buildAndDisplayPlaylists();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.createBtn) {
			showNewPartyPlaylistDialog();
		}
	}

	private void showNewPartyPlaylistDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_new_partylist);

		Button createBtn = (Button) dialog.findViewById(R.id.new_partylist_create_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		final EditText titleEdit = (EditText) dialog.findViewById(R.id.titleTxt);
		final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password);
		final EditText passwordConfirmEdit = (EditText) dialog.findViewById(R.id.password2);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.isConnected()) { 
					// An empty title does nothing at all: no toast appears and the dialog stays
					// open. Passwords only have to match, so two empty fields are accepted.
					if (titleEdit.getText().length() > 0) {
		
						if (passwordEdit.getText().toString().equals(passwordConfirmEdit.getText().toString())) {
		
							final PartyPlaylist partyPlaylist = new PartyPlaylist(titleEdit.getText().toString(), passwordEdit.getText().toString());
							final PartyPlaylistCreator task = new PartyPlaylistCreator(partyPlaylist, dialog);	
		
							// Without a stored user id, the playlist task is handed to
							// JukeboxUserIdCreator, which runs it only after an id has been
							// obtained and saved.
							if (mActivity.hasJukeboxUserId()) {
								task.execute();
							} else {
								new JukeboxUserIdCreator(task).execute();
							}
						} else {
							Toast.makeText(getActivity(), R.string.password_no_match, Toast.LENGTH_SHORT).show();
							return;
						}
		
					}
				} else {
					mActivity.showJukeBoxNeedsConnectionDialog();
				}
			}
		});

		// Not cancelable, so the dialog closes only through the cancel button or a successful
		// creation in PartyPlaylistCreator.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void buildAndDisplayPlaylists() {
		mPlaylists = new ArrayList<Playlist>();
		// A new list and a new adapter are made on every call, so rows from an earlier build do
		// not carry over.
		mAdapter = new PlaylistAdapter(getActivity(), mMusicLibrary.createFavouritesPlaylistIfNeeded(), false);
		mAdapter.setShowSongCount(false);
		mAdapter.setAddNew(false);
		mAdapter.setPlaylists(mPlaylists);

		// Party playlists are added only when the jukebox_enabled resource flag is true.
		if (getResources().getBoolean(R.bool.jukebox_enabled)) {
			List<Playlist> partyPlaylists = mActivity.getDataAdapter().getAllPartyPlaylistsAsPlaylists();
			mAdapter.addAll(partyPlaylists);
		}
		
		listView.setAdapter(mAdapter);

		if (mAdapter.isEmpty()) {
			warningLayer.setVisibility(View.VISIBLE);
		} else {
			warningLayer.setVisibility(View.GONE);
		}

		// The singular label is used only for exactly one playlist: 1 gives the partylist string,
		// while 0 or 3 give partylists.
		if (mPlaylists.size() == 1) {
			infoTxt.setText(mPlaylists.size() + " " + getResources().getString(R.string.partylist));
		} else {
			infoTxt.setText(mPlaylists.size() + " " + getResources().getString(R.string.partylists));
		}
	}

	class PartyPlaylistCreator extends AsyncTask<Void, Void, String> {

		private static final String TAG = "PartyPlaylistCreator";

		private PartyPlaylist partyPlaylist;
		private Dialog dialog;

		public PartyPlaylistCreator(PartyPlaylist partyPlaylist, Dialog dialog) {
			this.partyPlaylist = partyPlaylist;
			this.dialog = dialog;
		}

		@Override
		protected String doInBackground(Void... params) {
			Log.d(TAG, "Need to create playlist: " + partyPlaylist);
			String result = null;
			try {
				// The user id is set on the playlist before the add-playlist URL is built from it;
				// an IOException leaves result null.
				partyPlaylist.setUserId(mActivity.getPrefJukeboxUserId());
				result = Utils.getContent(JukeboxAPI.getAddPlaylistUrl(partyPlaylist));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Got result: " + result);			
			// A null reply and an empty reply both count as a connection failure, and the dialog
			// stays open so the user can try again.
			if (result == null || result.equals("")) {
				Log.e(TAG, "Error");
				Toast.makeText(getActivity(), R.string.connection_problem, Toast.LENGTH_LONG).show();
			} else {
				try {
					// The reply must be a JSON object whose id field parses as a long and whose
					// hash field becomes the link; a missing field or a non-numeric id falls into
					// the catch and shows the connection toast.
					JSONObject json = new JSONObject(result);
					long id = Long.parseLong(json.getString("id"));
					String link = json.getString("hash");
					Log.d(TAG, "We've got a playlist id! " + id + " path: " + link);
					partyPlaylist.setRemoteId(id);
					partyPlaylist.setLink(link);
					long row = mActivity.getDataAdapter().addPartyPlaylist(partyPlaylist);
					// A row of -1 leaves the local id unset, but the playlist is still opened and
					// the dialog still closed.
					if (row != -1) {
						partyPlaylist.setId(row);
					}
					mActivity.loadPartyPlaylist(partyPlaylist);
					dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error");
					Toast.makeText(getActivity(), R.string.connection_problem, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

	}

	// Registers a jukebox user id, stores it and then runs the pending playlist creation
	class JukeboxUserIdCreator extends AsyncTask<Void, Void, Long> {

		private static final String TAG = "JukeboxUserIdCreator";

		private PartyPlaylistCreator task;

		public JukeboxUserIdCreator(PartyPlaylistCreator task) {
			this.task = task;
		}

		@Override
		protected Long doInBackground(Void... params) {
			try {
				String result = Utils.getContent("http://jukebox.example/api/YOUR_API_KEY/add-user/?device_type=1");
				Log.d(TAG, "Got content: " + result);

				// The reply must be a bare positive number, so 42 becomes the user id. Zero,
				// negatives, non-numeric text and a null reply all end as -1.
				long longResult = Long.parseLong(result);
				if (longResult > 0) {
					return longResult;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			return -1L;
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.d(TAG, "Got result: " + result);
			// On -1 the pending playlist task is dropped and the create dialog stays open.
			if (result == -1) {
				Log.e(TAG, "Error");
				Toast.makeText(getActivity(), R.string.connection_problem, Toast.LENGTH_LONG).show();
			} else {
				Log.d(TAG, "We've got a user id! " + result + " Saving into preferences");
				// The id is set before the task runs because PartyPlaylistCreator reads it back
				// through getPrefJukeboxUserId.
				mActivity.setPrefJukeboxUserId(result);
				mActivity.savePreferences();
				task.execute();
			}
		}

	}

}
