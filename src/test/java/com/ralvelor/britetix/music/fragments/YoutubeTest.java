/*
 * Robolectric tests that drive MainActivity through its streaming-bookmark screens (the list, the
 * in-app browser, the video player and the download path) against a YoutubeServer that serves a
 * per-test copy of the catalogue. Each test seeds bookmarks into the database and the .yt folder
 * with bookmark, then starts the activity, clicks views and runs the main looper, and checks which
 * fragment is shown, the stored rows, the files and the toasts. Extraction and downloads answer
 * from other threads, so waitFor alternates real sleeps with advances of the looper clock until a
 * condition holds. setUp must start the host and server before any test calls start, and bookmarks
 * meant to be there at launch are added before start.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.YoutubeServer;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.util.Downloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The YouTube screens, run from MainActivity against stubs/host/.../YoutubeServer. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

	/**
	 * Video ids used as the watch-page parameter and as the file names <id>.mp4 and <id>.jpg, both
	 * in the catalogue and in .yt; bookmark and assertFresh read the catalogue files for these
	 * ids.
	 */
	private static final String A = "Qm4rT7xLp0A", B = "Zk9dW2vNs3B", C = "Hy6uE1cJf8C";

	/**
	 * Holds the catalogue copy and a side place for files moved out of it, so each test starts
	 * from the default files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tests delete, rename and rewrite files here to make the server's downloads fail or succeed
	 * again.
	 */
	private File catalogue;
	private YoutubeServer server;
	private DatabaseAdapter db;
	private MediaPlayerService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Every MediaPlayer Robolectric creates, in creation order; the video test takes the first one
	 * created after a mark as the video player's.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// The media service comes up first, from a two-album listing; tests read its playlist,
		// current track and position.
		service = AppHost.start(new File("src/test/resources/two_albums.tsv"));
		catalogue = tmp.newFolder("youtube");
		// Each file is copied, so changes in one test never reach the default catalogue or the
		// next test.
		for (File f : YoutubeServer.DEFAULT_CATALOGUE.listFiles()) {
			Files.copy(f.toPath(), new File(catalogue, f.getName()).toPath());
		}
		server = YoutubeServer.start(catalogue);
		// The host's part: MediaPlayer plays any downloaded file, for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records each new player in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The test's own adapter on the same application: it seeds bookmarks before start and
		// checks what the screens stored.
		db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		// Ends what setUp started: the server here, the adapter on the next line.
		server.stop();
		db.close();
	}

	@Test
	public void topPanelOpensTheBookmarksAfterTheDataWarning() throws Exception {
		// Both bookmarks are fresh (zero days old) and have their files in .yt.
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 0, true);
		start();
		click(R.id.top_menu_btn);
		click(R.id.top_youtube_btn);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		((CheckBox) warning.findViewById(R.id.do_not_display_check)).setChecked(true);
		// OK with the box ticked; the album click below must not show a new warning.
		warning.findViewById(R.id.ok_btn).performClick();
		idle();
		ListView list = list();
		assertEquals(2, list.getCount());
		assertEquals("Harbour Lights", row(list, 0, R.id.row_title));
		assertEquals("Paper Boats", row(list, 1, R.id.row_title));
		// A fresh bookmark whose files are in place shows no status on its row.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.row_status).getVisibility());
		assertEquals("2 Bookmarks", text(R.id.info_txt));

		// Back on the albums, the YouTube album opens the list too, without the warning now.
		activity.onBackPressed();
		idle();
		// The album grid is the first child of grid_holder.
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.grid_holder)).getChildAt(0);
		int youtube = 0;
		// Scans the albums in order for the first one that reports isStreaming.
		while (!((Album) grid.getAdapter().getItem(youtube)).isStreaming()) {
			youtube++;
		}
		grid.performItemClick(null, youtube, grid.getItemIdAtPosition(youtube));
		idle();
		// The same latest dialog means no new warning was created, so the ticked box is
		// remembered.
		assertSame(warning, ShadowDialog.getLatestDialog());
		assertTrue(shown() instanceof YoutubeListFragment);
		click(R.id.launch_btn);
		assertTrue(shown() instanceof YoutubeBrowserFragment);
	}

	@Test
	public void browserBookmarksAWatchPageAndDownloadsIt() throws Exception {
		start();
		openList();
		click(R.id.launch_btn);
		WebView web = (WebView) activity.findViewById(R.id.webview);
		// The browser opens on the mobile home page.
		assertEquals("http://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
		// Leaving the app and coming back resumes the page.
		controller.pause().resume();
		// The shadow records that onResume reached the WebView.
		assertTrue(shadowOf(web).wasOnResumeCalled());

		boolean[] hidden = { false };
		// Enters fullscreen video with a plain View and a callback that marks hidden, as the
		// page's player would.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
		// In fullscreen the main content layout is removed and the screen turns landscape.
		assertNull(activity.findViewById(R.id.main_content_layout));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Back leaves fullscreen first: the callback runs, the layout returns and portrait is
		// restored.
		activity.onBackPressed();
		assertTrue(hidden[0]);
		assertNotNull(activity.findViewById(R.id.main_content_layout));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// A resource of the page names another video: the bookmark is the page's.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.youtube.com/watch?v=" + A);
		// A related-video resource loaded after the page must not replace the page's id.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://m.youtube.com/watch?v=" + B + "&feature=related");
		click(R.id.add_bookmark_btn);
		// The dialog appears only after extraction answers on another thread.
		Dialog dialog = waitForDialog();
		// Artist and title are filled in from what the server returns for this video.
		assertEquals("North Wind", ((EditText) dialog.findViewById(R.id.artist_txt)).getText().toString());
		assertEquals("Harbour Lights", ((EditText) dialog.findViewById(R.id.title_txt)).getText().toString());
		((EditText) dialog.findViewById(R.id.title_txt)).setText("Harbour Lights (live)");
		// OK stores the edited title and starts the media download.
		dialog.findViewById(R.id.ok_txt).performClick();
		// Waits for the download of A to succeed and the list to be back.
		waitFor(() -> downloaded(A) && shown() instanceof YoutubeListFragment);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());

		StreamBookmark stored = db.getBookmark(A);
		assertEquals("Harbour Lights (live)", stored.getTitle());
		assertEquals("North Wind", stored.getArtist());
		// 185 seconds comes from the server.
		assertEquals(185, stored.getDurationSeconds());
		// The server's media URL, not the "&old=1" form the bookmark helper stores.
		assertEquals("http://www.youtube.com/videoplayback?id=" + A + "&itag=18", stored.getDownloadUrl());
		// The thumbnail in .yt is byte for byte the catalogue's.
		assertArrayEquals(Files.readAllBytes(new File(catalogue, A + ".jpg").toPath()), Files.readAllBytes(yt(A + ".jpg").toPath()));
		assertEquals("Harbour Lights (live)", row(list(), 0, R.id.row_title));

		click(R.id.launch_btn);
		// The same video again: add gives a toast instead of a dialog.
		visit((WebView) activity.findViewById(R.id.webview), A);
		assertEquals("This video is already bookmarked", ShadowToast.getTextOfLatestToast());
		// Back from the browser returns to the list.
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof YoutubeListFragment);
	}

	@Test
	public void aBrowserLeftBeforeItsExtractionOrDownloadAnswersIsNotTouched() throws Exception {
		start();
		openList();
		click(R.id.launch_btn);
		WebView web = (WebView) activity.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.youtube.com/watch?v=" + A);
		// Back right after the tap on add: the extraction answers a browser that is gone.
		View progress = activity.findViewById(R.id.progress);
		// Neither the tap nor the back runs the looper, so extraction answers after the browser
		// has left.
		activity.findViewById(R.id.add_bookmark_btn).performClick();
		activity.onBackPressed();
		// The extraction's answer still ends its wait: the progress view becomes GONE.
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertTrue(shown() instanceof YoutubeListFragment);

		// A second browser for the second half: back right after OK.
		click(R.id.launch_btn);
		visit((WebView) activity.findViewById(R.id.webview), A);
		// And right after the tap on OK, before the download's answer.
		waitForDialog().findViewById(R.id.ok_txt).performClick();
		activity.onBackPressed();
		// The download still finishes and reports the toast, and the list stays shown.
		waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof YoutubeListFragment);
	}

	@Test
	public void tapPlaysTheAudioOrVideoAndDownloadsAFailedOrMissingFileAgain() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 0, true);
		// C has no files in .yt, and its title carries & and ;.
		bookmark(C, "Salt & Cedar; live", 0, false);
		new File(catalogue, C + ".mp4").renameTo(new File(tmp.getRoot(), "gone.mp4"));
		start();
		ListView list = openList();
		// A tap on B, whose files are in place, plays at once in Now Playing.
		tap(list, 1);
		assertTrue(shown() instanceof NowPlayingFragment);
		assertEquals("Paper Boats", service.getCurrentTrack().getTitle());
		// The playlist holds all three bookmarks, C included.
		assertEquals(3, service.getPlaylist().getTracks().size());
		assertTrue(service.isPlaying());

		activity.onBackPressed();
		idle();
		list = list();
		// A tap on C downloads it and fails, since the server has no file.
		tap(list, 2);
		waitFor(() -> activity.getDownload(yt(C + ".mp4").getPath()) != null
				&& activity.getDownload(yt(C + ".mp4").getPath()).isFailure());
		// One second of looper time lets the list's next status poll run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Download failed", row(list, 2, R.id.row_status));

		new File(tmp.getRoot(), "gone.mp4").renameTo(new File(catalogue, C + ".mp4"));
		// With the file back, a second tap downloads C again and the list stays shown.
		tap(list, 2);
		waitFor(() -> downloaded(C));
		assertTrue(shown() instanceof YoutubeListFragment);

		// A missing local file for B makes a tap download it again, not play.
		yt(B + ".mp4").delete();
		tap(list, 1);
		waitFor(() -> downloaded(B));
		assertTrue(shown() instanceof YoutubeListFragment);

		// After this reload, a tap on the first row opens the video player rather than Now
		// Playing.
		activity.loadYoutubeList(true, false);
		idle();
		tap(list(), 0);
		assertTrue(shown() instanceof VideoPlayerFragment);
	}

	@Test
	public void videoPlaysMutedInStepWithTheServiceAndBackGoesToAudio() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 0, true);
		start();
		tap(openList(), 0);
		// Three seconds of looper time, so the service is at least 3000 ms into the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The video player's MediaPlayer is the first one created after this count.
		int created = players.size();
		shown().getView().findViewById(R.id.youtube_play_icon).performClick();
		idle();
		assertTrue(shown() instanceof VideoPlayerFragment);
		MediaPlayer video = players.get(created);
		// Left volume 0 shows the video plays muted; the sound comes from the service.
		assertEquals(0f, shadowOf(video).getLeftVolume(), 0f);
		assertTrue(video.isPlaying() && service.isPlaying());
		assertTrue(video.getCurrentPosition() >= 3000);
		// Video and service positions agree within 50 ms.
		assertEquals(video.getCurrentPosition(), service.getCurrentPosition(), 50);

		// One control pauses both players and shows the play icon.
		click(R.id.img_btn_play_pause);
		assertFalse(video.isPlaying() || service.isPlaying());
		assertEquals(R.drawable.video_play, drawable(R.id.img_btn_play_pause));
		click(R.id.img_btn_play_pause);
		assertTrue(video.isPlaying() && service.isPlaying());

		// The effects button flips the preference and its icon follows the new value.
		boolean effects = activity.isPrefEffectsOn();
		click(R.id.img_btn_dolby);
		assertEquals(!effects, activity.isPrefEffectsOn());
		assertEquals(effects ? R.drawable.video_dolby_off : R.drawable.video_dolby_on, drawable(R.id.img_btn_dolby));

		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_bar_time);
		// Acts out a drag: start, a progress of 20000 ms within the 60000 ms MediaInfo gives every
		// file, then stop.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		seek.setProgress(20000);
		listener.onStopTrackingTouch(seek);
		idle();
		assertEquals(20000, video.getCurrentPosition(), 50);
		// The seek reaches both the video and the service.
		assertEquals(20000, service.getCurrentPosition(), 50);
		// Pause and play after the seek keep the sound where the picture is.
		click(R.id.img_btn_play_pause);
		click(R.id.img_btn_play_pause);
		assertEquals(video.getCurrentPosition(), service.getCurrentPosition(), 50);

		// The hand-over position was the first video's: next and previous start at the beginning.
		click(R.id.img_btn_next);
		// Next moves the service to Paper Boats, and the video starts from 0, not from the
		// position handed over.
		assertEquals("Paper Boats", service.getCurrentTrack().getTitle());
		assertEquals(0, video.getCurrentPosition(), 50);
		click(R.id.img_btn_prev);
		assertEquals("Harbour Lights", service.getCurrentTrack().getTitle());
		assertEquals(0, video.getCurrentPosition(), 50);
		// The equalizer opens over the video player, and back returns to it.
		click(R.id.img_btn_eq);
		assertTrue(shown() instanceof EqualizerFragment);
		activity.onBackPressed();
		idle();

		// Two more seconds of play, then the service's position before leaving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int position = service.getCurrentPosition();
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof NowPlayingFragment);
		assertTrue(service.isPlaying());
		// Back goes to Now Playing, still playing from where the video was, within 50 ms.
		assertEquals(position, service.getCurrentPosition(), 50);
	}

	@Test
	public void aVideoWhoseFileIsGoneGivesTheSoundBack() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		start();
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A known music volume of 5, checked after the video fails.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		tap(openList(), 0);
		// The file goes after the tap, so the video player is opened on a missing file.
		yt(A + ".mp4").delete();
		shown().getView().findViewById(R.id.youtube_play_icon).performClick();
		idle();
		assertTrue(shown() instanceof VideoPlayerFragment);
		// The music volume is back at 5 when the video cannot play.
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void editDeletesTheMarkedBookmarksAndClearAllDeletesEveryOne() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 0, true);
		bookmark(C, "Salt & Cedar; live", 0, true);
		start();
		// Plays A and goes back, so a track is loaded when the bookmarks are deleted.
		tap(openList(), 0);
		activity.onBackPressed();
		idle();
		click(R.id.edit_btn);
		ListView edit = (ListView) activity.findViewById(R.id.listView);
		// Marks the second row (B) for deletion.
		edit.getAdapter().getView(1, null, edit).findViewById(R.id.delete_bookmark).performClick();
		// The count updates before Done.
		assertEquals("2 Bookmarks", text(R.id.infoTxt));
		// Done commits: B's row and files go, A's stay, and the loaded track is unloaded.
		click(R.id.doneBtn);
		assertEquals(2, db.getAllBookmarks().size());
		assertNull(db.getBookmark(B));
		assertFalse(yt(B + ".mp4").exists() || yt(B + ".jpg").exists());
		assertTrue(yt(A + ".mp4").exists());
		assertFalse(service.trackLoaded());
		assertEquals(2, list().getCount());

		// Playing again, then coming back to the app: the mini player shows what plays.
		tap(list(), 0);
		// Ends this activity completely; the next start builds a new one while the service keeps
		// playing.
		controller.pause().stop().destroy();
		start();
		// The new activity shows the mini player for the track that plays.
		assertNotNull(miniPlayer());
		openList();
		click(R.id.clear_btn);
		// Clear asks first; yes deletes every bookmark.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		idle();
		assertEquals(0, db.getAllBookmarks().size());
		// Samples one media file and one thumbnail from two bookmarks.
		assertFalse(yt(A + ".mp4").exists() || yt(C + ".jpg").exists());
		assertFalse(service.trackLoaded());
		assertNull(miniPlayer());
		assertEquals(0, list().getCount());
		// An empty list shows the warning layer.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_layer).getVisibility());
	}

	@Test
	public void staleBookmarkIsExtractedAndDownloadedAgainBeforeItPlays() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		// 31 days old: these bookmarks are stale and get a one-byte media file.
		bookmark(B, "Paper Boats", 31, true);
		bookmark(C, "Salt & Cedar; live", 31, true);
		// Stale bookmarks are left out of the tracks; only A is counted.
		assertEquals(1, db.getAllBookmarksAsTracks().size());
		start();
		activity.loadYoutubeList(true, false);
		idle();
		tap(list(), 0);
		// Next reaches stale B: it is extracted and downloaded again before play, with play
		// disabled meanwhile.
		click(R.id.img_btn_next);
		waitFor(() -> activity.findViewById(R.id.img_btn_play_pause).isEnabled());
		// The download progress view is hidden once the refresh is done.
		assertEquals(View.GONE, activity.findViewById(R.id.download_progress_view).getVisibility());
		assertEquals("Paper Boats", service.getCurrentTrack().getTitle());
		assertTrue(service.isPlaying());
		assertFresh(B);

		// Two backs leave the player screens; openList then returns to the list.
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		openList();
		// A re-download that fails leaves the bookmark stale, out of the tracks; a second tap
		// downloads it again.
		File media = new File(catalogue, C + ".mp4");
		byte[] bytes = Files.readAllBytes(media.toPath());
		media.delete();
		// A tap on stale C downloads it and fails.
		tap(list(), 2);
		String path = yt(C + ".mp4").getPath();
		waitFor(() -> activity.getDownload(path) != null && activity.getDownload(path).isFailure());
		idle();
		// C stays stale and out of the tracks, so only A and B are counted.
		assertTrue(db.getBookmark(C).needsRefresh());
		assertEquals(2, db.getAllBookmarksAsTracks().size());
		Files.write(media.toPath(), bytes);
		// A second tap downloads C again, now with the file in the catalogue.
		tap(list(), 2);
		waitFor(() -> downloaded(C) && list().getAdapter().getCount() == 3);
		// The list's next poll finds the download over and reads the refreshed bookmark. Under
		// load the downloader's own answer to the list can come after the download's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Waits until the list's row for C is the refreshed bookmark.
		waitFor(() -> !((StreamBookmark) list().getAdapter().getItem(2)).needsRefresh());
		assertTrue(shown() instanceof YoutubeListFragment);
		assertFresh(C);
		// Now fresh, C plays on a tap.
		tap(list(), 2);
		assertTrue(shown() instanceof NowPlayingFragment);
		assertEquals("Salt & Cedar; live", service.getCurrentTrack().getTitle());
		// All three bookmarks are tracks again.
		assertEquals(3, db.getAllBookmarksAsTracks().size());
	}

	@Test
	public void aRefreshThatFailsInTheVideoPlayerEndsItsWait() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 31, true);
		// B is stale and the server cannot serve its file, so its refresh fails.
		new File(catalogue, B + ".mp4").delete();
		start();
		activity.loadYoutubeList(true, false);
		idle();
		// After the reload, a tap on A opens the video player; next then refreshes B there.
		tap(list(), 0);
		click(R.id.img_btn_next);
		String path = yt(B + ".mp4").getPath();
		waitFor(() -> activity.getDownload(path) != null && activity.getDownload(path).isFailure());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The failed refresh ends the wait: progress hidden, a toast, and play left disabled.
		assertEquals(View.GONE, activity.findViewById(R.id.download_progress_view).getVisibility());
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.img_btn_play_pause).isEnabled());
	}

	@Test
	public void aVideoPlayerLeftDuringARefreshPlaysNothingWhenItEnds() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		bookmark(B, "Paper Boats", 31, true);
		start();
		activity.loadYoutubeList(true, false);
		idle();
		tap(list(), 0);
		// Back right after next: Paper Boats' refresh ends after the player is gone.
		activity.findViewById(R.id.img_btn_next).performClick();
		activity.onBackPressed();
		waitFor(() -> downloaded(B));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shown() instanceof YoutubeListFragment);
		// The refresh still completes and stores B, but nothing starts playing.
		assertFalse(service.isPlaying());
		assertFresh(B);
	}

	@Test
	public void startDeletesTheFilesInYtThatNoBookmarkNames() throws Exception {
		bookmark(A, "Harbour Lights", 0, true);
		// Files in .yt that no bookmark names.
		Files.write(yt("Old0000000x.mp4").toPath(), new byte[] { 1 });
		Files.write(yt("Old0000000x.jpg").toPath(), new byte[] { 2 });
		// .nomedia must survive the cleanup though no bookmark names it.
		Files.write(yt(".nomedia").toPath(), new byte[0]);
		start();
		// The cleanup finishes after start returns, hence the wait.
		waitFor(() -> !yt("Old0000000x.mp4").exists() && !yt("Old0000000x.jpg").exists());
		assertTrue(yt(A + ".mp4").exists() && yt(A + ".jpg").exists() && yt(".nomedia").exists());
	}

	@Test
	public void failuresTakeTheCodesOwnFailurePaths() throws Exception {
		start();
		openList();
		click(R.id.launch_btn);
		// An id the catalogue does not have: extraction fails and no bookmark is stored.
		visit((WebView) activity.findViewById(R.id.webview), "Xx0000000zz");
		waitFor(() -> "Unable to add a bookmark for this video".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, db.getAllBookmarks().size());

		// Nothing listens on port 81: the connection fails and the download is over, failed.
		String path = yt("Refused0000.mp4").getPath();
		// Calls the Downloader directly, with the activity as the one that records the download's
		// outcome.
		new Downloader("http://www.youtube.com:81/videoplayback?id=x", path, activity)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor(() -> activity.getDownload(path).isFailure());
	}

	// ---- helpers ----

	private void start() {
		// setup takes the new activity through create, start and resume, and makes it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** From the top panel, past the data warning. */
	private ListView openList() {
		click(R.id.top_menu_btn);
		click(R.id.top_youtube_btn);
		Dialog warning = ShadowDialog.getLatestDialog();
		// The warning shows only until its box has been ticked once; otherwise the list opens
		// directly.
		if (warning != null && warning.isShowing()) {
			warning.findViewById(R.id.ok_btn).performClick();
			idle();
		}
		return list();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	private Fragment shown() {
		// The main screen is the fragment in fragment_container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private Fragment miniPlayer() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.mini_player_container);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void tap(ListView list, int pos) {
		// Builds the row's view fresh and clicks it as the ListView's item click.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		idle();
	}

	/** Plays the page's part: the WebView reports a watch page loaded, and the user adds it. */
	private void visit(WebView web, String id) {
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.youtube.com/watch?v=" + id);
		click(R.id.add_bookmark_btn);
	}

	private Dialog waitForDialog() throws InterruptedException {
		// Both checks are needed: the latest dialog may be an earlier one, already dismissed.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private int drawable(int id) {
		// The resource id the shown drawable was created from, used to tell the icons apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void idle() {
		// Runs what is due on the main looper now, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background tasks run until done holds, for at most ten seconds. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of a 50 ms real sleep plus 100 ms of looper time: about ten seconds of real
		// time and twenty seconds on the looper clock.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	private static File yt(String name) {
		// The .yt folder in the application's files directory, created on each call if needed.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".yt");
		dir.mkdirs();
		return new File(dir, name);
	}

	private boolean downloaded(String id) {
		String path = yt(id + ".mp4").getPath();
		// No download is recorded for a path until one starts, hence the null check.
		return activity.getDownload(path) != null && activity.getDownload(path).isSuccess();
	}

	/** A bookmark stored earlier, refreshed days ago, with its files in .yt or not. */
	private void bookmark(String id, String title, int daysOld, boolean withFiles) throws Exception {
		StreamBookmark b = new StreamBookmark("Someone", title, id);
		b.setDurationSeconds(100);
		b.setDownloadUrl("http://www.youtube.com/videoplayback?id=" + id + "&old=1");
		// The L keeps the product long: 31 days is 2,678,400,000 ms, beyond the int range.
		b.setRefreshDate(new Date(System.currentTimeMillis() - daysOld * 86400000L));
		db.addBookmark(b);
		if (withFiles) {
			// Stale bookmarks get a one-byte placeholder, so a refresh must replace it; fresh ones
			// get the catalogue's media.
			Files.write(yt(id + ".mp4").toPath(), daysOld > 0 ? new byte[] { 0 } : Files.readAllBytes(new File(catalogue, id + ".mp4").toPath()));
			Files.copy(new File(catalogue, id + ".jpg").toPath(), yt(id + ".jpg").toPath());
		}
	}

	/** Stored again with the server's media URL and a new date, and listed among the tracks. */
	private void assertFresh(String id) throws Exception {
		StreamBookmark b = db.getBookmark(id);
		// A refresh stores the server's itag=18 URL in place of the "&old=1" one.
		assertEquals("http://www.youtube.com/videoplayback?id=" + id + "&itag=18", b.getDownloadUrl());
		// Refreshed within the last minute.
		assertTrue(System.currentTimeMillis() - b.getRefreshDate().getTime() < 60000);
		assertArrayEquals(Files.readAllBytes(new File(catalogue, id + ".mp4").toPath()), Files.readAllBytes(yt(id + ".mp4").toPath()));
		boolean listed = false;
		for (Track t : db.getAllBookmarksAsTracks()) {
			// Any track whose bookmark has this id counts as listed.
			listed |= t.getBookmark().getNativeId().equals(id);
		}
		assertTrue(listed);
	}
}
