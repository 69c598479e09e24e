/*
 * Plays one Track through the bound service's Dolby playback calls and shows its title and artist
 * with a single play/pause button. onCreate registers a local broadcast receiver that onDestroy
 * unregisters. onCreateView starts playback when the service is bound, and onResume restarts the
 * track. onPause stops it. The `playing` flag matches the button icon and decides what the next
 * tap does.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Track;

/**
 * Dolby Player Fragment
 * 
 */
public class DolbyPlayerFragment extends BaseFragment {
    private static final String TAG = DolbyPlayerFragment.class.getSimpleName();

    private TextView titleTxt;
    private TextView artistTxt;
    private ImageButton mPlayPauseBtn;
    private Track mTrack;
    /**
     * True while the pause icon is shown, meaning the next tap pauses. The receiver, onPause and
     * togglePlayPause clear or flip it.
     */
    private boolean playing = false;
    /**
     * Listens for the local "dolby_play_finished" broadcast and shows the play icon once playback
     * ends on its own, so the next tap starts playback again. A track that can't be played
     * ("track_errored") shows the play icon too, and the track error while this screen is shown.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions reset the button the same way. Only track_errored also shows a toast,
            // and only while the fragment is visible.
            if (intent.getAction().equals("dolby_play_finished") || intent.getAction().equals("track_errored")) {
                Log.d(TAG, "Got dolby play finished event");
                if (intent.getAction().equals("track_errored") && isVisible()) {
                    Toast.makeText(getActivity(), R.string.track_error, Toast.LENGTH_SHORT).show();
                }
                mPlayPauseBtn.setImageResource(R.drawable.play_btn);
                playing = false;
            }
        }
    };

    public DolbyPlayerFragment(Track track) {
        super();
        mTrack = track;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dolby_player, container, false);

        titleTxt = (TextView) view.findViewById(R.id.title_txt);
        artistTxt = (TextView) view.findViewById(R.id.artist_txt);
        mPlayPauseBtn = (ImageButton) view.findViewById(R.id.playpause_btn);
        mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        titleTxt.setText(mTrack.getTitle());
        artistTxt.setText(mTrack.getArtist());
        artistTxt.setVisibility(View.VISIBLE);
        // Playback starts here only when the activity reports the service bound. onResume also
        // calls playDolbyTrack with the track and sets the pause icon.
        if (mActivity.isBound()) {
            mActivity.getService().playDolbyTrack(mTrack);
            playing = true;
        }

        return view;
    }

    private void togglePlayPause() {
        // Pausing calls pauseDolbyTrack. Resuming calls the no-argument playDolbyTrack, unlike
        // onResume, which passes mTrack.
        if (playing) {
            mPlayPauseBtn.setImageResource(R.drawable.play_btn);
            mActivity.getService().pauseDolbyTrack();
            playing = false;
        } else {
            mPlayPauseBtn.setImageResource(R.drawable.pause_btn);
            mActivity.getService().playDolbyTrack();
            playing = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getService().playDolbyTrack(mTrack);
        mPlayPauseBtn.setImageResource(R.drawable.pause_btn);
        playing = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister call removes both registrations made in onCreate, since the same receiver
        // object was registered for both filters.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This uses stop rather than pause. Leaving the screen ends playback, and onResume later
        // starts mTrack again.
        mActivity.getService().stopDolbyTrack();
        playing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTrack, which is set only through the constructor, across
        // activity recreation.
        setRetainInstance(true);

        mActivity.removeNowPlaying();
        // The same receiver is registered twice, once per action, so either broadcast reaches
        // onReceive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("dolby_play_finished"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("track_errored"));

    }

    @Override
    public void onStart() {
        super.onStart();

    }

}
