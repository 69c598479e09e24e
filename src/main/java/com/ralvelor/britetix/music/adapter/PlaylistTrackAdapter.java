/*
 * Shows the tracks of one playlist, either for playback or for editing. Favourites are loaded from
 * MusicLibrary at construction and reloaded by updateFavourites. setNowPlaying marks the row that
 * gets a play/pause button driven by MediaPlayerService. In edit mode rows show remove and grab
 * handles, and a remove tap fades the row, then deletes its track from the playlist's list and
 * refreshes. setPlaylist must come before the list view asks for rows, since every count and
 * lookup reads mPlaylist.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

public class PlaylistTrackAdapter extends BaseAdapter {
    private static final String TAG = "PlaylistTrackAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    private MusicLibrary mMusicLibrary;
    /**
     * Used only to decide whether a row shows the faved indicator, matched with contains and so by
     * Track equality.
     */
    private List<Track> mFavourites = new ArrayList<Track>();

    private Playlist mPlaylist;

    /**
     * Compared with equals against each row's track; while it is null no row matches, so no
     * play/pause button is shown.
     */
    private Track mNowPlayingTrack;

    /**
     * Once setEditingModeOn is called, nothing in this class turns it back off.
     */
    private boolean editMode = false;

    /**
     * May be null; the play/pause icon is then left as it was and the click does nothing.
     */
    private MediaPlayerService mService;

    public PlaylistTrackAdapter(Context context, MediaPlayerService service) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mMusicLibrary = new MusicLibrary(mContext);

        mFavourites = mMusicLibrary.getFavourites();

        mService = service;
    }

    public void setNowPlaying(Track nowPlaying) {
        mNowPlayingTrack = nowPlaying;
        notifyDataSetChanged();
    }

    public void updateFavourites() {
        mFavourites = mMusicLibrary.getFavourites();
        notifyDataSetChanged();
    }

    public void setEditingModeOn() {
        editMode = true;
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Removes the first equal track from the playlist's own list. Unlike insert, it does not call
     * notifyDataSetChanged, so the view redraws only on a later notify.
     */
    public void remove(Track track) {
        Log.i(TAG, "Removing: " + track);
        mPlaylist.getTracks().remove(track);
    }

    /**
     * pos must lie from 0 to the current size or List.add throws; later tracks shift up by one.
     */
    public void insert(Track track, int pos) {
        mPlaylist.getTracks().add(pos, track);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlaylist.getTracks().size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of throwing, and getView then leaves that
        // row unbound.
        return mPlaylist.getTracks().size() > position ? mPlaylist
                .getTracks().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to -1 when the position is past the end or the slot holds null.
        return mPlaylist.getTracks().size() > position
                && mPlaylist.getTracks().get(position) != null ? mPlaylist
                .getTracks().get(position).getId() : -1;
    }

    static class ViewHolder {
        private TextView title;
        private TextView duration;
        private TextView artist;
        private ImageView faved;
        private ImageButton remove;
        private ImageView grabber;
        private ImageView streamType;
        private ImageView playPauseBtn;
        private LinearLayout root;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            row = mInflater.inflate(R.layout.row_playlist_track, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) row.findViewById(R.id.row_title);
            viewHolder.duration = (TextView) row.findViewById(R.id.row_duration);
            viewHolder.artist = (TextView) row
                    .findViewById(R.id.row_second_line);
            viewHolder.remove = (ImageButton) row
                    .findViewById(R.id.remove_from_playlist);
            viewHolder.grabber = (ImageView) row.findViewById(R.id.grabber);
            viewHolder.playPauseBtn = (ImageView) row.findViewById(R.id.play_pause_btn);
            viewHolder.faved = (ImageView) row
                    .findViewById(R.id.faved_indicator);
            viewHolder.streamType = (ImageView) row
                    .findViewById(R.id.ic_stream);
            viewHolder.root = (LinearLayout) row
                    .findViewById(R.id.row_track_root);
            row.setTag(viewHolder);
        }

        // Final so the remove listener below acts on the track this row held when it was bound.
        final Track track = (Track) getItem(position);
        if (track != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            viewHolder.title.setText(track.getTitle());
            // Only edit mode sets the row background colour here.
            if (editMode) {
                viewHolder.root.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_background));
            }
            String artistName = track.getArtist();
            // The literal "<unknown>" artist is replaced by the localised unknown label; the
            // second line then reads album, " - ", artist, e.g. "Album - Artist".
            if (artistName != null && artistName.equals("<unknown>")) {
                artistName = mContext.getString(R.string.unknown);
            }
            viewHolder.artist
                    .setText(new StringBuilder().append(track.getAlbum())
                            .append(" - ").append(artistName).toString());
            viewHolder.duration.setText(track.getDurationString());

            if (track.isStreaming()) {
                viewHolder.streamType.setVisibility(View.VISIBLE);
            } 
            else {
                viewHolder.streamType.setVisibility(View.GONE);
            }
            
            // Playback decorations (play/pause button, faved indicator) are updated only outside
            // edit mode, and the remove and grab handles only inside it.
            if (!editMode) {
                if (track.equals(mNowPlayingTrack)) {

                    // Each branch checks the service for null, so without a service neither icon
                    // is chosen.
                    if (mService != null && mService.isPlaying()) {
                        viewHolder.playPauseBtn.setImageResource(R.drawable.ic_pause);
                    } 
                    if (mService != null && !mService.isPlaying()) {
                        viewHolder.playPauseBtn.setImageResource(R.drawable.ic_play);
                    }
                    viewHolder.playPauseBtn.setVisibility(View.VISIBLE);
                    viewHolder.duration.setVisibility(View.GONE);
                    // The click toggles the service's play state as a whole; it does not start
                    // this row's track.
                    viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (mService != null) {
                                mService.togglePlayPause();
                            }
                        }
                    });
                } 
                else {
                    // Rows other than the now-playing one hide the button and show the duration
                    // instead.
                    viewHolder.playPauseBtn.setVisibility(View.GONE);
                    viewHolder.duration.setVisibility(View.VISIBLE);
                }
                
                // Favourites
                if (mFavourites.contains(track)) {
                    viewHolder.faved.setVisibility(View.VISIBLE);
                } 
                else {
                    viewHolder.faved.setVisibility(View.GONE);
                }
            }
            if (editMode) {
                final View rowView = row;
                viewHolder.remove.setVisibility(View.VISIBLE);
                viewHolder.grabber.setVisibility(View.VISIBLE);
                // Each bind installs a fresh listener, replacing the one a recycled row held for
                // an earlier track.
                viewHolder.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap fades its own row, so rows tapped in quick succession are all
                        // removed.
                        final Animation fadeOutAnim = AnimationUtils.loadAnimation(mContext,
                                R.anim.remove_from_playlist_fade_out);
                        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Removes the row's track, as an earlier removal may have moved it.
                                mPlaylist.getTracks().remove(track);
                                // Refreshes the list so the remaining rows are rebound to their
                                // shifted positions.
                                notifyDataSetChanged();
                                fadeOutAnim.reset();
                            }
                        });

                        // The fade runs on the row captured at bind time; the track is removed
                        // only when it ends, so the row stays in the list during the fade.
                        rowView.startAnimation(fadeOutAnim);
                    }
                });
            }

        }
        return row;
    }

}
