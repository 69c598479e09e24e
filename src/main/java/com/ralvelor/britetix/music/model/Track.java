package com.ralvelor.britetix.music.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.ralvelor.britetix.music.fragments.NowPlayingFragment;
import com.ralvelor.britetix.music.util.Utils;

import java.io.File;
import java.util.Date;

/**
 * One song: a MediaStore audio row (positive id) or a stream bookmark (negative id, see
 * StreamBookmark.asTrack). Two tracks are equal when their ids are equal; the natural order is
 * the play order, which is not consistent with equals.
 */
public class Track implements Searchable, LongClickable, Comparable<Track>, Parcelable {

	/** streamType of a local track; 0 is TYPE.YOUTUBE's ordinal. */
	private static final int NOT_STREAMING = -1;

	private long id;
	private long artistId;
	private String artist;
	private String album;
	private long albumId;
	private long duration;
	private String title;
	private String path;
	private int trackNumber;
	private long size;
	private String mimeType;
	private long order;
	private int streamType = NOT_STREAMING;
	private int votes = 0;
	/**
	 * -1 until a remote id is set.
	 */
	private long remoteId = -1;
	private boolean visible = true;
	private StreamBookmark bookmark = null;

	public Track() {
	}

	/**
	 * Reads the current row by column name, because callers pass projections in different
	 * orders. On a playlist member cursor the song id is audio_id (_id is the member row) and
	 * play_order gives the order; elsewhere the order starts as the track number. The cursor is
	 * not moved, and a cursor that is not on a row leaves the defaults.
	 */
	public Track(Cursor c) {
		// Count 0, before first or after last leaves every field at its default, including id 0.
		if (c.getCount() == 0 || c.isBeforeFirst() || c.isAfterLast()) {
			return;
		}
		// On a playlist member cursor _id is the member row, so audio_id has to win when both
		// columns are present.
		if (c.getColumnIndex("audio_id") != -1) {
			id = getLong(c, "audio_id");
		} else {
			id = getLong(c, "_id");
		}
		artistId = getLong(c, "artist_id");
		artist = getString(c, "artist");
		album = getString(c, "album");
		albumId = getLong(c, "album_id");
		duration = getLong(c, "duration");
		title = getString(c, "title");
		path = getString(c, "_data");
		// The column is read as a long and narrowed to int.
		trackNumber = (int) getLong(c, "track");
		size = getLong(c, "_size");
		mimeType = getString(c, "mime_type");
		if (c.getColumnIndex("play_order") != -1) {
			order = getLong(c, "play_order");
		} else {
			// Outside playlists, tracks sort by track number.
			order = trackNumber;
		}
	}

	private static long getLong(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		if (index == -1) {
			// An absent column reads as 0 rather than failing.
			return 0;
		}
		return c.getLong(index);
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		if (index == -1) {
			// An absent column reads as null.
			return null;
		}
		return c.getString(index);
	}

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

		@Override
		public Track createFromParcel(Parcel source) {
			return new Track(source);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The bookmark follows a
	 * presence flag, field by field, since StreamBookmark is not Parcelable.
	 */
	private Track(Parcel in) {
		id = in.readLong();
		artistId = in.readLong();
		artist = in.readString();
		album = in.readString();
		albumId = in.readLong();
		duration = in.readLong();
		title = in.readString();
		path = in.readString();
		trackNumber = in.readInt();
		size = in.readLong();
		mimeType = in.readString();
		order = in.readLong();
		streamType = in.readInt();
		votes = in.readInt();
		remoteId = in.readLong();
		// The reader takes only 1 as true, matching what writeToParcel writes.
		visible = in.readInt() == 1;
		if (in.readInt() == 1) {
			bookmark = new StreamBookmark();
			bookmark.setId(in.readLong());
			// The type travels as its ordinal, so writer and reader must see the same TYPE
			// constant order.
			bookmark.setType(StreamBookmark.TYPE.values()[in.readInt()]);
			bookmark.setNativeId(in.readString());
			bookmark.setArtist(in.readString());
			bookmark.setTitle(in.readString());
			bookmark.setDownloadId(in.readLong());
			bookmark.setDurationSeconds(in.readLong());
			bookmark.setOrder(in.readLong());
			bookmark.setDownloadUrl(in.readString());
			// The date travels as epoch milliseconds.
			bookmark.setRefreshDate(new Date(in.readLong()));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0 because the reader compares against 1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(artistId);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeLong(albumId);
		dest.writeLong(duration);
		dest.writeString(title);
		dest.writeString(path);
		dest.writeInt(trackNumber);
		dest.writeLong(size);
		dest.writeString(mimeType);
		dest.writeLong(order);
		dest.writeInt(streamType);
		dest.writeInt(votes);
		dest.writeLong(remoteId);
		// Written as 1 or 0 to match the reader's comparison.
		dest.writeInt(visible ? 1 : 0);
		if (bookmark != null) {
			dest.writeInt(1);
			dest.writeLong(bookmark.getId());
			dest.writeInt(bookmark.getType().ordinal());
			dest.writeString(bookmark.getNativeId());
			dest.writeString(bookmark.getArtist());
			dest.writeString(bookmark.getTitle());
			dest.writeLong(bookmark.getDownloadId());
			dest.writeLong(bookmark.getDurationSeconds());
			dest.writeLong(bookmark.getOrder());
			dest.writeString(bookmark.getDownloadUrl());
			// A bookmark written here must have a non-null refresh date.
			dest.writeLong(bookmark.getRefreshDate().getTime());
		} else {
			dest.writeInt(0);
		}
	}

	/**
	 * A null track gives a proxy with its defaults; null strings become "".
	 */
	public static TrackProxy getProxy(Track object) {

		TrackProxy proxy = new TrackProxy();

		if (object != null) {
			proxy.setId(object.getId());
			proxy.setTitle(object.getTitle() == null ? "" : object.getTitle());
			proxy.setArtist(object.getArtist() == null ? "" : object.getArtist());
			proxy.setAlbum(object.getAlbum() == null ? "" : object.getAlbum());
			proxy.setDuration(object.getDuration());
		}

		return proxy;
	}

	/**
	 * A bookmark track is a stream; every other track is a local file.
	 */
	public boolean isStreaming() {
		// streamType has no effect on this check.
		return bookmark != null;
	}

	/**
	 * True unless the mime type is one of the given ones; a null array allows everything.
	 */
	public boolean isAllowed(String[] disallowedMimeTypes) {
		// A track with no mime type is always allowed.
		if (disallowedMimeTypes == null || mimeType == null) {
			return true;
		}
		for (String disallowed : disallowedMimeTypes) {
			if (mimeType.equals(disallowed)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A file Uri, so getPath() gives back the absolute path.
	 */
	public Uri getUri() {
		// path must be set, because new File(null) throws NullPointerException.
		return Uri.fromFile(new File(path));
	}

	/**
	 * @return the average bit rate in kbit/s, 0 when size or duration is unknown
	 */
	public int getBitRate() {
		if (duration > 0) {
			// Size is in bytes and duration in ms, and bits per ms equal kbit/s. For example,
			// 4,000,000 B over 200,000 ms gives 32,000,000 / 200,000 = 160. Integer division
			// truncates the result.
			return (int) (size * 8 / duration);
		}
		return 0;
	}

	public String getDurationString() {
		return Utils.convertMillisecondsToTimeString(duration);
	}

	@Override
	public String getSearchString() {
		return title;
	}

	/**
	 * Plays this track alone, or the bookmark for a stream.
	 */
	@Override
	public Fragment getFragment() {
		if (isStreaming()) {
			// A stream opens from its bookmark; a local track opens by its MediaStore id.
			return new NowPlayingFragment(bookmark, null);
		}
		return new NowPlayingFragment(id, null, false);
	}

	@Override
	public String getLongClickTitle() {
		return title;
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
	 * @return the artistId
	 */
	public long getArtistId() {
		return artistId;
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
	 * @return the album
	 */
	public String getAlbum() {
		return album;
	}

	/**
	 * @param album
	 *            the album to set
	 */
	public void setAlbum(String album) {
		this.album = album;
	}

	/**
	 * @return the albumId
	 */
	public long getAlbumId() {
		return albumId;
	}

	/**
	 * @return the duration in milliseconds
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @param duration
	 *            the duration to set, in milliseconds
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return the order
	 */
	public long getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(long order) {
		this.order = order;
	}

	/**
	 * @param streamType
	 *            the streamType to set
	 */
	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	/**
	 * @return the votes
	 */
	public int getVotes() {
		return votes;
	}

	/**
	 * @param votes
	 *            the votes to set
	 */
	public void setVotes(int votes) {
		this.votes = votes;
	}

	/**
	 * @param remoteId
	 *            the remoteId to set
	 */
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * Returns the shared object itself, so changes made to it show in this track.
	 */
	@Override
	public StreamBookmark getBookmark() {
		return bookmark;
	}

	/**
	 * @param bookmark
	 *            the bookmark to set
	 */
	public void setBookmark(StreamBookmark bookmark) {
		this.bookmark = bookmark;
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
	public boolean equals(Object o) {
		// Equal by id only, so any two tracks read from a cursor not on a row (both id 0) are
		// equal.
		return o instanceof Track && ((Track) o).id == id;
	}

	@Override
	public int hashCode() {
		// This folds the 64-bit id into 32 bits the same way Long.hashCode does, consistent with
		// equals.
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * Ascending play order; equal orders compare as 0, so a stable sort keeps their order.
	 */
	@Override
	public int compareTo(Track another) {
		// Explicit comparisons are used because subtracting longs and narrowing to int can
		// overflow and flip the sign.
		if (order < another.order) {
			return -1;
		}
		if (order > another.order) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Track [id=" + id + ", title=" + title + ", artist=" + artist
				+ ", order=" + order + "]";
	}

}
