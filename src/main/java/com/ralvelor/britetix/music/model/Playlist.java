/*
 * Models a playlist as an ordered list of tracks plus a position index that marks the current
 * track. The insert, step and clear methods all read and move that index together with the list,
 * so callers should change the list through them rather than through the list returned by
 * getTracks. The class can be rebuilt from a database row or a Parcel, and writeToParcel and the
 * Parcel constructor must keep the same field order. getProxy turns it into a PlaylistProxy that
 * carries only the id, name and position.
 */
package com.ralvelor.britetix.music.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.fragments.PlaylistFragment;

import java.util.ArrayList;
import java.util.List;

public class Playlist implements Searchable, Comparable<Playlist>, Parcelable {

	protected long id;
	protected String name;
	private List<Track> tracks = new ArrayList<Track>();
	/**
	 * Index of the current track in tracks. It starts at 0 even when the list is empty, and
	 * setPosition stores any value without a range check.
	 */
	private int position = 0;
	private boolean visible = true;
	protected boolean isPartyPlaylist = false;

	public Playlist() {
	}

	public Playlist(long id) {
		this.id = id;
	}

	public Playlist(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The cursor must expose "_id" and "name" columns; position, visibility, the party flag and
	 * tracks keep their defaults.
	 */
	public Playlist(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
	}
	
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		
		@Override
		public Playlist createFromParcel(Parcel source) {
			return new Playlist(source);
		}
		
		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; each flag is stored as an int,
	 * and any value other than 1 reads as false.
	 */
	private Playlist(Parcel in) {
    	id = in.readLong();
        name = in.readString();
        position = in.readInt();
        
        visible = false;
        int isVisible = in.readInt();
        if(isVisible==1){
        	visible = true;
        }
        
        isPartyPlaylist = false;
        int isParty = in.readInt();
        if(isParty==1){
        	isPartyPlaylist = true;
        }
        tracks = new ArrayList<>();
        in.readList(tracks, Track.class.getClassLoader());
    }
	
	// Special playlist ids
	public boolean isNowPlaying() {
		return id == Constants.NOW_PLAYING_PLAYLIST;
	}
	
	public boolean isStreaming() {
		return id == Constants.YOUTUBE_BOOKMARK_PLAYLIST_ID;
	}
	
	public boolean isAddJukeBox() {
		return id == Constants.ADD_JUKEBOX_PLAYLIST_ID;
	}
	
	public boolean hasItems() {
		return tracks.size() > 0;
	}
	
	public boolean isLocked() {
		return false;
	}

	/**
	 * Resetting position makes the single new track the current one.
	 */
	public void clearAndAdd(Track track) {
		this.position = 0;
		this.tracks.clear();
		this.tracks.add(track);
	}

	/**
	 * Copies the argument into a new ArrayList, so later changes to listTracks do not reach this
	 * playlist.
	 */
	public void clearAndAddAll(List<Track> listTracks) {
		this.position = 0;
		this.tracks = new ArrayList<Track>(listTracks);
	}

	public void addToEnd(Track track) {
		this.tracks.add(track);
	}

	public void remove(Track track){
		this.tracks.remove(track);
	}

	public void addAllToEnd(List<Track> tracks) {
		this.tracks.addAll(tracks);
	}

	/**
	 * The track goes right after the current one and becomes current: with 5 tracks at position 2,
	 * it lands at index 3 and position becomes 3. On an empty list it is appended and position
	 * stays 0, which points at it.
	 */
	public void insertNow(Track track) {
		if (tracks.size() > 0) {
			this.tracks.add(position + 1, track);
			position++;
		} else {
			this.tracks.add(track);
		}
	}

	/**
	 * Same placement as insertNow, but position is left alone, so the track plays after the
	 * current one.
	 */
	public void insertNext(Track track) {
		if (tracks.size() > 0) {
			this.tracks.add(position + 1, track);
		} else {
			this.tracks.add(track);
		}
	}

	public void insertNext(List<Track> newTracks) {
		if (tracks.size() > 0) {
			this.tracks.addAll(position + 1, newTracks);
		} else {
			this.tracks.addAll(newTracks);
		}
	}

	/**
	 * The block starts at index position + 1 and position moves by one, onto its first element.
	 */
	public void insertNow(List<Track> newTracks) {
		if (tracks.size() > 0) {
			this.tracks.addAll(position + 1, newTracks);
			position++;
		} else {
			this.tracks.addAll(newTracks);
		}
	}

	public void clear() {
		position = 0;
		tracks.clear();
	}

	public int getSize() {
		return tracks.size();
	}

	/**
	 * Returns null when the list is empty or position has run past its end.
	 */
	public Track getCurrentTrack() {
		if (tracks.size() != 0 && position < tracks.size()) {
			return tracks.get(position);
		}
		return null;
	}

	public boolean hasNext() {
		return position + 1 < tracks.size();
	}

	public boolean hasPrevious() {
		return position - 1 >= 0;
	}

	/**
	 * Advances and returns the new current track: at position 3 of 4 tracks nothing changes and
	 * null is returned.
	 */
	public Track getNextTrack() {
		if (position < tracks.size() - 1) {
			position++;
			return tracks.get(position);
		}
		return null;
	}

	public Track getPreviousTrack() {
		if (position > 0) {
			position--;
			return tracks.get(position);
		}
		return null;
	}

	@Override
	public String getSearchString() {
		return name;
	}

	@Override
	public Fragment getFragment() {
		return new PlaylistFragment(id);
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
	 * @return the tracks
	 */
	public List<Track> getTracks() {
		// Returns the live list, so outside changes bypass the position bookkeeping.
		return tracks;
	}

	/**
	 * @param tracks
	 *            the tracks to set
	 */
	public void setTracks(List<Track> tracks) {
		// Stores the caller's list itself, and position is not reset to fit it.
		this.tracks = tracks;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isPartyPlaylist() {
		return isPartyPlaylist;
	}

	@Override
	public String toString() {
		return "Playlist [id=" + id + ", name=" + name + ", tracks=" + tracks
				+ ", position=" + position + "]";
	}

	@Override
	public int compareTo(Playlist another) {
		return getName().compareToIgnoreCase(another.getName());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes the id, name, position, visible flag, party flag and track list, in the order the
	 * Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(position);
		
		if(isVisible()){
			dest.writeInt(1);
		}else{
			dest.writeInt(0);
		}
		
		if(isPartyPlaylist()){
			dest.writeInt(1);
		}else{
			dest.writeInt(0);
		}
		
		dest.writeList(getTracks());
	}
	
	/**
	 * A null argument yields a proxy with its defaults (id -1, null name, position -1). A null
	 * name is sent as an empty string, and tracks are not copied, so the proxy's track list starts
	 * empty.
	 */
	public static PlaylistProxy getProxy(Playlist object) {

		PlaylistProxy proxy = new PlaylistProxy();

		if (object != null) {
			proxy.setId(object.getId());
			String playlistName = object.getName();
			if(playlistName==null){
				playlistName = "";
			}
			proxy.setName(playlistName);
			proxy.setPosition(object.getPosition());
		}
		
		return proxy;

	}
	
}
