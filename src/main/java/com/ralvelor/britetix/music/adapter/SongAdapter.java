package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists songs. Normally each row is one track of the given list, marked when it is playing or a
 * favourite. In add-to-playlist mode row 0 is an "add all songs" row that lives only in this
 * adapter, and tapping any other row adds its track to, or removes it from, the playlist tracks.
 */
public class SongAdapter extends BaseAdapter {

	private static final String TAG = "SongAdapter";

	/** The songs shown in the list */
	private List<Track> mTracks = new ArrayList<Track>();

	/** The tracks picked for the playlist in add-to-playlist mode */
	private List<Track> mPlaylistTracks = new ArrayList<Track>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;

	private MediaPlayerService mService;

	private Track mNowPlayingTrack;

	private List<Track> mFavourites = new ArrayList<Track>();

	private MusicLibrary mMusicLibrary;

	private boolean addToPlaylistMode = false;

	/**
	 * Favourites are read once here; call updateFavourites after they change.
	 */
	public SongAdapter(Context context, MediaPlayerService service) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		// Each adapter makes its own MusicLibrary. It is used only to read favourites.
		this.mMusicLibrary = new MusicLibrary(mContext);
		mFavourites = mMusicLibrary.getFavourites();
		this.mService = service;
	}

	/**
	 * Keeps the caller's list itself, because the callers index their own list with the click
	 * position.
	 */
	public void setTracks(List<Track> tracks) {
		this.mTracks = tracks;
		notifyDataSetChanged();
	}

	public void setNowPlaying(Track track) {
		this.mNowPlayingTrack = track;
		notifyDataSetChanged();
	}

	public void updateFavourites() {
		mFavourites = mMusicLibrary.getFavourites();
		notifyDataSetChanged();
	}

	public void setAddToPlaylistModeOn() {
		addToPlaylistMode = true;
	}

	/**
	 * Keeps the given list itself, so picking and unpicking rows changes the caller's list.
	 */
	public void setPlaylistTracks(List<Track> playlistTracks) {
		this.mPlaylistTracks = playlistTracks;
		notifyDataSetChanged();
	}

	public List<Track> getPlaylistTracks() {
		return mPlaylistTracks;
	}

	/**
	 * The array is a real Track[], so a receiver can cast the Parcelable[] it gets back to
	 * Track[].
	 */
	public Track[] getPlaylistTrackArray() {
		return mPlaylistTracks.toArray(new Track[mPlaylistTracks.size()]);
	}

	/**
	 * Adds every song the list shows (after any filtering) that is not picked yet.
	 */
	public void addAllSongsToPlaylist() {
		for (Track track : mTracks) {
			// Uses Track.equals, so tracks already picked are not added twice. Each check scans
			// the whole picked list.
			if (!mPlaylistTracks.contains(track)) {
				mPlaylistTracks.add(track);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// In add-to-playlist mode the "add all songs" row comes first.
		return addToPlaylistMode ? mTracks.size() + 1 : mTracks.size();
	}

	@Override
	public Object getItem(int position) {
		// The "add all songs" row has no track.
		if (addToPlaylistMode) {
			// Rows after the first are shifted by one; for example row 5 shows mTracks index 4.
			return position > 0 ? mTracks.get(position - 1) : null;
		}
		return mTracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		Track track = (Track) getItem(position);
		// The "add all songs" row reports Constants.ALL_SONGS_TO_PLAYLIST, so a click handler can
		// tell it apart by id.
		return track != null ? track.getId() : Constants.ALL_SONGS_TO_PLAYLIST;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			// With a null parent the layout_* attributes of the row's root are not applied.
			row = mInflater.inflate(R.layout.row_song, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.title = (TextView) row.findViewById(R.id.row_title);
			viewHolder.secondLine = (TextView) row.findViewById(R.id.row_second_line);
			viewHolder.duration = (TextView) row.findViewById(R.id.row_duration);
			viewHolder.playPauseBtn = (ImageView) row.findViewById(R.id.play_pause_btn);
			viewHolder.faved = (ImageView) row.findViewById(R.id.faved_indicator);
			viewHolder.streamType = (ImageView) row.findViewById(R.id.ic_stream);
			viewHolder.added = (ImageView) row.findViewById(R.id.added_indicator);

			row.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) row.getTag();

		final Track track = (Track) getItem(position);

		if (track == null) {
			// The "add all songs" row: its click goes to the list's item click listener, so a
			// recycled track row must give up its own listener and clickable state.
			row.setOnClickListener(null);
			row.setClickable(false);
			viewHolder.title.setText(R.string.add_all_songs);
			viewHolder.secondLine.setVisibility(View.GONE);
			viewHolder.duration.setVisibility(View.GONE);
			viewHolder.playPauseBtn.setVisibility(View.GONE);
			viewHolder.faved.setVisibility(View.GONE);
			viewHolder.streamType.setVisibility(View.GONE);
			viewHolder.added.setVisibility(View.GONE);
			return row;
		}

		viewHolder.title.setText(track.getTitle());

		String artist = track.getArtist();

		// "<unknown>" is the MediaStore placeholder for a missing artist. A null artist or album
		// is written out as the text "null".
		if (artist != null && artist.equals("<unknown>")) {
			artist = mContext.getString(R.string.unknown);
		}

		viewHolder.secondLine.setText(track.getAlbum() + " - " + artist);
		// Set back to visible because a recycled row may have been the "add all songs" row, which
		// hides it.
		viewHolder.secondLine.setVisibility(View.VISIBLE);
		viewHolder.duration.setText(track.getDurationString());

		// Only the now-playing row shows the play/pause button in place of its duration, and only
		// outside add-to-playlist mode, where a tap picks the song instead.
		if (!addToPlaylistMode && track.equals(mNowPlayingTrack)) {

			// With no service neither icon is set, so the row keeps whatever icon it showed
			// before.
			if (mService != null && mService.isPlaying()) {
				viewHolder.playPauseBtn.setImageResource(R.drawable.ic_pause);
			}
			if (mService != null && !mService.isPlaying()) {
				viewHolder.playPauseBtn.setImageResource(R.drawable.ic_play);
			}
			viewHolder.playPauseBtn.setVisibility(View.VISIBLE);
			viewHolder.duration.setVisibility(View.GONE);

			// A new listener replaces the old one on every bind. Other rows hide the button, so
			// any listener left on them cannot be reached.
			viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mService != null) {
						mService.togglePlayPause();
					}
				}
			});
		} else {
			viewHolder.playPauseBtn.setVisibility(View.GONE);
			viewHolder.duration.setVisibility(View.VISIBLE);
		}
		// Relies on Track.equals to match favourites with the listed tracks.
		if (mFavourites.contains(track)) {
			viewHolder.faved.setVisibility(View.VISIBLE);
		} else {
			viewHolder.faved.setVisibility(View.GONE);
		}
		if (track.isStreaming()) {
			viewHolder.streamType.setVisibility(View.VISIBLE);
		} else {
			viewHolder.streamType.setVisibility(View.GONE);
		}

		if (addToPlaylistMode) {
			// Uses Track.equals, so an equal track from another list counts as picked.
			if (mPlaylistTracks.contains(track)) {
				viewHolder.added.setImageResource(R.drawable.icon_checkbox_on);
			} else {
				viewHolder.added.setImageResource(R.drawable.icon_checkbox_off);
			}
			viewHolder.added.setVisibility(View.VISIBLE);

			// The row handles its own tap, so the list's item click listener only sees row 0.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlaylistTracks.contains(track)) {
						// remove(Object) takes out only the first equal track.
						mPlaylistTracks.remove(track);
					} else {
						mPlaylistTracks.add(track);
					}
					// Redraws the rows so the checkbox shows the new state.
					notifyDataSetChanged();
				}
			});
		} else {
			viewHolder.added.setVisibility(View.GONE);
		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private TextView title;
		private TextView secondLine;
		private TextView duration;
		private ImageView playPauseBtn;
		private ImageView faved;
		private ImageView streamType;
		private ImageView added;
	}

}
