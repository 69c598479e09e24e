/*
 * Reads the device's audio catalogue from the MediaStore content provider and writes playlist rows
 * and playlist membership. Each query method opens its own cursor with one of the fixed
 * projections below, walks it into model objects built from the cursor, and closes it before
 * returning. getAllSongs filters tracks by the MIME types loaded in the constructor, and that
 * filtered list also feeds the album and artist id sets used to narrow genre albums. The
 * favourites playlist is found by a resource string name, and getAllPlaylists creates it first if
 * it is missing.
 */
package com.ralvelor.britetix.music.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.Genre;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to music library.
 */
public class MusicLibrary {
	
	private static final String TAG = "MusicLibrary";

	private static final List<Track> NO_TRACKS_FOUND = new ArrayList<Track>();
	
	/**
	 * Shared projection for every media-table track query and for the genre-members query in
	 * getAllSongsForGenre, so each Track built from those cursors sees the same column set.
	 */
	private static final String[] TRACK_COLUMNS = new String[] {
		MediaStore.Audio.Media._ID, // 0
		MediaStore.Audio.Media.ARTIST_ID, // 1
		MediaStore.Audio.Media.ARTIST, // 2
		MediaStore.Audio.Media.ALBUM, // 3
		MediaStore.Audio.Media.ALBUM_ID, // 4
		MediaStore.Audio.Media.DURATION, // 5
		MediaStore.Audio.Media.TITLE, // 6				
		MediaStore.Audio.Media.DATA, // 7
		MediaStore.Audio.Media.TRACK, // 8
		MediaStore.Audio.Media.SIZE, // 9
		MediaStore.Audio.Media.MIME_TYPE // 10
	};	
	
	private static final String[] ALBUM_COLUMNS = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ALBUM_ART,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS,
		MediaStore.Audio.Albums.LAST_YEAR,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS
	};	
	
	private static final String[] ARTIST_COLUMNS = new String[] {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST		
	};	
	
	private static final String[] GENRE_COLUMNS = new String[] {
		MediaStore.Audio.Genres._ID,
		MediaStore.Audio.Genres.NAME		
	};	
	
	private static final String[] PLAYLIST_COLUMNS = new String[] {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME		
	};
	
	/**
	 * Projection for playlist member rows: unlike TRACK_COLUMNS, the member row's own _ID comes
	 * first and the audio id second, with play order added, and getAllTracksByPlaylist builds each
	 * Track from this layout.
	 */
	private static final String[] PLAYLIST_MEMBER_COLUMNS = new String[] {
		MediaStore.Audio.Playlists.Members._ID, // 0
		MediaStore.Audio.Playlists.Members.AUDIO_ID, // 1
		MediaStore.Audio.Playlists.Members.ALBUM, // 2
		MediaStore.Audio.Playlists.Members.ALBUM_ID, // 3
		MediaStore.Audio.Playlists.Members.ARTIST_ID, // 4
		MediaStore.Audio.Playlists.Members.ARTIST, // 5
		MediaStore.Audio.Playlists.Members.DURATION, // 6
		MediaStore.Audio.Playlists.Members.TITLE, // 7
		MediaStore.Audio.Playlists.Members.DATA, // 8				
		MediaStore.Audio.Playlists.Members.TRACK, // 9				
		MediaStore.Audio.Playlists.Members.PLAY_ORDER, // 10		
		MediaStore.Audio.Playlists.Members.SIZE, // 11
		MediaStore.Audio.Playlists.Members.MIME_TYPE // 12
	};
	private Context mContext = null;

	/**
	 * Loaded once from a resource array and passed to Track.isAllowed by getAllSongs and
	 * getAllSongsInDirectory; the other track queries do not apply it.
	 */
	public String[] disallowedMimeTypes;
	
	/**
	 * The context serves every content resolver call and string lookup in this class, so it must
	 * stay usable for the object's lifetime.
	 */
	public MusicLibrary(Context context) {
		mContext = context;
		disallowedMimeTypes = mContext.getResources().getStringArray(R.array.disallowed_mime_types);

	}
	
	public Artist getArtistById(long id) {
		Artist artist = null;
		// Queries the artists table by its _ID. The result is sorted by artist name.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_COLUMNS, MediaStore.Audio.Artists._ID+ "=?", new String[] {String.valueOf(id)}, MediaStore.Audio.Artists.ARTIST);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			artist = new Artist(cursor);
		}

		cursor.close();
		
		return artist;		
	}
	
	/**
	 * Returns null unless the id matches exactly one row; the title sort order has no effect on a
	 * single-row result.
	 */
	public Track getTrackById(long id) {
		Track track = null;
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.
				EXTERNAL_CONTENT_URI, TRACK_COLUMNS, MediaStore.Audio.Media._ID+ "=?", 
				new String[] {String.valueOf(id)}, MediaStore.Audio.Media.TITLE);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			track = new Track(cursor);
		}

		cursor.close();
		return track;
	}
	/**
	 * Only the given track's album id is used, so the result contains that track too, ordered by
	 * the track-number column.
	 */
	public List<Track> getAllTracksByAlbum(Track track) {
		List<Track> tracks = new ArrayList<Track>();		
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, MediaStore.Audio.Media.ALBUM_ID+ "=?", new String[] {String.valueOf(track.getAlbumId())}, MediaStore.Audio.Media.TRACK);	 			 
		while (cursor.moveToNext()) {
			Track t = new Track(cursor);
			tracks.add(t);								
		}
		cursor.close();					
		return tracks;
	}

	public List<Track> getAllTracksByAlbum(long albumId) {
		List<Track> tracks = new ArrayList<Track>();				
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, MediaStore.Audio.Media.ALBUM_ID+ "=?", new String[] {String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);	 			 
		while (cursor.moveToNext()) {
			Track t = new Track(cursor);
			tracks.add(t);								
		}
		cursor.close();					
		return tracks;
	}

	/**
	 * Ordered by title and not filtered by MIME type, unlike getAllSongs.
	 */
	public List<Track> getAllTracksByArtist(long artistId) {
		List<Track> tracks = new ArrayList<Track>();		
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, MediaStore.Audio.Media.ARTIST_ID+ "=?", new String[] {String.valueOf(artistId)}, MediaStore.Audio.Media.TITLE);		 			 
		while (cursor.moveToNext()) {
			Track t = new Track(cursor);
			tracks.add(t);								
		}
		cursor.close();					
		return tracks;
	}
	
	public List<Playlist> getAllPlaylists() {				
		return getAllPlaylists(true, true);	
	}
	
	/**
	 * Members come back in play order; a null cursor yields an empty list rather than an error.
	 */
	public List<Track> getAllTracksByPlaylist(long playlistId) {
		List<Track> tracks = new ArrayList<Track>();		
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), PLAYLIST_MEMBER_COLUMNS, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);		 			 
		if (cursor!=null) {
			while (cursor.moveToNext()) {			
				Track track = new Track(cursor);
				tracks.add(track);								
			}
			cursor.close();			
		}
		return tracks;
	}
	
	/**
	 * Runs the full getAllSongs query and keeps each distinct album id, so an album is in the set
	 * only if at least one of its tracks passes the MIME and path filters.
	 */
	public  Set<Long>  getFilteredAlbumIdsSet() {
			Set<Long> nonAviAlbumSet = new HashSet();
			List<Track> tracks = getAllSongs();
	        for (Track track : tracks)
	        {
	            nonAviAlbumSet.add(track.getAlbumId());
	        }
	        tracks.clear();
	        return nonAviAlbumSet;
	}
	
	/**
	 * Same scheme as the album set, keyed by artist id.
	 */
	public  Set<Long>  getFilteredArtistIdsSet() {
			Set<Long> nonAviArtistSet = new HashSet();
			List<Track> tracks = getAllSongs();
        for (Track track : tracks)
        {
            nonAviArtistSet.add(track.getArtistId());
        }
        tracks.clear();
        return nonAviArtistSet;
	}
	
	/**
	 * Ensures favourites exists before querying, so the result normally contains it when
	 * includeFavourites is true. Now-playing goes in first; favourites is inserted at index 1
	 * after it or at 0 without it; other playlists follow in name order. The final order is
	 * whatever Playlist's natural ordering gives after the sort at the end.
	 */
	public List<Playlist> getAllPlaylists(boolean includeNowPlaying, boolean includeFavourites) {				
		List<Playlist> playlists = new ArrayList<Playlist>();
		createFavouritesPlaylistIfNeeded();
		ContentResolver cr = mContext.getContentResolver();		
		Cursor cursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_COLUMNS, null, null, MediaStore.Audio.Playlists.NAME);
		if (includeNowPlaying) {
			// Add now playing playlist with negative id
			Playlist nowPlaying = new Playlist();
			nowPlaying.setName(mContext.getString(R.string.now_playing));
			nowPlaying.setId(Constants.NOW_PLAYING_PLAYLIST);
			playlists.add(nowPlaying);
		}
		while (cursor.moveToNext()) {
			Playlist playlist = new Playlist(cursor);
			// Favourites is recognised only by an exact name match with the resource string, so a
			// user playlist renamed to that string is treated the same way.
			if (playlist.getName().equals(mContext.getString(R.string.favourites_id))) {									
				if (includeFavourites) {
					if (includeNowPlaying)
						playlists.add(1, playlist);
					else						
						playlists.add(0, playlist);
				}
			} else {
				playlists.add(playlist);
			}
		}
		cursor.close();
		
		Collections.sort(playlists);
				
		return playlists;
	}
	
	public List<Track> getFavourites() {				
		return getAllTracksByPlaylist(getFavouritesId());
	}
	
	/**
	 * Uses 0 from getFavouritesId as the "not found" sentinel and creates the playlist only in
	 * that case, returning the new id.
	 */
	public long createFavouritesPlaylistIfNeeded() {
		long id = getFavouritesId();
		if (id==0) {
			id = createFavouritesPlaylist();
		}		
		return id;
	}
	
	/**
	 * Linear scan over the favourites members, comparing each Track id to mediaId; one member
	 * query runs per call.
	 */
	public boolean alreadyInFavourites(long mediaId) {
		List<Track> favourites = getAllTracksByPlaylist(getFavouritesId());
		for (Track fav : favourites) {
			if (fav.getId() == mediaId)
				return true;
		}
		return false;
	}
	
	/**
	 * The provider returns the new row's URI, and its last path segment is parsed as the playlist
	 * id.
	 */
	private long createFavouritesPlaylist() {				
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, mContext.getString(R.string.favourites_id));
		Uri newPlaylistUri = mContext.getContentResolver().insert(uri, values);
		Log.v(TAG, "Created favourites playlist: " + newPlaylistUri);
		return Long.parseLong(newPlaylistUri.getLastPathSegment());
	}

	/**
	 * Returns 0 when the cursor is null or no playlist has the favourites name; if several share
	 * the name, the first row's id wins.
	 */
	public long getFavouritesId() {
		long id = 0;
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		Cursor c = mContext.getContentResolver().query(uri, PLAYLIST_COLUMNS, 
				MediaStore.Audio.Playlists.NAME + "=?", new String[] {
						mContext.getString(R.string.favourites_id)}, null);
		if (c != null) {
			boolean exists = c.getCount() > 0;
			Log.i(TAG, "Favourites playlist exits: " + exists);
			if (exists) {
				c.moveToFirst();
				id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
			}
			c.close();
		}
		return id;
	}
	
	/**
	 * Any exception from the insert or from parsing the returned URI is caught, and 0 is returned
	 * in that case.
	 */
	public long createPlaylist(String name) {
		long id = 0;
		try {
			Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, name);
			Uri newPlaylistUri = mContext.getContentResolver().insert(uri, values);
			Log.v(TAG, "Created playlist: " + newPlaylistUri);
			id = Long.parseLong(newPlaylistUri.getLastPathSegment());			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Only the name is written, matched by id; the returned row count is 0 when no playlist has
	 * that id.
	 */
	public int editPlaylist(Playlist playlist) {
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, playlist.getName());					
		int rows = mContext.getContentResolver().update(uri, values, MediaStore.Audio.Playlists._ID+"=?", new String[] {String.valueOf(playlist.getId())});
		Log.v(TAG, "Edited playlist rows: " + rows);
		return rows;
	}

	public int deletePlaylist(long id) {
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;				
		int rows = mContext.getContentResolver().delete(uri, MediaStore.Audio.Playlists._ID+"=?", new String[] {String.valueOf(id)});
		Log.v(TAG, "Delete playlist: " + id + ", rows=" + rows);
		return rows;
	}
	
	/**
	 * A null selection deletes every member row of the playlist, while the playlist row itself
	 * remains.
	 */
	public int clearPlaylist(long id) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
		int rows = mContext.getContentResolver().delete(uri, null, null);
		Log.v(TAG, "Clear playlist: " + id + ", rows=" + rows);
		return rows;
	}
	
	public List<Artist> getAllArtists() {				
		List<Artist> artists = new ArrayList<Artist>();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_COLUMNS, null, null, MediaStore.Audio.Artists.ARTIST);
		if (cursor!=null) {
			while (cursor.moveToNext()) {
				Artist artist = new Artist(cursor);
				artists.add(artist);
			}	
			cursor.close();
		}
		return artists;
	}

	public List<Album> getAllAlbums() {				
		List<Album> albums = new ArrayList<Album>();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null, MediaStore.Audio.Albums.ALBUM);
		if (cursor!=null) {
			while (cursor.moveToNext()) {
				Album album = new Album(cursor);
				albums.add(album);
			}
			cursor.close();	
		}
		return albums;
	}

	/**
	 * Keyed by album id, so a repeated id would keep the last row read.
	 */
	public Map<Long, Album> getAllAlbumsMap() {				
		Map<Long, Album> albums = new HashMap<Long, Album>();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null, MediaStore.Audio.Albums.ALBUM);
		if (cursor!=null) {
			while (cursor.moveToNext()) {
				Album album = new Album(cursor);
				albums.put(album.getId(), album);
			}
			cursor.close();	
		}
		return albums;
	}
	
	/**
	 * Two steps: collect distinct album ids from the genre members, then query each album row on
	 * its own and keep it only if it is in the filtered album id set.
	 */
	public List<Album> getAllAlbumsForGenre(long genreId) {				
		List<Album> albums = new ArrayList<Album>();
					
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);		
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] {MediaStore.Audio.Genres.Members.ALBUM_ID, MediaStore.Audio.Genres.Members._ID}, null, null, MediaStore.Audio.Genres.Members.ALBUM);		
		if (cursor.getCount()>0) {
			// get distinct album ids for the genre
			Map<Long, Void> albumIdMap = new HashMap<Long,Void>();									
			cursor.moveToFirst();
			// Equivalent to a moveToNext loop started at the first row; it stops once the position
			// reaches the row count.
			while (cursor.getPosition() < cursor.getCount()) {				
				// Map keys remove duplicates; for example, members on albums 7, 7 and 9 give keys
				// {7, 9} and so two album queries.
				albumIdMap.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID)), null);				
				cursor.moveToNext();
			}
			
			// Built once before the loop because each call runs the full song query.
			Set<Long> filteredAlbumIdsSet = getFilteredAlbumIdsSet();
			
			Iterator<Long> iter = albumIdMap.keySet().iterator();
			while (iter.hasNext()) {
				Cursor cursor2 = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, MediaStore.Audio.Albums._ID+"=?", new String[] {String.valueOf(iter.next())}, MediaStore.Audio.Albums.ALBUM);		
				if (cursor2.getCount()>0) {
					cursor2.moveToFirst();
					Album album = new Album(cursor2);
					if (filteredAlbumIdsSet.contains(album.getId()))
						albums.add(album);
				}
				cursor2.close();
			}			
		}
		cursor.close();
		
		return albums;
	}
	
	/**
	 * The genre-members URI is queried with the media projection and ordered by album; no MIME
	 * filtering is applied.
	 */
	public List<Track> getAllSongsForGenre(long genreId) {				
		List<Track> tracks = new ArrayList<Track>();
					
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);		
		Cursor cursor = mContext.getContentResolver().query(uri, TRACK_COLUMNS, null, null, MediaStore.Audio.Genres.Members.ALBUM);				
		if (cursor!=null) {					 			 
			while (cursor.moveToNext()) {
				Track track = new Track(cursor);
				tracks.add(track);
			}
			cursor.close();	
		}
		
		return tracks;
	}
	
	
	public List<Genre> getAllGenres() {				
		List<Genre> genres = new ArrayList<Genre>();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS, null, null, MediaStore.Audio.Genres.NAME);
		if (cursor!=null) {
			while (cursor.moveToNext()) {
				Genre genre = new Genre(cursor);
				genres.add(genre);
			}		
			cursor.close();
		}
		return genres;
	}
	
	/**
	 * Runs one member query per genre. A song in several genres keeps the name of the genre
	 * processed last, since put overwrites earlier entries and genres arrive in name order.
	 */
	public Map<Long, String> getSongsGenresMap() {	
		Map<Long, String> songsGenresMap = new HashMap<Long, String>();
		
		List<Genre> genres = getAllGenres();
		
		for (Genre genre : genres) {
			Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getId());
			String[] projection = {MediaStore.Audio.Genres.Members._ID};
			Cursor c = mContext.getContentResolver().query(uri, projection, null, null, null);
			if (c!=null) {						
				while (c.moveToNext()) {
					// The member row's _ID is used as the song id key.
					long songId = c.getLong(c.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
					songsGenresMap.put(songId, genre.getName());				
				}
				c.close();
			}			
		}
		
		return songsGenresMap;
	}
	
	/**
	 * Built from the filtered getAllSongs list, so excluded tracks are absent from the map.
	 */
	public Map<Long, Track> getAllSongsMap() {				
		Map<Long, Track> songsMap = new HashMap<Long, Track>();
		List<Track> songs = getAllSongs();
		for (Track song : songs){
			songsMap.put(song.getId(), song);
		}
		return songsMap;
	}
	
	public List<Track> getAllSongs()
	{
		List<Track> tracks = new ArrayList();
		// Sorted case-insensitively by title ascending, which also fixes the order numbers
		// assigned below.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, null, null, "title COLLATE NOCASE ASC");
		if (cursor != null)
		{
			// The counter advances only for kept tracks, so order numbers stay contiguous; for
			// example, rows A, B (disallowed), C get orders 1 and 2.
			int i=1;
			while (cursor.moveToNext())
			{
					Track track = new Track(cursor);
					// Besides the MIME check, any track whose path contains this fixed substring
					// is dropped.
					if (track.isAllowed(this.disallowedMimeTypes) && !(track.getPath().contains("DolbyDDPlus"))) {
						track.setOrder(i);
						tracks.add(track);
						i++;
					}
			}
			cursor.close();
		}
		return tracks;
	}	
	
	
	public List<Track> getAllSongsInDirectory(String directory) {				
		List<Track> tracks = new ArrayList<Track>();
		// The LIKE pattern is a path prefix: directory "Music" matches everything under the
		// storage root whose path starts with "Music", including a sibling folder such as
		// "Music2". Only the MIME filter is applied afterwards.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, 
				MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {Environment.getExternalStorageDirectory()+"/"+directory+"%"}, MediaStore.Audio.Media.TITLE);
		if (cursor!=null) {
			
			while (cursor.moveToNext()) {
				Track track = new Track(cursor);
				if (track.isAllowed(disallowedMimeTypes))
					tracks.add(track);
			}
			cursor.close();	
		}
		return tracks;
	}
	
	/**
	 * Rewrites all local members of the playlist. Order numbers are set to 1..n in list order on
	 * both the Track objects and the inserted rows. YouTube tracks (negative ids) keep their
	 * number but are not inserted: DatabaseAdapter.addBookmarksToPlaylist links them. Returns the
	 * rows inserted. If the insert fails after the clear has run, the playlist is left empty.
	 */
	public long clearAndUpdatePlaylist(Playlist playlist) {
		// Clear playlist first
		clearPlaylist(playlist.getId());

		int i =  0;
		// With no local track the array is empty, so the playlist ends up cleared with nothing
		// inserted.
		List<ContentValues> values = new ArrayList<ContentValues>();
		for (Track track : playlist.getTracks()) {
			// Pre-increment numbers the first track 1; streaming tracks still consume a number, so
			// local rows can have gaps, for example local, streaming, local inserts orders 1 and
			// 3.
			track.setOrder(++i);
			if (!track.isStreaming()) {
				ContentValues row = new ContentValues();
				row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Long.valueOf(track.getOrder()));
				row.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.valueOf(track.getId()));
				values.add(row);
			}
		}
		
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());								
		// A single bulk insert writes all collected rows after the clear above.
		int rows = mContext.getContentResolver().bulkInsert(uri, values.toArray(new ContentValues[values.size()]));
		Log.v(TAG, "Added to playlist: " + rows + " rows");

		return rows;
	}
	
	/**
	 * Appends one member after the current highest play order and returns the new member row id
	 * parsed from the inserted URI.
	 */
	public long addToPlaylist(long mediaId, long playlistId){
		Log.i(TAG, "Adding mediaId: "+ mediaId + " to playlistId: " +playlistId);
		String []cols = new String[] {
				MediaStore.Audio.Playlists.Members.PLAY_ORDER
		};

		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

		Cursor cur = mContext.getContentResolver().query(uri, cols, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

		long base = 0;
		// Sorted by play order, the last row holds the maximum; for example, orders 1, 2, 5 give
		// base 5 and the new row gets 6, and an empty playlist gives 1.
		if (cur.getCount()>0){
			cur.moveToLast();
			base = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
		}

		cur.close();
		
		// Add to end of list
		ContentValues values = new ContentValues();		
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Long.valueOf(base+1));
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.valueOf(mediaId));
		Uri newMemberUri = mContext.getContentResolver().insert(uri, values);
		Log.v(TAG, "Added to playlist: " + newMemberUri);

		return Long.parseLong(newMemberUri.getLastPathSegment());
	}
}
