package com.ralvelor.britetix.music.model;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.fragments.AlbumsFragment;

/**
 * A MediaStore genre, or the YouTube pseudo-genre with id -997. The name is never null.
 */
public class Genre implements Searchable {

	private long id;
	/**
	 * This default keeps the name non-null for the no-arg constructor. setName does not check for
	 * null, though.
	 */
	private String name = "<unknown>";
	private int numAlbums;
	private int numTracks;
	private boolean visible = true;

	public Genre() {
	}

	/**
	 * Reads _id and name of the current row; a null name becomes "<unknown>". The cursor is not
	 * moved.
	 */
	public Genre(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		String genreName = c.getString(c.getColumnIndex("name"));
		if (genreName != null) {
			name = genreName;
		}
	}

	public boolean isStreaming() {
		// Only the exact YOUTUBE_GENRE id counts; other negative ids do not.
		return id == Constants.YOUTUBE_GENRE;
	}

	@Override
	public String getSearchString() {
		return name;
	}

	@Override
	public Fragment getFragment() {
		// The genre's albums are listed by its id, with the name as given here.
		return new AlbumsFragment(id, name);
	}

	/**
	 * @return the id
	 */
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
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the numAlbums
	 */
	public int getNumAlbums() {
		return numAlbums;
	}

	/**
	 * @param numAlbums
	 *            the numAlbums to set
	 */
	public void setNumAlbums(int numAlbums) {
		this.numAlbums = numAlbums;
	}

	/**
	 * @return the numTracks
	 */
	public int getNumTracks() {
		return numTracks;
	}

	/**
	 * @param numTracks
	 *            the numTracks to set
	 */
	public void setNumTracks(int numTracks) {
		this.numTracks = numTracks;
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
		return "Genre [id=" + id + ", name=" + name + "]";
	}

}
