package com.ralvelor.britetix.music.model;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.fragments.AlbumFragment;

/**
 * An album from the MediaStore, or a pseudo-album with a negative id: -15 for the bookmarks,
 * -888 or an artist id for YouTube entries, -999 for "all songs".
 */
public class Album implements Searchable, LongClickable {

	private long id;
	private String album;
	private String artist;
	private String albumArt;
	private int numSongs;
	private int lastYear;
	/**
	 * New albums start visible.
	 */
	private boolean visible = true;

	public Album() {
	}

	public Album(long id) {
		this.id = id;
	}

	/**
	 * Reads the current row by column name, because callers pass projections in different
	 * orders. The cursor is not moved.
	 */
	public Album(Cursor c) {
		// All six columns must be in the projection. Unlike Artist, nothing here checks for an
		// absent column.
		id = c.getLong(c.getColumnIndex("_id"));
		album = c.getString(c.getColumnIndex("album"));
		artist = c.getString(c.getColumnIndex("artist"));
		albumArt = c.getString(c.getColumnIndex("album_art"));
		numSongs = c.getInt(c.getColumnIndex("numsongs"));
		// A null year reads as 0.
		lastYear = c.getInt(c.getColumnIndex("maxyear"));
	}

	/**
	 * Negative ids are streaming pseudo-albums, except -999, the "all songs" entry.
	 */
	public boolean isStreaming() {
		// Zero and positive ids are MediaStore albums. Only the ALL_SONGS_ALBUM constant is
		// excluded among the negatives.
		return id < 0 && id != Constants.ALL_SONGS_ALBUM;
	}

	@Override
	public String getSearchString() {
		return album;
	}

	@Override
	public Fragment getFragment() {
		return new AlbumFragment(this, false);
	}

	@Override
	public String getLongClickTitle() {
		return album;
	}

	/**
	 * Albums are never bookmarks.
	 */
	@Override
	public StreamBookmark getBookmark() {
		return null;
	}

	/**
	 * @return the id
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the album title
	 */
	public String getAlbum() {
		return album;
	}

	/**
	 * @param album
	 *            the album title to set
	 */
	public void setAlbum(String album) {
		this.album = album;
	}

	/**
	 * @return the artist
	 */
	public String getArtist() {
		return artist;
	}

	/**
	 * @param artist
	 *            the artist to set
	 */
	public void setArtist(String artist) {
		this.artist = artist;
	}

	/**
	 * @return the path of the album art file, or null
	 */
	public String getAlbumArt() {
		return albumArt;
	}

	/**
	 * @return the numSongs
	 */
	public int getNumSongs() {
		return numSongs;
	}

	/**
	 * @param numSongs
	 *            the numSongs to set
	 */
	public void setNumSongs(int numSongs) {
		this.numSongs = numSongs;
	}

	/**
	 * @return the lastYear
	 */
	public int getLastYear() {
		return lastYear;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		// Album art and year are left out of the string.
		return "Album [id=" + id + ", album=" + album + ", artist=" + artist
				+ ", numSongs=" + numSongs + "]";
	}

}
