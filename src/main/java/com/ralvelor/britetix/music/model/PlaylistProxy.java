/*
 * Carries a playlist's id, name, position and a list of TrackProxy items, and can be written to
 * and read back from a Parcel. The track list is written as a Parcelable array and rebuilt into an
 * ArrayList on read.
 */
package com.ralvelor.britetix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlaylistProxy implements Parcelable {
	
	/**
	 * Until they are set, id and position stay -1 and the name stays null.
	 */
	private long mId = -1;
	private String mName = null;
	private int mPosition = -1;
	private ArrayList<TrackProxy> mTracks = null;
	
	public PlaylistProxy() {
		mTracks = new ArrayList<TrackProxy>();
	}

	/**
	 * Reads the id, name and position in the order writeToParcel writes them, then reads the track
	 * array.
	 */
	private PlaylistProxy(Parcel in) {
		
		mId = in.readLong();
		mName = in.readString();
		mPosition = in.readInt();
		
		mTracks = new ArrayList<TrackProxy>();
		
		// A null array leaves the track list empty instead of null.
		Parcelable[] arr = in.readParcelableArray(TrackProxy.class.getClassLoader());
		
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				mTracks.add((TrackProxy) arr[i]);
			}
		}
		
	}

	public static final Parcelable.Creator<PlaylistProxy> CREATOR = new Parcelable.Creator<PlaylistProxy>() {
		
		@Override
		public PlaylistProxy createFromParcel(Parcel source) {
			return new PlaylistProxy(source);
		}
		
		@Override
		public PlaylistProxy[] newArray(int size) {
			return new PlaylistProxy[size];
		}
		
	};

	public void setId(long id) {
		this.mId = id;
	}

	public long getId() {
		return mId;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setPosition(int pos) {
		this.mPosition = pos;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void add(TrackProxy trackProxy) {
		if (mTracks != null) {
			mTracks.add(trackProxy);
		}
	}
	
	public List<TrackProxy> getTracks() {
		return mTracks;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeInt(mPosition);
		
		// Copies the list into a TrackProxy array of the same size because writeParcelableArray
		// takes an array.
		TrackProxy[] tracksArr = TrackProxy.CREATOR.newArray(mTracks.size());
		
		for (int i = 0; i < mTracks.size(); i++) {
			tracksArr[i] = mTracks.get(i);
		}
		
		dest.writeParcelableArray(tracksArr, flags);
		
	}
	
}
