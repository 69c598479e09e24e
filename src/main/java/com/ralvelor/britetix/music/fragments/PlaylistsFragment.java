/*
 * Lists every playlist with a count, opens one on tap and creates new ones through a dialog.
 * buildAndDisplayPlaylists reloads the list from MusicLibrary, builds a fresh adapter and then
 * fills each playlist's tracks from the matching source. It runs from onCreateView, whenever the
 * fragment is shown again and after a successful create, so the list picks up changes made on
 * other screens. Tapping the streaming entry goes through the activity's data-warning check before
 * that list loads.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.os.Bundle;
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
import com.ralvelor.britetix.music.adapter.PlaylistAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.BritetixSoundRemoteService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = "PlaylistsFragment";
	
    private ListView listView;
    /**
     * Click positions index this list directly, so the adapter must show it in the same order.
     */
    private List<Playlist> mPlaylists = new ArrayList<Playlist>();
    private PlaylistAdapter mAdapter;
    
    private TextView infoTxt, titleTxt;
    private Button createBtn;
    
    private MusicLibrary mMusicLibrary;


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        
        titleTxt = (TextView) view.findViewById(R.id.titleTxt);
        infoTxt = (TextView) view.findViewById(R.id.infoTxt);
        listView = (ListView) view.findViewById(R.id.listView);
        createBtn = (Button) view.findViewById(R.id.createBtn);
        createBtn.setOnClickListener(this);
        
        titleTxt.setText(R.string.playlists);
                       
        buildAndDisplayPlaylists();
        
        listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Playlist p = mPlaylists.get(pos);
				Log.i(TAG, "Clicked on playlist: " + p);
				if(p.getId() == PlaylistAdapter.ADD_PLAYLIST_ID) {
					showNewPlaylistDialog();
				}
				else {
					// The streaming entry opens the bookmark list, or the data warning dialog
					// first when the activity asks for one; stored playlists open by id.
					if(p.isStreaming()) {
						if(mActivity.needShowDataWarning()) {
							Log.d(TAG,"Need to show data warning dialog!");
							mActivity.showDataWarningDialog(false,false);
						}
						else {
							mActivity.loadYoutubeList(false,false);
						}
					}
					else {
						requestPlaylist(p.getId());
					}
				}
			}
        	
        });
        
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MusicLibrary is built here because onCreateView uses it immediately through
        // buildAndDisplayPlaylists.
        this.setRetainInstance(true);
        
        mMusicLibrary = new MusicLibrary(getActivity());
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    }
    
    @Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			buildAndDisplayPlaylists();
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.createBtn) {
			showNewPlaylistDialog();
		}
		
	}
	
	private void buildAndDisplayPlaylists() {
        mPlaylists =  mMusicLibrary.getAllPlaylists();
		
	    boolean addYoutube = getResources().getBoolean(R.bool.youtube_enabled);       
        // A new adapter is built on every rebuild, given the favourites id and the streaming
        // switch, and replaces the old one on the list view.
        mAdapter = new PlaylistAdapter(getActivity(),mMusicLibrary.createFavouritesPlaylistIfNeeded(),addYoutube);
        mAdapter.setAddNew(false);
        mAdapter.setPlaylists(mPlaylists);
        listView.setAdapter(mAdapter);
        
        // The label counts adapter rows, not mPlaylists. A count of 1 reads "1" plus the singular
        // string; any other count uses the plural string.
        if(mAdapter.getCount() == 1) {
    		infoTxt.setText(mAdapter.getCount() + " " +
    			    getString(R.string.playlist));
        }
        else {
        	infoTxt.setText(mAdapter.getCount() + " " +
        		    getString(R.string.playlists));
        }
        
        // This runs after the adapter receives the list, filling tracks into the same Playlist
        // objects the adapter holds.
        populateTracksInPlaylists();
        
	}
	
	private void populateTracksInPlaylists() {
		for(Playlist p : mPlaylists) {
			if(p.isNowPlaying()) {
				// The queue's tracks are read from the service, so this path needs the activity's
				// service to be available.
				p.setTracks(mActivity.getService().getPlaylist().getTracks());
			}
			else if(p.isStreaming()) {
				p.setTracks(mActivity.getDataAdapter().getAllBookmarksAsTracks());
			}
			else {
			  p.setTracks(mMusicLibrary.getAllTracksByPlaylist(p.getId()));
        	  // Any exception from the bookmark lookup is caught here, so that playlist keeps its
        	  // local tracks and the loop goes on with the next one.
        	  try {
        		if (p.getTracks() != null) {
	        		List<Track> ytTracks = mActivity.getDataAdapter().getAllBookmarksAsTracksFromPlaylist(p.getId());
	        		if (ytTracks != null) {
	        			p.getTracks().addAll(ytTracks);
	        		}
        		}
        	  } catch (Exception e) {
        		e.printStackTrace();
        	  }
			}
		}
	}
	
	private void requestPlaylist(long playlistId) {
		mActivity.loadPlaylist(playlistId);
	}
	
	/**
	 * Duplicate names are checked case-insensitively against the playlists last loaded into
	 * mPlaylists. Success rebuilds the list and notifies service clients. An empty name leaves the
	 * dialog open; any other attempt closes it.
	 */
	private void showNewPlaylistDialog() {
        final Dialog dialog = new Dialog(this.getActivity(),R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_new_playlist);
        
        final EditText editTxt = (EditText) dialog.findViewById(R.id.editTxt);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button create = (Button) dialog.findViewById(R.id.create);
        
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
				String name = editTxt.getText().toString();
				if(!name.equals("")) {
					
				   for(Playlist p : mPlaylists) {
					   if(p.getName().equalsIgnoreCase(name)) {
						   Toast toast = Toast.makeText(getActivity(),R.string.already_exists, Toast.LENGTH_SHORT);
						   toast.setGravity(Gravity.TOP, 0, 0);
						   toast.show();	           
						   return;
					   }
				   }
				   
				   long result = mMusicLibrary.createPlaylist(name);
				   if(result != 0) {
					  buildAndDisplayPlaylists();
					  BritetixSoundRemoteService.publishInvalidatedPlaylistsMessageToRegisteredClients();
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
       dialog.getWindow().setSoftInputMode(
               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
       dialog.show();
}
}
