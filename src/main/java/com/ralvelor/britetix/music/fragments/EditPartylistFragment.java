/*
 * Lets the user choose songs for a party playlist from all local songs, plus bookmarked streams
 * when YouTube is enabled, and then syncs the choice to a remote jukebox service. onCreate loads
 * the candidate list and takes a snapshot of the playlist's current tracks. onCreateView connects
 * a title-prefix search and the adapter, which holds the picked set. Saving runs two AsyncTasks in
 * a chain: SongUploader sends picks that have no remote id yet and stores the ids that come back.
 * PlaylistSyncher runs only if every one of those picks then has a mapping; it posts removals and
 * additions found by comparing the adapter's picks with the snapshot.
 */
package com.ralvelor.britetix.music.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.adapter.SongAdapter;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.JukeboxAPI;
import com.ralvelor.britetix.music.util.TitleComparator;
import com.ralvelor.britetix.music.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPartylistFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = "EditPartylistFragment";
	private PartyPlaylist mPlaylist;
	private SongAdapter mAdapter;
	/**
	 * Every candidate song shown in the list; the search filter always starts again from this full
	 * list, never from the previous result.
	 */
	private List<Track> mTracks = new ArrayList<Track>();
	private TextView infoTxt;
	private TextView smallInfoTxt;
	private TextView titleTxt;
	private ListView listView;
	protected EditText searchEditTxt;
	private Button save;
	/**
	 * The playlist's tracks as they were when the screen opened; PlaylistSyncher compares against
	 * this list to decide what to remove and what to add remotely.
	 */
	private List<Track> mOriginalTracks = new ArrayList<Track>();
	private Button addAll;
	private ProgressBar progress;
	
	public EditPartylistFragment() {}

	public EditPartylistFragment(PartyPlaylist playlist) {
		mPlaylist = playlist;
		Bundle args = new Bundle();
		args.putLong("party_playlist_id", playlist.getId());
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_partylist, container, false);
		infoTxt = (TextView)view.findViewById(R.id.info_txt);
		smallInfoTxt = (TextView)view.findViewById(R.id.small_info_txt);
		titleTxt =(TextView)view.findViewById(R.id.title_txt);
		listView = (ListView)view.findViewById(R.id.list_view);
		searchEditTxt = (EditText)view.findViewById(R.id.search_edit_txt);
		save = (Button)view.findViewById(R.id.save_btn);
		addAll = (Button)view.findViewById(R.id.add_all_btn);
		progress = (ProgressBar) view.findViewById(R.id.progressbar);
		addAll.setOnClickListener(this);
		save.setOnClickListener(this);
		titleTxt.setText(R.string.add_songs);
		searchEditTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter is rebuilt from mTracks on each keystroke, so deleting characters
				// widens the result again. Empty text matches every title, because any string
				// starts with "".
				List<Track> tracks = getFilteredTracks(s);
				mAdapter.setTracks(tracks);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		mAdapter = new SongAdapter(getActivity(), mActivity.getService());
		mAdapter.setAddToPlaylistModeOn();
		// Starts the adapter's picked list from the playlist's tracks; onClick and PlaylistSyncher
		// read the picks back through getPlaylistTracks.
		mAdapter.setPlaylistTracks(mPlaylist.getTracks());
		mAdapter.setTracks(mTracks);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// A tap on the first row does the same as the add-all button; taps on other rows
				// do nothing here.
				if (pos == 0) {
					mAdapter.addAllSongsToPlaylist();
				}
			}
		});
		drawInfoTxt();
		return view;
	}
	
	/**
	 * Uses the singular label only for exactly one song; zero and all other counts use the plural.
	 * The duration adds up every candidate, not just the picks, in a long accumulator, so three
	 * 200000 ms tracks give 600000 before formatting.
	 */
	private void drawInfoTxt() {
		if (mTracks.size() == 1) {
			infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.song));
		} else {
			infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.songs));
		}
		long duration = 0;
		for (Track track : mTracks) {
			duration += track.getDuration();
		}
		smallInfoTxt.setText(Utils.convertMillisecondsToTimeStringWithHours(duration));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mTracks and the snapshot across configuration changes, so
		// they aren't reloaded each time.
		setRetainInstance(true);
		// A fragment the system recreates through the no-arg constructor finds its list by the
		// row id in the arguments.
		if (mPlaylist == null) {
			mPlaylist = mActivity.getDataAdapter().getPartyPlaylist(getArguments().getLong("party_playlist_id"));
		}
		// A separate copy, so changes made to the playlist's own list after this point leave the
		// baseline untouched.
		mOriginalTracks = new ArrayList<Track>(mPlaylist.getTracks());
		MusicLibrary lib = new MusicLibrary(getActivity());
		mTracks = lib.getAllSongs();
		if (getResources().getBoolean(R.bool.youtube_enabled)) {
			mTracks.addAll(mActivity.getDataAdapter().getAllBookmarksAsTracks());
			// Sorting happens only when bookmarks were merged in; otherwise the library's order is
			// kept.
			Collections.sort(mTracks, new TitleComparator());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Case-insensitive prefix match: "ro" matches "Rock On" but not "Hard Rock".
	 */
	private List<Track> getFilteredTracks(CharSequence s) {
		List<Track> tracks = new ArrayList<Track>();
		for (Track track : mTracks) {
			if (track.getTitle().toUpperCase().startsWith(s.toString().toUpperCase())) {
				tracks.add(track);
			}
		}
		return tracks;
	}	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_btn) {	
			// The button stays disabled while the upload and sync run. It is enabled again only by
			// SongUploader's failure path or by PlaylistSyncher.onPostExecute.
			save.setEnabled(false);
			save.setClickable(false);
			progress.setVisibility(View.VISIBLE);
			// Maps local track id to remote jukebox id; any pick whose id is not a key here still
			// has to be uploaded.
			Map<Long, Long> jukeboxDbMap = mActivity.getDataAdapter().getJukeboxSongMap();
			Map<Long, Album> albumsMap = new MusicLibrary(getActivity()).getAllAlbumsMap();
			Map<Long, String> genresMap = new MusicLibrary(getActivity()).getSongsGenresMap();
			List<Long> toAdd = new ArrayList<Long>();
			JSONArray songs = new JSONArray();
			for (Track track : mAdapter.getPlaylistTracks()) {
				// toAdd and songs are built in the same order, because onPostExecute pairs the
				// i-th returned id with the i-th entry of toAdd.
				if (!jukeboxDbMap.keySet().contains(track.getId())) {
					Log.i(TAG, track + " not found in jukebox db, need to add it");
					toAdd.add(track.getId());
					try {
						String genre = "";
						String albumReleased = "";
						String albumSongs = "";
						String albumDuration = "";
						String youtubeUrl = "";
						String type = "0";
						Album album = albumsMap.get(track.getAlbumId());
						if (album != null) {
							albumReleased = String.valueOf(album.getLastYear());
							albumSongs = String.valueOf(album.getNumSongs());
						}
						// Only streaming tracks that have a bookmark get type "1" and a watch URL
						// built from the bookmark's native id; local songs keep "0" and an empty
						// URL.
						if (track.isStreaming() && track.getBookmark() != null) {
							youtubeUrl = "http://m.youtube.com/watch?v=" + track.getBookmark().getNativeId();
							type = "1";
						}
						// A missing genre becomes "" because org.json's put with a null value
						// removes the key instead of writing it.
						genre = genresMap.get(track.getId());
						if (genre == null) {
							genre = "";
						}
						JSONObject song = new JSONObject();
						song.put("artist", track.getArtist());
						song.put("album", track.getAlbum());
						song.put("name", track.getTitle());
						song.put("duration", track.getDurationString());
						song.put("genre", genre);
						song.put("album_released", albumReleased);
						song.put("youtube_url", youtubeUrl);
						song.put("type", type);
						song.put("album_songs", albumSongs);
						song.put("album_duration", albumDuration);
						songs.put(song);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Log.d(TAG, songs.toString());
			// toAdd may be empty; the uploader then skips the network call and goes straight on to
			// syncing.
			SongUploader uploader = new SongUploader(songs, toAdd);
			uploader.execute();
		} else if (v.getId() == R.id.add_all_btn) {
			mAdapter.addAllSongsToPlaylist();
		}
	}
	
	/**
	 * doInBackground returns the server reply, "-1" when nothing needed uploading, or null when
	 * the POST throws IOException; onPostExecute turns the reply into local-to-remote id mappings.
	 */
	class SongUploader extends AsyncTask<Void, Void, String> {
		private static final String TAG = "SongUploader";
		private JSONArray json;
		private List<Long> toAdd;
		
		public SongUploader(JSONArray json, List<Long> toAdd) {
			this.json = json;
			this.toAdd = toAdd;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			if (toAdd.size() > 0) {
				// need to update remote jukebox db
				try {
					// The body is a single form field, songs, holding the URL-encoded JSON array;
					// the user id in the URL comes from preferences.
					ret = Utils.doPost(JukeboxAPI.getUploadSongsUrl(String.valueOf(
							mActivity.getPrefJukeboxUserId())), "songs=" + URLEncoder.encode(json.toString(), "UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// no need to call the jukebox API to upload any songs, we can go straight to add to playlist
				ret = "-1";
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String newIdsString) {
			Log.d(TAG, "Got result: " + newIdsString);
			Map<Long, Long> newMap = new HashMap<Long, Long>();
			// Null, "", "0" and "-1" skip parsing. A reply containing "[" is read as an array of
			// ids matched to toAdd by position; for example, toAdd [12, 40] with reply
			// ["501","502"] gives {12=501, 40=502}. Any other reply must be one bare id and is
			// accepted only when exactly one song was uploaded. When the counts differ, nothing is
			// stored.
			if (newIdsString != null && !newIdsString.equals("") && !newIdsString.equals("0") && !newIdsString.equals("-1")) {
				try {
					if (newIdsString.contains("[")) {
						JSONArray newIds = new JSONArray(newIdsString);
						Log.d(TAG, "newIds size is " + newIds.length() + " and toAdd is: " + toAdd.size());
						if (newIds.length() != toAdd.size()) {
							Log.e(TAG, "Sizes don't match!");
						} else {
							int i = 0;
							for (Long trackId: toAdd) {
								newMap.put(trackId, Long.parseLong(newIds.getString(i)));
								i++;
							}
						}
					} else {
						Log.d(TAG, "newIds size is 1 and toAdd is: " + toAdd.size());
						if (1 != toAdd.size()) {
							Log.e(TAG, "Sizes don't match!");
						} else {
							newMap.put(toAdd.get(0), Long.parseLong(newIdsString));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "Need to add to DB: " + newMap);
				if (newMap.size() > 0) {
					// Stored mappings make these songs count as known on the next save, so they
					// are not uploaded again.
					mActivity.getDataAdapter().addJukeboxSongs(newMap);
				}
			} else if ("-1".equals(newIdsString)) {
				Log.d(TAG, "No need to add anything, they are all in the cloud already");
			}
			if (!mActivity.getDataAdapter().getJukeboxSongMap().keySet().containsAll(toAdd)) {
				// Songs the server gave no id for can't go on its list, so nothing is synched.
				save.setEnabled(true);
				save.setClickable(true);
				progress.setVisibility(View.GONE);
				Toast.makeText(mActivity, R.string.connection_problem, Toast.LENGTH_LONG).show();
				return;
			}
			PlaylistSyncher syncher= new PlaylistSyncher();
			syncher.execute();
		}
	}
	
	/**
	 * Posts removals first, then additions, each as one request with remote ids joined by ";". An
	 * IOException ends the task with false, so additions are not attempted if the removal request
	 * fails.
	 */
	class PlaylistSyncher extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "PlaylistSyncher";

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<Long, Long> jukeboxDbMap = mActivity.getDataAdapter().getJukeboxSongMap();
			StringBuilder deleteSongs = new StringBuilder();
			for (Track track : mOriginalTracks) {
				// Membership depends on Track.equals. Tracks with no remote id are left out of the
				// request.
				if (!mAdapter.getPlaylistTracks().contains(track)) {
					Long remoteId = jukeboxDbMap.get(track.getId());
					if (remoteId != null) {
						deleteSongs.append(remoteId);
						deleteSongs.append(";");
						track.setRemoteId(remoteId);
					}
				}
			}
			
			if (deleteSongs.length() > 0) {
				// Drops the trailing separator, so "501;502;" becomes "501;502".
				deleteSongs.deleteCharAt(deleteSongs.length() - 1);
				Log.d(TAG, "Removing: " + deleteSongs.toString());
				try {
					// The reply is only logged; only an IOException counts as failure.
					String reply = Utils.doPost(JukeboxAPI.getDeleteFromPlaylistMulti(String.valueOf(mPlaylist.getRemoteId())), "songs=" + deleteSongs);
					Log.d(TAG, "Got remove result: " + reply);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			StringBuilder addSongs = new StringBuilder();
			for (Track track : mAdapter.getPlaylistTracks()) {
				if (!mOriginalTracks.contains(track)) {
					Long remoteId = jukeboxDbMap.get(track.getId());
					if (remoteId != null) {
						addSongs.append(remoteId);
						addSongs.append(";");
						track.setRemoteId(remoteId);
					}
				}
			}

			if (addSongs.length() > 0) {
				addSongs.deleteCharAt(addSongs.length() - 1);
				Log.d(TAG, "Adding: " + addSongs.toString());
				try {
					String reply = Utils.doPost(JukeboxAPI.getAddToPlaylistMulti(String.valueOf(mPlaylist.getRemoteId())), "songs=" + addSongs);
					Log.d(TAG, "Got add result: " + reply);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Log.d(TAG, "Got result: " + success);
			// The button is enabled again on either result. getFragmentManager is null once the
			// fragment is detached, so the back-stack pop happens only while it is still attached.
			save.setEnabled(true);
			save.setClickable(true);
			progress.setVisibility(View.GONE);
			if (!success) {
				Toast.makeText(mActivity, R.string.connection_problem, Toast.LENGTH_LONG).show();
			} else if (getFragmentManager() != null) {
				getFragmentManager().popBackStack();
			}
		}
	}
}
