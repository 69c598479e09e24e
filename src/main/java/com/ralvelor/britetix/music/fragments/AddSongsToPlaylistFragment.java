/*
 * Screen for choosing songs to add to one playlist. onCreate loads every library song into
 * mTracks, plus bookmarks converted to tracks when the youtube_enabled resource is set, and loads
 * the playlist's current tracks into mPlaylist. onCreateView then hands both lists to a
 * SongAdapter in add-to-playlist mode. The search box swaps the adapter's list for a title-prefix
 * filter of mTracks. Save broadcasts the adapter's playlist tracks under the action
 * "playlist_updated" and pops the back stack, so nothing is written to storage here.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.adapter.SongAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.PlayOrderComparator;
import com.ralvelor.britetix.music.util.TitleComparator;
import com.ralvelor.britetix.music.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddSongsToPlaylistFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "AddSongsToPlaylistFragment";

    /**
     * The full candidate list. Filtering builds new lists and never shrinks this one, so the count
     * and duration in drawInfoTxt always cover every candidate.
     */
    private List<Track> mTracks = new ArrayList<Track>();

    private SongAdapter mAdapter;

    private MusicLibrary mMusicLibrary;

    /**
     * Its track list is passed to the adapter as the playlist's current contents.
     */
    private Playlist mPlaylist = new Playlist();

    private long mPlaylistId;

    private String mPlaylistName;

    private ListView listView;

    private TextView infoTxt;

    private TextView smallInfoTxt;

    private TextView artistTxt;

    private TextView titleTxt;

    protected EditText searchEditTxt;

    private Button save;

    private Button addAll;

    /**
     * The playlist id and name go in the arguments too, which a fragment recreated by the system
     * through the empty constructor gets back.
     */
    public AddSongsToPlaylistFragment(long id, String playlistName) {
        this.mPlaylistId = id;
        this.mPlaylistName = playlistName;
        Bundle args = new Bundle();
        args.putLong("playlist_id", id);
        args.putString("playlist_name", playlistName);
        setArguments(args);
    }

    /**
     * Leaves the fields at their defaults. onCreate reads the arguments without a null check, so
     * this may only be used when playlist_id and playlist_name arguments are set.
     */
    public AddSongsToPlaylistFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_songs_to_playlist, container, false);
        infoTxt = (TextView) view.findViewById(R.id.info_txt);
        smallInfoTxt = (TextView) view.findViewById(R.id.small_info_txt);
        artistTxt = (TextView) view.findViewById(R.id.artist_txt);
        titleTxt = (TextView) view.findViewById(R.id.title_txt);
        listView = (ListView) view.findViewById(R.id.list_content);
        searchEditTxt = (EditText) view.findViewById(R.id.searchEditText);
        save = (Button) view.findViewById(R.id.save);
        addAll = (Button) view.findViewById(R.id.add_all);
        save.setOnClickListener(this);
        addAll.setOnClickListener(this);

        titleTxt.setText(R.string.songs);
        artistTxt.setText(getString(R.string.adding_songs_to) + "\"" + mPlaylistName + "\"");
        artistTxt.setVisibility(View.VISIBLE);

        searchEditTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds from the full mTracks. An empty box matches every track,
                // since every title starts with "".
                List<Track> filteredTracks = getFilteredTracks(s);
                mAdapter.setTracks(filteredTracks);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mAdapter = new SongAdapter(getActivity(), mActivity.getService());
        // The adapter holds the playlist tracks; getPlaylistTrackArray later reads them back for
        // the broadcast.
        mAdapter.setPlaylistTracks(mPlaylist.getTracks());
        mAdapter.setAddToPlaylistModeOn();
        mAdapter.setTracks(mTracks);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {
                // Only a tap on the first row is handled here, and it does the same as the add_all
                // button.
                if(pos == 0) {
                    mAdapter.addAllSongsToPlaylist();
                }
                
            }});
        // Drawn once from the unfiltered list; the search watcher doesn't call it, so the totals
        // ignore the filter.
        drawInfoTxt();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once across configuration changes, so the lists
        // loaded below survive a rotation. onCreateView still rebuilds the views and adapter from
        // them.
        setRetainInstance(true);
        mPlaylistId = getArguments().getLong("playlist_id");
        mPlaylistName = getArguments().getString("playlist_name");
        mMusicLibrary = new MusicLibrary(getActivity());
        // Library songs come first. With youtube_enabled, bookmarks are appended and the whole
        // list is sorted by title; otherwise the library order is kept.
        mTracks = mMusicLibrary.getAllSongs();
        if (getResources().getBoolean(R.bool.youtube_enabled)) {
            mTracks.addAll(mActivity.getDataAdapter().getAllBookmarksAsTracks());
            Collections.sort(mTracks, new TitleComparator());
        }
        mPlaylist.setName(mPlaylistName);
        mPlaylist.setId(mPlaylistId);
        mPlaylist.setTracks(mMusicLibrary.getAllTracksByPlaylist(mPlaylistId));
        if (getResources().getBoolean(R.bool.youtube_enabled)) {
            mPlaylist.getTracks().addAll(
                    mActivity.getDataAdapter().getAllBookmarksAsTracksFromPlaylist(mPlaylistId));
            // Merged into play order, as the editor shows them.
            Collections.sort(mPlaylist.getTracks(), new PlayOrderComparator());
        }
    }

    private void drawInfoTxt() {
        // Singular only for exactly one; zero and larger counts take the plural, e.g. "0 "
        // followed by the songs string.
        if (mTracks.size() == 1) {
            infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.song));
        } else {
            infoTxt.setText(mTracks.size() + " " + getResources().getString(R.string.songs));
        }
        // Summed as a long in milliseconds, e.g. tracks of 180000 and 240000 give 420000, shown as
        // seven minutes.
        long duration = 0;
        for(Track track:mTracks) {
            duration += track.getDuration();
        }
        smallInfoTxt.setText(Utils.convertMillisecondsToTimeStringWithHours(duration));
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private List<Track> getFilteredTracks(CharSequence s) {
        List<Track> filteredTracks = new ArrayList<Track>();
        for (Track track : mTracks) {
            // Case-insensitive prefix match by upper-casing both sides: "ro" matches "Road Trip"
            // but not "Euro".
            if (track.getTitle().toUpperCase().startsWith(s.toString().toUpperCase())) {
                filteredTracks.add(track);
            }
        }
        return filteredTracks;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.save) {
            // Sends the selection first, then leaves the screen; whatever receives the broadcast
            // is responsible for saving it.
            sendUpdatePlaylistMessage();
            getFragmentManager().popBackStack();
        } else if (v.getId() == R.id.add_all) {
            mAdapter.addAllSongsToPlaylist();
        }

    }

    private void sendUpdatePlaylistMessage() {
        Log.d(TAG, "Broadcasting update playlist message");
        Intent intent = new Intent("playlist_updated");
        // Receivers must read the tracks under the key "track_parcels" from the "playlist_updated"
        // intent. LocalBroadcastManager delivers only to receivers registered with it inside this
        // app's process.
        intent.putExtra("track_parcels", mAdapter.getPlaylistTrackArray());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    

}
