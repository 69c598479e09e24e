/*
 * Deletes every file in the storage manager's YouTube directory that is neither the media file nor
 * the thumbnail of a bookmark in the database, but keeps ".nomedia". The constructor opens the
 * database adapter. doInBackground reads the bookmarks and sweeps the directory off the main
 * thread. onPostExecute closes the adapter, so the adapter stays open for the task's whole run.
 */
package com.ralvelor.britetix.music.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.model.StreamBookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkCleaner extends AsyncTask<Void, Void, Boolean>{

	private static final String TAG = "BookmarkCleaner";

    private DatabaseAdapter dataAdapter;

    private Context context;

    /**
     * Constructor
     */
    public BookmarkCleaner(Context context) {
        this.context = context;
        dataAdapter = new DatabaseAdapter(this.context);
        dataAdapter.open();
    }

	@Override
	protected Boolean doInBackground(Void... params) {
        boolean result = false;

        // 1a. get all bookmarks from DB
        // 1b. build list of paths
        // 1c. build thumbnails list
        List<StreamBookmark> bookmarks = dataAdapter.getAllBookmarks();
        // Paths are matched as exact strings against each file's absolute path, so StorageManager
        // must build them in that same absolute form. A path built any other way would not match,
        // and its file would be deleted.
        List<String> paths = new ArrayList<>();
        List<String> thumbs = new ArrayList<>();
        for(StreamBookmark bookmark : bookmarks){
            paths.add(StorageManager.getInstance().getBookmarkPath(bookmark));
            thumbs.add(StorageManager.getInstance().getThumbnailPath(bookmark));
        }

        // 2. step over directory
        File dir = new File(StorageManager.getInstance().getYoutubeDirectory());
        if (dir.isDirectory()) {
            // list() gives null when the directory can't be read, and the loop guard then skips
            // the sweep. With an empty bookmark table, every file here except .nomedia is deleted.
            String[] files = dir.list();
            for (int i = 0; files != null && i < files.length; i++) {
                File myFile = new File(dir, files[i]);

                if(!myFile.getName().equals(".nomedia")){
                    Log.d(TAG, "Found file: " + myFile);

                    if(!paths.contains(myFile.getAbsolutePath()) && !thumbs.contains(myFile.getAbsolutePath())){
                        Log.e(TAG, "Need to delete: " + myFile);

                        boolean success = myFile.delete();
                        if (success) {
                            Log.d(TAG, "Successfully deleted: " + myFile);
                        } else {
                            Log.e(TAG, "Error deleting: " + myFile);
                        }
                    }

                }
            }
        }


		// result is never changed, so the task reports false on every path; the outcome of each
		// delete is only logged.
		return result;
	}

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "Got result: " + result);

        dataAdapter.close();
    }
}
