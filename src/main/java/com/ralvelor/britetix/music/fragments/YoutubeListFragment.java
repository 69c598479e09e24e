/*
 * Shows the saved stream bookmarks in a list, plays a tapped bookmark or fetches it again, and
 * keeps each row's download progress current. A fetch runs in two asynchronous steps:
 * retryDownload starts a YoutubeExtractor whose result arrives in processExtraction. That method
 * starts a YoutubeDownloader whose completion arrives in processDownload, which reloads the list
 * and restarts polling. Polling shares three fields: downloadsInProgress, progressMap and
 * progressHandler. progressCheckTask re-posts itself every 1000 ms while any download is neither
 * successful nor failed, and stops on pause or hide. The instance is retained, so the adapter and
 * both collections outlive a rebuilt view.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.adapter.StreamBookmarkAdapter;
import com.ralvelor.britetix.music.model.DownloadProgress;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.YoutubeExtractionResult;
import com.ralvelor.britetix.music.util.Download;
import com.ralvelor.britetix.music.util.YoutubeDownloader;
import com.ralvelor.britetix.music.util.YoutubeExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YoutubeListFragment extends BaseFragment implements View.OnClickListener, YoutubeExtractor.YoutubeExtractorResponse, YoutubeDownloader.YoutubeDownloaderResponse {

	private static final String TAG = "YoutubeListFragment";

	private StreamBookmarkAdapter mAdapter;
    private List<StreamBookmark> mBookmarks;

	private ListView listView;
	private TextView titleTxt;
	private TextView infoTxt;
	private LinearLayout warningLayer;
	private LinearLayout infoLayer;
	private Button clearBtn;
	private Button editBtn;
	private ImageButton browseBtn;

	private Handler progressHandler;

	/**
	 * Keys of the activity's download map whose status is anything but SUCCESSFUL, so failed
	 * downloads are included; cleared and rebuilt on every populateInProgress call.
	 */
	private List<String> downloadsInProgress = new ArrayList<String>();
	/**
	 * Chooses video or audio playback in loadBookmark; false (audio) until setLoadVideo changes
	 * it.
	 */
	private boolean loadVideo = false;
	/**
	 * Latest progress snapshot per bookmark path, the same key getBookmarkPath yields; entries are
	 * dropped on success or on a new attempt so rows stop showing stale figures.
	 */
	private Map<String, DownloadProgress> progressMap = new HashMap<String, DownloadProgress>();
	
	 @Override
	 public View onCreateView(LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState) {
		 	View view = inflater.inflate(R.layout.fragment_youtube_list, container, false);

			titleTxt = (TextView)view.findViewById(R.id.title_txt);
			infoTxt = (TextView)view.findViewById(R.id.info_txt);
			browseBtn = (ImageButton)view.findViewById(R.id.launch_btn);
			editBtn = (Button)view.findViewById(R.id.edit_btn);
			clearBtn = (Button)view.findViewById(R.id.clear_btn);
			listView = (ListView)view.findViewById(R.id.list);
			warningLayer = (LinearLayout)view.findViewById(R.id.warning_layer);
			infoLayer = (LinearLayout)view.findViewById(R.id.info_layer);

			browseBtn.setVisibility(View.VISIBLE);

			// mAdapter is built in onCreate, which runs before onCreateView, so it is never null
			// here; with setRetainInstance the same adapter survives a view rebuild. The view is
			// built again when the list comes back from the back stack (after the browser or the
			// edit screen), so the bookmarks and downloads are read again here.
			loadBookmarks();
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					StreamBookmark bookmark = (StreamBookmark)parent.getAdapter().getItem(pos);

					Log.d(TAG, "Clicked on: " + bookmark);
					// A known download plays only when it succeeded and its file exists, and is
					// fetched again when it succeeded with the file gone or failed. Neither
					// success nor failure (still running) does nothing, so a tap cannot start a
					// second fetch. A bookmark with no download plays if its file exists,
					// otherwise it is fetched.
					boolean exists = StorageManager.getInstance().checkExists(bookmark);
					if(mActivity.isDownload(bookmark)){
						Log.d(TAG, "It's a download!");
						Download download = mActivity.getDownload(StorageManager.getInstance().getBookmarkPath(bookmark));
						if(download.isSuccess() && exists){
							loadBookmark(bookmark);
						} else if(download.isSuccess() && !exists) {
							retryDownload(bookmark);
						} else if(download.isFailure()){
							retryDownload(bookmark);
						}
					} else {
						Log.d(TAG, "It's not a download!");
						if(exists){
							loadBookmark(bookmark);
						} else {
							retryDownload(bookmark);
						}
					}

				}

				
			});
			
			// An empty list shows the warning layer in place of the count.
			if(mBookmarks.size() > 0){
				infoLayer.setVisibility(View.VISIBLE);
				warningLayer.setVisibility(View.GONE);								
			} else {
				infoLayer.setVisibility(View.GONE);
				warningLayer.setVisibility(View.VISIBLE);
			}
			
			browseBtn.setOnClickListener(this);
			editBtn.setOnClickListener(this);
			clearBtn.setOnClickListener(this);			
			
			titleTxt.setText(R.string.youtube);
			updateCountTxt();

	        return view;
	 }
	 
    /**
     * Plays a bookmark unless the expire_youtube_cache resource flag is on and the bookmark
     * reports needsRefresh, in which case it is fetched again instead.
     */
    private void loadBookmark(StreamBookmark bookmark){
 	   	if(getResources().getBoolean(R.bool.expire_youtube_cache) && bookmark.needsRefresh()){
 		   	Log.e(TAG, "Bookmark needs a refresh");
 		   	retryDownload(bookmark);
 	   	} else if(loadVideo){
 		   	// view a video bookmark
 		   	mActivity.viewBookmarkWithVideo(bookmark);
 	   	} else {
 		   	// view an audio bookmark
 		   	mActivity.viewBookmark(bookmark, mActivity.getDataAdapter().getAllBookmarksAsTracks());
 	   	}
    }
    
    private void retryDownload(StreamBookmark bookmark){
	   	// The previous attempt's progress is removed first so the row does not show old byte
	   	// counts while extraction starts.
	   	progressMap.remove(StorageManager.getInstance().getBookmarkPath(bookmark));
    	YoutubeExtractor task = new YoutubeExtractor(mActivity, bookmark, this);
  		// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
  		// lets several fetches run together.
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null); 
		} else {
			task.execute();
		}
    }
	 
	/**
	 * Reads the bookmarks, recomputes the in-progress set and hands the list to the adapter;
	 * infoTxt and the layers are not touched here, so callers refresh them.
	 */
	private void loadBookmarks(){
		mBookmarks = mActivity.getDataAdapter().getAllBookmarks();
		populateInProgress();
		mAdapter.setBookmarks(mBookmarks);
	}
	
	/**
	 * For example, if the activity holds a successful download at path A and a failed one at path
	 * B, the list becomes [B] and A's progress entry is removed.
	 */
	private void populateInProgress(){
		downloadsInProgress.clear();
		Iterator<Map.Entry<String, Download>> it = mActivity.getDownloads().entrySet().iterator();
		
	    while (it.hasNext()) {
	    	Map.Entry<String, Download> entry = it.next();
	        if(entry.getValue().getStatus() != Download.STATUS.SUCCESSFUL){
	        	downloadsInProgress.add(entry.getKey());
	        } else {
			   	progressMap.remove(entry.getKey());
	        }
	    }
		
		Log.d(TAG, "in progress: " + downloadsInProgress);
	}
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate builds the adapter and
        // handler once and later view rebuilds reuse them.
        setRetainInstance(true);

        mAdapter = new StreamBookmarkAdapter(mActivity);
        loadBookmarks();
        
        // A Handler made with no Looper binds to the creating thread, so progressCheckTask runs on
        // the main thread and may update the adapter.
        progressHandler = new Handler();
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When shown again the list, count and layers are refreshed, and polling resumes after one
		// second only if downloads are pending; hiding stops polling.
		if(!hidden){
			loadBookmarks();
			updateCountTxt();
			if(mBookmarks.size() > 0){
				infoLayer.setVisibility(View.VISIBLE);
				warningLayer.setVisibility(View.GONE);								
			} else {
				infoLayer.setVisibility(View.GONE);
				warningLayer.setVisibility(View.VISIBLE);
			}
			
			if(downloadsInProgress.size() > 0){
				progressHandler.postDelayed(progressCheckTask, 1000);
			}
		} else {
			progressHandler.removeCallbacks(progressCheckTask);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Polling is tied to the visible lifetime: started one second after resume when anything
		// is pending, and cancelled in onPause.
		if(downloadsInProgress.size() > 0){
			progressHandler.postDelayed(progressCheckTask, 1000);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		progressHandler.removeCallbacks(progressCheckTask);
	}
	
	/**
	 * Status is read again per path and may have changed since populateInProgress ran. Success
	 * drops the entry, failure keeps it but does not extend polling, and any other status keeps
	 * polling. Example: B failed and C running gives both entries, and another check follows in
	 * 1000 ms. With only B failed, B stays in the map, polling stops and the list is reloaded.
	 */
	private void checkProgress(){
		boolean hasDownloading = false;
		populateInProgress();
	    
	    for(String path : downloadsInProgress){
	    	Download download = mActivity.getDownload(path);
	    	DownloadProgress progress = new DownloadProgress();
	    	progress.setTotalBytes(download.getTotal());
	    	progress.setBytesSoFar(download.getProgress());
	    	progress.setStatus(download.getStatus());
	    	if(download.getStatus() == Download.STATUS.SUCCESSFUL){
	    		progressMap.remove(path);
	    	} else {
	    		if(download.getStatus() != Download.STATUS.FAILED){
					hasDownloading = true;
	    		}
	    		progressMap.put(path, progress);
	    	}
	    }
	    
	    // The adapter always gets the whole map, including failed entries, each tick.
	    mAdapter.updateProgress(progressMap);
	    
	    if(hasDownloading){
			progressHandler.postDelayed(progressCheckTask, 1000);
	    } else {
			progressHandler.removeCallbacks(progressCheckTask);
			// A bookmark is written back once its download has succeeded, so the list is read
			// again when the downloads are over.
			loadBookmarks();
	    }
	}
	
    /**
     * One shared Runnable, so removeCallbacks with this same reference cancels any pending check.
     */
    private Runnable progressCheckTask = new Runnable() {
        
		@Override
		public void run() {
			checkProgress();
		}
    };
	
	/**
	 * Uses the adapter's count, not mBookmarks; the singular resource is used only for exactly
	 * one, and zero uses the plural. It needs infoTxt, so it runs only after onCreateView.
	 */
	public void updateCountTxt(){
		if(mAdapter.getCount() == 1)
			infoTxt.setText(mAdapter.getCount() + " " + getString(R.string.bookmark));
		else 
			infoTxt.setText(mAdapter.getCount() + " " + getString(R.string.bookmarks));
	}
	

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so each of the three buttons must keep the id listed here.
		if(v.getId() == R.id.launch_btn){
			launchYoutubeBrowser();
		} else if(v.getId() == R.id.clear_btn){
			showClearBookmarksDialog();
		} else if(v.getId() == R.id.edit_btn){
			mActivity.loadEditYoutubeList();
		}
	}
	
    private void showClearBookmarksDialog(){
		// Confirming clears the data store, the stored files and the service playlist, then
		// broadcasts event_remove_fragment. That broadcast goes to this process only.
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_clear_bookmarks);
		Button cancelBtn = (Button) dialog.findViewById(R.id.no_btn);
		Button okBtn = (Button) dialog.findViewById(R.id.yes_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getDataAdapter().clearBookmarks();
				StorageManager.getInstance().deleteAllYoutubeBookmarks();
				mActivity.getService().clearPlaylist();
				// The list is then reloaded (now empty) and the warning layer is shown directly.
				Intent intent = new Intent("event_remove_fragment");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				loadBookmarks();
				updateCountTxt();
				infoLayer.setVisibility(View.GONE);
				warningLayer.setVisibility(View.VISIBLE);
				dialog.cancel();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Cancel or a touch outside closes the dialog with nothing cleared.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	
	private void launchYoutubeBrowser(){
		mActivity.loadYoutubeBrowser();
	}


	public boolean isLoadVideo() {
		return loadVideo;
	}

	public void setLoadVideo(boolean loadVideo) {
		this.loadVideo = loadVideo;
	}

	@Override
	public void processExtraction(YoutubeExtractionResult result) {
		// A null extraction result starts nothing, and because retryDownload already removed the
		// progress entry the row shows no progress.
		if(result != null){
			YoutubeDownloader downloader = new YoutubeDownloader(result, result.getBookmark(), this, mActivity);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null); 
			} else {
				downloader.execute();
			}			
		}
	}


	@Override
	public void processDownload(StreamBookmark bookmark) {
		loadBookmarks();
		// Removing before posting leaves at most one check queued from here; the first runs one
		// second later.
		progressHandler.removeCallbacks(progressCheckTask);
		progressHandler.postDelayed(progressCheckTask, 1000);
	}

}
