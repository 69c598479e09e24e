// Stands in for Android's media provider (authority "media"), which Robolectric does not have.
// The start and the tests register it with install(); the app reaches it only through the
// MediaStore.Audio URIs it queries and the playlists it writes. Its SQLite tables and views carry
// Android's column names, so the app's own selections and sort orders work on them.
package com.ralvelor.britetix.music.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

	private static final int AUDIO = 0;
	private static final int ALBUMS = 1;
	private static final int ARTISTS = 2;
	private static final int ARTIST_ALBUMS = 3;
	private static final int GENRES = 4;
	private static final int GENRE_MEMBERS = 5;
	private static final int PLAYLISTS = 6;
	private static final int PLAYLIST_MEMBERS = 7;

	/** What each URI reads from, by the numbers above. */
	private static final String[] TABLES = { "audio", "album_info", "artist_info", "album_info",
			"genres", "audio_genres_members", "playlists", "audio_playlists_members" };

	/** What each URI writes to; only playlists and their members are written. */
	private static final String[] WRITE_TABLES = { null, null, null, null,
			null, null, "playlists", "audio_playlists_map" };

	/** The selection that the id in the URI (artists/#/albums, genres/#/members, ...) adds. */
	private static final String[] ID_WHERE = { null, null, null,
			"_id IN (SELECT album_id FROM audio_meta WHERE artist_id=?)",
			null, "genre_id=?", null, "playlist_id=?" };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI("media", "external/audio/media", AUDIO);
		sMatcher.addURI("media", "external/audio/albums", ALBUMS);
		sMatcher.addURI("media", "external/audio/artists", ARTISTS);
		sMatcher.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
		sMatcher.addURI("media", "external/audio/genres", GENRES);
		sMatcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		sMatcher.addURI("media", "external/audio/playlists", PLAYLISTS);
		sMatcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
	}

	private static final String AUDIO_COLUMNS = "_data, title, artist_id, artist, album_id, album, "
			+ "track, year, duration, _size, mime_type";

	private static final String[] SCHEMA = {
		"CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)",
		"CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist_id INTEGER, album_art TEXT)",
		"CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist_id INTEGER, "
			+ "album_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, _size INTEGER, mime_type TEXT)",
		"CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
		"CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
			+ "audio_id INTEGER, play_order INTEGER)",
		"CREATE VIEW audio AS SELECT audio_meta._id AS _id, _data, title, audio_meta.artist_id AS artist_id, "
			+ "artist, album_id, album, track, year, duration, _size, mime_type FROM audio_meta "
			+ "JOIN artists ON artists._id = audio_meta.artist_id JOIN albums ON albums._id = audio_meta.album_id",
		"CREATE VIEW album_info AS SELECT albums._id AS _id, album, artist, albums.artist_id AS artist_id, "
			+ "album_art, COUNT(audio_meta._id) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear "
			+ "FROM albums JOIN artists ON artists._id = albums.artist_id "
			+ "JOIN audio_meta ON audio_meta.album_id = albums._id GROUP BY albums._id",
		"CREATE VIEW artist_info AS SELECT artists._id AS _id, artist, "
			+ "COUNT(DISTINCT audio_meta.album_id) AS number_of_albums, COUNT(audio_meta._id) AS number_of_tracks "
			+ "FROM artists JOIN audio_meta ON audio_meta.artist_id = artists._id GROUP BY artists._id",
		// As on Android, a genre member's _id is the track's id.
		"CREATE VIEW audio_genres_members AS SELECT audio._id AS _id, " + AUDIO_COLUMNS + ", genre_id "
			+ "FROM audio JOIN audio_genres_map ON audio_genres_map.audio_id = audio._id",
		// A playlist member's _id is its own row's id; audio_id is the track's.
		"CREATE VIEW audio_playlists_members AS SELECT audio_playlists_map._id AS _id, audio_id, playlist_id, "
			+ "play_order, " + AUDIO_COLUMNS + " "
			+ "FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id"
	};

	private SQLiteDatabase mDb;

	/**
	 * Registers the provider for the authority "media", fills it from the catalogue and tells
	 * Robolectric's MediaPlayer each track's duration.
	 */
	public static MediaStoreProvider install(File catalogue) throws IOException {
		MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		provider.load(catalogue);
		return provider;
	}

	@Override
	public boolean onCreate() {
		// The data exists only in memory, so it lasts only as long as this provider, whereas
		// Android's media provider keeps its data on disk.
		mDb = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) {
			mDb.execSQL(sql);
		}
		return true;
	}

	/**
	 * Reads one track a line, tab-separated: path, title, artist, album, genre, track number,
	 * year, duration in ms, MIME type and, optionally, the path of the album's cover image. Empty
	 * lines and lines starting with # are skipped; an empty genre puts the track in none.
	 */
	public void load(File catalogue) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(catalogue));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t", -1);
				String path = f[0];
				int duration = Integer.parseInt(f[7]);

				ContentValues artist = new ContentValues();
				artist.put("artist", f[2]);
				long artistId = rowId("artists", artist);

				ContentValues album = new ContentValues();
				album.put("album", f[3]);
				album.put("artist_id", artistId);
				long albumId = rowId("albums", album);
				if (f.length > 9) {
					ContentValues art = new ContentValues();
					art.put("album_art", f[9]);
					mDb.update("albums", art, "_id=?", new String[] { String.valueOf(albumId) });
				}

				ContentValues track = new ContentValues();
				track.put("_data", path);
				track.put("title", f[1]);
				track.put("artist_id", artistId);
				track.put("album_id", albumId);
				track.put("track", Integer.parseInt(f[5]));
				track.put("year", Integer.parseInt(f[6]));
				track.put("duration", duration);
				track.put("_size", new File(path).length());
				track.put("mime_type", f[8]);
				long trackId = mDb.insert("audio_meta", null, track);

				if (f[4].length() > 0) {
					ContentValues genre = new ContentValues();
					genre.put("name", f[4]);
					ContentValues member = new ContentValues();
					member.put("audio_id", trackId);
					member.put("genre_id", rowId("genres", genre));
					mDb.insert("audio_genres_map", null, member);
				}

				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
						new ShadowMediaPlayer.MediaInfo(duration, 0));
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * The _id of the row holding exactly these values, inserted first if there is none.
	 */
	private long rowId(String table, ContentValues values) {
		StringBuilder where = new StringBuilder();
		String[] args = new String[values.size()];
		int i = 0;
		for (String key : values.keySet()) {
			if (i > 0) {
				where.append(" AND ");
			}
			where.append(key).append("=?");
			args[i++] = values.getAsString(key);
		}
		Cursor c = mDb.query(table, new String[] { "_id" }, where.toString(), args, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		return mDb.insert(table, null, values);
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String writeTable(int match, Uri uri) {
		if (WRITE_TABLES[match] == null) {
			// This stub writes only playlists and their members, whereas Android's media provider
			// also accepts writes to tracks.
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		return WRITE_TABLES[match];
	}

	/** The caller's selection, narrowed by the id in the URI where the URI has one. */
	private static String where(int match, String selection) {
		if (ID_WHERE[match] == null) {
			return selection;
		}
		return selection == null ? ID_WHERE[match] : ID_WHERE[match] + " AND (" + selection + ")";
	}

	/** The caller's arguments, after the id in the URI where the URI has one. */
	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (ID_WHERE[match] == null) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getPathSegments().get(3);
		for (int i = 0; i < count; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return mDb.query(TABLES[match], projection, where(match, selection),
				whereArgs(match, uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI in this stub, whereas Android's media provider gives a MIME type for
		// its audio URIs.
		return null;
	}

	/**
	 * Returns the new row's URI, whose last segment is its id.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		if (match == PLAYLIST_MEMBERS) {
			row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		}
		// No change is notified here, unlike Android's media provider, so observers of these URIs
		// are not told of writes.
		long id = mDb.insert(writeTable(match, uri), null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return mDb.update(writeTable(match, uri), values, where(match, selection),
				whereArgs(match, uri, selectionArgs));
	}

	/**
	 * Deleting playlists deletes their members too.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == PLAYLISTS) {
			mDb.delete("audio_playlists_map", selection == null ? null
					: "playlist_id IN (SELECT _id FROM playlists WHERE " + selection + ")", selectionArgs);
		}
		return mDb.delete(writeTable(match, uri), where(match, selection),
				whereArgs(match, uri, selectionArgs));
	}
}
