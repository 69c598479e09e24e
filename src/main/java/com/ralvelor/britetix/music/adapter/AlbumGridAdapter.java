/*
 * Supplies square album cells to a grid view, one per Album, each showing album title, artist and
 * cover art loaded through the shared ImageLoader. The cover, its frame and the holder are sized
 * from the maxCellWidth given at construction. setAlbums keeps the caller's list itself rather
 * than a copy and redraws. add and clear change that list without notifying, so the caller must
 * call notifyDataSetChanged afterwards.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {

	static class ViewHolder {
		private TextView album;
		private TextView artist;
		private ImageView albumArt;
		private ImageView cdIcon;
		private ImageView albumFrame;
		private RelativeLayout holder;
	}

	private static final String TAG = "AlbumGridAdapter";

	private Context mContext;
	private List<Album> mAlbums = new ArrayList<Album>();
	private LayoutInflater mInflater;
	private final ImageLoader imageLoader;

	/** The maximum width of each cell */
	private int mMaxCellWidth;
	private int mAlbumCoverHeight;
	private int mAlbumCoverWidth;
	private int mCellSpacing;

	public AlbumGridAdapter(Context context, int maxCellWidth) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The loader is obtained from the application context together with the screen density.
		this.imageLoader = ImageLoader.getInstance(mContext.getApplicationContext(), mContext.getResources()
				.getDisplayMetrics().density);

		mMaxCellWidth = maxCellWidth;
		// Covers are square: a maxCellWidth of 200 px gives a 200 x 200 px cover.
		mAlbumCoverHeight = mMaxCellWidth;
		mAlbumCoverWidth = mMaxCellWidth;
		// Resolved to pixels and added below each cover to make up the holder height.
		mCellSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.panelPadding);
	}

	public void setAlbums(List<Album> albums) {
		mAlbums = albums;
		notifyDataSetChanged();

	}


	@Override
	public int getCount() {
		return mAlbums.size();
	}

	public void add(Album album) {
		mAlbums.add(album);
	}

	@Override
	public Object getItem(int position) {
		return mAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mAlbums.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Inflation and view lookups happen only when no recycled row is offered; the holder
		// stored in the tag serves every later bind.
		if (row == null) {
			row = mInflater.inflate(R.layout.cell_album, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.album = (TextView) row.findViewById(R.id.album);
			viewHolder.artist = (TextView) row.findViewById(R.id.artist);
			viewHolder.albumArt = (ImageView) row.findViewById(R.id.android_album_art);
			viewHolder.cdIcon = (ImageView) row.findViewById(R.id.cd_cover_image);
			viewHolder.albumFrame = (ImageView) row.findViewById(R.id.cd_cover_frame);
			viewHolder.holder = (RelativeLayout) row.findViewById(R.id.menu_holder);

			row.setTag(viewHolder);
		}

		Album album = (Album) getItem(position);

		if (album != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			viewHolder.album.setText(album.getAlbum());
			// The "<unknown>" placeholder artist is shown as the localized unknown string, and
			// null is passed as the image source instead of the album's art.
			if (album.getArtist() != null && album.getArtist().equals("<unknown>")) {
				viewHolder.artist.setText(mContext.getString(R.string.unknown));
				imageLoader.displayImage(null, viewHolder.albumArt);

			} else {
				viewHolder.artist.setText(album.getArtist());
				imageLoader.displayImage(album.getAlbumArt(), viewHolder.albumArt);

			}
			// Written on every bind, so a recycled image view's tag always holds the art of the
			// album it currently shows.
			viewHolder.albumArt.setTag(album.getAlbumArt());

			// Holder height is cover height plus spacing, e.g. 200 + 16 = 216 px; the layout
			// params are changed in place on each bind.
			viewHolder.holder.getLayoutParams().height = mAlbumCoverHeight + mCellSpacing;
			// These casts require that, in cell_album, the cover sits in a FrameLayout and the
			// frame in a RelativeLayout.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.albumArt.getLayoutParams();
			lp.width = mAlbumCoverWidth;
			lp.height = mAlbumCoverHeight;

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) viewHolder.albumFrame.getLayoutParams();
			rlp.width = mAlbumCoverWidth;
			rlp.height = mAlbumCoverHeight;

		}

		return row;
	}

	public void clear() {
		mAlbums.clear();

	}

}
