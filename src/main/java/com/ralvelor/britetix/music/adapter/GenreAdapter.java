/*
 * Lists genres, one row each with the genre's name, album count and track count. Singular and
 * plural labels come from resources once in the constructor, and getView chooses the singular one
 * only for a count of exactly 1. setGenres swaps in a new list and redraws, while row views are
 * reused through a ViewHolder kept in the row tag.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends BaseAdapter {

	private static final String TAG = "GenreAdapter";

	/** List of all genres to be shown in the list **/
	private List<Genre> mGenres = new ArrayList<Genre>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;

	private String albumsString;
	private String tracksString;
	private String albumString;
	private String trackString;

	/**
	 * Label strings are looked up once here so binding does no resource lookups.
	 */
	public GenreAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.tracksString = mContext.getResources().getString(R.string.songs);
		this.albumsString = mContext.getResources().getString(R.string.albums);
		this.trackString = mContext.getResources().getString(R.string.song);
		this.albumString = mContext.getResources().getString(R.string.album);

	}

	/**
	 * Sets the genres to be shown in the list
	 * 
	 * @param genres
	 *            List of genres to show
	 */
	public void setGenres(List<Genre> genres) {
		this.mGenres = genres;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {

		return mGenres.size();
	}

	@Override
	public Object getItem(int position) {
		return mGenres.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are taken from the Genre model rather than from the row position.
		return mGenres.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// A new row is inflated only when nothing is being recycled; its views are cached in a
		// holder set as the tag.
		if (row == null) {
			row = mInflater.inflate(R.layout.row_genre, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.name = (TextView) row.findViewById(R.id.genre);
			viewHolder.albums = (TextView) row.findViewById(R.id.numAlbums);
			viewHolder.tracks = (TextView) row.findViewById(R.id.numTracks);

			row.setTag(viewHolder);
		}

		Genre genre = (Genre) getItem(position);

		if (genre != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			// A genre named "<unknown>" is displayed with the localized unknown string.
			if (genre != null && genre.getName().equals("<unknown>")) {
				viewHolder.name.setText(mContext.getString(R.string.unknown));
			} else {
				viewHolder.name.setText(genre.getName());
			}
			// A count of 1 takes the singular label and any other count the plural, so 0 reads "0
			// " plus the plural albums string.
			if (genre.getNumAlbums() == 1) {
				viewHolder.albums.setText(genre.getNumAlbums() + " " + albumString);
			} else {
				viewHolder.albums.setText(genre.getNumAlbums() + " " + albumsString);
			}
			if (genre.getNumTracks() == 1) {
				viewHolder.tracks.setText(genre.getNumTracks() + " " + trackString);
			} else {
				viewHolder.tracks.setText(genre.getNumTracks() + " " + tracksString);
			}

		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private TextView name;
		private TextView albums;
		private TextView tracks;
	}
}
