/*
 * Keeps stream bookmarks, the links between bookmarks and playlists, party playlists and a map of
 * jukebox song ids to remote ids in a local SQLite database. The nested DataHelper creates the
 * four tables on first use and upgrades a version 1 database. The adapter holds the writable
 * handle that open() obtains and close() drops, so open() must come before any other call. Each
 * data method checks that handle, directly or through the method it calls, and turns a closed
 * handle or an unexpected insert or delete count into a log line and a neutral return such as -1,
 * 0, an empty collection or null. Reads build model objects from cursors closed in a finally
 * block, and addJukeboxSongs and deleteBookmarks group their writes in one transaction.
 */
package com.ralvelor.britetix.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseAdapter {

    private static final String TAG = "DatabaseAdapter";
    private final DataHelper mDataHelper;
    /**
     * Null until open() runs and again after close(); every data method tests it before touching
     * the database.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Used only to read the expire_youtube_cache resource flag when bookmarks are turned into
     * tracks.
     */
    private Context mContext;
    
    public DatabaseAdapter(Context context) {
        mContext = context;
        mDataHelper = new DataHelper(context);
    }
    
    /**
     * Opens or creates the database file through DataHelper, which runs onCreate or onUpgrade
     * first when the file is new or its stored version is lower.
     */
    public void open() {
        mDatabase = mDataHelper.getWritableDatabase();
    }
    
    /**
     * Can be called more than once or before open(). Nulling the field makes later data calls log
     * "Database is not open" instead of using a closed handle.
     */
    public void close() {
        if (mDatabase != null) {
            if (mDatabase.isOpen()) {
                mDatabase.close();
            }
            mDatabase = null;
        }
    }
    
    /**
     * Links an existing bookmark to a playlist at the bookmark's current order. Returns the new
     * link row id, or -1 when the handle is closed or the insert fails. SQLiteDatabase.insert
     * reports a failure as -1 rather than throwing, and the check below turns that into a log
     * entry.
     */
    public long addBookmarkToPlaylist(StreamBookmark bookmark, long playlistId) {
        long result = -1;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            ContentValues values = new ContentValues(3);
            values.put("playlist_id", playlistId);
            values.put("bookmark_id", bookmark.getId());
            values.put("play_order", bookmark.getOrder());
            
            result = mDatabase.insert(
                    "bookmarks_playlists", "id", values);
            if (result == -1) {
                throw new DatabaseException("insert returned row: "+result);
            }
            Log.i(TAG, "Added bookmark: " + bookmark.getId() + " to playlist: " + playlistId + ", order: "+bookmark.getOrder());
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Inserts a bookmark row and returns its new row id, or -1 on a closed handle or failed
     * insert. The bookmark's own id is not among the columns, so callers learn the stored row id
     * only from the return value.
     */
    public long addBookmark(StreamBookmark bookmark) {
        long result = -1;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            ContentValues values = new ContentValues(8);
            values.put("native_id", bookmark.getNativeId());
            values.put("artist", bookmark.getArtist());
            values.put("title", bookmark.getTitle());
            // Stored as the enum ordinal, so reordering the enum's constants would change the
            // meaning of rows already stored.
            values.put("type", bookmark.getType().ordinal());
            values.put("download_id", bookmark.getDownloadId());
            values.put("duration", bookmark.getDurationSeconds());
            values.put("downloadUrl", bookmark.getDownloadUrl());
            // Stored as the long from getTime(). A null refresh date throws a NullPointerException
            // here, which the DatabaseException handler does not catch.
            values.put("refreshDate", bookmark.getRefreshDate().getTime());
            
            result = mDatabase.insert("stream_bookmarks", "id", values);
            if (result == -1) {
                throw new DatabaseException("insert returned row: "+result);
            }
            Log.i(TAG, "Inserted bookmark: " + bookmark);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Inserts a party playlist and returns its row id, or -1 on a closed handle or failed insert.
     * As with bookmarks, the object's own id is not written.
     */
    public long addPartyPlaylist(PartyPlaylist partyPlaylist) {
        long result = -1;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            ContentValues values = new ContentValues(4);
            values.put("remote_id", partyPlaylist.getRemoteId());
            values.put("name", partyPlaylist.getName());
            values.put("password", partyPlaylist.getPassword());
            values.put("link", partyPlaylist.getLink());
            
            result = mDatabase.insert(
            		"party_playlists", "id", values);
            if (result == -1) {
                throw new DatabaseException("insert returned row: "+result);
            }
            Log.i(TAG, "Inserted partyPlaylist: " + partyPlaylist);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Inserts every (song_id, remote_id) pair in one transaction and returns how many were
     * committed. Any failed insert stops the loop, and the whole transaction is rolled back
     * without a commit: 0 is returned and the caller's map keeps every entry.
     */
    public long addJukeboxSongs(Map<Long, Long> addMap) {
    	int result = 0;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            // Begun only after the open check. When that check throws, no transaction exists and
            // the finally block's inTransaction test skips endTransaction.
            mDatabase.beginTransaction();
            // A copy is walked: the caller's map loses its entries only once all of them commit.
            Iterator it = new HashMap<Long, Long>(addMap).entrySet().iterator();
		    // An empty map skips the loop: the empty transaction commits, the map is cleared and 0
		    // is returned.
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        ContentValues values = new ContentValues(2);
	            // Keys and values are written as decimal strings; getJukeboxSongMap reads both
	            // columns back with getLong.
	            values.put("song_id", String.valueOf(pairs.getKey()));
	            values.put("remote_id", String.valueOf(pairs.getValue()));
	            
	            long ret = mDatabase.insert(
	            		"jukebox_songs", "song_id", values);
	            if (ret == -1) {
	                throw new DatabaseException("insert returned row: "+ret);
	            }
	            result += 1;
	            Log.i(TAG, "Inserted jukebox song: " + pairs.getKey()+", "+pairs.getValue());
		        it.remove();
		    }
		    mDatabase.setTransactionSuccessful();
		    // inserted entries are removed from the caller's map
		    addMap.clear();
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
            // rolled back: nothing was inserted
            result = 0;
        }
        finally {
            // The null check covers the case where the handle was null and the open check threw
            // before anything else ran.
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
        }
        return result;
    }
    
    /**
     * Rewrites all eight columns of the row whose id matches the bookmark's id. Returns the number
     * of rows changed: 1 on a match, 0 when no row has that id or the handle is closed. The column
     * list must stay in step with addBookmark, and the log line runs even when nothing matched.
     */
    public long updateBookmark(StreamBookmark bookmark) {
        int result = 0;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            ContentValues values = new ContentValues(8);
            values.put("native_id", bookmark.getNativeId());
            values.put("artist", bookmark.getArtist());
            values.put("title", bookmark.getTitle());
            values.put("type", bookmark.getType().ordinal());
            values.put("download_id", bookmark.getDownloadId());
            values.put("duration", bookmark.getDurationSeconds());
            values.put("downloadUrl", bookmark.getDownloadUrl());
            values.put("refreshDate", bookmark.getRefreshDate().getTime());
            
            String[] args = {String.valueOf(bookmark.getId())};
            
            result = mDatabase.update("stream_bookmarks", values, "id = ?", args);
            Log.i(TAG, "Updating bookmark: " + bookmark);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Gives each streaming track's bookmark a 1-based order equal to its position among all
     * tracks, non-streaming ones included. Example: [local, stream, stream] stores orders 2 and 3.
     * Returns how many links were added.
     */
    public long addBookmarksToPlaylist(Playlist playlist) {
        int result = 0;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            int i = 0;
            for (Track track : playlist.getTracks()) {
                if (track.isStreaming()) {
                    // The order is also written onto the in-memory bookmark, so the caller's
                    // Playlist objects carry the stored values.
                    track.getBookmark().setOrder(i + 1);
                    // addBookmarkToPlaylist logs its own failures and returns -1. One failed link
                    // therefore neither stops the loop nor reaches this method's catch, which only
                    // sees the open check.
                    if (addBookmarkToPlaylist(track.getBookmark(), playlist.getId()) != -1) {
                        result++;
                    }
                }
                i++;
            }
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "Updated: " + result + " playlist bookmarks");
        return result;
    }
    
    /**
     * Deletes the bookmark row by id. Only when exactly one row went are its playlist links
     * removed as well; zero or several deleted rows log an error and leave the links in place.
     */
    public void deleteBookmark(StreamBookmark bookmark) {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            String[] args = {String.valueOf(bookmark.getId())};
            int result = mDatabase.delete("stream_bookmarks", "id = ?", args);
            
            if (result != 1) {
                throw new DatabaseException("delete returned rows: "+result);
            }
            Log.i(TAG, "Deleting bookmark: " + bookmark);
            removeBookmarkFromAllPlaylists(bookmark);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Deletes every link row for this bookmark, whatever playlist it is in. The delete has already
     * happened when the count is checked. A bookmark in no playlist, or in more than one, still
     * loses its links, and only an error is logged.
     */
    public void removeBookmarkFromAllPlaylists(StreamBookmark bookmark) {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            String[] args = {String.valueOf(bookmark.getId())};
            int result = mDatabase.delete("bookmarks_playlists", "bookmark_id = ?", args);
            
            if (result != 1) {
                throw new DatabaseException("delete returned rows: "+result);
            }
            Log.i(TAG, "Deleting bookmark: " + bookmark.getId() + " from all playlists");
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Removes only the playlist's link rows; the bookmarks themselves stay in stream_bookmarks.
     * Returns how many links went, or 0 when the playlist had none or the handle is closed.
     */
    public int clearPlaylist(long playlistId) {
        int result = 0;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            String[] args = {String.valueOf(playlistId)};
            result = mDatabase.delete("bookmarks_playlists", "playlist_id = ?", args);
            Log.i(TAG, "Deleting playlist: " + playlistId);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Runs every deleteBookmark call in one transaction. deleteBookmark catches and logs its own
     * failures, so one bad entry does not stop the loop. The transaction is still marked
     * successful and commits whatever rows the other calls removed. An empty list commits an empty
     * transaction.
     */
    public void deleteBookmarks(List<StreamBookmark> toDelete) {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            mDatabase.beginTransaction();
            for (StreamBookmark bookmark : toDelete) {
                deleteBookmark(bookmark);
            }
            Log.i(TAG, "Deleting bookmarks: " + toDelete);
            mDatabase.setTransactionSuccessful();
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
        }
    }
    
    /**
     * Deletes the party playlist row with this id. A count other than 1 is logged as an error,
     * though any rows that matched are already gone.
     */
    public void deletePartyPlaylist(PartyPlaylist partyPlaylist) {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            String[] args = {String.valueOf(partyPlaylist.getId())};
            int result = mDatabase.delete("party_playlists", "id = ?", args);
            
            if (result != 1) {
                throw new DatabaseException("delete returned rows: "+result);
            }
            Log.i(TAG, "Deleting partylist: " + partyPlaylist);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * A null where clause deletes every row and makes delete return the count. Link rows in
     * bookmarks_playlists are left as they are, unlike deleteBookmark, which also removes a
     * bookmark's links.
     */
    public void clearBookmarks() {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            int result = mDatabase.delete("stream_bookmarks", null, null);
            Log.i(TAG, "Deleted "+result+" bookmarks");
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Returns every bookmark sorted by title, ignoring case, with no refresh filtering. The list
     * is empty when the table is empty or the handle is closed.
     */
    public List<StreamBookmark> getAllBookmarks() {
        List<StreamBookmark> result = new ArrayList<StreamBookmark>();
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            cursor = mDatabase.query("stream_bookmarks",
                                     SQLConstants.SELECT_STREAM_BOOKMARKS, null, null, null, null, "title COLLATE NOCASE ASC");
            Log.d(TAG, "Getting bookmarks: " + cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new StreamBookmark(cursor));
            }
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning bookmarks: " + result);
        return result;
    }
    
    /**
     * Uses the same query and sort as getAllBookmarks, but converts each row with
     * StreamBookmark.asTrack. When the expire_youtube_cache resource flag is true, bookmarks whose
     * needsRefresh() is true are left out; when it is false, all of them are returned.
     */
    public List<Track> getAllBookmarksAsTracks() {
        List<Track> result = new ArrayList<Track>();
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            cursor = mDatabase.query("stream_bookmarks",
                                     SQLConstants.SELECT_STREAM_BOOKMARKS, null, null, null, null, "title COLLATE NOCASE ASC");
            Log.d(TAG, "Getting bookmarks: " + cursor.getCount());
            while (cursor.moveToNext()) {
                StreamBookmark book = new StreamBookmark(cursor);
                if (mContext.getResources().getBoolean(R.bool.expire_youtube_cache)) {
                    if(!book.needsRefresh()) {
                        result.add(StreamBookmark.asTrack(book));
                    }
                } else {
                    result.add(StreamBookmark.asTrack(book));
                }
            }
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning bookmarks as tracks: " + result);
        return result;
    }
    
    /**
     * Indexes the already filtered track list by track id. If two tracks share an id, the one
     * later in title order replaces the earlier one.
     */
    public Map<Long, Track> getAllBookmarksAsTracksMap() {
        List<Track> bookmarks = getAllBookmarksAsTracks();
        Map<Long, Track> tracks = new HashMap<Long, Track>();
        for(Track track : bookmarks) {
        	tracks.put(track.getId(), track);
        }
        return tracks;
    }
    
    /**
     * Reads one playlist's link rows and loads each bookmark with a separate getBookmark query, so
     * it runs one extra query per link. The query has no sort order, so rows come in database
     * order. The list is not sorted by play order; the stored order is only copied onto each
     * bookmark.
     */
    public List<Track> getAllBookmarksAsTracksFromPlaylist(long playlistId) {
        List<Track> result = new ArrayList<Track>();
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            
            cursor = mDatabase.query("bookmarks_playlists",
                    SQLConstants.SELECT_BOOKMARKS_PLAYLISTS, "playlist_id=?", new String[]{String.valueOf(playlistId)}, null, null, null);
            Log.d(TAG, "Getting bookmarks: " + cursor.getCount());
            
            while (cursor.moveToNext()) {
                // Column 1 of the link projection is taken as the bookmark id, and column 2 below
                // as its play order. SQLConstants.SELECT_BOOKMARKS_PLAYLISTS must keep that column
                // order.
                long bookmarkId = cursor.getLong(1);
                Log.d(TAG, "Found bookmark: " + bookmarkId);
                
                StreamBookmark book = getBookmark(bookmarkId);
                // A link whose bookmark row no longer exists yields null and is skipped.
                if (book != null) {
                    book.setOrder(cursor.getLong(2));
                    // Same refresh filter as getAllBookmarksAsTracks.
                    if (mContext.getResources().getBoolean(R.bool.expire_youtube_cache)) {
                        if(!book.needsRefresh()) {
                            result.add(StreamBookmark.asTrack(book));
                        }
                    } else {
                        result.add(StreamBookmark.asTrack(book));
                    }
                }
            }
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning bookmarks as tracks: " + result);
        return result;
    }
    
	/**
	 * Maps song_id (column 0) to remote_id (column 1) for every jukebox row. A repeated song_id
	 * keeps the value from the last row read.
	 */
	public Map<Long, Long> getJukeboxSongMap() {
		Map<Long, Long> result = new HashMap<Long, Long>();
		Cursor cursor = null;
		try {
			if (mDatabase == null || !mDatabase.isOpen()) {
				throw new DatabaseException("Database is not open");
			}
			cursor = mDatabase.query("jukebox_songs",
					SQLConstants.SELECT_JUKEBOX_SONGS, null, null, null, null,
					"song_id ASC");
			Log.d(TAG, "Getting jukebox songs: " + cursor.getCount());
			while (cursor.moveToNext()) {
				result.put(cursor.getLong(0), cursor.getLong(1));
			}
		} catch (DatabaseException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return result;
	}
	
	/**
	 * The same rows keyed the other way, remote_id to song_id. Rows arrive in ascending song_id
	 * order and each put overwrites, so when two songs share a remote id the highest song_id wins:
	 * rows (3, 9) and (5, 9) give 9 -> 5.
	 */
	public Map<Long, Long> getJukeboxSongMapReversed() {
		Map<Long, Long> result = new HashMap<Long, Long>();
		Cursor cursor = null;
		try {
			if (mDatabase == null || !mDatabase.isOpen()) {
				throw new DatabaseException("Database is not open");
			}
			cursor = mDatabase.query("jukebox_songs",
					SQLConstants.SELECT_JUKEBOX_SONGS, null, null, null, null,
					"song_id ASC");
			Log.d(TAG, "Getting jukebox songs: " + cursor.getCount());
			while (cursor.moveToNext()) {
				result.put(cursor.getLong(1), cursor.getLong(0));
			}
		} catch (DatabaseException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return result;
	}
    
	/**
	 * Returns all party playlists sorted by name, ignoring case, or an empty list when the handle
	 * is closed.
	 */
	public List<PartyPlaylist> getAllPartyPlaylists() {
        List<PartyPlaylist> result = new ArrayList<PartyPlaylist>();
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            cursor = mDatabase.query("party_playlists",
                                     SQLConstants.SELECT_PARTY_PLAYLISTS, null, null, null, null, "name COLLATE NOCASE ASC");
            Log.d(TAG, "Getting party playlists: " + cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new PartyPlaylist(cursor));
            }
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning party playlists: " + result);
        return result;
    }

	/**
	 * The party playlist with this row id, or null.
	 */
	public PartyPlaylist getPartyPlaylist(long id) {
		// Runs a fresh query and reads the whole table on every call. A closed handle gives an
		// empty list, so the result is null.
		for (PartyPlaylist p : getAllPartyPlaylists()) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}
    
	/**
	 * Runs the same query as getAllPartyPlaylists. Each PartyPlaylist goes into a List<Playlist>,
	 * which compiles only because PartyPlaylist is a Playlist subtype.
	 */
	public List<Playlist> getAllPartyPlaylistsAsPlaylists() {
	    List<Playlist> result = new ArrayList<Playlist>();
	    Cursor cursor = null;
	    try {
	        if (mDatabase == null || !mDatabase.isOpen()) {
	            throw new DatabaseException("Database is not open");
	        }
	        cursor = mDatabase.query("party_playlists",
	                                 SQLConstants.SELECT_PARTY_PLAYLISTS, null, null, null, null, "name COLLATE NOCASE ASC");
	        Log.d(TAG, "Getting party playlists: " + cursor.getCount());
	        while (cursor.moveToNext()) {
	            result.add(new PartyPlaylist(cursor));
	        }
	    } catch (DatabaseException e) {
	        Log.e(TAG, e.getMessage());
	    } finally {
	        finaliseCursor(cursor);
	    }
	    Log.d(TAG, "Returning party playlists: " + result);
	    return result;
	}
    
    /**
     * Looks up a bookmark by native id and returns the first match or null. A null argument
     * becomes the text "null" through String.valueOf, so it matches only a row whose native_id
     * holds that text.
     */
    public StreamBookmark getBookmark(String nativeId) {
        StreamBookmark result = null;
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            cursor = mDatabase.query("stream_bookmarks",
                                     SQLConstants.SELECT_STREAM_BOOKMARKS, "native_id=?", new String[]{String.valueOf(nativeId)}, null, null, "native_id asc");
                    
            if (cursor.moveToFirst()) {
                result = new StreamBookmark(cursor);
            } 
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
        	finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning bookmark: " + result);
        return result;
    }
    
    /**
     * Looks up a bookmark by row id and returns null when no row matches or the handle is closed.
     * A primitive long argument boxes to this overload, as in getAllBookmarksAsTracksFromPlaylist.
     */
    public StreamBookmark getBookmark(Long id) {
        StreamBookmark result = null;
        Cursor cursor = null;
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                throw new DatabaseException("Database is not open");
            }
            cursor = mDatabase.query("stream_bookmarks",
                    SQLConstants.SELECT_STREAM_BOOKMARKS, "id=?", new String[]{String.valueOf(id)}, null, null, "id asc");
            if (cursor.moveToFirst()) {
                result = new StreamBookmark(cursor);
            } 
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        Log.d(TAG, "Returning bookmark: " + result);
        return result;
    }
    
    /**
     * Closes a cursor if one was opened; it is null when the open check threw before the query
     * ran.
     */
    private void finaliseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    
    /**
     * SQLiteOpenHelper subclass that opens the file named by SQLConstants.DB_NAME and compares its
     * stored version with DB_VERSION. It calls onCreate for a new file and onUpgrade when the
     * stored version is lower.
     */
    static class DataHelper extends SQLiteOpenHelper {
        private static final String TAG = "DataHelper";
        public DataHelper(Context context) {
            super(context, SQLConstants.DB_NAME, null, SQLConstants.DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                Log.d(TAG, "Creating " + database);
                // The tables are created in order, and the first SQLException is only logged. A
                // failure leaves every later table uncreated while the helper still treats the
                // database as created.
                database.execSQL(SQLConstants.SQL_CREATE_STREAM_BOOKMARKS_TABLE);
                database.execSQL(SQLConstants.SQL_CREATE_BOOKMARKS_PLAYLISTS_TABLE);
                
                database.execSQL(SQLConstants.SQL_CREATE_PARTY_PLAYLISTS_TABLE);
                
                database.execSQL(SQLConstants.SQL_CREATE_JUKEBOX_SONGS_TABLE);
                
            } catch (SQLException e) {
                Log.e(TAG, "Error onCreate" + e.getMessage());
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Log.i(TAG, "Need an upgrade from: " + oldVersion + " to: " + newVersion);
            
            // Only the step from version 1 to 2 changes the schema. It adds the party playlist and
            // jukebox tables, the two that onCreate builds after the bookmark tables. Any other
            // pair of versions is logged and leaves the schema as it was.
            if(oldVersion == 1 && newVersion == 2) {
            	db.execSQL(SQLConstants.SQL_CREATE_PARTY_PLAYLISTS_TABLE);
        		
        		db.execSQL(SQLConstants.SQL_CREATE_JUKEBOX_SONGS_TABLE);
            }
        }
    }
}
