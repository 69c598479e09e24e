/*
 * Drives the whole app under Robolectric. AppHost starts MediaPlayerService over a catalogue file,
 * MainActivity is built on top, and each test acts through views, broadcasts, audio focus
 * callbacks or preferences, then reads the service and the screens. AsyncTasks wait on a paused
 * executor, so nothing loaded in the background reaches the UI until settle() runs it and drains
 * the main looper; every action helper ends with settle() for that reason. Playback time advances
 * only when playFor() moves the main looper's clock.
 */
package com.ralvelor.britetix.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants.LoopMode;
import com.ralvelor.britetix.music.Constants.ShuffleMode;
import com.ralvelor.britetix.music.activities.LockActivity;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.fragments.NowPlayingFragment;
import com.ralvelor.britetix.music.fragments.SongsFragment;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.MediaStoreProvider;
import com.ralvelor.britetix.music.model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Playback from the start: the songs list holds Door, Gull and Pier (by title); Cold Coast (Gull,
 * Pier and a WMA track) has a cover, Quiet Rooms (Door) has none.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * The catalogue the player service starts over; the restart tests start the service again from
	 * the same file.
	 */
	private static final File CATALOGUE = new File("src/test/resources/playback.tsv");

	/** Runs AsyncTasks on a real background thread, when settle() says so. */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * The application that broadcasts go through; its shadow records the services and activities
	 * the app starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The service AppHost.start returned; the restart tests replace it.
	 */
	private MediaPlayerService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// Must happen before the app starts, so that even the first library loads wait on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		service = AppHost.start(CATALOGUE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// setup() has already taken the activity through resume, but its background loads only
		// finish here.
		settle();
	}

	private void settle() {
		// Two rounds, because a task result handled on the main thread can queue another task or
		// message that a single round would leave waiting.
		for (int i = 0; i < 2; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void playFor(long ms) {
		// Moves the main looper's clock forward by ms and runs the delayed messages that fall due
		// in that span; the shadowed media player's position follows the same clock.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		settle();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void tapItem(AdapterView<?> list, int pos) {
		// No child view is passed, and the position doubles as the row id.
		list.performItemClick(null, pos, pos);
		settle();
	}

	/** Opens the songs tab and taps the song at pos (0 Door, 1 Gull, 2 Pier). */
	private void tapSong(int pos) {
		click(activity, R.id.songs_btn);
		// The songs tab's list is found under the id albums_list.
		tapItem((AdapterView<?>) activity.findViewById(R.id.albums_list), pos);
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The colour at the middle of the cover that shows; Cold Coast's cover file is all 0x3366CC. */
	private int cover(int id) {
		// Fails when the cover is hidden, so a track without a cover has to show a fallback image
		// instead of hiding the view.
		ImageView cover = (ImageView) activity.findViewById(id);
		assertEquals(View.VISIBLE, cover.getVisibility());
		return middle(((BitmapDrawable) cover.getDrawable()).getBitmap());
	}

	private int middleOf(int resId) {
		return middle(BitmapFactory.decodeResource(activity.getResources(), resId));
	}

	private static int middle(Bitmap bitmap) {
		// Halves by integer division, so a 5x4 bitmap is read at pixel (2, 2).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private String title() {
		// Reads the title from the service rather than from a screen, for checks made while Now
		// Playing may not be showing.
		return service.getCurrentTrack().getTitle();
	}

	/** A drag of the seek bar to ms, as the user's finger does it. */
	private void drag(int seekBarId, int ms) {
		SeekBar bar = (SeekBar) activity.findViewById(seekBarId);
		// setProgress alone reports a change that did not come from the user. The touch start and
		// stop callbacks around it give the listener the same sequence a finger drag would.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		listener.onStopTrackingTouch(bar);
		settle();
	}

	private void pressMediaButton(int keyCode) {
		// Sent as an ordered broadcast, so a receiver that handles the key can abort it before
		// lower receivers see it. Only a key-down event is sent.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), null);
		settle();
	}

	private AudioManager.OnAudioFocusChangeListener focusListener() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the app's latest focus request. Tests call it directly to play the
		// system's part in changing focus.
		return shadowOf(am).getLastAudioFocusRequest().listener;
	}

	@Test
	public void aTappedSongShowsInNowPlayingWithItsDetailsAndCover() {
		// In the title-sorted list, position 1 is Gull.
		tapSong(1);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof NowPlayingFragment);
		assertTrue(service.isPlaying());
		assertEquals("Gull", text(activity, R.id.track_title));
		assertEquals("North Wind", text(activity, R.id.track_artist));
		assertEquals("Cold Coast", text(activity, R.id.track_album));
		assertEquals("Folk", text(activity, R.id.genre));
		assertEquals("Choose your headset", text(activity, R.id.headset_txt));
		// The 0xFF prefix is the opaque alpha on the cover's 0x3366CC.
		assertEquals(0xFF3366CC, cover(R.id.cover));
		// After 61 s of playback, the elapsed time shows as m:ss.
		playFor(61000);
		assertEquals("1:01", text(activity, R.id.time_complete));
		// The time left counts down from the track's length, so only the first digit of its
		// seconds is checked.
		assertTrue(text(activity, R.id.time_left).startsWith("-1:5"));

		// Door's album has no cover: the default art, not Gull's.
		click(activity, R.id.btn_prev);
		assertEquals("Door", text(activity, R.id.track_title));
		assertEquals("Pop", text(activity, R.id.genre));
		// Compared with the middle pixel of the decoded default artwork, not with a fixed colour.
		assertEquals(middleOf(R.raw.default_artwork), cover(R.id.cover));
	}

	@Test
	public void playPauseNextPreviousSeekAndCompletionFollowTheQueue() {
		tapSong(1);
		// The same button toggles each time it is pressed: first pause, then play again.
		click(activity, R.id.play_pause_btn);
		assertFalse(service.isPlaying());
		click(activity, R.id.play_pause_btn);
		assertTrue(service.isPlaying());
		click(activity, R.id.btn_next);
		assertEquals("Pier", text(activity, R.id.track_title));
		click(activity, R.id.btn_prev);
		assertEquals("Gull", text(activity, R.id.track_title));

		// Seeks 175 s into Gull, near its end; 6 s more of play runs past the end into Pier.
		drag(R.id.progress_seek, 175000);
		assertEquals(175000, service.getCurrentPosition(), 100);
		playFor(6000);
		assertEquals("Pier", text(activity, R.id.track_title));
		assertTrue(service.isPlaying());

		// Pier is the last song: play stops and the bar goes back to the start.
		playFor(200000);
		// With loop off, the end of the last track stops playback instead of wrapping round to
		// Door.
		assertFalse(service.isPlaying());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.progress_seek)).getProgress());
		assertEquals("0:00", text(activity, R.id.time_complete));
	}

	@Test
	public void loopAndShuffleAreKeptForTheServiceWithTheirToasts() {
		tapSong(1);
		click(activity, R.id.loop_btn);
		// The loop button goes from playlist repeat to song repeat, and the third press below
		// turns repeat off.
		assertEquals("Repeating the playlist", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.loop_btn);
		assertEquals("Repeating this song", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.shuffle_btn);
		// Turning shuffle on moves the playing Gull to the front and keeps all three tracks.
		Playlist queue = service.getPlaylist();
		assertEquals("Gull", queue.getTracks().get(0).getTitle());
		assertEquals(0, queue.getPosition());
		assertEquals(3, queue.getSize());

		// The next start of the service reads the modes back from the preferences.
		Intent started = shadowOf(app).getNextStartedService();
		// Built from an intent the app used to start the service, so the fresh instance can take
		// its loop and shuffle modes only from the saved preferences.
		MediaPlayerService next = Robolectric.buildService(MediaPlayerService.class, started)
				.create().startCommand(0, 1).get();
		assertEquals(LoopMode.SONG, next.getLoopMode());
		assertEquals(ShuffleMode.ON, next.getShuffleMode());

		// Shuffle off sorts the queue back and keeps playing Gull.
		click(activity, R.id.shuffle_btn);
		// The -1 default tells a stored 0 apart from a missing key.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("shuffle_mode", -1));
		// Back in title order Door, Gull, Pier, the playing Gull sits at index 1 and the cursor
		// follows it there.
		assertEquals("Gull", queue.getTracks().get(1).getTitle());
		assertEquals(1, queue.getPosition());
		click(activity, R.id.loop_btn);
		assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("loop_mode", -1));
	}

	@Test
	public void aWmaTrackOfAnAlbumGivesTheTrackError() {
		ViewGroup gridHolder = (ViewGroup) activity.findViewById(R.id.grid_holder);
		// The first album in the grid holds Pier; its tracks list shows two entries, with Pier at
		// position 1.
		tapItem((GridView) gridHolder.getChildAt(0), 0);
		AdapterView<?> tracks = (AdapterView<?>) activity.findViewById(R.id.tracks_view);
		assertEquals(2, tracks.getAdapter().getCount());
		tapItem(tracks, 1);
		assertEquals("Pier", title());

		// The album's queue holds its WMA track too, which the player may not load.
		click(activity, R.id.btn_next);
		// Moving onto the WMA track leaves the player stopped and shows the WMA message, not the
		// generic one.
		assertEquals("WMA files cannot be played", ShadowToast.getTextOfLatestToast());
		assertFalse(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsToOpenGivesTheGenericError() {
		// ShadowMediaPlayer throws this IOException when Door's path is set as the data source, so
		// opening Door fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/Amber Lane/Quiet Rooms/01 Door.mp3"),
				new IOException("unreadable"));
		tapSong(0);
		assertEquals("This song could not be played", ShadowToast.getTextOfLatestToast());
		assertFalse(service.isPlaying());
	}

	@Test
	public void aSongGoneFromTheMediaStoreGivesTheGenericErrorAndLeavesTheQueue() throws Exception {
		tapSong(1);
		// Goes back from Now Playing to the songs list while Gull keeps playing.
		activity.onBackPressed();
		settle();
		// The songs list still shows Pier, which the media store has forgotten since.
		MediaStoreProvider.install(new File("src/test/resources/empty.tsv"));
		// The catalogue was swapped under the service while the list kept its earlier rows, so
		// tapping Pier at position 2 asks for a song the store no longer has.
		tapItem((AdapterView<?>) activity.findViewById(R.id.albums_list), 2);
		// The failed tap leaves Gull current and playing, and Now Playing does not open.
		assertEquals("Gull", title());
		assertTrue(service.isPlaying());
		assertEquals("This song could not be played", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof SongsFragment);
	}

	@Test
	public void theMiniPlayerShowsAndControlsPlaybackAndRemovesItself() {
		tapSong(1);
		activity.onBackPressed();
		settle();
		assertEquals("Gull", text(activity, R.id.playerLine1));
		// The mini player shows the same cover Now Playing showed for Gull.
		assertEquals(0xFF3366CC, cover(R.id.coverArt));

		// A tap opens the full player; a track changed there shows here too.
		click(activity, R.id.coverArt);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof NowPlayingFragment);
		assertEquals("Gull", text(activity, R.id.track_title));
		click(activity, R.id.btn_next);
		activity.onBackPressed();
		settle();
		assertEquals("Pier", text(activity, R.id.playerLine1));
		click(activity, R.id.previousButton);
		assertEquals("Gull", text(activity, R.id.playerLine1));

		// Door has no cover: the fallback icon shows, not Gull's cover.
		click(activity, R.id.previousButton);
		assertEquals("Door", text(activity, R.id.playerLine1));
		// The mini player falls back to icon_folders, whereas Now Playing falls back to
		// default_artwork.
		assertEquals(middleOf(R.drawable.icon_folders), cover(R.id.coverArt));
		click(activity, R.id.nextButton);
		assertEquals("Gull", title());
		click(activity, R.id.playButton);
		assertFalse(service.isPlaying());
		click(activity, R.id.playButton);
		assertTrue(service.isPlaying());
		// 90 s shows as 1:30 in the mini player's position text.
		drag(R.id.progressSeekBar, 90000);
		assertEquals(90000, service.getCurrentPosition(), 100);
		assertEquals("1:30", text(activity, R.id.positionText));

		// The local broadcast that takes the mini player out of its container.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event_remove_fragment"));
		settle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mini_player_container));
	}

	@Test
	public void theNotificationShowsTheTrackAndBringsTheAppBack() throws Exception {
		tapSong(1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the id 1337, which the service has to post its notification under.
		Notification notification = shadowOf(nm).getNotification(1337);
		assertEquals("Britetix Sound", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text is the artist, a dash, then the title.
		assertEquals("North Wind - Gull", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Fires the tap action the way the system would; the activity start it causes is recorded
		// and checked next.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Masks off all flags except these two, so other flags on the intent do not affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				opened.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Test
	public void theLockScreenShowsWhenTheScreenTurnsOffDuringPlayback() {
		tapSong(1);
		// While music is playing, the screen turning off makes the service start LockActivity.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());

		// Built from the recorded intent, the way the system would launch it.
		LockActivity lock = Robolectric.buildActivity(LockActivity.class, started).setup().get();
		settle();
		assertEquals("Gull", text(lock, R.id.title));
		assertEquals("North Wind", text(lock, R.id.artist));
		click(lock, R.id.lock_next);
		assertEquals("Pier", text(lock, R.id.title));
		click(lock, R.id.lock_previous);
		assertEquals("Gull", title());
		click(lock, R.id.lock_playpause);
		assertFalse(service.isPlaying());
		click(lock, R.id.lock_unlock);
		assertTrue(lock.isFinishing());

		// Paused, the screen turns off without it.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		// getNextStartedActivity already took the first launch, so null here means there was no
		// second launch.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void mediaButtonsReachTheServiceWhileItHoldsAudioFocus() {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(
				new ComponentName(app, RemoteControlReceiver.class));
		// With FLAG_NO_CREATE the call returns null unless a matching PendingIntent already
		// exists. A non-null result therefore shows the app registered RemoteControlReceiver for
		// media buttons before any song was tapped.
		assertNotNull("registered for media buttons", PendingIntent.getBroadcast(app, 0, button,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		// Another player's receiver, below this one: it gets only the presses the app leaves.
		int[] passedOn = { 0 };
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Counts each press that the app's receiver let through.
				passedOn[0]++;
			}
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		tapSong(1);

		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(service.isPlaying());
		// The headset hook key toggles play and pause, just as the play/pause key does.
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(service.isPlaying());
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Pier", text(activity, R.id.track_title));
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Gull", text(activity, R.id.track_title));
		// While the app holds audio focus, every press is consumed before it reaches the other
		// receiver.
		assertEquals(0, passedOn[0]);

		// After a permanent loss of focus, the app leaves the presses alone: the service stays
		// paused on Gull and both presses reach the other receiver.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		settle();
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(service.isPlaying());
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Gull", title());
		assertEquals(2, passedOn[0]);
	}

	@Test
	public void theQueueComesBackPausedAfterARestart() throws Exception {
		tapSong(2);
		// Destroys the activity and then the service, so only what they saved carries into the
		// next start.
		controller.pause().stop().destroy();
		service.onDestroy();

		service = AppHost.start(CATALOGUE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals("Pier", text(activity, R.id.playerLine1));
		// The restored queue holds all three songs with the cursor on Pier, but it does not start
		// playing by itself.
		assertEquals(2, service.getPlaylist().getPosition());
		assertEquals(3, service.getPlaylist().getSize());
		assertFalse(service.isPlaying());
		click(activity, R.id.playButton);
		assertTrue(service.isPlaying());
		assertEquals("Pier", title());
	}

	@Test
	public void aSavedQueueWithAGoneTrackComesBackAtItsSavedSong() throws Exception {
		controller.pause().stop().destroy();
		service.onDestroy();
		// Door, a gone id, Pier at slot 2: the queue comes back as Door, Pier at Pier.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist", "4,9,2,2").commit();
		service = AppHost.start(CATALOGUE);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// Dropping the gone id moves Pier from slot 2 to slot 1, yet the restore still lands on
		// Pier.
		assertEquals("Pier", title());
		assertEquals(2, service.getPlaylist().getSize());
	}

	@Test
	public void audioFocusPausesAndResumesAndVolumeKeysReachNowPlaying() {
		tapSong(1);
		// A transient loss pauses, and the matching gain resumes what that loss paused.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		settle();
		assertFalse(service.isPlaying());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		settle();
		assertTrue(service.isPlaying());

		// A pause of the user's own stays through the loss and the gain.
		click(activity, R.id.play_pause_btn);
		// The duck loss and the gain arrive back to back before settle, and the gain still must
		// not resume.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		settle();
		assertFalse(service.isPlaying());

		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Set below the maximum so one step up has room; the value read back is the base for the
		// checks that follow.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Sent through the activity's key dispatch; a rise of one step shows the screen turned the
		// key into a volume change.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void withoutStorageTheAppSaysSoAndCloses() throws Exception {
		// As on a device, the service is created once MainActivity (listening already) binds it.
		controller.pause().stop().destroy();
		// Installs the catalogue directly, without AppHost, because this test builds the service
		// itself.
		MediaStoreProvider.install(CATALOGUE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ServiceController<MediaPlayerService> noStorage = Robolectric.buildService(MediaPlayerService.class);
		// Makes a bindService call for MediaPlayerService receive this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlayerService.class), noStorage.get().onBind(null));
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
		noStorage.create();
		start.start().resume().visible();
		settle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.no_storage_msg),
				((TextView) dialog.findViewById(R.id.msg_txt)).getText().toString());
		// Pressing OK on the dialog closes the app.
		dialog.findViewById(R.id.ok_btn).performClick();
		assertTrue(start.get().isFinishing());
	}

	@Test
	public void nextAfterTheRemoteServicesStopBuildsANewPlayer() {
		tapSong(1);
		// What BritetixSoundRemoteService does on a client's stop command.
		service.stopPlayback();
		// next must still move along the queue and play, even though the player was stopped.
		click(activity, R.id.btn_next);
		assertEquals("Pier", text(activity, R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void loopAllWrapsTheQueueAndLoopSongRepeatsTheTrack() {
		tapSong(2);
		// One press sets playlist repeat.
		click(activity, R.id.loop_btn);
		// 201 s runs past the end of Pier, the last track, so the queue wraps round to Door.
		playFor(201000);
		assertEquals("Door", text(activity, R.id.track_title));
		// While the playlist repeats, previous from the first track wraps back to Pier.
		click(activity, R.id.btn_prev);
		assertEquals("Pier", title());

		click(activity, R.id.loop_btn);
		// With song repeat on, the same 201 s ends Pier and starts it again.
		playFor(201000);
		assertEquals("Pier", title());
		assertTrue(service.isPlaying());
	}
}
