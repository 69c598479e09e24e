package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.fragments.EditYoutubeListFragment;
import com.ralvelor.britetix.music.model.DownloadProgress;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.util.Download;
import com.ralvelor.britetix.music.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists YouTube bookmarks with their download progress. In edit mode each row has a delete
 * control; a deleted bookmark leaves the list and is collected in getToDelete, and nothing is
 * removed from storage here.
 */
public class StreamBookmarkAdapter extends BaseAdapter {

	private static final String TAG = "StreamBookmarkAdapter";

	/** The bookmarks shown in the list */
	private List<StreamBookmark> mBookmarks = new ArrayList<StreamBookmark>();

	/** The bookmarks deleted in edit mode */
	private List<StreamBookmark> mToDelete = new ArrayList<StreamBookmark>();

	/** Download progress keyed by bookmark path */
	private Map<String, DownloadProgress> mProgressMap = new HashMap<String, DownloadProgress>();

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;

	private boolean editMode = false;

	/** Told to redraw its count when a bookmark is deleted */
	private EditYoutubeListFragment mEditFragment;

	public StreamBookmarkAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Keeps the caller's list itself, so a deletion in edit mode also leaves the caller's list.
	 */
	public void setBookmarks(List<StreamBookmark> bookmarks) {
		this.mBookmarks = bookmarks;
		notifyDataSetChanged();
	}

	/**
	 * Bookmarks without an entry in the map show no progress.
	 */
	public void updateProgress(Map<String, DownloadProgress> progressMap) {
		// The map is kept as is, so later changes to the caller's map show on the next redraw.
		// Keys must match StorageManager.getBookmarkPath.
		this.mProgressMap = progressMap;
		notifyDataSetChanged();
	}

	public void setEditMode(boolean editMode) {
		// This does not redraw the list. Rows change only when they are next bound, so the caller
		// must refresh the list after switching.
		this.editMode = editMode;
	}

	public void setEditYoutubeListFragment(EditYoutubeListFragment fragment) {
		this.mEditFragment = fragment;
	}

	public List<StreamBookmark> getToDelete() {
		return mToDelete;
	}

	@Override
	public int getCount() {
		return mBookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mBookmarks.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = mInflater.inflate(R.layout.row_stream_bookmark, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.title = (TextView) row.findViewById(R.id.row_title);
			viewHolder.artist = (TextView) row.findViewById(R.id.row_second_line);
			viewHolder.duration = (TextView) row.findViewById(R.id.row_duration);
			viewHolder.progress = (ProgressBar) row.findViewById(R.id.download_progress);
			viewHolder.status = (TextView) row.findViewById(R.id.row_status);
			viewHolder.delete = (TextView) row.findViewById(R.id.delete_bookmark);

			row.setTag(viewHolder);
		}

		final StreamBookmark bookmark = (StreamBookmark) getItem(position);

		// A null bookmark leaves a recycled row as it was.
		if (bookmark != null) {

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			viewHolder.title.setText(bookmark.getTitle());
			viewHolder.artist.setText(bookmark.getArtist());
			viewHolder.duration.setText(Utils.convertMillisecondsToTimeString(bookmark
					.getDurationMilliseconds()));

			// A failed download keeps its entry in the map so it can be shown here; a download
			// that does not know its size yet shows as preparing.
			DownloadProgress progress = mProgressMap.get(StorageManager.getInstance()
					.getBookmarkPath(bookmark));
			if (progress == null) {
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.status.setVisibility(View.GONE);
			} else if (progress.getStatus() == Download.STATUS.FAILED) {
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status.setText(R.string.failed);
			} else if (progress.getTotalBytes() <= 0) {
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status.setText(R.string.preparing);
			} else {
				viewHolder.status.setVisibility(View.GONE);
				viewHolder.progress.setVisibility(View.VISIBLE);
				// Both byte counts are cast to int. Up to Integer.MAX_VALUE, about 2 GiB, the bar
				// keeps the right ratio; for example 5,000,000 of 10,000,000 bytes shows half.
				viewHolder.progress.setMax((int) progress.getTotalBytes());
				viewHolder.progress.setProgress((int) progress.getBytesSoFar());
			}

			if (editMode) {
				viewHolder.delete.setVisibility(View.VISIBLE);
				viewHolder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This removes the first equal bookmark from the caller's list. The
						// bookmark is only queued in mToDelete, and storage is not touched.
						mBookmarks.remove(bookmark);
						mToDelete.add(bookmark);
						notifyDataSetChanged();
						if (mEditFragment != null) {
							mEditFragment.updateCountTxt();
						}
					}
				});
			} else {
				// The old delete listener stays on the view but cannot be reached while the view
				// is hidden.
				viewHolder.delete.setVisibility(View.GONE);
			}
		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private TextView title;
		private TextView artist;
		private TextView duration;
		private ProgressBar progress;
		private TextView status;
		private TextView delete;
	}

}
