/*
 * Holds the SQLite schema as string constants: the database file name and version, a CREATE TABLE
 * IF NOT EXISTS statement for each of four tables, and column-name arrays for use as query
 * projections. Each table constant is built by concatenating its name into the CREATE statement.
 * So renaming a table changes both the table name and the statement that creates it.
 */
package com.ralvelor.britetix.music.db;

public class SQLConstants {

    public final static int DB_VERSION = 2;
    public final static String DB_NAME = "britetix_sound.db";

    // streams bookmarks
    public static final String TBL_STREAM_BOOKMARKS = "stream_bookmarks";

    /**
     * Because of IF NOT EXISTS, running this against a database that already has the table leaves
     * it and its rows unchanged. An older table missing a column is therefore not altered.
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row.
     */
    public static final String SQL_CREATE_STREAM_BOOKMARKS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TBL_STREAM_BOOKMARKS
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " type INTEGER, "
            + " native_id VARCHAR, "
            + " artist VARCHAR, "
            + " title VARCHAR, "
            + " download_id INTEGER, "
            + " duration INTEGER, "
            + " downloadUrl VARCHAR, "
            + " refreshDate INTEGER"
            + ");";

    /**
     * Names are listed in the same order as the CREATE statement. When used as a projection, each
     * name's cursor index equals its position here, e.g. title is 4.
     */
    public static final String[] SELECT_STREAM_BOOKMARKS = {"id",
        "type",
        "native_id",
        "artist",
        "title",
        "download_id",
        "duration",
        "downloadUrl",
        "refreshDate" };

    // bookmarks playlists

    public static final String TBL_BOOKMARKS_PLAYLISTS = "bookmarks_playlists";

    /**
     * The composite key allows a bookmark at most once per playlist; inserting the same pair again
     * violates the key. play_order holds the position within the playlist.
     */
    public static final String SQL_CREATE_BOOKMARKS_PLAYLISTS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TBL_BOOKMARKS_PLAYLISTS
            + " (playlist_id INTEGER, "
            + "bookmark_id INTEGER, "
            + "play_order INTEGER, "
            + "PRIMARY KEY(playlist_id, bookmark_id)"
            + ");";


    public static final String[] SELECT_BOOKMARKS_PLAYLISTS = {"playlist_id", "bookmark_id", "play_order" };


    public static final String TBL_PARTY_PLAYLISTS = "party_playlists";
    public static final String SQL_CREATE_PARTY_PLAYLISTS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TBL_PARTY_PLAYLISTS
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " remote_id INTEGER, "
            + "name VARCHAR, "
            + "password VARCHAR, "
            + "link VARCHAR"
            + ");";

    /**
     * The trailing comma after "link" is legal in a Java array initializer, so the array has five
     * entries.
     */
    public static final String[] SELECT_PARTY_PLAYLISTS = {
        "id",
        "remote_id",
        "name",
        "password",
        "link",
    };

    public static final String TBL_JUKEBOX_SONGS = "jukebox_songs";
    /**
     * Only one row can exist for each (song_id, remote_id) pair.
     */
    public static final String SQL_CREATE_JUKEBOX_SONGS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TBL_JUKEBOX_SONGS
            + " (song_id INTEGER, "
            + "remote_id INTEGER, "
            + " PRIMARY KEY(song_id, remote_id)"
            + ");";

    public static final String[] SELECT_JUKEBOX_SONGS = {
        "song_id",
        "remote_id"
    };

    /**
     * Three-column projection that puts playlist_id in front of the two jukebox song columns.
     */
    public static final String[] SELECT_PLAYLISTS_JUKEBOX_SONGS = {
        "playlist_id",
        "song_id",
        "remote_id"
    };
}
