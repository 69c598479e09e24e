/*
 * Describes a streamed item, currently only of type YOUTUBE, with an artist, a title, an id native
 * to the source, a download id and URL, a duration in seconds, an order and a refresh date. It can
 * be built from a cursor row or from an artist, title and native id. asTrack converts it into a
 * Track for playback, and needsRefresh reports whether the stored data has gone stale.
 */
package com.ralvelor.britetix.music.model;

import android.database.Cursor;

import com.ralvelor.britetix.music.StorageManager;

import java.util.Date;

public class StreamBookmark {

	public enum TYPE {
		YOUTUBE,
	}

	private long id;
	private String artist;
	private String title;
	private String nativeId;
	private TYPE type = TYPE.YOUTUBE;
	private long downloadId;
	private long durationSeconds;
	private long order;
	private String downloadUrl;
	/**
	 * Defaults to creation time, so a newly built bookmark does not report needsRefresh.
	 */
	private Date refreshDate = new Date();

	public StreamBookmark() {

	}

	/**
	 * Columns are read by position, so the query must return them in this order: id, type, native
	 * id, artist, title, download id, duration, download URL, refresh time in milliseconds.
	 */
	public StreamBookmark(Cursor cursor) {
		this.id = cursor.getLong(0);
		// The stored int is an enum ordinal; a value outside 0..values().length-1 throws
		// ArrayIndexOutOfBoundsException.
		this.type = TYPE.values()[cursor.getInt(1)];
		this.nativeId = cursor.getString(2);
		this.artist = cursor.getString(3);
		this.title = cursor.getString(4);
		this.downloadId = cursor.getLong(5);
		this.durationSeconds = cursor.getLong(6);
		this.downloadUrl = cursor.getString(7);
		this.refreshDate = new Date(cursor.getLong(8));
	}

	/**
	 * The id, download id, duration and order stay 0.
	 */
	public StreamBookmark(String artist, String title, String nativeId) {
		this.artist = artist;
		this.title = title;
		this.nativeId = nativeId;
	}

	public static Track asTrack(Cursor cursor) {
		StreamBookmark bookmark = new StreamBookmark(cursor);
		return StreamBookmark.asTrack(bookmark);
	}

	/**
	 * Builds a Track with the bookmark attached, the album fixed to "<unknown>" and the path taken
	 * from StorageManager.
	 */
	public static Track asTrack(StreamBookmark bookmark) {
		Track track = new Track();
		// The track id is the negated bookmark id: bookmark 5 becomes track -5.
		track.setId(bookmark.getId() * -1);
		track.setBookmark(bookmark);
		track.setArtist(bookmark.getArtist());
		track.setAlbum("<unknown>");
		track.setTitle(bookmark.getTitle());
		// The stream type is always YOUTUBE, whatever the bookmark's own type field holds.
		track.setStreamType(TYPE.YOUTUBE.ordinal());
		track.setPath(StorageManager.getInstance().getBookmarkPath(bookmark));
		// The duration is converted from seconds to milliseconds: 215 s becomes 215000.
		track.setDuration(bookmark.getDurationSeconds() * 1000);
		track.setOrder(bookmark.getOrder());
		return track;
	}

	public long getDurationMilliseconds() {
		return durationSeconds * 1000;
	}

	// True once the last refresh is more than 30 days old
	public boolean needsRefresh() {
		Date now = new Date();
		// Thirty days is 2,592,000,000 ms, which is more than the int maximum, so the long suffix
		// keeps the arithmetic in long.
		return now.getTime()-(refreshDate.getTime()) > 30 * 24 * 60 * 60 * 1000l;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNativeId() {
		return nativeId;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public long getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public Date getRefreshDate() {
		return refreshDate;
	}

	public void setRefreshDate(Date refreshDate) {
		this.refreshDate = refreshDate;
	}

	@Override
	public String toString() {
		return "StreamBookmark [id=" + id + ", artist=" + artist + ", title="
				+ title + ", nativeId=" + nativeId + ", type=" + type
				+ ", downloadId=" + downloadId + ", durationSeconds="
				+ durationSeconds + ", order=" + order + ", downloadUrl="
				+ downloadUrl + ", refreshDate=" + refreshDate + "]";
	}
	
}
