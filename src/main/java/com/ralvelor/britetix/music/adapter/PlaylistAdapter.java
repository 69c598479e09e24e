/*
 * Feeds a list view with playlist rows. setPlaylists takes the caller's list and puts a synthetic
 * add-playlist row at the front. It appends the youtube and jukebox rows when their flags are on,
 * then notifies, and getView draws each row from that list. Flags set through setAddNew and
 * addJukeBox only take effect on the next setPlaylists call, because the synthetic rows are added
 * there.
 */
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
import com.ralvelor.britetix.music.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter {
	private static final String TAG = "PlaylistAdapter";

	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Holds the very list passed to setPlaylists, not a copy, so the synthetic rows are added into
	 * the caller's list as well.
	 */
	private List<Playlist> mPlaylists = new ArrayList<Playlist>();

	private long favouritesId;
	private boolean showYoutube = false;
	private boolean showJukeBox = false;
	/**
	 * True by default, so the add-playlist row appears unless setAddNew(false) is called before
	 * setPlaylists.
	 */
	private boolean addNew = true;
	private boolean showSongCount = true;

	/**
	 * Plural and singular labels, read once in the constructor and appended after the track count
	 * in getView.
	 */
	private String tracksString;
	private String trackString;

	// Id given to the Add Playlist row
	public static final long ADD_PLAYLIST_ID = -1;

	public PlaylistAdapter(Context context, long favourites, boolean showYoutube) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.showYoutube = showYoutube;
		this.favouritesId = favourites;
		tracksString = mContext.getResources().getString(R.string.songs);
		trackString = mContext.getResources().getString(R.string.song);
	}

	public void setAddNew(boolean add) {
		addNew = add;
	}

	public void addJukeBox() {
		showJukeBox = true;
	}

	public void setShowSongCount(boolean showCount) {
		showSongCount = showCount;
	}

	public void setPlaylists(List<Playlist> playlists) {
		mPlaylists = playlists;

		// The add-playlist row goes to index 0 and the youtube and jukebox rows go to the end;
		// with all three on and two playlists the list reads add, p1, p2, youtube, jukebox.
		if (addNew) {
			addAddPlaylist();
		}
		if (showYoutube) {
			addYoutube();
		}
		if (showJukeBox) {
			addJukeBoxSection();
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends after any synthetic rows already at the end, into the same list setPlaylists
	 * received.
	 */
	public void addAll(List<Playlist> partyPlaylists) {
		mPlaylists.addAll(partyPlaylists);
		notifyDataSetChanged();
	}

	private void addAddPlaylist() {
		mPlaylists.add(0,
				new Playlist(PlaylistAdapter.ADD_PLAYLIST_ID, mContext
						.getString(R.string.add_playlist)));
	}

	private void addYoutube() {
		mPlaylists.add(new Playlist(Constants.YOUTUBE_BOOKMARK_PLAYLIST_ID, mContext
				.getString(R.string.youtube)));
	}

	private void addJukeBoxSection() {
		mPlaylists
				.add(new Playlist(Constants.ADD_JUKEBOX_PLAYLIST_ID, mContext.getString(R.string.add_partylist)));
	}

	@Override
	public int getCount() {
		return mPlaylists.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlaylists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Synthetic rows report their fixed ids, such as ADD_PLAYLIST_ID (-1) for the add row, so
		// a click handler can tell them apart from real playlists.
		return mPlaylists.get(position).getId();
	}

	static class ViewHolder {
		private TextView name;
		private ImageView youtubeLogo;
		private ImageView locked;
		private TextView section;
		private TextView tracks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.row_playlist, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) row.findViewById(R.id.row_name);
			viewHolder.youtubeLogo = (ImageView) row
					.findViewById(R.id.youtube_logo);
			viewHolder.locked = (ImageView) row.findViewById(R.id.playlist_locked);
			viewHolder.section = (TextView) row
					.findViewById(R.id.row_section_header);
			viewHolder.tracks = (TextView) row
					.findViewById(R.id.track_count);
			row.setTag(viewHolder);
		}

		Playlist playlist = (Playlist) getItem(position);
		if (playlist != null) {
			ViewHolder viewHolder = (ViewHolder) row.getTag();
			// Each visibility below is set in both directions because a recycled row still carries
			// the previous playlist's state.
			viewHolder.youtubeLogo.setVisibility(View.GONE);
			viewHolder.name.setVisibility(View.VISIBLE);
			if (showSongCount) {
				viewHolder.tracks.setVisibility(View.VISIBLE);
			} 
			else {
				viewHolder.tracks.setVisibility(View.GONE);
			}
			// Exactly one track takes the singular label; zero or several take the plural, so an
			// empty playlist reads "0 " plus tracksString. The text is set even when the count is
			// hidden.
			if (playlist.getTracks().size() == 1) {
				viewHolder.tracks
						.setText(new StringBuilder().append(
								playlist.getTracks().size()).append(" ")
								.append(trackString).toString());
			} else {
				viewHolder.tracks
						.setText(new StringBuilder().append(
								playlist.getTracks().size()).append(" ")
								.append(tracksString).toString());
			}
			if (playlist.isLocked()) {
				viewHolder.locked.setVisibility(View.VISIBLE);
			} else {
				viewHolder.locked.setVisibility(View.GONE);
			}
			// A section header needs both the adapter flag and the playlist's own marker, so a
			// streaming playlist shows no header while showYoutube is false.
			if (showYoutube && playlist.isStreaming()) {
				viewHolder.section.setVisibility(View.VISIBLE);
				viewHolder.section.setText(R.string.streaming_playlist);
			} else if (showJukeBox && playlist.isAddJukeBox()) {
				viewHolder.section.setVisibility(View.VISIBLE);
				viewHolder.section.setText(R.string.jukebox);
			} else {
				viewHolder.section.setVisibility(View.GONE);
			}

			// A playlist whose stored name equals the favourites_id string is shown with the
			// favourites label instead of that name.
			if (playlist.getName().equals(mContext.getString(R.string.favourites_id))) {
				viewHolder.name.setText(mContext.getString(R.string.favourites));
			} else {
				viewHolder.name.setText(playlist.getName());
			}
		}
		return row;
	}

}
