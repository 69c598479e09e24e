/*
 * Shows one party playlist kept on a jukebox server, ordered by votes, and keeps it current by
 * polling. onCreate resolves the playlist, either from the constructor or by the id stored in the
 * arguments, and builds the adapter that onCreateView attaches. onResume, or showing the fragment
 * again, posts updateVotesTask, which starts a GetPlaylistVotes task. A poll that succeeds updates
 * the track list, sorts it by votes, redraws the header and schedules the next poll 3000 ms later.
 * Clear and delete go through confirmation dialogs and background tasks, and change local data
 * only when the server answers "1". Local broadcasts received between onStart and onStop keep the
 * now-playing mark current.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.adapter.PartylistTrackAdapter;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.JukeboxAPI;
import com.ralvelor.britetix.music.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four header buttons; mActivity comes from BaseFragment
 * and supplies data access, the playback service and navigation.
 */
public class PartylistFragment extends BaseFragment implements OnClickListener {

    private static final String TAG = "PartylistFragment";

    /**
     * The adapter is handed this same object, so polls and clears that change its track list in
     * place change what the list shows.
     */
    private PartyPlaylist mPartylist;
    private PartylistTrackAdapter mAdapter;

    /**
     * Created in onCreate on the main thread, so updateVotesTask and every poll it starts are
     * posted to that thread.
     */
    private Handler mHandler;
    /**
     * Holds the vote text from the latest poll, keyed by local track id, and is passed to the
     * adapter. It is emptied on a full reload and after a clear.
     */
    private Map<Long, String> votesMap = new HashMap<Long, String>();
    /**
     * When true, the next successful poll replaces the whole track list. The first success sets it
     * false, and editPlaylist sets it true again.
     */
    private boolean getAll = true;

    private ListView listView;
    private ImageView logo;
    private Button edit;
    private Button clear;
    private Button delete;
    private ImageButton share;
    private TextView smallInfoTxt;
    private TextView infoTxt;
    private TextView titleTxt;
    private TextView msgTxt;

    /**
     * The poll in flight, if any. stopUpdate and onPause cancel it.
     */
    private GetPlaylistVotes task;

    /**
     * Used when the system recreates the fragment; onCreate then loads mPartylist from the id in
     * the arguments.
     */
    public PartylistFragment() {
    }

    /**
     * Keeps the given playlist and also stores its id in the arguments, so that an instance built
     * by the empty constructor can find the same playlist.
     */
    public PartylistFragment(PartyPlaylist partyPlaylist) {
        mPartylist = partyPlaylist;
        Bundle args = new Bundle();
        args.putLong("party_playlist_id", partyPlaylist.getId());
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partylist, container, false);

        infoTxt = (TextView) view.findViewById(R.id.fragment_partylist_info_txt);
        smallInfoTxt = (TextView) view.findViewById(R.id.fragment_partylist_small_info_txt);
        titleTxt = (TextView) view.findViewById(R.id.fragment_partylist_title_txt);
        listView = (ListView) view.findViewById(R.id.fragment_partylist_toggle_view_listview);

        delete = (Button) view.findViewById(R.id.fragment_partylist_delete_btn);
        edit = (Button) view.findViewById(R.id.fragment_partylist_edit_btn);
        clear = (Button) view.findViewById(R.id.fragment_partylist_clear_btn);
        share = (ImageButton) view.findViewById(R.id.fragment_partylist_share_icon);
        logo = (ImageView) view.findViewById(R.id.fragment_partylist_image);

        msgTxt = (TextView) view.findViewById(R.id.fragment_edit_party_playlist_list_message_txt);

        // Relies on onCreate having already set mPartylist and mAdapter, which the fragment
        // lifecycle runs before onCreateView.
        titleTxt.setText(mPartylist.getName());

        listView.setAdapter(mAdapter);

        delete.setOnClickListener(this);
        edit.setOnClickListener(this);
        clear.setOnClickListener(this);
        share.setOnClickListener(this);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The row position indexes mPartylist's own list, so the adapter rows must follow
                // the order of getTracks(); each poll sorts that list before giving it to the
                // adapter.
                Track track = mPartylist.getTracks().get(pos);
                Log.i(TAG, "Clicked on media id: " + track.getId());

                // Streaming tracks open through their bookmark; other tracks load by id. Both
                // calls pass the whole playlist along.
                if (track.isStreaming()) {
                    mActivity.viewBookmark(track.getBookmark(), mPartylist.getTracks());
                } else {
                    mActivity.loadNowPlaying(track.getId(), mPartylist.getTracks(), false, true);
                }

            }

        });

        return view;
    }

    /**
     * Uses the singular string only for exactly one track; zero tracks get the plural. The
     * duration is the sum over all tracks: for example, 180000 and 240000 give 420000, which is
     * passed to the formatter.
     */
    private void drawInfoTxt() {
        if (mPartylist.getTracks().size() == 1) {
            infoTxt.setText(mPartylist.getTracks().size() + " " + getResources().getString(R.string.song));
        } else {
            infoTxt.setText(mPartylist.getTracks().size() + " " + getResources().getString(R.string.songs));
        }

        long duration = 0;
        Iterator<Track> itr = mPartylist.getTracks().iterator();
        while (itr.hasNext()) {
            Track track = itr.next();
            duration += track.getDuration();
        }
        smallInfoTxt.setText(Utils.convertMillisecondsToTimeStringWithHours(duration));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps mPartylist across configuration changes. A fragment the
        // system recreates through the no-arg constructor finds it by the row id in the arguments.
        setRetainInstance(true);
        if (mPartylist == null) {
            mPartylist = mActivity.getDataAdapter().getPartyPlaylist(getArguments().getLong("party_playlist_id"));
        }

        // The user id is set again from preferences on every onCreate, also for a playlist passed
        // in through the constructor.
        mPartylist.setUserId(mActivity.getPrefJukeboxUserId());
        this.mAdapter = new PartylistTrackAdapter(getActivity(), mActivity.getService());
        this.mAdapter.setPlaylist(mPartylist);

        mHandler = new Handler();
    }

    /**
     * A cancelled AsyncTask gets no onPostExecute, so a cancelled poll cannot schedule another
     * one. Removing the callbacks drops a poll that is already queued.
     */
    private void stopUpdate() {
        if (task != null) {
            task.cancel(true);
        }
        mHandler.removeCallbacks(updateVotesTask);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_partylist_clear_btn) {
            showClearPlaylistDialog();
        } else if (v.getId() == R.id.fragment_partylist_edit_btn) {
            editPlaylist();
        } else if (v.getId() == R.id.fragment_partylist_delete_btn) {
            showDeletePlaylistDialog();
        } else if (v.getId() == R.id.fragment_partylist_share_icon) {
            mActivity.loadSharePartyList(mPartylist);
        }

    }

    /**
     * Confirming stops polling. Polling stays off until onResume or onHiddenChanged posts
     * updateVotesTask again, so a poll cannot refill the list while the clear is running.
     */
    private void showClearPlaylistDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_clear_playlist);

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
        Button okBtn = (Button) dialog.findViewById(R.id.ok);

        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPlaylist(dialog);
                dialog.cancel();
                stopUpdate();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showDeletePlaylistDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_delete_playlist);

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
        Button okBtn = (Button) dialog.findViewById(R.id.ok);

        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePlaylist(dialog);
                stopUpdate();
                dialog.cancel();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Stops any earlier poll before starting one, so at most one poll task runs from this
     * fragment. A new task object is needed each time, since an AsyncTask instance can execute
     * only once.
     */
    private Runnable updateVotesTask = new Runnable() {
        public void run() {
            Log.d(TAG, "Running updateVotesTask");
            stopUpdate();
            task = new GetPlaylistVotes();
            task.execute();
        }
    };

    /**
     * Set on the first call to sendRefreshForDeletedItems and never cleared, so removal requests
     * are sent at most once per fragment instance.
     */
    private boolean mIsDeleteRefreshSent;

    @Override
    public void onResume() {
        super.onResume();
        // Posting instead of running directly starts the first poll after the current main-thread
        // message finishes.
        mHandler.post(updateVotesTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mHandler.removeCallbacks(updateVotesTask);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Fetches vote data in the background. The parsing and all view changes run in onPostExecute,
     * on the main thread.
     */
    class GetPlaylistVotes extends AsyncTask<Void, Void, String> {
        private static final String TAG = "GetPlaylistVotes";

        @Override
        protected String doInBackground(Void... params) {
            String res = null;

            if (!isCancelled()) {
                try {
                    // getAll is read here on the worker thread. An IOException leaves res null,
                    // which onPostExecute skips.
                    res = Utils.getContent(JukeboxAPI.getPlaylistSongsVotes(String.valueOf(mPartylist.getRemoteId()),
                            getAll));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task, a fragment being removed, a failed request or a reply of exactly
            // "0" skips the update. Because the next poll is scheduled only further down, any of
            // these also ends polling until it is restarted.
            if (!isCancelled() && !isRemoving() && result != null && !result.equals("0")) {
                // The lookup maps are built once per poll on the main thread, before the reply is
                // parsed.
                Map<Long, Long> songMap = mActivity.getDataAdapter().getJukeboxSongMapReversed();

                Map<Long, Track> localSongsMap = new MusicLibrary(mActivity).getAllSongsMap();
                Map<Long, Track> localBookmarksMap = mActivity.getDataAdapter().getAllBookmarksAsTracksMap();

                // A full reload empties both collections, so tracks the server no longer returns
                // also disappear locally.
                if (getAll) {
                    votesMap.clear();
                    mPartylist.getTracks().clear();
                }

                StringBuilder deleted = new StringBuilder();
                try {
                    JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        // each entry holds string fields "id" and "votes"
                        JSONObject jObject = jArray.getJSONObject(i);

                        // A missing field throws JSONException. That skips the rest of the loop,
                        // the sort, the redraw and the scheduling of the next poll.
                        String id = jObject.getString("id");
                        String votes = jObject.getString("votes");
                        // Server song ids are mapped back to local ids. A sign below zero selects
                        // the bookmark table instead of the song library; an id this device never
                        // uploaded maps to nothing.
                        Long trackId = songMap.get(Long.parseLong(id));
                        votesMap.put(trackId, votes);

                        // negative ids refer to bookmarks, others to local songs
                        Track track;
                        if (trackId == null) {
                            track = null;
                        } else if (trackId < 0) {
                            track = localBookmarksMap.get(trackId);
                        } else {
                            track = localSongsMap.get(trackId);
                        }

                        Log.d(TAG, "----------- Track Id: " + trackId);

                        // Tracks that exist neither as local songs nor as bookmarks get a vote
                        // entry but are not listed; they are sent for removal from the server.
                        if (track == null) {
                            deleted.append(id).append(";");
                        } else {
                            track.setVotes(Integer.parseInt(votes));

                            // Incremental polls take the track out and append it again, instead of
                            // only appending it. The sort below sets the final order in either
                            // case.
                            if (getAll) {
                                mPartylist.addToEnd(track);
                            } else {
                                mPartylist.remove(track);
                                mPartylist.addToEnd(track);
                            }
                        }
                    }
                    // Sent once, after the loop, with every server id that had no local track in
                    // this reply.
                    sendRefreshForDeletedItems(deleted);

                    // Collections.sort is stable, so tracks with equal votes keep their current
                    // relative order. For example, A=3, B=5, C=5 becomes B, C, A.
                    Collections.sort(mPartylist.getTracks(), new VoteSorter());
                    mAdapter.setPlaylist(mPartylist);
                    mAdapter.setVotesMap(votesMap);

                    drawInfoTxt();

                    if (mPartylist.hasItems()) {
                        share.setVisibility(View.VISIBLE);
                        msgTxt.setVisibility(View.GONE);
                        logo.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        msgTxt.setVisibility(View.VISIBLE);
                        logo.setVisibility(View.VISIBLE);
                        share.setVisibility(View.GONE);
                    }

                    // Only a fully handled reply schedules the next poll.
                    mHandler.postDelayed(updateVotesTask, 3000);

                    // From here on, polls merge vote changes into the list instead of rebuilding
                    // it.
                    getAll = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * "update_track" marks the current track only while the service is bound; the other two
     * actions only redraw the rows.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("update_track")) {
                Log.d(TAG, "Got update track event");
                if (mActivity.isBound()) {
                    mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
                }
            } else if (intent.getAction().equals("toggle_play_pause")) {
                Log.d(TAG, "Got toggle play/pause");
                mAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("play_finished")) {
                Log.d(TAG, "Got toggle play/pause");
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Receivers are registered in onStart and removed in onStop. The track that started playing
     * while the fragment was stopped is marked on start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // One receiver is registered under three filters.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("update_track"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("play_finished"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("toggle_play_pause"));
        if (mActivity.isBound()) {
            mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // LocalBroadcastManager.unregisterReceiver removes every filter registered for this
        // receiver, so one call undoes all three registrations.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private void clearPlaylist(Dialog dialog) {
        new PlaylistClearer(dialog).execute();
    }

    /**
     * The server reply "1" counts as success; doInBackground turns any other reply into null.
     */
    class PlaylistClearer extends AsyncTask<Void, Void, String> {
        private static final String TAG = "PlaylistClearer";

        private Dialog dialog;

        public PlaylistClearer(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(Void... params) {
            String res = null;
            try {
                res = Utils.getContent(JukeboxAPI.getClearPlaylist(String.valueOf(mPartylist.getRemoteId())));
                Log.d(TAG, "Got result from clear: " + res);
                if (!res.equals("1")) {
                    Log.e(TAG, "Error clearing!");
                    res = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.d(TAG, "Got result: " + res);
            // The dialog is closed whatever the result.
            dialog.cancel();

            if (res != null && res.equals("1")) {
                // The local list and votes are emptied only after the server confirms. The list
                // view stays visible, just with no rows.
                mPartylist.clear();
                votesMap.clear();
                mAdapter.setPlaylist(mPartylist);
                Toast.makeText(getActivity(), R.string.playlist_cleared, Toast.LENGTH_SHORT).show();
                msgTxt.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                share.setVisibility(View.GONE);
                drawInfoTxt();
            } else {
                Log.e(TAG, "Error clearing playlist");
            }
        }
    }

    /**
     * Setting getAll makes the first poll after returning from the edit screen rebuild the whole
     * list instead of merging into it.
     */
    private void editPlaylist() {
        getAll = true;
        mActivity.loadEditPartyPlaylist(mPartylist);
    }

    private void deletePlaylist(Dialog dialog) {
        new PlaylistDeleter(dialog).execute();
    }

    /**
     * On a reply of "1" it removes the local playlist row and leaves this screen by popping the
     * back stack.
     */
    class PlaylistDeleter extends AsyncTask<Void, Void, String> {
        private static final String TAG = "PlaylistDeleter";

        private Dialog dialog;

        public PlaylistDeleter(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(Void... params) {
            String res = null;
            try {
                res = Utils.getContent(JukeboxAPI.getDeletePlaylist(String.valueOf(mPartylist.getRemoteId())));
                Log.d(TAG, "Got result from delete: " + res);
                if (!res.equals("1")) {
                    Log.e(TAG, "Error deleting!");
                    res = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.d(TAG, "Got result: " + res);
            dialog.cancel();

            if (res != null && res.equals("1")) {
                mActivity.getDataAdapter().deletePartyPlaylist(mPartylist);
                Toast.makeText(getActivity(), R.string.playlist_deleted, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            } else {
                Log.e(TAG, "Error deleting playlist");
            }
        }
    }

    /**
     * Showing the fragment again refreshes the now-playing mark and favourites while bound, sets
     * the empty or list views from the current data, and restarts polling. Hiding it stops
     * polling.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged: " + hidden);

        if (!hidden) {
            if (mActivity.isBound()) {
                mAdapter.setNowPlaying(mActivity.getService().getCurrentTrack());
                mAdapter.updateFavourites();
            }

            if (mPartylist.hasItems()) {
                share.setVisibility(View.VISIBLE);
                msgTxt.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                msgTxt.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                share.setVisibility(View.GONE);
            }

            mHandler.post(updateVotesTask);
        } else {
            stopUpdate();
        }
    }

    /**
     * Orders by votes, highest first, because it compares rhs to lhs: lhs 2 and rhs 7 give a
     * positive result, which places lhs after rhs.
     */
    class VoteSorter implements Comparator<Track> {
        @Override
        public int compare(Track lhs, Track rhs) {
            return Integer.valueOf(rhs.getVotes()).compareTo(Integer.valueOf(lhs.getVotes()));
        }

    }

    /**
     * Runs on the main thread, and the POST runs on its own thread, whose result is only logged.
     * The flag is set on the first call even when the builder is empty, so only the first poll's
     * unknown ids can ever produce a request.
     */
    private void sendRefreshForDeletedItems(final StringBuilder params) {

        try {
            if (!mIsDeleteRefreshSent) {

                // The builder is expected to end with one separator. For example, "12;15;" is
                // posted as "songs=12;15", the separator EditPartylistFragment uses too. The
                // builder is modified in place before the thread reads it.
                if (params.length() > 0) {
                    // drop the trailing separator
                    params.deleteCharAt(params.length() - 1);
                    // The thread reads the builder after it is trimmed. Each poll builds its own
                    // builder, and nothing changes this one afterwards.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Log.d(TAG, "---------------- Partylist Remoted Id: " + mPartylist.getRemoteId()
                                        + ", Songs to be Deleted: " + String.valueOf(params));
                                String res = Utils.doPost(
                                        JukeboxAPI.getDeleteFromPlaylistMulti(String.valueOf(mPartylist.getRemoteId())),
                                        "songs=" + String.valueOf(params));
                                Log.d(TAG, "---------------- Got remove result: " + res);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
                mIsDeleteRefreshSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
