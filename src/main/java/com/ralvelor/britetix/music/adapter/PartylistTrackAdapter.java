/*
 * Lists the tracks of a party playlist, one row each with position, title, "album - artist", vote
 * count and favourite and streaming markers. The now-playing row swaps its number for a play/pause
 * button wired to the service's togglePlayPause. Favourites are loaded from MusicLibrary at
 * construction and reloaded by updateFavourites. Vote counts come from a map set by the caller,
 * and tracks missing from it show zero. setPlaylist must be called before the list asks for its
 * count.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartylistTrackAdapter extends BaseAdapter {

	private static final String TAG = "PartylistTrackAdapter";


	/** The playlist of which to show the track */
	private PartyPlaylist mPlaylist;

	/** Helper variables **/
	private Context mContext;
	private LayoutInflater mInflater;

	/** Used to show the votes of each track */
	private Map<Long, String> votesMap = new HashMap<Long, String>();

	/** String containing "votes" for internationalization */
	private String votes;

	private MediaPlayerService mService;

	private Track mNowPlayingTrack;

	private List<Track> mFavourites = new ArrayList<Track>();

	private MusicLibrary mMusicLibrary;


	public PartylistTrackAdapter(Context context, MediaPlayerService service) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.votes = mContext.getResources().getString(R.string.votes);
		// Favourites are read once here and refreshed only by updateFavourites.
		this.mMusicLibrary = new MusicLibrary(mContext);
		mFavourites = mMusicLibrary.getFavourites();
		this.mService = service;
	}
	
	public Playlist getPlaylist(){
		return mPlaylist;
	}

	public void setPlaylist(PartyPlaylist playlist) {
		this.mPlaylist = playlist;
		notifyDataSetChanged();

	}

	/**
	 * No redraw happens here; new counts appear on the next one, e.g. after setNowPlaying or
	 * setPlaylist.
	 */
	public void setVotesMap(Map<Long, String> votesMap) {
		this.votesMap = votesMap;
	}

	public void setNowPlaying(Track track) {
		this.mNowPlayingTrack = track;
		notifyDataSetChanged();

	}
	public void updateFavourites() {
		mFavourites = mMusicLibrary.getFavourites();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Needs mPlaylist to be set; there is no fallback for a missing playlist.
		return mPlaylist.getTracks().size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing, and getView then leaves such a
		// row's content untouched.
		return mPlaylist.getTracks().size() > position ? mPlaylist.getTracks().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for a position past the end or a null track entry.
		return mPlaylist.getTracks().size() > position
				&& mPlaylist.getTracks().get(position) != null ? mPlaylist
				.getTracks().get(position).getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = mInflater.inflate(R.layout.row_partylist_track, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.number = (TextView) row.findViewById(R.id.number);
			viewHolder.title = (TextView) row.findViewById(R.id.title);
			viewHolder.artist = (TextView) row.findViewById(R.id.artist);
			viewHolder.votes = (TextView) row.findViewById(R.id.votes);
			viewHolder.playPauseBtn = (ImageView) row.findViewById(R.id.action_bar_playpause);
			viewHolder.faved = (ImageView) row.findViewById(R.id.faved_icon);
			viewHolder.streamType = (ImageView) row.findViewById(R.id.stream_type);

			row.setTag(viewHolder);
		}

		Track track = (Track) getItem(position);

		if (track != null ) {
			
			
			
			ViewHolder viewHolder = (ViewHolder) row.getTag();

			viewHolder.title.setText(track.getTitle());

			String artist = track.getArtist();

			if (artist != null && artist.equals("<unknown>")) {
				artist = mContext.getString(R.string.unknown);
			}

			viewHolder.artist.setText(track.getAlbum() + " - " + artist);
			
			// Matching uses Track.equals, so a track equal to mNowPlayingTrack is treated as now
			// playing.
			if(track.equals(mNowPlayingTrack)){
				
				// With no service neither branch runs, and the button keeps whatever icon the
				// recycled row had.
				if(mService != null && mService.isPlaying()){
					viewHolder.playPauseBtn.setImageResource(R.drawable.selector_media_pause);
				}
								
				if(mService != null && !mService.isPlaying()){
					viewHolder.playPauseBtn.setImageResource(R.drawable.selector_media_play);
				}
				viewHolder.playPauseBtn.setVisibility(View.VISIBLE);
				viewHolder.number.setVisibility(View.GONE);
				
				// A new listener replaces the old one on each bind, so a recycled button never
				// acts for a previous row.
				viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(mService != null){
							mService.togglePlayPause();
						}
					}});
			} else {
				// Both visibilities are set on every bind because recycled rows may carry the
				// now-playing layout.
				viewHolder.playPauseBtn.setVisibility(View.GONE);
				viewHolder.number.setVisibility(View.VISIBLE);
			}
			// Lookup uses Track.equals over the favourites list loaded from MusicLibrary.
			if(mFavourites.contains(track)){
				viewHolder.faved.setVisibility(View.VISIBLE);
			}else{
				viewHolder.faved.setVisibility(View.GONE);
			}
			if(track.isStreaming()){
				viewHolder.streamType.setVisibility(View.VISIBLE);
			}else{
				viewHolder.streamType.setVisibility(View.GONE);
			}
			// Keyed by track id; e.g. a map holding {42: "3"} shows "3" above the votes label for
			// track 42, and every other track shows "0".
			if (votesMap.get(track.getId()) != null) {
				viewHolder.votes.setText(votesMap.get(track.getId()) + "\n"
						+ votes);
			} else {
				viewHolder.votes.setText("0" + "\n" + votes);
			}

			// Numbers are 1-based: position 0 shows "1".
			viewHolder.number.setText(String.valueOf(position + 1));
		}

		return row;
	}

	/**
	 * Holder object containing all of the views for each row of the list. This
	 * is used to speed up the adapter.
	 */
	static class ViewHolder {
		private TextView number;
		private TextView title;
		private TextView artist;
		private TextView votes;
		private ImageView playPauseBtn;
		private ImageView faved;
		private ImageView streamType;
	}

}
