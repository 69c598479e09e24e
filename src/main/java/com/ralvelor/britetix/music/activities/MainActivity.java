package com.ralvelor.britetix.music.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britetix.sound.R;
import com.cylarex.jabraservice.BritetixServiceConstants;
import com.cylarex.jabraservice.Headset;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.Constants.LoopMode;
import com.ralvelor.britetix.music.Constants.ShuffleMode;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.fragments.AddSongsToPlaylistFragment;
import com.ralvelor.britetix.music.fragments.AlbumFragment;
import com.ralvelor.britetix.music.fragments.AlbumsFragment;
import com.ralvelor.britetix.music.fragments.ArtistAlbumsFragment;
import com.ralvelor.britetix.music.fragments.ArtistsFragment;
import com.ralvelor.britetix.music.fragments.BaseFragment;
import com.ralvelor.britetix.music.fragments.DolbyDebugFragment;
import com.ralvelor.britetix.music.fragments.DolbyListFragment;
import com.ralvelor.britetix.music.fragments.DolbyPlayerFragment;
import com.ralvelor.britetix.music.fragments.EditPartylistFragment;
import com.ralvelor.britetix.music.fragments.EditPlaylistFragment;
import com.ralvelor.britetix.music.fragments.EditYoutubeListFragment;
import com.ralvelor.britetix.music.fragments.EqualizerFragment;
import com.ralvelor.britetix.music.fragments.EulaFragment;
import com.ralvelor.britetix.music.fragments.GenreFragment;
import com.ralvelor.britetix.music.fragments.HeadsetFragment;
import com.ralvelor.britetix.music.fragments.JukeboxPlaylistsFragment;
import com.ralvelor.britetix.music.fragments.NowPlayingFragment;
import com.ralvelor.britetix.music.fragments.PartylistFragment;
import com.ralvelor.britetix.music.fragments.PlaylistFragment;
import com.ralvelor.britetix.music.fragments.PlaylistsFragment;
import com.ralvelor.britetix.music.fragments.SearchFragment;
import com.ralvelor.britetix.music.fragments.SettingsFragment;
import com.ralvelor.britetix.music.fragments.ShareFragment;
import com.ralvelor.britetix.music.fragments.SharePartylistFragment;
import com.ralvelor.britetix.music.fragments.SimpleNowPlayingFragment;
import com.ralvelor.britetix.music.fragments.SongsFragment;
import com.ralvelor.britetix.music.fragments.VideoPlayerFragment;
import com.ralvelor.britetix.music.fragments.YoutubeBrowserFragment;
import com.ralvelor.britetix.music.fragments.YoutubeListFragment;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.EQPreset;
import com.ralvelor.britetix.music.model.Genre;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.urbanairship.PushDatabaseFactory;
import com.ralvelor.britetix.music.urbanairship.PushMessageListFragment;
import com.ralvelor.britetix.music.urbanairship.RichMessageDisplayFragment;
import com.ralvelor.britetix.music.urbanairship.TextMessageDisplayFragment;
import com.ralvelor.britetix.music.util.BookmarkCleaner;
import com.ralvelor.britetix.music.util.Download;
import com.ralvelor.britetix.music.util.FileLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's start. Binds the media player service and hosts every screen: the screens are
 * replaced into one container, the mini player sits under them and the top panel (the main
 * menu) opens over them.
 */
public class MainActivity extends FragmentActivity implements OnClickListener {
	private static final String TAG = "MainActivity";

	/**
	 * Preference keys. The first six are also read by MediaPlayerService and
	 * BritetixSoundRemoteService under the same names.
	 */
	private static final String PREF_EFFECTS_ON = "effects_on";
	private static final String PREF_MSR_ON = "msr_on";
	private static final String PREF_HEADSET_TYPE = "headset_type";
	private static final String PREF_EQ_PRESET_POS = "eq_preset_pos";
	private static final String PREF_LOOP_MODE = "loop_mode";
	private static final String PREF_SHUFFLE_MODE = "shuffle_mode";
	private static final String PREF_JUKEBOX_USER_ID = "jukebox_user_id";
	private static final String PREF_SHOW_DATA_WARNING = "show_data_warning";
	/**
	 * Spelt as BritetixServiceInstallReceiver writes it.
	 */
	private static final String PREF_NOTIFY_HEADSET_REPLUG = "notify_headset_replut";

	/**
	 * Read by BritetixSoundRemoteService to decide whether an unregistering client may stop the
	 * player service.
	 */
	public static boolean mIsAppRunning = false;

	/**
	 * Null checked by every user. It writes nothing while FileLogger has logging off.
	 */
	public static FileLogger FILE_LOGGER = null;

	public static Constants.DeviceType DEVICE_TYPE = Constants.DeviceType.NORMAL;

	private MediaPlayerService mService;
	private boolean mBound = false;

	private DatabaseAdapter mDataAdapter;
	private MusicLibrary mMusicLibrary;
	private SharedPreferences mPrefs;

	/**
	 * Downloads by target file path. Downloader adds to it from background threads.
	 */
	private Map<String, Download> mDownloads = new ConcurrentHashMap<String, Download>();

	private Map<Long, String> mSongsGenresMap;

	private int mNumAlbums;
	private int mNumSongs;

	// cached preferences
	private boolean mPrefEffectsOn;
	private boolean mPrefMSROn;
	private int mPrefHeadsetType;
	private int mPrefEQPresetPos;
	private long mPrefJukeboxUserId;

	// screens
	private List<BaseFragment> mFragList = new ArrayList<BaseFragment>();
	private NowPlayingFragment mNowPlayingFragment;
	private SimpleNowPlayingFragment mMiniPlayer;

	// top panel
	private LinearLayout mTopPanel;
	private Button mMenuBtn;
	private Button mLibraryBtn;
	private Button mPlaylistsBtn;
	private Button mYoutubeBtn;
	private Button mJukeboxBtn;
	private Button mSettingsBtn;
	private Button mInboxBtn;
	private Button mDolbyBtn;
	private TextView mMessageCountTxt;

	// Britetix (headset companion) service
	private Messenger mBritetixService;
	private boolean mBritetixBound = false;
	private final Messenger mBritetixReplyMessenger = new Messenger(new BritetixReplyHandler());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: " + savedInstanceState);
		mIsAppRunning = true;
		// Volume keys change the music stream even while nothing is playing, and not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		DEVICE_TYPE = getDeviceType();
		setOrientation();

		setContentView(R.layout.activity_main);

		// A new logger is made on every creation and cleaned up in onDestroy.
		FILE_LOGGER = new FileLogger(FileLogger.getLogFilePath());
		// Path methods need the context, and BookmarkCleaner below uses them.
		StorageManager.initialise(getApplicationContext());

		// Must be set before loadPreferences, which reads every key from it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences();
		mMusicLibrary = new MusicLibrary(this);

		setupTopPanel();

		FragmentManager fm = getSupportFragmentManager();
		// Screens popped back into view get no onCreate, so the top panel is redrawn here.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (current instanceof BaseFragment) {
					drawTopPanelButtons((BaseFragment) current);
				}
			}
		});
		// After a recreation the mini player is restored by the fragment manager, so it is picked
		// up here and not added a second time.
		mMiniPlayer = (SimpleNowPlayingFragment) fm.findFragmentById(R.id.mini_player_container);

		// Registered before binding, because the service may report a storage problem as soon as
		// it is created.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// One receiver takes all five events. The single unregisterReceiver call in onDestroy
		// removes it from every filter.
		lbm.registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT_EXIT_APP));
		lbm.registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT_REPLUG_HEADSET));
		lbm.registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT_PLAYLIST_RESTORED));
		lbm.registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT_STORAGE_PROBLEM));
		lbm.registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT_UPDATE_TRACK));
		// TextMessageDisplayFragment sends this one with Context.sendBroadcast, not locally.
		registerReceiver(mMessageCountReceiver, new IntentFilter(Constants.EVENT_UPDATE_MESSAGE_COUNT));

		// The saved state is null only on a fresh start, so the cleaner does not run again when
		// the activity is recreated, for example after a rotation.
		if (savedInstanceState == null) {
			new BookmarkCleaner(this).execute();
		}

		// Set when the Britetix service was installed while the player service was not running.
		if (mPrefs.getBoolean(PREF_NOTIFY_HEADSET_REPLUG, false)) {
			// The flag is cleared before the dialog opens, so the prompt is shown once per install
			// event and not on every later start.
			mPrefs.edit().putBoolean(PREF_NOTIFY_HEADSET_REPLUG, false).commit();
			showHeadsetReplugDialog();
		}

		updateMessageCount();

		// Started as well as bound, so playback goes on after the activity is gone.
		Intent audioService = new Intent(this, MediaPlayerService.class);
		// It is started before it is bound, so unbinding in onDestroy does not stop it.
		startService(audioService);
		bindService(audioService, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// Unbinds only while a connection is recorded. onServiceDisconnected clears the flag, so
		// there is no unbind after the service has dropped.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mMessageCountReceiver);

		if (mDataAdapter != null) {
			// The adapter is opened lazily by getDataAdapter. Setting it to null means a late call
			// opens a new one and does not reuse the closed one.
			mDataAdapter.close();
			mDataAdapter = null;
		}
		if (FILE_LOGGER != null) {
			FILE_LOGGER.cleanUp();
		}
		// Cleared last, after the service is unbound and the receivers are removed.
		mIsAppRunning = false;
	}

	/**
	 * The visible screen handles back first: false from it means it used the press (closed the
	 * top panel, or went back in its own history).
	 */
	@Override
	public void onBackPressed() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (current instanceof BaseFragment) {
			// A BaseFragment on screen decides alone. The top panel check below applies only when
			// the container holds some other kind of fragment, or nothing.
			if (!((BaseFragment) current).onBackPressed()) {
				return;
			}
		} else if (isTopPanelShowing()) {
			hideTopPanel();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Volume keys go to the now playing and video screens, which keep their volume state.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (current instanceof NowPlayingFragment) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					((NowPlayingFragment) current).onKeyUp();
				} else {
					((NowPlayingFragment) current).onKeyDown();
				}
				// Returning true consumes the key, so the system volume does not change a second
				// time on top of the screen's own handling.
				return true;
			} else if (current instanceof VideoPlayerFragment) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					((VideoPlayerFragment) current).onKeyUp();
				} else {
					((VideoPlayerFragment) current).onKeyDown();
				}
				return true;
			}
		}
		// On any other screen, volume keys fall through to the default handling on the music
		// stream.
		return super.onKeyDown(keyCode, event);
	}

	/*****************
	 * SERVICE
	 *****************/

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mService keeps the old reference, as in LockActivity.
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			Log.d(TAG, "Service connected");

			// The EQ preset default is the service's custom preset, known only now.
			loadPreferences();

			// The saved queue is restored once, while the service has nothing loaded. Without
			// storage the service has no library to restore it from.
			if (!mService.trackLoaded() && isStorageAvailable()) {
				// The restorer is an inner class of the service. When it is done it sends
				// EVENT_PLAYLIST_RESTORED, and that event shows the mini player.
				mService.new PlaylistRestorer().execute();
			} else {
				showMiniPlayer();
			}

			// Screens call the service without checking the binding, so the first one is shown
			// only now. The library opens on the albums tab.
			if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
				showAlbums(0L, null, true);
			}
		}
	};

	public MediaPlayerService getService() {
		return mService;
	}

	public boolean isBound() {
		return mBound;
	}

	public DatabaseAdapter getDataAdapter() {
		if (mDataAdapter == null) {
			mDataAdapter = new DatabaseAdapter(this);
			mDataAdapter.open();
		}
		return mDataAdapter;
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constants.EVENT_EXIT_APP)) {
				Log.d(TAG, "Got exit app event");
				finish();
			} else if (action.equals(Constants.EVENT_REPLUG_HEADSET)) {
				Log.d(TAG, "Got replug headset event");
				showHeadsetReplugDialog();
			} else if (action.equals(Constants.EVENT_PLAYLIST_RESTORED)) {
				Log.d(TAG, "Got playlist restored event");
				showMiniPlayer();
			} else if (action.equals(Constants.EVENT_STORAGE_PROBLEM)) {
				Log.d(TAG, "Got storage problem event");
				showNoExternalStorageDialog();
			} else if (action.equals(Constants.EVENT_UPDATE_TRACK)) {
				showMiniPlayer();
			}
		}
	};

	private final BroadcastReceiver mMessageCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateMessageCount();
		}
	};

	/**
	 * Adds the mini player once something is loaded to play. It removes itself on
	 * "event_remove_fragment" and its onDestroy clears the field.
	 */
	private void showMiniPlayer() {
		// mBound is tested before mService is used, because mService stays null until the first
		// connection. The null check on mMiniPlayer keeps a second mini player from being added on
		// every track update.
		if (mMiniPlayer == null && mBound && mService.trackLoaded()) {
			mMiniPlayer = new SimpleNowPlayingFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mini_player_container, mMiniPlayer)
					.commit();
		}
	}

	private void updateMessageCount() {
		int count = PushDatabaseFactory.getDatabaseHelper(getApplicationContext()).getTotalUnreadMessages();
		if (count > 0) {
			// With 3 unread messages this shows "Inbox (3)"; with none the counter is hidden.
			mMessageCountTxt.setText(getString(R.string.inbox) + " (" + count + ")");
			mMessageCountTxt.setVisibility(View.VISIBLE);
		} else {
			mMessageCountTxt.setVisibility(View.GONE);
		}
	}

	/*****************
	 * SCREENS
	 *****************/

	/**
	 * Pushes a screen onto the back stack.
	 */
	public void loadFragment(Fragment fragment) {
		if (fragment instanceof NowPlayingFragment) {
			mNowPlayingFragment = (NowPlayingFragment) fragment;
		}
		// Each push adds a back stack entry, and back pops to the screen underneath. The back
		// stack listener in onCreate then redraws the top panel marks.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commit();
		addToFragList(fragment);
	}

	/**
	 * A tab starts a new stack: the screens opened from the old tab are dropped, and back from
	 * here leaves the app.
	 */
	private void loadRootFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// Pops every entry, because the name is null and the flag is inclusive. It pops at once,
		// so the replace below runs on an empty stack. That replace is not added to the back
		// stack, so back from the new root leaves the activity.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.commit();
		addToFragList(fragment);
	}

	private void loadFragment(Fragment fragment, boolean fromTab) {
		if (fromTab) {
			loadRootFragment(fragment);
		} else {
			loadFragment(fragment);
		}
	}

	private void addToFragList(Fragment fragment) {
		// Keeps one entry per screen instance. Entries are not removed when a screen is popped,
		// only through removeFragmentFromFragList or removeNowPlaying.
		if (fragment instanceof BaseFragment && !mFragList.contains(fragment)) {
			mFragList.add((BaseFragment) fragment);
		}
	}

	public void removeFragmentFromFragList(BaseFragment fragment) {
		mFragList.remove(fragment);
		// The cached references are cleared too, so later null checks see that the screen is gone.
		if (fragment == mNowPlayingFragment) {
			mNowPlayingFragment = null;
		}
		if (fragment == mMiniPlayer) {
			mMiniPlayer = null;
		}
	}

	public void removeCurrentFragmentFromBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Forgets the current now playing screen, and takes it off the screen if it is showing, so
	 * the next one is built new.
	 */
	public void removeNowPlaying() {
		if (mNowPlayingFragment != null) {
			if (mNowPlayingFragment.isAdded()) {
				// It is removed only if it is attached; a screen that was already detached is only
				// forgotten.
				getSupportFragmentManager().beginTransaction().remove(mNowPlayingFragment).commit();
			}
			mFragList.remove(mNowPlayingFragment);
			mNowPlayingFragment = null;
		}
	}

	public void showAlbums(long genreId, String genreName, boolean fromTab) {
		loadFragment(new AlbumsFragment(genreId, genreName), fromTab);
	}

	public void loadArtists(boolean fromTab) {
		loadFragment(new ArtistsFragment(), fromTab);
	}

	public void loadGenres(boolean fromTab) {
		loadFragment(new GenreFragment(), fromTab);
	}

	/**
	 * A null artist shows all songs.
	 */
	public void showSongs(Artist artist, boolean fromTab) {
		loadFragment(new SongsFragment(artist), fromTab);
	}

	public void showAlbum(Album album) {
		loadFragment(new AlbumFragment(album, false));
	}

	public void loadArtistAlbums(Artist artist) {
		loadFragment(new ArtistAlbumsFragment(artist));
	}

	public void loadSearch() {
		// The search screen is given the class of the screen it was opened from. This needs a
		// screen to be in the container.
		loadFragment(new SearchFragment(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass()));
	}

	public void loadPlaylist(long playlistId) {
		loadFragment(new PlaylistFragment(playlistId));
	}

	public void loadEditPlaylist(long playlistId) {
		loadFragment(new EditPlaylistFragment(playlistId));
	}

	public void loadAddToPlaylist(long playlistId, String playlistName) {
		loadFragment(new AddSongsToPlaylistFragment(playlistId, playlistName));
	}

	public void loadPartyPlaylist(PartyPlaylist partyPlaylist) {
		loadFragment(new PartylistFragment(partyPlaylist));
	}

	public void loadEditPartyPlaylist(PartyPlaylist partyPlaylist) {
		loadFragment(new EditPartylistFragment(partyPlaylist));
	}

	public void loadSharePartyList(PartyPlaylist partyPlaylist) {
		loadFragment(new SharePartylistFragment(partyPlaylist));
	}

	public void loadShare(Track track) {
		loadFragment(new ShareFragment(track));
	}

	public void loadEula() {
		loadFragment(new EulaFragment());
	}

	public void loadDolbyDebug() {
		loadFragment(new DolbyDebugFragment());
	}

	public void loadHeadset() {
		loadFragment(new HeadsetFragment());
	}

	public void loadEqualizer() {
		loadFragment(new EqualizerFragment());
	}

	/**
	 * With loadVideo a tapped bookmark opens in the video player instead of audio only. Every
	 * caller passes false for the second flag, and nothing here reads it.
	 */
	public void loadYoutubeList(boolean loadVideo, boolean flag) {
		YoutubeListFragment fragment = new YoutubeListFragment();
		fragment.setLoadVideo(loadVideo);
		loadFragment(fragment);
	}

	public void loadEditYoutubeList() {
		loadFragment(new EditYoutubeListFragment());
	}

	public void loadYoutubeBrowser() {
		loadFragment(new YoutubeBrowserFragment());
	}

	/**
	 * Shows what the service is playing, without touching the queue.
	 */
	public void loadNowPlaying() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Tapping again while the now playing screen is showing does not stack another copy onto
		// the back stack.
		if (!(current instanceof NowPlayingFragment)) {
			loadFragment(new NowPlayingFragment());
		}
	}

	/**
	 * The now playing screen starts the track when it first shows: from its album, from tracks,
	 * or alone. Every path shows the screen, whatever the last flag says.
	 */
	public void loadNowPlaying(long songId, List<Track> tracks, boolean album, boolean showNowPlaying) {
		loadFragment(new NowPlayingFragment(songId, tracks, album));
	}

	/**
	 * A bookmark plays as a stream; without one this is the four argument form.
	 */
	public void loadNowPlaying(long songId, List<Track> tracks, boolean album, boolean showNowPlaying,
			StreamBookmark bookmark) {
		if (bookmark != null) {
			// With a bookmark, songId and album are ignored.
			viewBookmark(bookmark, tracks);
		} else {
			loadNowPlaying(songId, tracks, album, showNowPlaying);
		}
	}

	/**
	 * Plays a bookmark audio only. Null tracks make it the whole queue.
	 */
	public void viewBookmark(StreamBookmark bookmark, List<Track> tracks) {
		loadFragment(new NowPlayingFragment(bookmark, tracks));
	}

	public void viewBookmarkWithVideo(StreamBookmark bookmark) {
		loadFragment(new VideoPlayerFragment(bookmark));
	}

	/**
	 * The video starts where the audio was. The cover is not kept: the now playing screen
	 * recycles it when it is destroyed.
	 */
	public void loadVideoPlayer(StreamBookmark bookmark, int curPos, Bitmap cover) {
		VideoPlayerFragment fragment = new VideoPlayerFragment(bookmark);
		// curPos comes from the audio player, so video playback goes on from the same point.
		fragment.setSeekPos(curPos);
		loadFragment(fragment);
	}

	/**
	 * Screens share one container on every size, so the now playing screen is under the video on
	 * the back stack and the pop that follows shows it again.
	 */
	public void showNowPlayingFragmentOnLargeScreens() {
	}

	/*****************
	 * TOP PANEL
	 *****************/

	private void setupTopPanel() {
		mTopPanel = (LinearLayout) findViewById(R.id.top_panel);
		mMenuBtn = (Button) findViewById(R.id.top_menu_btn);
		mLibraryBtn = (Button) findViewById(R.id.top_library_btn);
		mPlaylistsBtn = (Button) findViewById(R.id.top_playlists_btn);
		mYoutubeBtn = (Button) findViewById(R.id.top_youtube_btn);
		mJukeboxBtn = (Button) findViewById(R.id.top_jukebox_btn);
		mSettingsBtn = (Button) findViewById(R.id.top_settings_btn);
		mInboxBtn = (Button) findViewById(R.id.top_inbox_btn);
		mDolbyBtn = (Button) findViewById(R.id.top_dolby_btn);
		mMessageCountTxt = (TextView) findViewById(R.id.message_count_txt);

		if (!getResources().getBoolean(R.bool.youtube_enabled)) {
			// Hidden buttons keep their click listeners but cannot be pressed.
			mYoutubeBtn.setVisibility(View.GONE);
		}
		if (!getResources().getBoolean(R.bool.jukebox_enabled)) {
			mJukeboxBtn.setVisibility(View.GONE);
		}

		mMenuBtn.setOnClickListener(this);
		mLibraryBtn.setOnClickListener(this);
		mPlaylistsBtn.setOnClickListener(this);
		mYoutubeBtn.setOnClickListener(this);
		mJukeboxBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mInboxBtn.setOnClickListener(this);
		mDolbyBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_menu_btn) {
			// The menu button toggles the panel; it never loads a screen.
			if (isTopPanelShowing()) {
				hideTopPanel();
			} else {
				mTopPanel.setVisibility(View.VISIBLE);
			}
			return;
		}

		// Every button except the menu closes the panel before it switches screens.
		hideTopPanel();
		if (v.getId() == R.id.top_library_btn) {
			showAlbums(0L, null, true);
		} else if (v.getId() == R.id.top_playlists_btn) {
			// Only the library button starts a new stack. The other entries are pushed on top of
			// the current one, so back returns to the screen before.
			loadFragment(new PlaylistsFragment());
		} else if (v.getId() == R.id.top_youtube_btn) {
			// The YouTube list opens only through the data warning until the user turns the
			// warning off.
			if (needShowDataWarning()) {
				showDataWarningDialog(false, false);
			} else {
				loadYoutubeList(false, false);
			}
		} else if (v.getId() == R.id.top_jukebox_btn) {
			loadFragment(new JukeboxPlaylistsFragment());
		} else if (v.getId() == R.id.top_settings_btn) {
			loadFragment(new SettingsFragment());
		} else if (v.getId() == R.id.top_inbox_btn) {
			loadFragment(new PushMessageListFragment());
		} else if (v.getId() == R.id.top_dolby_btn) {
			loadFragment(new DolbyListFragment());
		}
	}

	public boolean isTopPanelShowing() {
		return mTopPanel.getVisibility() == View.VISIBLE;
	}

	public void hideTopPanel() {
		mTopPanel.setVisibility(View.GONE);
	}

	/**
	 * Marks the top panel entry that the screen belongs to. Screens of no entry (now playing,
	 * the mini player, sharing a track) leave the marks as they are.
	 */
	public void drawTopPanelButtons(BaseFragment fragment) {
		// Screens restored with the activity are created before the layout is set.
		if (mTopPanel == null) {
			return;
		}

		Button current;
		if (fragment instanceof AlbumsFragment || fragment instanceof ArtistsFragment
				|| fragment instanceof GenreFragment || fragment instanceof SongsFragment
				|| fragment instanceof AlbumFragment || fragment instanceof ArtistAlbumsFragment
				|| fragment instanceof SearchFragment) {
			current = mLibraryBtn;
		} else if (fragment instanceof PlaylistsFragment || fragment instanceof PlaylistFragment
				|| fragment instanceof EditPlaylistFragment || fragment instanceof AddSongsToPlaylistFragment) {
			current = mPlaylistsBtn;
		} else if (fragment instanceof YoutubeListFragment || fragment instanceof EditYoutubeListFragment
				|| fragment instanceof YoutubeBrowserFragment || fragment instanceof VideoPlayerFragment) {
			current = mYoutubeBtn;
		} else if (fragment instanceof JukeboxPlaylistsFragment || fragment instanceof PartylistFragment
				|| fragment instanceof EditPartylistFragment || fragment instanceof SharePartylistFragment) {
			current = mJukeboxBtn;
		} else if (fragment instanceof SettingsFragment || fragment instanceof EqualizerFragment
				|| fragment instanceof HeadsetFragment || fragment instanceof DolbyDebugFragment
				|| fragment instanceof EulaFragment) {
			current = mSettingsBtn;
		} else if (fragment instanceof PushMessageListFragment || fragment instanceof TextMessageDisplayFragment
				|| fragment instanceof RichMessageDisplayFragment) {
			current = mInboxBtn;
		} else if (fragment instanceof DolbyListFragment || fragment instanceof DolbyPlayerFragment) {
			current = mDolbyBtn;
		} else {
			return;
		}

		Button[] buttons = new Button[] { mLibraryBtn, mPlaylistsBtn, mYoutubeBtn, mJukeboxBtn,
				mSettingsBtn, mInboxBtn, mDolbyBtn };
		for (Button button : buttons) {
			// Only the screen's own entry is yellow, and the rest are reset to grey, so a mark
			// left by an earlier screen is removed.
			button.setTextColor(getResources().getColor(button == current ? R.color.yellow : R.color.light_grey_text));
		}
	}

	/*****************
	 * PREFERENCES
	 *****************/

	public void loadPreferences() {
		mPrefEffectsOn = mPrefs.getBoolean(PREF_EFFECTS_ON, true);
		mPrefMSROn = mPrefs.getBoolean(PREF_MSR_ON, true);
		// -1 means no headset has been chosen.
		mPrefHeadsetType = mPrefs.getInt(PREF_HEADSET_TYPE, -1);
		// The default is read only when the key was never saved. Before the service is bound it is
		// 0; onServiceConnected calls this again, so an unsaved position then becomes the
		// service's custom preset position.
		mPrefEQPresetPos = mPrefs.getInt(PREF_EQ_PRESET_POS, mBound ? mService.getCustomPresetPosition() : 0);
		mPrefJukeboxUserId = mPrefs.getLong(PREF_JUKEBOX_USER_ID, -1L);
	}

	/**
	 * Committed at once: the service reads these keys again for every track.
	 */
	public void savePreferences() {
		// Only the five cached values are written. Loop and shuffle modes are not cached here and
		// are saved on their own.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_EFFECTS_ON, mPrefEffectsOn);
		editor.putBoolean(PREF_MSR_ON, mPrefMSROn);
		editor.putInt(PREF_HEADSET_TYPE, mPrefHeadsetType);
		editor.putInt(PREF_EQ_PRESET_POS, mPrefEQPresetPos);
		editor.putLong(PREF_JUKEBOX_USER_ID, mPrefJukeboxUserId);
		// commit writes synchronously, so the service sees the new values on its next read.
		editor.commit();
	}

	public boolean isPrefEffectsOn() {
		return mPrefEffectsOn;
	}

	public void setPrefEffectsOn(boolean effectsOn) {
		mPrefEffectsOn = effectsOn;
	}

	public boolean isPrefMSROn() {
		return mPrefMSROn;
	}

	public void setPrefMSROn(boolean msrOn) {
		mPrefMSROn = msrOn;
	}

	/**
	 * Constants.HeadsetType ordinal plus one, or -1 for none.
	 */
	public int getPrefHeadsetType() {
		return mPrefHeadsetType;
	}

	public void setPrefHeadsetType(int headsetType) {
		mPrefHeadsetType = headsetType;
	}

	/**
	 * Position in the service's sorted preset list.
	 */
	public int getPrefEQPresetPos() {
		return mPrefEQPresetPos;
	}

	public void setPrefEQPresetPos(int pos) {
		mPrefEQPresetPos = pos;
	}

	/**
	 * Never null: without a service preset at the saved position this is the custom preset.
	 */
	public EQPreset getSelectedEQPref() {
		EQPreset preset = null;
		if (mBound) {
			preset = mService.getEQPresetForPos(mPrefEQPresetPos);
		}
		if (preset == null) {
			// Built from the custom preset name when the service is not bound or has no preset at
			// that position.
			preset = new EQPreset(Constants.EQ_CUSTOM_NAME, this);
		}
		return preset;
	}

	/**
	 * Saved at once, as the service reads it: 0 off, 1 song, 2 all.
	 */
	public void setPrefLoopMode(LoopMode loopMode) {
		// LoopMode.SONG is stored as 1 and ALL as 2; any other mode is stored as 0.
		int loop = 0;
		if (loopMode == LoopMode.SONG) {
			loop = 1;
		} else if (loopMode == LoopMode.ALL) {
			loop = 2;
		}
		mPrefs.edit().putInt(PREF_LOOP_MODE, loop).commit();
	}

	/**
	 * Saved at once, as the service reads it: 0 off, 1 on.
	 */
	public void setShuffleMode(ShuffleMode shuffleMode) {
		// Any mode other than ON is stored as 0.
		mPrefs.edit().putInt(PREF_SHUFFLE_MODE, shuffleMode == ShuffleMode.ON ? 1 : 0).commit();
	}

	public long getPrefJukeboxUserId() {
		return mPrefJukeboxUserId;
	}

	public void setPrefJukeboxUserId(long userId) {
		mPrefJukeboxUserId = userId;
	}

	public boolean hasJukeboxUserId() {
		// The default of -1 means no user yet; 0 also counts as none.
		return mPrefJukeboxUserId > 0;
	}

	public void drawHeadsetText(TextView headsetTxt) {
		int textRes;
		// Values run from 1 to 11. The -1 for no headset, or any other value, shows the selector
		// prompt.
		switch (getPrefHeadsetType()) {
		case 1:
			textRes = R.string.revo_wireless;
			break;
		case 2:
			textRes = R.string.revo;
			break;
		case 3:
			textRes = R.string.vox;
			break;
		case 4:
			textRes = R.string.in_ear;
			break;
		case 5:
			textRes = R.string.surface;
			break;
		case 6:
			textRes = R.string.over_ear;
			break;
		case 7:
			textRes = R.string.rox;
			break;
		case 8:
			textRes = R.string.solemate_max;
			break;
		case 9:
			textRes = R.string.solemate_nfc;
			break;
		case 10:
			textRes = R.string.vega;
			break;
		case 11:
			textRes = R.string.pulse_wireless;
			break;
		default:
			textRes = R.string.headset_selector;
			break;
		}
		headsetTxt.setText(textRes);
	}

	/*****************
	 * DIALOGS
	 *****************/

	/**
	 * False once the user ticked "do not display again".
	 */
	public boolean needShowDataWarning() {
		return mPrefs.getBoolean(PREF_SHOW_DATA_WARNING, true);
	}

	/**
	 * Opens the YouTube list with the same flags when the user agrees.
	 */
	public void showDataWarningDialog(final boolean loadVideo, final boolean flag) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_data_warning);

		final CheckBox doNotDisplayCheck = (CheckBox) dialog.findViewById(R.id.do_not_display_check);
		Button ok = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);

		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (doNotDisplayCheck.isChecked()) {
					// Written only when the box is ticked. If it is left unticked the key keeps
					// its default of true, and the warning comes back next time.
					mPrefs.edit().putBoolean(PREF_SHOW_DATA_WARNING, false).commit();
				}
				dialog.cancel();
				loadYoutubeList(loadVideo, flag);
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all.
		return info != null && info.isConnected();
	}

	public void showJukeBoxNeedsConnectionDialog() {
		showNoticeDialog(R.layout.dialog_jukebox_needs_connection);
	}

	private void showHeadsetReplugDialog() {
		showNoticeDialog(R.layout.dialog_headset_replug);
	}

	/**
	 * A notice that OK or a touch outside closes.
	 */
	private void showNoticeDialog(int layout) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(layout);

		Button ok = (Button) dialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The player service could not start without storage, so the app closes once the user has
	 * read why.
	 */
	private void showNoExternalStorageDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_no_external_storage);

		Button ok = (Button) dialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});

		// Back cannot close this dialog and neither can a touch outside it, so OK is the only way
		// out, and OK always finishes the activity.
		dialog.setCancelable(false);
		// Waits for the user; the activity stays open until OK is pressed.
		dialog.show();
	}

	/*****************
	 * BRITETIX SERVICE (headset companion app)
	 *****************/

	/**
	 * Null when the companion app is not installed.
	 */
	public PackageInfo getInstalledBritetixService() {
		try {
			// Flag 0 asks only for the basic package info, which is enough to detect the app and
			// read its version.
			return getPackageManager().getPackageInfo(getString(R.string.britetix_service_package), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Install or upgrade prompt; OK opens the companion app's store page.
	 */
	public void showBritetixServiceDialog(int messageRes) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_britetix_service);

		TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_txt);
		Button ok = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);

		msgTxt.setText(messageRes);

		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getString(R.string.britetix_service_package)));
				startActivity(i);
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private ServiceConnection mBritetixConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "Britetix service connected");
			mBritetixService = new Messenger(service);
			// Replies come back to mBritetixReplyMessenger; the two requests fill the SoleMate
			// Max settings dialog.
			sendServiceMessage(BritetixServiceConstants.MSG_REGISTER_UNSOLICITED, 0);
			sendServiceMessage(BritetixServiceConstants.MSG_GET_CONFIG_VOICEPROMPTS, 0);
			sendServiceMessage(BritetixServiceConstants.MSG_GET_CONFIG_VOICE_VARIANT, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Britetix service disconnected");
			mBritetixService = null;
			// The settings dialog depends on a live connection, so it is closed when the companion
			// service goes away.
			HeadsetFragment headsetFragment = getHeadsetFragment();
			if (headsetFragment != null) {
				headsetFragment.dismissSettingsDialog();
			}
		}
	};

	public void bindToBritetixService() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getString(R.string.britetix_service_package),
				BritetixServiceConstants.HS_SERVICE));
		// bindService returns false when the companion service cannot be found. The flag then
		// stays false, and unBindFromBritetixService does nothing.
		mBritetixBound = bindService(intent, mBritetixConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing when not bound.
	 */
	public void unBindFromBritetixService() {
		if (mBritetixBound) {
			// Deregistration is sent before unbinding, while mBritetixService still holds the
			// messenger. After the reference is cleared below, sendServiceMessage drops
			// everything.
			sendServiceMessage(BritetixServiceConstants.MSG_DEREGISTER_UNSOLICITED, 0);
			unbindService(mBritetixConnection);
			mBritetixBound = false;
			mBritetixService = null;
		}
	}

	/**
	 * The value travels in arg1. Dropped while the companion service is not connected.
	 */
	public void sendServiceMessage(int command, int value) {
		if (mBritetixService == null) {
			return;
		}
		// what is the command and arg1 the value; arg2 is always 0. The target is null because
		// Messenger.send delivers the message.
		Message msg = Message.obtain(null, command, value, 0);
		// Without replyTo the companion service would have no messenger to answer, and
		// BritetixReplyHandler would get nothing.
		msg.replyTo = mBritetixReplyMessenger;
		try {
			mBritetixService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private HeadsetFragment getHeadsetFragment() {
		// Returns the first headset screen in the order screens were added, whether or not it is
		// the visible one.
		for (BaseFragment fragment : mFragList) {
			if (fragment instanceof HeadsetFragment) {
				return (HeadsetFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Replies from the companion service, passed on to the headset screen's settings dialog.
	 */
	private class BritetixReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			HeadsetFragment headsetFragment = getHeadsetFragment();
			// Replies that arrive with no headset screen in the list are dropped. They are not
			// queued for later.
			if (headsetFragment == null) {
				return;
			}
			switch (msg.what) {
			case BritetixServiceConstants.MSG_GET_CONFIG_VOICEPROMPTS_REPLY:
			case BritetixServiceConstants.MSG_GET_CONFIG_VOICE_VARIANT_REPLY:
				Bundle data = msg.getData();
				// The bundle comes from the companion process, so the class loader must be one
				// that can find Headset before getSerializable reads it.
				data.setClassLoader(Headset.class.getClassLoader());
				Headset headset = (Headset) data.getSerializable(BritetixServiceConstants.KEY_HEADSET);
				// A reply without a headset means none is connected.
				if (headset != null) {
					headsetFragment.updateSolemateMaxDialog(headset);
				} else {
					headsetFragment.showPairConnectMsgSolemateMaxDialog();
				}
				break;
			case BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS_REPLY:
			case BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT_REPLY:
				headsetFragment.enableSoleMateMaxDialogBtns();
				break;
			default:
				// Commands this handler does not know go to the base Handler, which ignores them.
				super.handleMessage(msg);
			}
		}
	}

	/*****************
	 * DOWNLOADS
	 *****************/

	public Map<String, Download> getDownloads() {
		// Returns the live map and not a copy. Because it is a ConcurrentHashMap, iterating it
		// while downloads are added does not throw.
		return mDownloads;
	}

	public Download getDownload(String path) {
		return mDownloads.get(path);
	}

	public boolean isDownload(StreamBookmark bookmark) {
		// Uses the same bookmark file path key that the downloads map is keyed by.
		return mDownloads.containsKey(StorageManager.getInstance().getBookmarkPath(bookmark));
	}

	/*****************
	 * DEVICE AND LIBRARY
	 *****************/

	public Constants.DeviceType getDeviceType() {
		// screenLayout also holds other flags, so the size bits are masked out before the
		// comparison.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return Constants.DeviceType.XLARGE;
		} else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return Constants.DeviceType.LARGE;
		}
		return Constants.DeviceType.NORMAL;
	}

	/**
	 * Back to the app's rule after a screen changed it: portrait, except extra-large screens,
	 * which follow the sensor (as in LockActivity).
	 */
	public void setOrientation() {
		if (getDeviceType() != Constants.DeviceType.XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// UNSPECIFIED lets the system pick the orientation, which follows the device's
			// rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Null when the track is in no genre (streams never are).
	 */
	public String getGenreForTrack(Track track) {
		if (mSongsGenresMap == null) {
			// Loaded on first use and then kept for the life of the activity, so later library
			// changes are not picked up.
			mSongsGenresMap = mMusicLibrary.getSongsGenresMap();
		}
		return mSongsGenresMap.get(track.getId());
	}

	/**
	 * Fills in each genre's album and song counts.
	 */
	public void populateGenreAlbumsSongsData(List<Genre> genres) {
		for (Genre genre : genres) {
			// Each genre costs two library queries, and the lists are built only to take their
			// sizes.
			genre.setNumAlbums(mMusicLibrary.getAllAlbumsForGenre(genre.getId()).size());
			genre.setNumTracks(mMusicLibrary.getAllSongsForGenre(genre.getId()).size());
		}
	}

	public void setNumAlbums(int numAlbums) {
		mNumAlbums = numAlbums;
	}

	public void setNumSongs(int numSongs) {
		mNumSongs = numSongs;
	}
}
