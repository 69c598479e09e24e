/*
 * Drives the playlist screens of a fully set-up MainActivity through taps, typing and touch drags,
 * then checks both what the lists show and what the library and database stored. Each test starts
 * from a new host and activity with the same fixture: playlists Road (two library tracks around
 * the bookmark Wave) and Trip (empty). Screens are reached only through clicks, and every click or
 * typed text is followed by a short looper run so the next fragment and its list rows exist before
 * they are read. Lists are read by asking their adapters for fresh row views, and stored playlists
 * by merging library tracks with bookmarks sorted by play order.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;
import com.ralvelor.britetix.music.service.MusicLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The playlist jobs, each from the start over playlists.tsv (Gull 1, Pier 2, Door 3, Dune 4). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	/**
	 * The running player service from AppHost.start; tests read its current track, playing state
	 * and queue size after taps.
	 */
	private MediaPlayerService service;
	/**
	 * Kept so a test can pause, save and destroy the first activity and rebuild a new one from the
	 * saved state.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * A second library over the activity, used only to read and seed data; bookmarks are kept by
	 * the database adapter and library tracks by the library, so stored() must ask both.
	 */
	private MusicLibrary lib;
	private DatabaseAdapter db;
	/** "Road": Pier, the bookmark Wave, Gull in that play order; "Trip": empty. */
	private long road, trip;

	/**
	 * Runs before every test, so each test starts with the same two playlists and one bookmark.
	 */
	@Before
	public void start() throws Exception {
		service = AppHost.start(new File("src/test/resources/playlists.tsv"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		lib = new MusicLibrary(activity);
		db = activity.getDataAdapter();
		StreamBookmark wave = new StreamBookmark("Sea Band", "Wave", "w1");
		// 100 seconds here matches the 100000 ms media info registered below.
		wave.setDurationSeconds(100);
		// The id from the insert is set back on the bookmark so the track built from it below
		// refers to the stored row.
		wave.setId(db.addBookmark(wave));
		// Registers the bookmark's file with the shadow media player so it can be prepared when
		// the queue reaches it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StorageManager.getInstance().getBookmarkPath(wave)),
				new ShadowMediaPlayer.MediaInfo(100000, 0));
		road = lib.createPlaylist("Road");
		trip = lib.createPlaylist("Trip");
		Playlist p = new Playlist(road, "Road");
		// Library tracks 2 and 1 wrap the bookmark, giving the play order Pier, Wave, Gull.
		p.setTracks(new ArrayList<>(Arrays.asList(lib.getTrackById(2), StreamBookmark.asTrack(wave), lib.getTrackById(1))));
		// The library stores the two library tracks; the next line stores the bookmark, which the
		// library alone would not keep.
		lib.clearAndUpdatePlaylist(p);
		db.addBookmarksToPlaylist(p);
	}

	/**
	 * Rows read "name count"; Road counts its bookmark, so it shows 3 songs, and the row of Road
	 * is index 2, which opens it.
	 */
	@Test
	public void playlistsScreenListsEachPlaylistWithItsCountAndOpensOne() {
		openPlaylists();
		assertEquals(Arrays.asList("Favourites 0 songs", "Now Playing 0 songs", "Road 3 songs", "Trip 0 songs",
				"YouTube 1 song"), rows(R.id.listView));
		tapRow(R.id.listView, 2);
		assertTrue(screen() instanceof PlaylistFragment);
		assertEquals("Road", text(R.id.titleTxt));
	}

	@Test
	public void createRefusesATakenNameAndAnEmptyOneThenCreates() {
		openPlaylists();
		// Checks the three outcomes of the create dialog in turn: a name already taken, an empty
		// name, then a new one.
		click(R.id.createBtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// "road" is refused against the stored "Road", so the name check ignores case.
		type(dialog, R.id.editTxt, "road");
		dialog.findViewById(R.id.create).performClick();
		assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		// An empty name shows no toast and leaves the dialog open with still five rows.
		type(dialog, R.id.editTxt, "");
		dialog.findViewById(R.id.create).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(5, rows(R.id.listView).size());
		type(dialog, R.id.editTxt, "Coast");
		dialog.findViewById(R.id.create).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The new playlist shows at row 1, between the first row and Now Playing.
		assertEquals("Coast 0 songs", rows(R.id.listView).get(1));
	}

	/**
	 * The total of 0:08:00 is 480 seconds over all three rows, the bookmark's 100 seconds
	 * included.
	 */
	@Test
	public void playlistShowsItsTracksInPlayOrderAndPlaysFromTheOneTapped() {
		openRoad();
		assertEquals(Arrays.asList("Pier", "Wave", "Gull"), titles(R.id.listView));
		assertEquals("3 songs", text(R.id.infoTxt));
		assertEquals("0:08:00", text(R.id.small_infoTxt));
		// Row 2 is Gull, so playback starts there and the now playing screen opens.
		tapRow(R.id.listView, 2);
		assertTrue(screen() instanceof NowPlayingFragment);
		assertEquals("Gull", service.getCurrentTrack().getTitle());
		openPlaylists();
		// Row 1 is Now Playing; it lists all three tracks of Road, not just from Gull on, so the
		// whole playlist was queued.
		tapRow(R.id.listView, 1);
		assertEquals(Arrays.asList("Pier", "Wave", "Gull"), titles(R.id.listView));
	}

	@Test
	public void clearAndDeleteAStoredPlaylistAndClearNowPlaying() {
		// A one-slot array, because the anonymous receiver can only change state held by a final
		// reference.
		final int[] cleared = { 0 };
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cleared[0]++;
			}
		}, new IntentFilter("playlist_cleared"));
		openRoad();
		// Starts playback from Pier so the queue is not empty when it is cleared at the end.
		tapRow(R.id.listView, 0);
		openRoad();
		confirm(R.id.clear);
		assertEquals(activity.getString(R.string.playlist_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(screen() instanceof PlaylistsFragment);
		// After clearing, Road stays listed at row 2 with no songs, and the bookmark is gone from
		// the database as well.
		assertEquals("Road 0 songs", rows(R.id.listView).get(2));
		assertEquals(0, db.getAllBookmarksAsTracksFromPlaylist(road).size());
		tapRow(R.id.listView, 2);
		// Row 2 is Road again; deleting it removes the row entirely.
		confirm(R.id.delete);
		assertEquals(Arrays.asList("Favourites", "Now Playing", "Trip", "YouTube"), names(R.id.listView));
		// Row 1 is Now Playing, still playing from the tap earlier in this test.
		tapRow(R.id.listView, 1);
		assertTrue(service.isPlaying());
		confirm(R.id.clear);
		assertEquals(0, service.getPlaylist().getSize());
		// Only one broadcast since registration, so clearing Road sent none and clearing the queue
		// sent exactly one.
		assertEquals(1, cleared[0]);
		// The mini player of the song cleared away is gone, and nothing ticks on the empty queue.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mini_player_container));
		assertEquals("Now Playing 0 songs", rows(R.id.listView).get(1));
	}

	@Test
	public void saveAsReplacesAPlaylistOrMakesANewOneKeepingTheBookmark() {
		openRoad();
		click(R.id.saveAs);
		Dialog saveAs = ShadowDialog.getLatestDialog();
		ListView list = (ListView) saveAs.findViewById(R.id.save_as_playlist_list);
		assertEquals("Trip", ((Playlist) list.getAdapter().getItem(2)).getName());
		// Tapping Trip copies Road into it, bookmark included, and closes the dialog.
		tapRow(list, 2);
		assertFalse(saveAs.isShowing());
		assertEquals(Arrays.asList("Pier", "Wave", "Gull"), stored(trip));
		click(R.id.saveAs);
		saveAs = ShadowDialog.getLatestDialog();
		// Row 0 asks for a name instead of saving directly.
		tapRow((ListView) saveAs.findViewById(R.id.save_as_playlist_list), 0);
		Dialog name = ShadowDialog.getLatestDialog();
		type(name, R.id.editTxt, "Copy");
		name.findViewById(R.id.create).performClick();
		assertFalse(saveAs.isShowing());
		// The first entry of getAllPlaylists(false, false) is read as the new "Copy".
		assertEquals(Arrays.asList("Pier", "Wave", "Gull"), stored(lib.getAllPlaylists(false, false).get(0).getId()));
	}

	@Test
	public void editReordersRemovesRenamesAndSaves() {
		openRoad();
		click(R.id.edit);
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		// Drags the third row (Gull) onto the first, shifting Pier and Wave down.
		drag(list, 2, 0);
		assertEquals(Arrays.asList("Gull", "Pier", "Wave"), titles(R.id.list_view));
		// Row 1 is now Pier; its remove button takes it off the edited list.
		list.getChildAt(1).findViewById(R.id.remove_from_playlist).performClick();
		// Gives the list 400 ms of looper time before it is expected to show the removal.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("Gull", "Wave"), titles(R.id.list_view));
		click(R.id.rename_btn);
		Dialog rename = ShadowDialog.getLatestDialog();
		type(rename, R.id.edit_txt, "Coast Road");
		rename.findViewById(R.id.rename_btn).performClick();
		// Nothing is stored until save: the order, the removal and the new name are all written
		// here.
		click(R.id.save_btn);
		assertTrue(screen() instanceof PlaylistFragment);
		assertEquals(Arrays.asList("Gull", "Wave"), titles(R.id.listView));
		assertEquals(Arrays.asList("Gull", "Wave"), stored(road));
		// Only Gull remains in the library's part of Road, since Wave is a bookmark kept by the
		// database.
		assertEquals(Arrays.asList("Gull"), titlesOf(lib.getAllTracksByPlaylist(road)));
		// The renamed Road is the first entry of getAllPlaylists(false, false).
		assertEquals("Coast Road", lib.getAllPlaylists(false, false).get(0).getName());
	}

	@Test
	public void editingNowPlayingShowsTheQueue() {
		openRoad();
		// Playing from Road fills the queue with its three tracks.
		tapRow(R.id.listView, 0);
		// With -999 the editor shows the play queue, as the assertion below checks.
		activity.loadEditPlaylist(-999L);
		idle();
		assertEquals(Arrays.asList("Pier", "Wave", "Gull"), titles(R.id.list_view));
	}

	@Test
	public void addSongsShowsMembersFiltersAddsAllTicksAndSavesBackToTheEditor() {
		openRoad();
		click(R.id.edit);
		click(R.id.add_btn);
		assertTrue(screen() instanceof AddSongsToPlaylistFragment);
		// Songs already in Road, bookmark included, are ticked; Door and Dune are not.
		assertEquals(Arrays.asList("Door -", "Dune -", "Gull +", "Pier +", "Wave +"), picks());
		// "d" keeps only Door and Dune, whose only d is uppercase, so the search ignores case.
		type(activity.getWindow().getDecorView(), R.id.searchEditText, "d");
		assertEquals(Arrays.asList("Door -", "Dune -"), picks());
		click(R.id.add_all);
		assertEquals(Arrays.asList("Door +", "Dune +"), picks());
		// Row 0 is the add-all row, so row 2 is Dune, and tapping it unticks it.
		tapRow(R.id.list_content, 2);
		assertEquals(Arrays.asList("Door +", "Dune -"), picks());
		click(R.id.save);
		assertTrue(screen() instanceof EditPlaylistFragment);
		// Door is appended after the existing tracks, but only in the editor until save_btn is
		// pressed.
		assertEquals(Arrays.asList("Pier", "Wave", "Gull", "Door"), titles(R.id.list_view));
		click(R.id.save_btn);
		assertEquals(Arrays.asList("Pier", "Wave", "Gull", "Door"), stored(road));
	}

	@Test
	public void addSongsComesBackForItsPlaylistAfterTheProcessWasGone() {
		openRoad();
		click(R.id.edit);
		click(R.id.add_btn);
		Bundle saved = new Bundle();
		// Saves state and destroys the activity, as Android does when the process goes; the new
		// activity is built from that bundle alone.
		controller.pause().saveInstanceState(saved).stop().destroy();
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		idle();
		// The restored screen still knows it adds to Road and which songs are ticked.
		assertEquals(activity.getString(R.string.adding_songs_to) + "\"Road\"", text(R.id.artist_txt));
		assertEquals(Arrays.asList("Door -", "Dune -", "Gull +", "Pier +", "Wave +"), picks());
		// Row 1 (Door, after the add-all row) is ticked and saved back into the editor.
		tapRow(R.id.list_content, 1);
		click(R.id.save);
		assertEquals(Arrays.asList("Pier", "Wave", "Gull", "Door"), titles(R.id.list_view));
	}

	@Test
	public void nowPlayingAddsTheTrackToAPlaylistANewOneAndFavourites() {
		openRoad();
		// Plays Pier from Road and opens the now playing screen.
		tapRow(R.id.listView, 0);
		// Row 2 of the add-to-playlist dialog is Trip here.
		addToPlaylist(2);
		assertEquals(activity.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
		// Row 0 asks for a name and creates Fresh holding the current track.
		addToPlaylist(0);
		Dialog name = ShadowDialog.getLatestDialog();
		type(name, R.id.editTxt, "Fresh");
		name.findViewById(R.id.create).performClick();
		// Adding to favourites asks for a yes first; a second add only shows a toast.
		click(R.id.add_favourites);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		click(R.id.add_favourites);
		assertEquals(activity.getString(R.string.already_in_favourites), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		idle();
		// Back in Road, row 1 plays the bookmark Wave.
		tapRow(R.id.listView, 1);
		assertEquals("Wave", service.getCurrentTrack().getTitle());
		// Fresh now sits before Trip in the dialog, so Trip has moved from row 2 to row 3.
		addToPlaylist(3);
		click(R.id.add_favourites);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(Arrays.asList("Pier", "Wave"), stored(trip));
		// Trip's library part holds only Pier, since Wave is stored as a bookmark.
		assertEquals(Arrays.asList("Pier"), titlesOf(lib.getAllTracksByPlaylist(trip)));
		assertEquals(Arrays.asList("Pier"), stored(lib.getAllPlaylists(false, false).get(0).getId()));
		assertEquals(Arrays.asList("Pier", "Wave"), stored(lib.getFavouritesId()));
	}

	// --- driving the app ---

	/** Runs what is due, and the next frame's layout. */
	private static void idle() {
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/**
	 * The fragment in the main container, that is, the screen now shown.
	 */
	private Object screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Reaches the playlists screen the way a user does, through the top menu.
	 */
	private void openPlaylists() {
		click(R.id.top_menu_btn);
		click(R.id.top_playlists_btn);
	}

	private void openRoad() {
		openPlaylists();
		// Looks Road up by name, so the tap still lands if its row moves.
		tapRow(R.id.listView, names(R.id.listView).indexOf("Road"));
	}

	/**
	 * Taps the button, then OK on the confirmation dialog it opened.
	 */
	private void confirm(int button) {
		click(button);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		idle();
	}

	/**
	 * Opens the now playing add-to-playlist dialog and picks one of its rows.
	 */
	private void addToPlaylist(int row) {
		click(R.id.add_to_playlist);
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), row);
	}

	private static void type(Dialog dialog, int id, String text) {
		type(dialog.getWindow().getDecorView(), id, text);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
		idle();
	}

	private void tapRow(int listId, int pos) {
		tapRow((ListView) activity.findViewById(listId), pos);
	}

	private static void tapRow(ListView list, int pos) {
		// Scrolls the row into view and lays it out, because only on-screen rows exist as
		// children.
		list.setSelection(pos);
		idle();
		// Children are numbered from the first visible row, so the position is made relative to
		// it.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// A row with its own click listener handles the tap itself; otherwise the list's item
		// click is fired.
		if (!row.performClick()) {
			list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		}
		idle();
	}

	/**
	 * Presses at the grabber's centre on the source row, moves to the target row's centre and
	 * releases, all with one timestamp.
	 */
	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from);
		View grabber = row.findViewById(R.id.grabber);
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
		View target = list.getChildAt(to);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f, 0));
		idle();
	}

	// --- what the user sees, and what is stored ---

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<View> rowViews(int listId) {
		// Asks the adapter for a fresh view of every position, so rows scrolled out of sight are
		// read too.
		ListView list = (ListView) activity.findViewById(listId);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> rows(int listId) {
		List<String> rows = new ArrayList<>();
		for (View row : rowViews(listId)) {
			// Each entry is the row's name and count joined by a space, as in "Road 3 songs".
			rows.add(text(row, R.id.row_name) + " " + text(row, R.id.track_count));
		}
		return rows;
	}

	private List<String> names(int listId) {
		List<String> names = new ArrayList<>();
		for (View row : rowViews(listId)) {
			names.add(text(row, R.id.row_name));
		}
		return names;
	}

	private List<String> titles(int listId) {
		List<String> titles = new ArrayList<>();
		for (View row : rowViews(listId)) {
			titles.add(text(row, R.id.row_title));
		}
		return titles;
	}

	/** The songs listed for adding, each marked + when ticked, after the "add all" row. */
	private List<String> picks() {
		List<String> picks = new ArrayList<>();
		List<View> rows = rowViews(R.id.list_content);
		// Skips row 0, the add-all row.
		for (View row : rows.subList(1, rows.size())) {
			// The tick is read from the resource the indicator drawable was made from.
			int icon = shadowOf(((ImageView) row.findViewById(R.id.added_indicator)).getDrawable()).getCreatedFromResId();
			picks.add(text(row, R.id.row_title) + (icon == R.drawable.icon_checkbox_on ? " +" : " -"));
		}
		return picks;
	}

	/** A stored playlist's songs in play order, its bookmarks merged in as the app shows them. */
	private List<String> stored(long playlistId) {
		// Library tracks and bookmark tracks come back as separate lists; sorting both together
		// gives the play order the screens show.
		List<Track> tracks = lib.getAllTracksByPlaylist(playlistId);
		tracks.addAll(db.getAllBookmarksAsTracksFromPlaylist(playlistId));
		java.util.Collections.sort(tracks, new com.ralvelor.britetix.music.util.PlayOrderComparator());
		return titlesOf(tracks);
	}

	/**
	 * Keeps the list order, so callers compare order as well as contents.
	 */
	private static List<String> titlesOf(List<Track> tracks) {
		List<String> titles = new ArrayList<>();
		for (Track t : tracks) {
			titles.add(t.getTitle());
		}
		return titles;
	}
}
