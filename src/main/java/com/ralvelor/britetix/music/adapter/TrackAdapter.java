package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of one album, numbered from 1 in list order, and marks the now-playing and
 * favourite tracks.
 */
public class TrackAdapter extends BaseAdapter {

	private static final String TAG = "TrackAdapter";

	/** The tracks shown in the list */
	private List<Track> mTracks = new ArrayList<Track>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;

	private MediaPlayerService mService;

	private Track mNowPlayingTrack;

	private List<Track> mFavourites = new ArrayList<Track>();

	private MusicLibrary mMusicLibrary;

	/**
	 * Favourites are read once here; call updateFavourites after they change.
	 */
	public TrackAdapter(Context context, MediaPlayerService service) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mMusicLibrary = new MusicLibrary(mContext);
		// Matched with Track.equals in getView, so favourites need not be the same objects as the
		// listed tracks.
		mFavourites = mMusicLibrary.getFavourites();
		this.mService = service;
	}

	/**
	 * Keeps the caller's list itself, because the caller indexes its own list with the click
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

	@Override
	public int getCount() {
		return mTracks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come straight from the tracks, so two equal tracks share an id.
		return mTracks.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			// With a null parent the layout_* attributes of the row's root are not applied.
			row = mInflater.inflate(R.layout.row_track, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.number = (TextView) row.findViewById(R.id.number);
			viewHolder.title = (TextView) row.findViewById(R.id.row_title);
			viewHolder.duration = (TextView) row.findViewById(R.id.row_duration);
			viewHolder.playPauseBtn = (ImageView) row.findViewById(R.id.play_pause_btn);
			viewHolder.faved = (ImageView) row.findViewById(R.id.faved_indicator);
			viewHolder.streamType = (ImageView) row.findViewById(R.id.ic_stream);

			row.setTag(viewHolder);
		}

		Track track = (Track) getItem(position);

		if (track != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			// Numbers start at 1 for display, so position 0 shows "1".
			viewHolder.number.setText(String.valueOf(position + 1));
			viewHolder.title.setText(track.getTitle());
			// The duration is always shown here. Only the number gives way to the play/pause
			// button.
			viewHolder.duration.setText(track.getDurationString());

			// Only the now-playing row shows the play/pause button in place of its number; every
			// other row resets it, since rows are recycled.
			if (track.equals(mNowPlayingTrack)) {

				// With no service neither icon is set, so the row keeps whatever icon it showed
				// before.
				if (mService != null && mService.isPlaying()) {
					viewHolder.playPauseBtn.setImageResource(R.drawable.ic_pause);
				}
				if (mService != null && !mService.isPlaying()) {
					viewHolder.playPauseBtn.setImageResource(R.drawable.ic_play);
				}
				viewHolder.playPauseBtn.setVisibility(View.VISIBLE);
				viewHolder.number.setVisibility(View.GONE);

				// A new listener replaces the old one on every bind. Other rows hide the button,
				// so any listener left on them cannot be reached.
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
				viewHolder.number.setVisibility(View.VISIBLE);
			}
			// Relies on Track.equals to match favourites with the album's tracks.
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
		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private TextView number;
		private TextView title;
		private TextView duration;
		private ImageView playPauseBtn;
		private ImageView faved;
		private ImageView streamType;
	}

}
