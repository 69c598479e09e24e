package com.ralvelor.britetix.music.model;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.ralvelor.britetix.music.fragments.ArtistAlbumsFragment;

/**
 * An artist from the MediaStore, or a bookmark-only artist with a negative id. Two artists are
 * equal when their names are equal.
 */
public class Artist implements Searchable {

	private long id;
	private String name;
	private int numAlbums;
	private int numTracks;
	private boolean visible = true;

	public Artist() {
	}

	/**
	 * Reads the current row by column name. The album and track counts are read only when the
	 * projection has them. The cursor is not moved.
	 */
	public Artist(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		// The name is read from the "artist" column, not from one called "name".
		name = c.getString(c.getColumnIndex("artist"));
		int index = c.getColumnIndex("number_of_albums");
		// getColumnIndex returns -1 for a column not in the projection, and the count then stays
		// 0.
		if (index != -1) {
			numAlbums = c.getInt(index);
		}
		index = c.getColumnIndex("number_of_tracks");
		if (index != -1) {
			numTracks = c.getInt(index);
		}
	}

	/**
	 * Artists known only from stream bookmarks have negative ids.
	 */
	public boolean isStreaming() {
		// Id 0, from a default-constructed artist, counts as not streaming.
		return id < 0;
	}

	@Override
	public String getSearchString() {
		return name;
	}

	@Override
	public Fragment getFragment() {
		return new ArtistAlbumsFragment(this);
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

	/**
	 * Equal by name (case-sensitive), so a bookmark artist matches the library artist of the
	 * same name.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Artist)) {
			return false;
		}
		String otherName = ((Artist) o).name;
		// Ids are ignored, and two artists with null names are equal.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		// The hash comes from the name only, matching equals, so artists with different ids but
		// the same name collapse into one entry in a HashSet or HashMap key.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return "Artist [id=" + id + ", name=" + name + "]";
	}

}
