/*
 * Maps stream bookmarks to files in a hidden directory under the app's private files directory,
 * and creates or deletes those files. One lazily created instance holds the Context. initialise
 * must set that Context before any path method runs, or getYoutubeDirectory dereferences null.
 * Each bookmark has two files named from its native id: <id>.mp4 for the stream and <id>.jpg for
 * the thumbnail.
 */
package com.ralvelor.britetix.music;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvelor.britetix.music.model.StreamBookmark;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StorageManager {
	
	private static StorageManager instance = null;
	private Context context; 
	private static final String TAG = StorageManager.class.getSimpleName();
	
	private StorageManager() {
		
	}
	
	public static StorageManager getInstance() {
		if (instance == null)
			instance = new StorageManager();
		return instance;
	}
	
	/**
	 * Must run before any other method here, since every path starts from this Context's
	 * getFilesDir().
	 */
	public static void initialise(Context c) {
		getInstance().context = c;
	}
	
	public String getYoutubeDirectory() {
		return context.getFilesDir() + Constants.YOUTUBE_DIRECTORY;
	}

	public boolean checkExists(StreamBookmark sb) {
		 File file = new File(getBookmarkPath(sb));
		 return file.exists();
	}

	public Uri getBookmarkUri(StreamBookmark bookmark) {
		return Uri.parse("file://" + getBookmarkPath(bookmark));
	}
	
	/**
	 * Takes the id string directly; when bid equals a bookmark's native id, this names the same
	 * file as getBookmarkUri.
	 */
	public Uri getDownloadUri(String bid) {
		return Uri.parse("file://" + getInstance().getYoutubeDirectory() + bid + ".mp4");
	}
	
	public Uri getThumbnailUri(String bid) {
		return Uri.parse("file://" + getInstance().getYoutubeDirectory() + bid + ".jpg");
	}

	public String getBookmarkPath(StreamBookmark sb) {
		return getYoutubeDirectory() + sb.getNativeId() + ".mp4";
	}
	
	public String getThumbnailPath(StreamBookmark sb) {
		return getYoutubeDirectory() + sb.getNativeId() + ".jpg";
	}

	public boolean hasThumbnail(StreamBookmark sb) {
		File file = new File(getThumbnailPath(sb));
		return file.exists();
	}

	public void deleteAllYoutubeBookmarks() {
        File fileDir = new File(getYoutubeDirectory());
        int count = 0;
	    // Only direct children are removed; a non-empty subdirectory fails delete() and is not
	    // counted.
	    if (fileDir.isDirectory()) {
        	String[] children = fileDir.list();
        	// list() can return null on an I/O error even after isDirectory is true: nothing is deleted.
        	for (int i = 0; children != null && i < children.length; i++) {
        		 File myFile = new File(fileDir, children[i]);
        		 // keep the .nomedia marker so the media scanner keeps skipping this directory
        		 if (myFile.getName().equals(".nomedia"))
        			 continue;
        		 else if (myFile.delete())
        			 ++count;
        	}
        }
	    Log.d(TAG, "Deleted " + count + " files from youtube directory");
	}

	/**
	 * Removes the video and then the thumbnail for each bookmark; missing files are skipped and
	 * failed deletions are only logged, so one failure does not stop the rest.
	 */
	public void deleteBookmarks(List<StreamBookmark> toDelete) {
		for (StreamBookmark bookmark : toDelete) {
			deleteBookmark(bookmark);
			deleteThumbnail(bookmark);
		}
	}

	private void deleteThumbnail(StreamBookmark bookmark) {
		File file = new File(getThumbnailPath(bookmark));
		 if (file.exists()) {
			 boolean result = file.delete();
			 if (result)
				 Log.d(TAG, "Successfully deleted: " + file);
			 else 
				 Log.e(TAG, "Error deleting: " + file);
		 }
	}
	
	private void deleteBookmark(StreamBookmark bookmark) {
		File file = new File(getBookmarkPath(bookmark));
		 if (file.exists()) {
			 boolean result = file.delete();
			 if (result)
				 Log.d(TAG, "Successfully deleted: " + file);
			 else 
				 Log.e(TAG, "Error deleting: " + file);
		 }
	}

	public void createYoutubeDirectoryIfNecessary() {
		File ytDir = new File(getYoutubeDirectory());
		// An existing directory is left as it is, so one missing its .nomedia file is not repaired
		// here.
		if (ytDir.exists()) {
			Log.d(TAG, "Directory " + ytDir + " exists, no need to do anything");
		} else {
			boolean result = ytDir.mkdirs();
			File nomedia = new File(ytDir, ".nomedia");
			try {
				// && skips createNewFile when mkdirs failed; createNewFile also returns false if
				// .nomedia already exists, and that case is logged as an error.
				result = result && nomedia.createNewFile();
				if (result)
					Log.d(TAG, "Successfully created directory: " + ytDir);
				else
					Log.e(TAG, "Error creating directory: " + ytDir);
			} catch (IOException e) {
				// The exception is printed and swallowed, so the caller gets no signal that
				// creation failed.
				e.printStackTrace();
			}
		}
	}
}
