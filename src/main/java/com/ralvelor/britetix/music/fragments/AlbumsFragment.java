/*
 * Shows the device's albums, or one genre's albums, as a grid of equal cells, and plays or queues
 * them from a long-click menu. onCreate keeps the instance across activity recreation and first
 * loads mAlbums through refreshContent. onCreateView binds the views. onStart works out the cell
 * width from the screen width and calls drawGrids, which either shows the empty warning or builds
 * a new grid with buildGridView and puts it in the holder. mAlbums is the list the grid adapter
 * reads, so it must be filled before drawGrids runs. onConfigurationChanged and onResume redraw
 * through the same path.
 */
package com.ralvelor.britetix.music.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.adapter.AlbumGridAdapter;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.LongClickable;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumsFragment extends BaseFragment {
	
	private static final String TAG = "AlbumsFragment";
	private Cursor mCursor;
	private MusicLibrary mMusicLibrary;
	/**
	 * Cell width in pixels: set in onStart for two columns, recomputed by drawGrids on extra-large
	 * devices, and used as the divisor for every column count.
	 */
	private int mMaxCellWidth;
	private LinearLayout gridHolder;
	private ScrollView gridScroller;
	private AlbumGridAdapter gridAdapter;
	/**
	 * Albums the grid shows. refreshContent replaces this list rather than clearing it, so an
	 * adapter keeps the old list until refreshGridAdapter or buildGridView passes it the new one.
	 */
	private List<Album> mAlbums = new ArrayList<Album>();
	private int mScreenWidth;
	private LinearLayout progress;
	private LinearLayout warningLayer;
	private float mScale;
	private long genreId;
	private String genreName;
	
	/**
	 * Set once onResume has reloaded for bookmarks, so that reload happens at most once per
	 * instance.
	 */
	private boolean bookmarksRefreshed = false;
	
	/**
	 * Cleared only when refreshContent finishes without an exception; until then onResume does not
	 * reload.
	 */
	private boolean firstRun = true;
	
	/**
	 * The grid last built by buildGridView; onConfigurationChanged resets its column count.
	 */
	private ExpandableHeightGridView mChildGrid = null;
	
	private ImageView backgroundImg;
	private TextView titleTxt;
	private ImageButton searchBtn;
	
	/**
	 * Album ids allowed in the all-albums list; a MediaStore album whose id is missing from it is
	 * skipped.
	 */
	private Set<Long> mFilteredAlbumIdsSet = new HashSet<Long>();
	
	/**
	 * Projection for the MediaStore album query; each row of the resulting cursor is passed to new
	 * Album(Cursor).
	 */
	private String[] columns = new String[] {
			MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.ALBUM_ART,
			MediaStore.Audio.Albums._ID,			
			MediaStore.Audio.Albums.LAST_YEAR,
			MediaStore.Audio.Albums.NUMBER_OF_SONGS};
	
	/**
	 * With no genre, genreId stays 0 and refreshContent lists all albums.
	 */
	public AlbumsFragment() {
	
	}
	
	/**
	 * A non-zero genreId makes refreshContent list only that genre's albums, and the title shows
	 * genreName.
	 */
	public AlbumsFragment(long genreId, String genreName) {
		this.genreId = genreId;
		this.genreName = genreName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i(TAG, "onCreateView: " + savedInstanceState);
		// The retained instance gets no onCreate in a new activity, but its view is made there.
		mActivity = (MainActivity) getActivity();
		
		View view = inflater.inflate(R.layout.fragment_albums, container, false);
		
		backgroundImg = (ImageView) view.findViewById(R.id.background_img);				
		titleTxt = (TextView) view.findViewById(R.id.title_txt);	
				
		gridScroller = (ScrollView) view.findViewById(R.id.grid_scroller);
		gridHolder = (LinearLayout) view.findViewById(R.id.grid_holder);
		warningLayer = (LinearLayout) view.findViewById(R.id.warning_layer);
		progress = (LinearLayout) view.findViewById(R.id.progress);
		searchBtn = (ImageButton) view.findViewById(R.id.search_btn);
		searchBtn.setVisibility(View.VISIBLE);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.loadSearch();
			}
		});
		
		titleTxt.setText(R.string.my_music);
		if (genreId != 0) titleTxt.setText(genreName);
		
		setupNav(view);
		
		return view;
		
	}
	
	/**
	 * Rebuilds mAlbums from scratch, either from the genre or from MediaStore, and reports its
	 * size to the activity. Nothing is redrawn here; onStart and onResume draw afterwards. An
	 * exception is printed, leaves mAlbums with whatever had been added before it, and leaves
	 * firstRun unchanged.
	 */
	@Override
	public void refreshContent() {
		
		try {
			mAlbums = new ArrayList<Album>();
			// The filter set is read again on every refresh, so any change made since the last
			// refresh is picked up.
			mFilteredAlbumIdsSet = mMusicLibrary.getFilteredAlbumIdsSet();
			if (genreId != 0) {
				populateAlbumsByGenre(); 
			} else {
				populateAllAlbums();
			}		
			mActivity.setNumAlbums(mAlbums.size());	
			firstRun = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Passes the current mAlbums to the existing adapter on the UI thread, so it may be called
	 * from any thread. Before buildGridView has run there is no adapter, and nothing happens.
	 * Column count and cell width are left as they are.
	 */
	public void refreshGridAdapter() {
		try {
			mActivity.runOnUiThread(new Runnable() {public void run() {
				if (gridAdapter != null) {
					gridAdapter.setAlbums(mAlbums);
					gridAdapter.notifyDataSetChanged();
				}
			}});	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * For the bookmarks pseudo-album, every bookmark becomes the playing list, starting at its
	 * first track and bookmark. For a local album only the first track's id is passed, with no
	 * list, and nothing happens if the album has no tracks.
	 */
	protected void playNowAndReplace(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// load ALL youtube bookmarks
				List<Track> tracks = mActivity.getDataAdapter().getAllBookmarksAsTracks();
				// now load nowPlaying...
				mActivity.loadNowPlaying(
						tracks.get(0).getId(),
						tracks,
						false,
						false,
						tracks.get(0).getBookmark());
			} else {			
				List<Track> albumTracks = mMusicLibrary.getAllTracksByAlbum(item.getId());			
				if (albumTracks != null && albumTracks.size() > 0) {		
					mActivity.loadNowPlaying(albumTracks.get(0).getId(), null, true, false);
				}
			}
		}
	}
	
	/**
	 * Queues every bookmark for the streaming pseudo-album, or the whole album by id otherwise,
	 * then lets the base class finish; items that are not albums are ignored.
	 */
	protected void addToQueue(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// load ALL youtube bookmarks
				List<Track> tracks = mActivity.getDataAdapter().getAllBookmarksAsTracks();
				mActivity.getService().addTracksToQueue(tracks);
			} else {
				mActivity.getService().addAlbumToQueue(item.getId());
			}
			super.addToQueue(item);
		}
	}
	
	/**
	 * Same split as addToQueue: all bookmarks for the pseudo-album, the album id otherwise, then
	 * the base class.
	 */
	protected void playNext(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// load ALL youtube bookmarks
				List<Track> tracks = mActivity.getDataAdapter().getAllBookmarksAsTracks();
				mActivity.getService().playTracksNext(tracks);	
			} else {
				// now play next
				mActivity.getService().playAlbumNext(item.getId());
			}
			super.playNext(item);
		}
	}
	
	/**
	 * Unlike addToQueue and playNext, this does not call the base class afterwards.
	 */
	protected void playNow(LongClickable item) {
		if (item instanceof Album) {
			if (((Album) item).isStreaming()) {
				// load ALL youtube bookmarks
				List<Track> tracks = mActivity.getDataAdapter().getAllBookmarksAsTracks();
				mActivity.getService().playTracksNow(tracks);
			} else {
				// now play
				mActivity.getService().playAlbumNow(item.getId());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this object, with its list and library, when the activity is recreated,
		// so the albums are loaded here once rather than in every onCreateView.
		this.setRetainInstance(true);
		System.gc();
		mMusicLibrary = new MusicLibrary(getActivity());
		refreshContent();
	}		
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// After this the view holder and both lists are null, so nothing may draw or refresh this
		// instance again.
		gridHolder.removeAllViews();
		gridHolder = null;
		mAlbums.clear();
		mAlbums = null;	
		mFilteredAlbumIdsSet.clear();
		mFilteredAlbumIdsSet = null;
		System.gc();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getScreenWidth() {
		int screenWidth = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();		
			display.getSize(size);	
			screenWidth = size.x;
		} else {
			screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		}
		return screenWidth;
		
	}
	
	@Override
	public void onStart() {		
		super.onStart();
		mScale = getResources().getDisplayMetrics().density;
		mScreenWidth = getScreenWidth();
		// Two columns per screen. For example, width 1080, margins 16 and spacing 8 give (1080 -
		// 32 - 8) / 2 = 520 pixels.
		mMaxCellWidth = (mScreenWidth - (getResources().getDimensionPixelSize(R.dimen.gridLeftRightMargins) * 2) - getResources().getDimensionPixelSize(R.dimen.gridSpacing)) / 2;
		Log.i(TAG, "Found screen width: " + mScreenWidth + " and scale: " + mScale);
		Log.i(TAG, "Max Cell Width: " + mMaxCellWidth);
		drawGrids(mScreenWidth);
	}
	
	/**
	 * On extra-large devices the cell width is recomputed for 4 columns, or 6 in landscape; on
	 * other devices the onStart value stands. Then either the empty warning is shown, or a new
	 * grid is built, but only while the activity exists and is not finishing.
	 */
	private void drawGrids(int screenWidth) {			
		if (mActivity.getDeviceType() == Constants.DeviceType.XLARGE) {				
			int fragWidth = screenWidth;
			Log.i(TAG, "Found fragment width: " + fragWidth);
			int cells = 4;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) cells = 6;
			Log.i(TAG, "Drawing cells: " + cells);				
			try {
				// For example, width 1920, margins 32, spacing 16 and 6 cells give (1920 - 64 -
				// 80) / 6 = 296, and buildGridView then gets 1920 / 296 = 6 columns.
				mMaxCellWidth = (fragWidth - (getResources().getDimensionPixelSize(R.dimen.gridLeftRightMargins) * 2) - (getResources().getDimensionPixelSize(R.dimen.gridSpacing) * (cells-1))) / cells;
			} catch (Exception e) {
				e.printStackTrace();
			}			
			Log.i(TAG, "Found fragment width: " + fragWidth + " and scale: " + mScale);
			Log.i(TAG, "Max Cell Width: " + mMaxCellWidth);				
		} 
		// The progress view is hidden in both cases; an empty list shows only the warning layer.
		if (mAlbums.size() == 0) {
			progress.setVisibility(View.GONE);
			warningLayer.setVisibility(View.VISIBLE);
			gridScroller.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.GONE);
			gridScroller.setVisibility(View.VISIBLE);
			if (getActivity() != null && !getActivity().isFinishing()) {
				// This resolves to the View overload, which swaps the new grid into gridHolder.
				drawGrids(buildGridView());
			}				
		}			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mActivity.getDeviceType() == Constants.DeviceType.XLARGE
				&& !bookmarksRefreshed
				&& !firstRun
				&& mActivity.getDataAdapter().getAllBookmarks().size() > 0) {
			Log.d(TAG, "New bookmarks detected! Redrawing...");
			// there are new bookmarks - refresh content
			refreshContent();				
			mScreenWidth = getScreenWidth();				
			drawGrids(mScreenWidth);
			bookmarksRefreshed = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int screenWidth=0;
		// The width is taken in pixels, as mMaxCellWidth and the cell formula in drawGrids are;
		// screenWidthDp is converted with the display's density.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = mActivity.getWindowManager().getDefaultDisplay();    		
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			screenWidth = outMetrics.widthPixels;
			drawGrids(screenWidth);
		} else {
			Log.i(TAG, "onConfigurationChanged(): " + newConfig.screenWidthDp);
			// screenWidthDp times density gives pixels; for example, 600 dp at density 2.0 is
			// 1200.
			screenWidth = (int) (newConfig.screenWidthDp * getResources().getDisplayMetrics().density);
			drawGrids(screenWidth);
		}
		
		try {
			// update # of columns
			int noOfCols = screenWidth / mMaxCellWidth;
			if (mChildGrid != null) mChildGrid.setNumColumns(noOfCols);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes a new adapter and a new grid on each call, sized by mMaxCellWidth and mScreenWidth,
	 * and records the grid in mChildGrid; the caller places it.
	 */
	private View buildGridView() {	
		System.gc();
		gridAdapter = new AlbumGridAdapter(getActivity(), mMaxCellWidth);
		gridAdapter.setAlbums(mAlbums);
		ExpandableHeightGridView childGrid = new ExpandableHeightGridView(getActivity(), mMaxCellWidth);
		mChildGrid = childGrid;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.panelPadding), 0, 0);
		childGrid.setLayoutParams(lp);
		childGrid.setScrollContainer(false);
		int noOfCols = 2;
		try {
			// Whole cells that fit the width. A zero cell width throws and keeps the default of 2,
			// and a result below 1 is raised to 1.
			noOfCols = mScreenWidth / mMaxCellWidth;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (noOfCols < 1) noOfCols = 1;
		childGrid.setNumColumns(noOfCols);
		childGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		childGrid.setSelector(android.R.color.transparent);
		childGrid.setExpanded(true);
		childGrid.setColumnWidth(mMaxCellWidth);
		childGrid.setAdapter(gridAdapter);
		childGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {	
				Album album = (Album) gridAdapter.getItem(pos);
				Log.i(TAG, "Clicked on album id: " + album.getId());	
				if (album.isStreaming()) {
					if (mActivity.needShowDataWarning()) {
						Log.d(TAG, "Need to show data warning dialog!");
						mActivity.showDataWarningDialog(false, false);
					} else {
						mActivity.loadYoutubeList(false, false);
					}
				} else {
					mActivity.showAlbum(album);
				}
			}
		});
		childGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {	
				Album album = (Album) gridAdapter.getItem(pos);
				Log.i(TAG, "Long Clicked on album id: " + album.getId());
				showLongClickMenuForItem(album);
				// Returning true consumes the long click, so no item click follows it.
				return true;
			}
			
		});
		
		return childGrid;
	}

	private void drawGrids(View gridView) {
		// Clearing first keeps at most one grid in the holder.
		gridHolder.removeAllViews();			
		gridHolder.addView(gridView);
	}
	
	/**
	 * Appends MediaStore albums in ALBUM column order, keeping only ids found in
	 * mFilteredAlbumIdsSet. When YouTube is enabled and bookmarks exist, it then adds one
	 * pseudo-album for the bookmarks.
	 */
	private void populateAllAlbums() {
		mCursor = getActivity().managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Albums.ALBUM);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// Steps by position until it passes the last row; each Album reads the current row.
			while (mCursor.getPosition() < mCursor.getCount()) {
				Album album = new Album(mCursor);
				if (mFilteredAlbumIdsSet.contains(album.getId())) {
					mAlbums.add(album);
				}
				mCursor.moveToNext();
			}
		}
		if (getResources().getBoolean(R.bool.youtube_enabled)) {
			// youtube content enabled
			if (mActivity.getDataAdapter().getAllBookmarks().size() > 0) {
				// add bookmarks pseudo-album to albums
				Album album = new Album();
				album.setId(Constants.YOUTUBE_BOOKMARK_ALBUM_ID);
				album.setAlbum(getString(R.string.bookmarks));
				album.setArtist(getString(R.string.youtube));				
				mAlbums.add(album);
			}
			// sort
			try {
				// Sorting happens only when YouTube is enabled, and it places the pseudo-album
				// among the others by title; otherwise the query's order stands.
				Collections.sort(mAlbums, new TitleComparator());
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void populateAlbumsByGenre() {
		// mFilteredAlbumIdsSet, the bookmarks pseudo-album and the title sort are not applied
		// here.
		mAlbums = mMusicLibrary.getAllAlbumsForGenre(genreId);
	}
	
	/**
	 * Orders by album title, ignoring case, so "abbey road" comes before "Zoo". A null album or
	 * null title compares equal to anything.
	 */
	public class TitleComparator implements Comparator<Album> {

		@Override
		public int compare(Album o1, Album o2) {
			if (o1==null || o2==null) return 0;				
			String albumOne = o1.getAlbum();
			String albumTwo = o2.getAlbum();
			if (albumOne==null || albumTwo==null) return 0;
			return albumOne.toLowerCase().compareTo(albumTwo.toLowerCase());
		}
	}
	
}
