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
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the albums of one artist with their art and song count. The caller puts an "all songs"
 * entry (id -999, no name) first and may add a YouTube entry (no art); both are shown here too.
 */
public class SimpleAlbumAdapter extends BaseAdapter {

	private static final String TAG = "SimpleAlbumAdapter";

	/** List of all albums to be shown in the list **/
	private List<Album> mAlbums = new ArrayList<Album>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;
	private final ImageLoader imageLoader;

	private String tracksString;
	private String trackString;

	public SimpleAlbumAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		// The loader is a shared instance and gets the application context and screen density, not
		// this adapter's own context.
		this.imageLoader = ImageLoader.getInstance(mContext.getApplicationContext(), mContext.getResources()
				.getDisplayMetrics().density);
		// Both words are read once here, so a later locale change shows the old words until a new
		// adapter is made.
		this.tracksString = mContext.getResources().getString(R.string.songs);
		this.trackString = mContext.getResources().getString(R.string.song);
	}

	/**
	 * Keeps the caller's list itself, because the caller indexes its own list with the click
	 * position; a null list makes getCount throw.
	 */
	public void setAlbums(List<Album> albums) {
		this.mAlbums = albums;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The "all songs" entry reports Constants.ALL_SONGS_ALBUM as its id, so callers can tell
		// it apart by id.
		return mAlbums.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			// With a null parent the layout_* attributes of the row's root are not applied.
			row = mInflater.inflate(R.layout.row_simple_album, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.albumArt = (ImageView) row.findViewById(R.id.android_album_art);
			viewHolder.album = (TextView) row.findViewById(R.id.album);
			viewHolder.tracks = (TextView) row.findViewById(R.id.numTracks);

			row.setTag(viewHolder);
		}

		Album album = (Album) getItem(position);

		if (album != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			// The "all songs" entry has no name, art or song count of its own.
			if (album.getId() == Constants.ALL_SONGS_ALBUM) {
				viewHolder.album.setText(R.string.all_songs);
				viewHolder.tracks.setVisibility(View.GONE);
			} else {
				viewHolder.album.setText(album.getAlbum());
				// Set back to visible because a recycled row may have shown the "all songs" entry,
				// which hides it.
				viewHolder.tracks.setVisibility(View.VISIBLE);
			}
			// Singular text only for exactly one song; zero uses the plural.
			if (album.getNumSongs() == 1) {
				// The text is the count, a space, then the word; for example 12 gives "12 "
				// followed by the plural string.
				viewHolder.tracks.setText(album.getNumSongs() + " " + trackString);
			} else {
				viewHolder.tracks.setText(album.getNumSongs() + " " + tracksString);
			}

			// A null art path (the "all songs" and YouTube entries) shows the default art.
			imageLoader.displayImage(album.getAlbumArt(), viewHolder.albumArt);
			viewHolder.albumArt.setTag(album.getAlbumArt());
		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private ImageView albumArt;
		private TextView album;
		private TextView tracks;
	}
}
