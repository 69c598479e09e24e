/*
 * Lists artists, one row each with the artist's name, album count and track count. The singular
 * and plural labels are read once in the constructor, and getView picks the singular label only
 * when a count is exactly 1. setArtists replaces the whole list and redraws; rows are recycled
 * through a ViewHolder kept in each row's tag.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends BaseAdapter {

	private static final String TAG = "ArtistAdapter";

	/** List of all artists to be shown in the list **/
	private List<Artist> mArtists = new ArrayList<Artist>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;
	
	private String albumsString;
	private String tracksString;
	private String albumString;
	private String trackString;

	/**
	 * Resources are resolved once here instead of on every bind.
	 */
	public ArtistAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.tracksString = mContext.getResources().getString(R.string.songs);
		this.albumsString = mContext.getResources().getString(R.string.albums);
		this.trackString = mContext.getResources().getString(R.string.song);
		this.albumString = mContext.getResources().getString(R.string.album);

	}

	/**
	 * Sets the artists to be shown in the list
	 * 
	 * @param artists
	 *            List of artists to show
	 */
	public void setArtists(List<Artist> artists) {
		this.mArtists = artists;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return mArtists.size();
	}

	@Override
	public Object getItem(int position) {
		return mArtists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the Artist model, so they stay stable when the list order changes.
		return mArtists.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Only a fresh row is inflated and searched; recycled rows reuse the holder from their
		// tag.
		if (row == null) {
			row = mInflater.inflate(R.layout.row_artist, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.name = (TextView) row.findViewById(R.id.artist);
			viewHolder.albums = (TextView) row.findViewById(R.id.numAlbums);
			viewHolder.tracks = (TextView) row.findViewById(R.id.numTracks);

			row.setTag(viewHolder);
		}

		Artist artist = (Artist) getItem(position);

		if (artist != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			String artistName = artist.getName();

			// The "<unknown>" placeholder name is shown as the localized unknown string.
			if (artistName != null && artistName.equals("<unknown>")) {
				viewHolder.name.setText(mContext.getString(R.string.unknown));
			} else {
				viewHolder.name.setText(artistName);
			}
			// Only a count of exactly 1 takes the singular label; 0 and 2 both take the plural
			// one, e.g. "2 " plus the plural albums string.
			if(artist.getNumAlbums() == 1){
				viewHolder.albums.setText(artist.getNumAlbums() + " "+ albumString);
			}else{
				viewHolder.albums.setText(artist.getNumAlbums() + " "+ albumsString);
			}
			if(artist.getNumTracks() == 1){
				viewHolder.tracks.setText(artist.getNumTracks() + " "+ trackString);
			}else{
				viewHolder.tracks.setText(artist.getNumTracks() + " "+ tracksString);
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
