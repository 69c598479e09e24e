package com.ralvelor.britetix.music.model;

import android.database.Cursor;

/**
 * A jukebox playlist kept on the server and in the local party_playlists table. The id is the
 * local row id, remoteId the server's playlist id.
 */
public class PartyPlaylist extends Playlist {

	private long remoteId;
	private String password;
	private String link;
	private long userId;

	/**
	 * Reads a row of SQLConstants.SELECT_PARTY_PLAYLISTS: id, remote_id, name, password, link.
	 * The cursor is not moved.
	 */
	public PartyPlaylist(Cursor c) {
		// This table's key column is "id", not MediaStore's "_id".
		id = c.getLong(c.getColumnIndex("id"));
		remoteId = c.getLong(c.getColumnIndex("remote_id"));
		name = c.getString(c.getColumnIndex("name"));
		password = c.getString(c.getColumnIndex("password"));
		link = c.getString(c.getColumnIndex("link"));
		// Both constructors set the inherited flag, so every instance reports as a party playlist.
		isPartyPlaylist = true;
	}

	/**
	 * For a list made locally, id, remoteId and link stay 0 or null until they are set after the
	 * server replies.
	 */
	public PartyPlaylist(String name, String password) {
		this.name = name;
		this.password = password;
		isPartyPlaylist = true;
	}

	/**
	 * A party playlist with a password is locked.
	 */
	@Override
	public boolean isLocked() {
		// An empty password counts as no password.
		return password != null && password.length() > 0;
	}

	/**
	 * @return the remoteId
	 */
	public long getRemoteId() {
		return remoteId;
	}

	/**
	 * @param remoteId
	 *            the remoteId to set
	 */
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link
	 *            the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserIdString() {
		// An unset userId gives "0".
		return String.valueOf(userId);
	}

	@Override
	public String toString() {
		return "PartyPlaylist [id=" + id + ", remoteId=" + remoteId + ", name="
				+ name + ", link=" + link + "]";
	}

}
