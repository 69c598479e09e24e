/*
 * Shows one playlist's tracks and offers clear, delete, edit and save-as actions on it. The
 * playlist is either the service's now-playing queue or a media-store playlist with bookmarked
 * streaming tracks merged in. onCreate reads the playlist id from the arguments and builds the
 * MusicLibrary, so it must run before onCreateView, which loads the tracks into the shared
 * mPlaylist, gives that object to the adapter and fills the count and total-duration labels. A
 * local broadcast receiver, registered from onStart to onStop, keeps the adapter's now-playing
 * highlight current. The dialogs route writes through saveTracksTo, clearPlaylist and
 * deletePlaylist; the last two then tell the service's clients that playlists changed.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.PlaylistAdapter;
import com.ralvelor.britetix.music.adapter.PlaylistTrackAdapter;
import com.ralvelor.britetix.music.adapter.SimplePlaylistAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.BritetixSoundRemoteService;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.PlayOrderComparator;
import com.ralvelor.britetix.music.util.Utils;

import java.util.Collections;
import java.util.List;

public class PlaylistFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = "PlaylistFragment";
	
    private ListView listView;
    /**
     * The one Playlist object the adapter, click handlers and labels all read. getPlaylistFromDB
     * fills it in place, while the bound-service branch of onCreateView swaps it for the service's
     * own queue object and re-points the adapter.
     */
    private Playlist mPlaylist = new Playlist();
    private PlaylistTrackAdapter mAdapter;
    
    private TextView infoTxt, smallInfoTxt, titleTxt;
    private Button delete, edit, saveAs;
    private Button clear;
    
    private MusicLibrary mMusicLibrary;
    
    private Dialog saveAsPlaylistDialog;
    
    /**
     * Projection for getPlaylistFromDB: only the row id and the stored name are read.
     */
    private String[] columns = new String[] {
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME };
    
    private Cursor mCursor;
    
    /**
     * Compared against Constants.NOW_PLAYING_PLAYLIST and the favourites id to choose which
     * buttons and which load path apply.
     */
    private long mPlaylistId;
    
    /**
     * Set only in onCreateView for the queue id; onHiddenChanged then skips the database reload,
     * since the queue comes from the service.
     */
    private boolean nowPlaying = false;
    
    
    public PlaylistFragment() {
    	
    }
    
    /**
     * The id is also written into the arguments so that onCreate can read it back, including when
     * the system rebuilds the fragment through the no-argument constructor.
     */
    public PlaylistFragment(long playlistId) {
    	this.mPlaylistId = playlistId;
    	mPlaylist.setId(mPlaylistId);
    	Bundle args = new Bundle();
    	args.putLong("playlist_id", playlistId);
    	setArguments(args);
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        
        infoTxt = (TextView) view.findViewById(R.id.infoTxt);
        smallInfoTxt = (TextView) view.findViewById(R.id.small_infoTxt);
        titleTxt = (TextView) view.findViewById(R.id.titleTxt);
        listView = (ListView) view.findViewById(R.id.listView);
        delete = (Button) view.findViewById(R.id.delete);
        edit = (Button) view.findViewById(R.id.edit);
        clear = (Button) view.findViewById(R.id.clear);
        saveAs = (Button) view.findViewById(R.id.saveAs);
        
        delete.setOnClickListener(this);
        edit.setOnClickListener(this);
        clear.setOnClickListener(this);
        saveAs.setOnClickListener(this);
        
        // -999 is the id of the now playing list
        if(mPlaylistId == Constants.NOW_PLAYING_PLAYLIST || mPlaylistId == mMusicLibrary.createFavouritesPlaylistIfNeeded()) {
        	// Neither the queue nor the favourites playlist can be deleted or edited from here.
        	// The favourites id used in the test comes from createFavouritesPlaylistIfNeeded.
        	delete.setVisibility(View.GONE);
        	edit.setVisibility(View.GONE);
        }
                                  
        // The adapter must exist before getPlaylistFromDB runs, because that method ends by
        // handing the refilled playlist to mAdapter.
        mAdapter = new PlaylistTrackAdapter(getActivity(),mActivity.getService());
        mAdapter.setPlaylist(mPlaylist);
        listView.setAdapter(mAdapter);
        
        if(mPlaylistId == Constants.NOW_PLAYING_PLAYLIST) {
        	nowPlaying = true;
        	titleTxt.setText(getString(R.string.now_playing));
        }
        else {
        	getPlaylistFromDB();
        }
        
        // Clear is hidden for an empty playlist. For the queue, the bound-service branch below can
        // show it again once the service's playlist is known to have items.
        if(!mPlaylist.hasItems()) {
        	clear.setVisibility(View.GONE);
        }
        
        listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The click position is used directly as an index into mPlaylist's tracks, which
				// is the same list the adapter was given.
				Track track = mPlaylist.getTracks().get(pos);
				
				Log.i(TAG, "Clicked on media id: " + track.getId());
				// Streaming tracks open through their bookmark and local tracks by media id. Both
				// receive the whole track list so playback can continue through it.
				if(track.isStreaming()) {
					mActivity.viewBookmark(track.getBookmark(),mPlaylist.getTracks());
				}
				else {
					mActivity.loadNowPlaying(track.getId(),mPlaylist.getTracks(),false,true);
				}
			}
        	
        });
        
        
        // Without a bound service the queue screen keeps the empty Playlist it started with, so it
        // shows zero songs and a zero duration.
        if(this.mActivity.isBound()) {
        	mAdapter.setNowPlaying(this.mActivity.getService().getCurrentTrack());
        	//refresh the now playing screen
        	if(nowPlaying) {
        		// The reference is replaced rather than filled, so the count and duration computed
        		// below read the service's playlist.
        		this.mPlaylist = this.mActivity.getService().getPlaylist();
        		this.mAdapter.setPlaylist(this.mPlaylist);
        		if(this.mPlaylist.hasItems()) {
        			clear.setVisibility(View.VISIBLE);
        			edit.setVisibility(View.GONE);
        			saveAs.setVisibility(View.VISIBLE);
        		}
        	}
        }
       
        // Exactly one track gives "1" plus the singular string. Zero or two tracks give "0" or "2"
        // plus the plural string.
        if(mPlaylist.getTracks().size() == 1) {
        	infoTxt.setText(mPlaylist.getTracks().size() + " " + getResources().getString(R.string.song));
        }
        else {
        	infoTxt.setText(mPlaylist.getTracks().size() + " " + getResources().getString(R.string.songs));
        }
        
        // Durations are summed. For example, three tracks of 180000 ms give 540000 ms, shown
        // through the hours-aware formatter.
        long duration = 0;
        for(Track t : mPlaylist.getTracks() ) {
        	duration = duration + t.getDuration();
        }
        
        smallInfoTxt.setText(Utils.convertMillisecondsToTimeStringWithHours(duration));
        
        return view;
    }
    
    /**
     * Looks up the playlist row by _ID, using the activity-managed cursor from managedQuery. When
     * no row matches, the title and name stay unchanged but the tracks are still loaded. A stored
     * name equal to the favourites_id string is shown as the localized favourites label, while
     * mPlaylist keeps the raw stored name.
     */
    private void getPlaylistFromDB() {
        mCursor = getActivity().managedQuery(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Playlists._ID + "=?",
                new String[] { String.valueOf(mPlaylistId) },
                MediaStore.Audio.Playlists.NAME);
        
        if(mCursor.getCount() > 0) {  	      
            mCursor.moveToFirst();
            
            String pname = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
            if(pname.equals(getActivity().getString(R.string.favourites_id))){
            	pname = getActivity().getString(R.string.favourites);
            }
            titleTxt.setText(pname);
            
            mPlaylist.setName(mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Audio.Playlists.NAME)));
        }
        // setTracks replaces the track list. addAll below then appends bookmarks to that returned
        // list, so the list must accept additions.
        mPlaylist.setTracks(mMusicLibrary.getAllTracksByPlaylist(mPlaylistId));
        
        if(getResources().getBoolean(R.bool.youtube_enabled)) {
        	mPlaylist.getTracks().addAll(mActivity.getDataAdapter().getAllBookmarksAsTracksFromPlaylist(mPlaylistId));
        }
        
        // Sorting in place lets local and streamed tracks interleave by PlayOrderComparator
        // instead of sitting in two blocks.
        Collections.sort(mPlaylist.getTracks(),new PlayOrderComparator());
        
        mAdapter.setPlaylist(mPlaylist);
             
    }
    
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mPlaylist across configuration changes. The id comes from
        // the arguments, which a fragment recreated after the process was gone gets back too.
        this.setRetainInstance(true);
        mPlaylistId = getArguments().getLong("playlist_id");
        mPlaylist.setId(mPlaylistId);
        
        // Built here because onCreateView calls createFavouritesPlaylistIfNeeded on it straight
        // away.
        mMusicLibrary = new MusicLibrary(getActivity());
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.clear) {
			showClearPlaylistDialog();
		}
		else if(v.getId() == R.id.edit) {
			editPlaylist();
		}
		else if(v.getId() == R.id.delete) {
			showDeletePlaylistDialog();
		}
		else if(v.getId() == R.id.saveAs) {
			showSaveAsPlaylistDialog();
		}
	}
	
	/**
	 * Kept in a field so the new-playlist dialog it can open is able to close it after a
	 * successful save.
	 */
	private void showSaveAsPlaylistDialog() {
		saveAsPlaylistDialog = new Dialog(this.getActivity(),R.style.dialogStyle);
        saveAsPlaylistDialog.setContentView(R.layout.dialog_save_as_playlist);
        
        ListView listView = (ListView) saveAsPlaylistDialog.findViewById(R.id.save_as_playlist_list);
        
        // Picking a row replaces that playlist's contents with this screen's tracks. The entry
        // whose id is ADD_PLAYLIST_ID creates a new target instead.
        final List<Playlist> playlists = mMusicLibrary.getAllPlaylists(false,false);
        
        SimplePlaylistAdapter adapter = new SimplePlaylistAdapter(getActivity());
        adapter.setPlaylists(playlists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Playlist p = playlists.get(pos);
				if(p.getId() == PlaylistAdapter.ADD_PLAYLIST_ID) {
					showNewPlaylistDialog();
				}
				else {
            		// The chosen playlist receives this screen's track list and is then rewritten
            		// by saveTracksTo. The dialog closes only when the result is above zero.
					long result = saveTracksTo(p);
					if(result > 0) {
						Toast.makeText(getActivity(),R.string.replaced_playlist, Toast.LENGTH_SHORT).show();
						saveAsPlaylistDialog.cancel();
					}
				}
				
			}
        	
        });
        
       saveAsPlaylistDialog.setCanceledOnTouchOutside(true);
       saveAsPlaylistDialog.show();
	}
	
	/**
	 * An empty name does nothing and leaves the dialog open. Names are compared case-insensitively
	 * against every playlist, so "Rock" is rejected when "rock" exists. createPlaylist returning 0
	 * counts as failure. Any other non-empty attempt ends by closing the dialog, even when nothing
	 * was written.
	 */
	private void showNewPlaylistDialog() {
        final Dialog dialog = new Dialog(this.getActivity(),R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_new_playlist);
        
        final EditText editTxt = (EditText) dialog.findViewById(R.id.editTxt);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button create = (Button) dialog.findViewById(R.id.create);
        
        // Puts the cursor after any text already in the field.
        editTxt.setSelection(editTxt.getText().length());
        editTxt.requestFocus();
 
        cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
        
        create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = editTxt.getText().toString();
				if(!name.equals("")) {
					
				   List<Playlist> playlists = mMusicLibrary.getAllPlaylists();
				   for(Playlist pl : playlists) {
					   if(pl.getName().equalsIgnoreCase(name)) {
						   Toast toast = Toast.makeText(getActivity(),R.string.already_exists, Toast.LENGTH_SHORT);
						   toast.setGravity(Gravity.TOP, 0, 0);
						   toast.show();	           
						   return;
					   }
				   }
				   
				   long playlistId = mMusicLibrary.createPlaylist(name);
				   if(playlistId != 0) {
					   // The new playlist gets this screen's tracks. The save-as dialog is closed
					   // as well only when the write reports rows above zero.
					   long result = saveTracksTo(new Playlist(playlistId));
					   if(result > 0) {
						   Toast.makeText(getActivity(),R.string.created_and_added_to_playlist, Toast.LENGTH_SHORT).show();
						   dialog.cancel();
						   if(saveAsPlaylistDialog != null && saveAsPlaylistDialog.isShowing()) {
							   saveAsPlaylistDialog.cancel();
						   }
					   }
				   }
				   else {
				   	Toast toast = Toast.makeText(getActivity(),R.string.unable_to_create_playlist, Toast.LENGTH_SHORT);
				   	toast.setGravity(Gravity.TOP, 0, 0);
				   	toast.show();
				   }		               
				   dialog.cancel();   
				}   
			}
       });
        
       dialog.setCanceledOnTouchOutside(true);
       // Opens the soft keyboard together with the dialog so the name can be typed at once.
       dialog.getWindow().setSoftInputMode(
               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
       dialog.show();
}
	
	/**
	 * Gives the playlist this screen's tracks and writes them as NowPlayingFragment adds a track:
	 * local ones to the media store, YouTube ones to DatabaseAdapter's links. Returns how many
	 * were written.
	 */
	private long saveTracksTo(Playlist p) {
		// The target is handed mPlaylist's track list, and its old contents are discarded in both
		// stores.
		p.setTracks(mPlaylist.getTracks());
		long result = mMusicLibrary.clearAndUpdatePlaylist(p);
		if (getResources().getBoolean(R.bool.youtube_enabled)) {
			mActivity.getDataAdapter().clearPlaylist(p.getId());
			// The two counts are added. For example, 3 media-store rows plus 2 bookmark links give
			// 5, while 0 makes callers keep their dialogs open.
			result += mActivity.getDataAdapter().addBookmarksToPlaylist(p);
		}
		return result;
	}

	/**
	 * Confirming runs clearPlaylist first and closes the dialog afterwards; cancel or an outside
	 * touch just closes it.
	 */
	private void showClearPlaylistDialog() {
        final Dialog dialog = new Dialog(this.getActivity(),R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_clear_playlist);
        
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button ok = (Button) dialog.findViewById(R.id.ok);
 
        cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
        });
        
        ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				  clearPlaylist();
				  dialog.cancel();
			}
       });
        
       dialog.setCanceledOnTouchOutside(true);
       dialog.show();
    }
	
	/**
	 * Confirming runs deletePlaylist first and closes the dialog afterwards.
	 */
	private void showDeletePlaylistDialog() {
        final Dialog dialog = new Dialog(this.getActivity(),R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_delete_playlist);
        
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button ok = (Button) dialog.findViewById(R.id.ok);
 
        cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
        });
        
        ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				deletePlaylist();
				dialog.cancel();
			
			}
       });
        
       dialog.setCanceledOnTouchOutside(true);
       dialog.show();
    }
	
	/**
	 * When the fragment is shown again, it refreshes the highlight and the favourite marks if the
	 * service is bound. For a stored playlist it also reloads the tracks from the database and
	 * updates the count label.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			if(this.mActivity.isBound()) {
	        	mAdapter.setNowPlaying(this.mActivity.getService().getCurrentTrack());
	        	mAdapter.updateFavourites();
	        }
			
			if(!nowPlaying) {
				getPlaylistFromDB();
				if(mPlaylist.hasItems()) {
					clear.setVisibility(View.VISIBLE);
				}
				if(mPlaylist != null && infoTxt != null) {
					List<Track> tracks = mPlaylist.getTracks();
					if(tracks != null) {
						if(tracks.size() == 1) {
				        	infoTxt.setText(tracks.size() + " " + getResources().getString(R.string.song));
				        }
				        else {
				        	infoTxt.setText(tracks.size() + " " + getResources().getString(R.string.songs));
				        }
					}
				}
			}
		}
		
	}
	
	@Override
	public void onResume() {	
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// All three actions go to the same receiver, so the single unregister call in onStop
		// removes all of them.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("update_track")); 
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("play_finished"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("toggle_play_pause"));
		// Tracks may have changed while the screen was stopped and heard nothing.
		if(this.mActivity.isBound()) {
			mAdapter.setNowPlaying(this.mActivity.getService().getCurrentTrack());
		}
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		// Registered in onStart, so removed here; the next start registers it once again.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Only update_track re-reads the current track from the service. The other two actions just
	 * redraw the rows so their play state shows.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("update_track")) {
            	Log.d(TAG,"Got update track event");
            	if(PlaylistFragment.this.mActivity.isBound()) {
                	mAdapter.setNowPlaying(PlaylistFragment.this.mActivity.getService().getCurrentTrack());
                }
            }
            else if(intent.getAction().equals("toggle_play_pause")) {
            	Log.d(TAG,"Got toggle play/pause");
            	mAdapter.notifyDataSetChanged();
            }
        	else if(intent.getAction().equals("play_finished")) {
                Log.d(TAG,"Got toggle play/pause");
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Tells local listeners that the queue was emptied.
     */
    private void sendPlaylistClearedMessage() {
    	Log.d(TAG,"Broadcasting playlist cleared message");
    	Intent message = new Intent("playlist_cleared");
    	LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(message);
    }
    
    /**
     * For the queue, the service is cleared only while bound, and then the mini player and the
     * now-playing screen are removed. For a stored playlist, both the media store and the bookmark
     * links are emptied. In every case the toast, back-stack pop and playlist-invalidation notice
     * follow.
     */
    private void clearPlaylist() {
    	
    	if(mPlaylistId == Constants.NOW_PLAYING_PLAYLIST) {
    		if(mActivity.isBound()) {
    			mActivity.getService().clearPlaylist();
    			sendPlaylistClearedMessage();
    			// The mini player shows the queue just cleared; it removes itself on this.
    			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("event_remove_fragment"));
    			mActivity.removeNowPlaying();
    		}
    	}
    	else {
    	  long result = mMusicLibrary.clearPlaylist(mPlaylistId);
    	  if(getResources().getBoolean(R.bool.youtube_enabled)) {
    		  result += mActivity.getDataAdapter().clearPlaylist(mPlaylistId);
    	  }   	  
    	}
    	
    	Toast.makeText(getActivity(), R.string.playlist_cleared, Toast.LENGTH_SHORT).show();
 	    getFragmentManager().popBackStack();   
 	    
 	   // Lets the service's registered clients know that their cached playlists are out of date.
 	   BritetixSoundRemoteService.publishInvalidatedPlaylistsMessageToRegisteredClients();
    	
    }
    
    /**
     * Editing happens in a separate screen that the activity opens with this playlist's id.
     */
    private void editPlaylist() {
    	mActivity.loadEditPlaylist(mPlaylist.getId());
    }
    
    /**
     * Requests for the queue are ignored. For a stored playlist, the toast and leaving the screen
     * happen only when something was removed, while clients are told of the change either way.
     */
    private void deletePlaylist() {
    	
    	if(mPlaylistId == Constants.NOW_PLAYING_PLAYLIST) {
    		//do nothing
    	}
    	else {
    	  long result = mMusicLibrary.deletePlaylist(mPlaylistId);
    	  if(getResources().getBoolean(R.bool.youtube_enabled)) {
    		  result += mActivity.getDataAdapter().clearPlaylist(mPlaylistId);
    	  }
    	  
    	  if(result > 0) {
    		  Toast.makeText(getActivity(), R.string.playlist_deleted, Toast.LENGTH_SHORT).show();
    		  getFragmentManager().popBackStack();    	  
    	  }
    	  
    	  BritetixSoundRemoteService.publishInvalidatedPlaylistsMessageToRegisteredClients();
    	  
    	}
    }

}
