/*
 * Base for the library browsing fragments: it holds the MainActivity reference and the shared nav
 * bar, and it passes hidden state and top panel redraws back to the activity. Subclasses call
 * setupNav once their view is inflated; the four buttons then switch sections, and the button for
 * the current section is disabled. A long click menu offers four play actions that land on
 * overridable hooks. On destroy the fragment removes itself from the activity's list.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.model.LongClickable;

public class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	
	/**
	 * Set in onCreate only when the host is a MainActivity; the button handlers and hooks below
	 * use it.
	 */
	protected MainActivity mActivity;
	
	protected Button albumsBtn;
	protected Button artistsBtn;
	protected Button genresBtn;
	protected Button songsBtn;
	
	/**
	 * The view must contain all four nav buttons, since each is used right after lookup.
	 */
	protected void setupNav(View view) {
        Log.i(TAG, "Setting up nav");
		albumsBtn = (Button)view.findViewById(R.id.albums_btn);
		artistsBtn = (Button)view.findViewById(R.id.artists_btn);
		genresBtn = (Button)view.findViewById(R.id.genres_btn);
		songsBtn = (Button)view.findViewById(R.id.songs_btn);
		
		albumsBtn.setText(albumsBtn.getText().toString().toUpperCase());
		artistsBtn.setText(artistsBtn.getText().toString().toUpperCase());
		genresBtn.setText(genresBtn.getText().toString().toUpperCase());
		songsBtn.setText(songsBtn.getText().toString().toUpperCase());
		
		// Disables the button for the section on show, so it cannot be reloaded from itself.
		if (this instanceof AlbumsFragment) { albumsBtn.setEnabled(false); }
		if (this instanceof ArtistsFragment) { artistsBtn.setEnabled(false); }
		if (this instanceof GenreFragment) { genresBtn.setEnabled(false); }
		if (this instanceof SongsFragment) { songsBtn.setEnabled(false); }
		
		albumsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showAlbums(0L, null, true);
			}
		});
		artistsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.loadArtists(true);
			}
		});
		genresBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.loadGenres(true);
			}
		});
		songsBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				mActivity.showSongs(null, true);
			}
		});
	}

    /**
     * Empty hook for subclasses to override.
     */
    public void refreshContent() {
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getActivity() instanceof MainActivity) {
			mActivity = (MainActivity)getActivity();
		}
		
		// Restore hidden state
		if(savedInstanceState != null)
        {
            // Set by onSaveInstanceState below; re-hides a fragment that was hidden before
            // recreation.
            boolean needtoHide = savedInstanceState.getBoolean("hidden");
 
            if(needtoHide)
            {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(this);
                ft.commit();
            }
        }

		
		mActivity.drawTopPanelButtons(this);	
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves visibility under the key that onCreate reads back.
        outState.putBoolean("hidden", isHidden());
    }
 
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Redraws the top panel buttons only when the fragment becomes visible again.
        if (!hidden) {
			mActivity.drawTopPanelButtons(this);	
		}
    }
	
	/**
	 * Returns false after closing an open top panel, and true when nothing was handled here.
	 */
	public boolean onBackPressed() {
		boolean ret = true;
		if (mActivity.isTopPanelShowing()) { 
			mActivity.hideTopPanel(); 
			ret = false;
		}
		return ret;		
	}
	
	protected void showLongClickMenuForItem(final LongClickable item) {
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_long_click);   	
    	// Order matters: each index matches a case in the click switch below, so choices and cases
    	// must change together.
    	String[] choices = new String[] {  getString(R.string.play_now), getString(R.string.play_next), getString(R.string.add_to_queue), getString(R.string.replace_queue) };

    	ListView listView = (ListView)dialog.findViewById(R.id.list);
    	TextView title = (TextView)dialog.findViewById(R.id.header_title);
    	title.setText(item.getLongClickTitle());
    	
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_long_click, R.id.row_menu_txt, choices);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The dialog closes before the action runs, whatever the choice.
				dialog.cancel();
				switch (pos) {
					case 0: playNow(item); break;
					case 1: playNext(item); break;
					case 2: addToQueue(item); break;
					case 3: playNowAndReplace(item); break;
				}
			}
		});
	    
	    dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
	}
	
	/**
	 * Empty by default; subclasses supply replace queue playback.
	 */
	protected void playNowAndReplace(LongClickable item) {
	}
	
	/**
	 * Only shows the confirmation toast; subclasses add the item and may call this for the
	 * message.
	 */
	protected void addToQueue(LongClickable item) {
		Toast.makeText(getActivity(), R.string.added_to_queue, Toast.LENGTH_SHORT).show();
	}
	
	protected void playNext(LongClickable item) {
		Toast.makeText(getActivity(), R.string.playing_next, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Empty by default; subclasses supply immediate playback.
	 */
	protected void playNow(LongClickable item) {
	}
	
	@Override
	public void onDestroy() {
		// mActivity may be null if the host was not a MainActivity.
		if (mActivity != null) {
			mActivity.removeFragmentFromFragList(this);
		}
		super.onDestroy();
	}
}
