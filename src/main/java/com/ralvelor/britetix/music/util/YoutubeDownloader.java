/*
 * Starts the file downloads for an extracted YouTube video. It clears the old media file and
 * launches a thumbnail Downloader when a thumbnail URL exists. It then launches a media Downloader
 * whose success writes the new URL and refresh date back into the bookmark. Both Downloaders are
 * only started, not awaited, so processDownload receives the bookmark while the transfers may
 * still be running. Their progress and outcome are read from the activity's downloads map.
 */
package com.ralvelor.britetix.music.util;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.YoutubeExtractionResult;

import java.io.File;
import java.util.Date;

public class YoutubeDownloader extends AsyncTask<Void, Void, StreamBookmark>{

    private static final String TAG = "YoutubeDownloader";

    public interface YoutubeDownloaderResponse {
        void processDownload(StreamBookmark output);
    }

    private YoutubeDownloaderResponse response;
    private YoutubeExtractionResult result;
    private StreamBookmark bookmark;

    private MainActivity activity;

    public YoutubeDownloader(YoutubeExtractionResult result, StreamBookmark bookmark, YoutubeDownloaderResponse response, MainActivity activity) {
        this.result = result;
        this.bookmark = bookmark;
        this.response = response;
        this.activity = activity;
    }

    @Override
    protected StreamBookmark doInBackground(Void... params) {
        Log.d(TAG, "Got result: " + this.result);
        Log.i(TAG, "Downloading from: " + this.result.getDownloadUrl());

        // The directory must exist before either Downloader opens a FileOutputStream inside it.
        StorageManager.getInstance().createYoutubeDirectoryIfNecessary();

        File file = new File(StorageManager.getInstance().getDownloadUri(this.result.getId()).getPath());
        // A failed delete is only logged, and the download starts anyway.
        if(file.exists()){
            boolean success = file.delete();
            if (success) {
                Log.d(TAG, "Successfully deleted file: " + file);
            } else {
                Log.e(TAG, "Error deleting file: " + file);
            }
        }

        Downloader mDownloader;
        if(this.result.getThumbnail() != null){
            // download thumbnail
            mDownloader = new Downloader(
                    this.result.getThumbnail(),
                    StorageManager.getInstance().getThumbnailUri(this.result.getId()).getPath(),
                    this.activity
            );

            // The thumbnail still gets its own entry in the downloads map, but progress for a
            // known-length thumbnail stays unpublished.
            mDownloader.dontPublishProgress();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                // executor. The thread pool lets the thumbnail, the media file and other tasks run
                // side by side.
                mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }else{
                mDownloader.execute();
            }
        }


        mDownloader = new Downloader(
                this.result.getDownloadUrl(),
                StorageManager.getInstance().getDownloadUri(this.result.getId()).getPath(),
                this.activity
        ) {
            @Override
            protected void onPostExecute(Boolean success) {
                // The bookmark is written back with the URL and date of this download once the
                // download has succeeded, so a refreshed bookmark counts as fresh again; a failed
                // one stays stale. It is written before the download shows as SUCCESSFUL, so a
                // list that polls the download reads the refreshed bookmark.
                if (success) {
                    bookmark.setDownloadUrl(result.getDownloadUrl());
                    bookmark.setRefreshDate(new Date());
                    activity.getDataAdapter().updateBookmark(bookmark);
                }
                super.onPostExecute(success);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }else{
            mDownloader.execute();
        }


        // Returns the bookmark as passed in; its URL and date change only later, in the media
        // Downloader's onPostExecute.
        return this.bookmark;
    }

    @Override
    protected void onPostExecute(StreamBookmark result) {
        Log.d(TAG, "Got result: " + result);

        response.processDownload(result);
    }
}
