package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists playlist names for picking one in a dialog. The first row, id -1, creates a new playlist
 * instead.
 */
public class SimplePlaylistAdapter extends BaseAdapter {
	private static final String TAG = "SimplePlaylistAdapter";

	private Context mContext;
	private LayoutInflater mInflater;

	private List<Playlist> mPlaylists = new ArrayList<Playlist>();

	public SimplePlaylistAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * The given list is used as is and the "create new playlist" row (id -1) is inserted into it
	 * at index 0, because the callers index their own list with the click position.
	 */
	public void setPlaylists(List<Playlist> playlists) {
		mPlaylists = playlists;
		// This changes the caller's list, which must allow add. Passing the same list again
		// inserts a second "create new playlist" row.
		mPlaylists.add(0,
				new Playlist(PlaylistAdapter.ADD_PLAYLIST_ID, mContext
						.getString(R.string.create_new_playlist)));
		notifyDataSetChanged();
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
		// The create row reports PlaylistAdapter.ADD_PLAYLIST_ID. Every other row reports its
		// playlist's own id.
		return mPlaylists.get(position).getId();
	}

	static class ViewHolder {
		private TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// With a null parent the layout_* attributes of the row's root are not applied.
			row = mInflater.inflate(R.layout.row_simple_playlist, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) row.findViewById(R.id.row_name);
			row.setTag(viewHolder);
		}

		Playlist playlist = (Playlist) getItem(position);
		if (playlist != null) {
			ViewHolder viewHolder = (ViewHolder) row.getTag();
			viewHolder.name.setText(playlist.getName());
		}
		return row;
	}

}
