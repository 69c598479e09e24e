package com.ralvelor.britetix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lightweight Parcelable copy of a track for remote clients: id, title, artist, album and
 * duration. A default of -1 marks an unset id.
 */
public class TrackProxy implements Parcelable {

	/**
	 * -1 stays when Track.getProxy gets a null track.
	 */
	private long mId = -1;
	/**
	 * The strings may be null here. Track.getProxy passes "" instead of null.
	 */
	private String mTitle = null;
	private String mArtist = null;
	private String mAlbum = null;
	private long mDuration = 0;

	public TrackProxy() {
	}

	/**
	 * Reading order must match writeToParcel: id, title, artist, album, duration.
	 */
	private TrackProxy(Parcel in) {
		mId = in.readLong();
		mTitle = in.readString();
		mArtist = in.readString();
		mAlbum = in.readString();
		mDuration = in.readLong();
	}

	public static final Parcelable.Creator<TrackProxy> CREATOR = new Parcelable.Creator<TrackProxy>() {

		@Override
		public TrackProxy createFromParcel(Parcel source) {
			return new TrackProxy(source);
		}

		@Override
		public TrackProxy[] newArray(int size) {
			return new TrackProxy[size];
		}

	};

	public void setId(long id) {
		this.mId = id;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setArtist(String artist) {
		this.mArtist = artist;
	}

	public void setAlbum(String album) {
		this.mAlbum = album;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor: id, title, artist, album, duration.
		dest.writeLong(mId);
		dest.writeString(mTitle);
		dest.writeString(mArtist);
		dest.writeString(mAlbum);
		dest.writeLong(mDuration);
	}

}
