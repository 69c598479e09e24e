/*
 * Robolectric tests that drive MainActivity's music library through tabs, album and artist
 * screens, genres, songs, search, the long-press menu and activity recreation. Each test first
 * calls start with a catalogue file, which starts the app host and keeps the returned media
 * service. The tests then check the queue, the current track and the shuffle mode through that
 * service. Row helpers take each row from the adapter's getView, so they read every position, not
 * only those on screen. Taps and menu choices are followed by idle so that fragment changes have
 * taken effect before the asserts.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants.ShuffleMode;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.adapter.SearchResultAdapter;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.MediaStoreProvider;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Searchable;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library from the start: tabs, albums, artists, genres, songs, search and the long-press
 * menu, over src/test/resources/library.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The service returned by AppHost.start; tests read its playlist, current track, playing state
	 * and shuffle mode.
	 */
	private MediaPlayerService service;

	/**
	 * Must run first in every test. The catalogue is a file name under src/test/resources.
	 */
	private void start(String catalogue) throws Exception {
		service = AppHost.start(new File("src/test/resources/" + catalogue));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void idle() {
		// Runs only the tasks already due on the main looper; the clock is not advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AdapterView<?> list(int id) {
		return (AdapterView<?>) activity.findViewById(id);
	}

	private AdapterView<?> albumGrid() {
		// The grid has no id of its own, so it is taken as the first child of grid_holder.
		return (AdapterView<?>) ((ViewGroup) activity.findViewById(R.id.grid_holder)).getChildAt(0);
	}

	/** The row the adapter gives for a position: what the user sees there. */
	private View row(AdapterView<?> list, int pos) {
		// A null convertView makes the adapter build a fresh row, so texts come from the adapter's
		// binding even for positions off screen.
		return list.getAdapter().getView(pos, null, (ViewGroup) list);
	}

	private String rowText(AdapterView<?> list, int pos, int id) {
		return ((TextView) row(list, pos).findViewById(id)).getText().toString();
	}

	private List<String> rowTexts(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(rowText(list, i, id));
		}
		return texts;
	}

	private int position(AdapterView<?> list, int id, String text) {
		// Takes the first row with this text; the test fails with "<text> is listed" if none has
		// it.
		int pos = rowTexts(list, id).indexOf(text);
		assertTrue(text + " is listed", pos >= 0);
		return pos;
	}

	private void tap(AdapterView<?> list, int id, String text) {
		int pos = position(list, id, text);
		// Passes the row view and the adapter's item id, as a real tap would give the listener.
		list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
		idle();
	}

	/** Long-presses the row and picks a choice of the menu that opens; returns the menu's title. */
	private String longPress(AdapterView<?> list, int id, String text, int choice) {
		int pos = position(list, id, text);
		// Calls the long-click listener directly. The menu it opens is then the latest dialog, and
		// the choice is picked by its position in the menu list.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getAdapter().getItemId(pos));
		Dialog menu = ShadowDialog.getLatestDialog();
		String title = ((TextView) menu.findViewById(R.id.header_title)).getText().toString();
		ListView choices = (ListView) menu.findViewById(R.id.list);
		choices.performItemClick(null, choice, choice);
		idle();
		return title;
	}

	private List<String> queue() {
		List<String> titles = new ArrayList<String>();
		// Titles in the service's queue order.
		for (Track track : service.getPlaylist().getTracks()) {
			titles.add(track.getTitle());
		}
		return titles;
	}

	private void addBookmark(String artist, String title) {
		// The third argument is the lowercased title, for example "live at sea" for "Live at Sea".
		activity.getDataAdapter().addBookmark(new StreamBookmark(artist, title, title.toLowerCase()));
	}

	/** The search loads the library on a background thread and lists its results when done. */
	private void type(String prefix) throws Exception {
		((EditText) activity.findViewById(R.id.search_edit_txt)).setText(prefix);
		AdapterView<?> results = list(R.id.search_results);
		// Polls for up to 500 rounds of 10 ms, about 5 seconds, and stops as soon as the results
		// adapter exists and has any row. On a timeout it returns quietly and leaves the check to
		// the caller's assertion.
		for (int i = 0; i < 500 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private List<String> searchRows() {
		AdapterView<?> results = list(R.id.search_results);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
			View row = row(results, i);
			TextView header = (TextView) row.findViewById(R.id.row_section_header);
			TextView name = (TextView) row.findViewById(R.id.row_name);
			// A row can show a section header, a name, or both. Headers get a "# " prefix to keep
			// them apart from names, and hidden parts are skipped.
			if (header.getVisibility() == View.VISIBLE) {
				rows.add("# " + header.getText());
			}
			if (name.getVisibility() == View.VISIBLE) {
				rows.add(name.getText().toString());
			}
		}
		return rows;
	}

	// The tabs and the top panel.
	@Test
	public void opensOnAlbumsAndTheTabsAndTopPanelSwitch() throws Exception {
		start("library.tsv");
		assertTrue(shown() instanceof AlbumsFragment);
		// The tab for the screen on show is disabled.
		assertFalse(activity.findViewById(R.id.albums_btn).isEnabled());

		int[] tabs = { R.id.artists_btn, R.id.genres_btn, R.id.songs_btn, R.id.albums_btn };
		Class<?>[] screens = { ArtistsFragment.class, GenreFragment.class, SongsFragment.class, AlbumsFragment.class };
		// Each tab in turn must show its screen and leave only itself disabled. The last tab is
		// albums, so the loop ends where it began.
		for (int i = 0; i < tabs.length; i++) {
			click(tabs[i]);
			assertEquals(screens[i], shown().getClass());
			for (int tab : tabs) {
				assertEquals(tab != tabs[i], activity.findViewById(tab).isEnabled());
			}
		}

		View panel = activity.findViewById(R.id.top_panel);
		click(R.id.top_menu_btn);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.top_menu_btn);
		assertEquals(View.GONE, panel.getVisibility());
		// With the panel open, back only closes it: the albums screen stays and the activity does
		// not finish.
		click(R.id.top_menu_btn);
		activity.onBackPressed();
		idle();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(shown() instanceof AlbumsFragment);
		assertFalse(activity.isFinishing());
	}

	/** Waits for the cover file's solid colour to show (native graphics decode the file for real). */
	private void assertShowsCover(ImageView view) throws InterruptedException {
		// Waits up to 100 rounds of 20 ms for the decoded bitmap. It then checks that the centre
		// pixel is the cover file's solid opaque colour.
		for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(20);
			idle();
		}
		Bitmap cover = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(0xFF3366CC, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
	}

	// The album grid, then one album.
	@Test
	public void albumGridOpensAnAlbumWithItsTracks() throws Exception {
		start("library.tsv");
		AdapterView<?> grid = albumGrid();
		// The demo tones in the DolbyDDPlus folder are left out; titles sort regardless of case.
		assertEquals(Arrays.asList("atlas", "Cold Coast", "Quiet Rooms"), rowTexts(grid, R.id.album));
		assertEquals("North Wind", rowText(grid, 1, R.id.artist));
		ImageView art = (ImageView) row(grid, 0).findViewById(R.id.android_album_art);
		// atlas has no cover file, so its cell shows the default_artwork resource.
		assertEquals(R.raw.default_artwork, shadowOf(art.getDrawable()).getCreatedFromResId());
		assertShowsCover((ImageView) row(grid, 1).findViewById(R.id.android_album_art));

		tap(grid, R.id.album, "Cold Coast");
		assertTrue(shown() instanceof AlbumFragment);
		assertEquals("Cold Coast", text(R.id.title));
		assertEquals("North Wind", text(R.id.artist));
		assertEquals("2 songs", text(R.id.info));
		assertShowsCover((ImageView) activity.findViewById(R.id.cover));
		AdapterView<?> tracks = list(R.id.tracks_view);
		assertEquals(Arrays.asList("Gull", "Pier"), rowTexts(tracks, R.id.row_title));

		// Shuffle flips between ON and OFF in the service, and the icon follows.
		click(R.id.shuffle);
		assertEquals(ShuffleMode.ON, service.getShuffleMode());
		assertEquals(R.drawable.shuffle_on,
				shadowOf(((ImageView) activity.findViewById(R.id.shuffle)).getDrawable()).getCreatedFromResId());
		click(R.id.shuffle);
		assertEquals(ShuffleMode.OFF, service.getShuffleMode());

		// Play Pier, come back: the album lists its tracks once, Pier marked as playing.
		tap(tracks, R.id.row_title, "Pier");
		assertTrue(shown() instanceof NowPlayingFragment);
		activity.onBackPressed();
		idle();
		tracks = list(R.id.tracks_view);
		assertEquals(Arrays.asList("Gull", "Pier"), rowTexts(tracks, R.id.row_title));
		// Only the playing track's row, Pier at position 1, shows the play/pause button.
		assertEquals(View.GONE, row(tracks, 0).findViewById(R.id.play_pause_btn).getVisibility());
		assertEquals(View.VISIBLE, row(tracks, 1).findViewById(R.id.play_pause_btn).getVisibility());
	}

	// On a dense screen the album grid's columns follow a wider screen.
	@Test
	@Config(qualifiers = "xxhdpi")
	public void theAlbumGridFollowsAWiderScreen() throws Exception {
		start("library.tsv");
		// Adds the landscape qualifier and applies it as a configuration change to the running
		// activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertEquals(3, ((GridView) albumGrid()).getNumColumns());
	}

	// An artist's albums, all songs, and the YouTube row of matching bookmarks.
	@Test
	public void anArtistListsAllSongsItsAlbumsAndBookmarks() throws Exception {
		start("library.tsv");
		addBookmark("North Wind", "Live at Sea");
		click(R.id.artists_btn);
		AdapterView<?> artists = list(R.id.listView);
		assertEquals(Arrays.asList("Amber Lane", "North Wind"), rowTexts(artists, R.id.artist));
		assertEquals("2 albums", rowText(artists, 1, R.id.numAlbums));
		assertEquals("3 songs", rowText(artists, 1, R.id.numTracks));

		tap(artists, R.id.artist, "North Wind");
		assertTrue(shown() instanceof ArtistAlbumsFragment);
		AdapterView<?> albums = list(R.id.album_listview);
		// "All songs" comes first, then the artist's albums, then a "YouTube" row that shows
		// because the bookmark added above matches North Wind.
		assertEquals(Arrays.asList("All songs", "Cold Coast", "atlas", "YouTube"), rowTexts(albums, R.id.album));

		tap(albums, R.id.album, "All songs");
		assertTrue(shown() instanceof SongsFragment);
		assertEquals("North Wind", text(R.id.albums_title));
		// The bookmarked "Live at Sea" is listed among the artist's songs, in title order.
		assertEquals(Arrays.asList("Anchor", "Gull", "Live at Sea", "Pier"), rowTexts(list(R.id.albums_list), R.id.row_title));

		activity.onBackPressed();
		idle();
		tap(list(R.id.album_listview), R.id.album, "atlas");
		assertTrue(shown() instanceof AlbumFragment);
		assertEquals(Arrays.asList("Anchor"), rowTexts(list(R.id.tracks_view), R.id.row_title));
	}

	// An artist whose music went after the list was read opens, empty, under its listed name.
	@Test
	public void anArtistWhoseMusicHasGoneOpensEmpty() throws Exception {
		start("library.tsv");
		click(R.id.artists_btn);
		tap(list(R.id.listView), R.id.artist, "North Wind");
		// The media store is emptied after the artist's albums were listed, so "All songs" finds
		// nothing.
		MediaStoreProvider.install(new File("src/test/resources/empty.tsv"));
		tap(list(R.id.album_listview), R.id.album, "All songs");
		assertEquals("North Wind", text(R.id.albums_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_music_textview).getVisibility());

		activity.onBackPressed();
		// Two backs lead through the artist screen to the artists list.
		activity.onBackPressed();
		idle();
		tap(list(R.id.listView), R.id.artist, "North Wind");
		assertEquals("North Wind", text(R.id.title_txt));
		// Opened again, the artist keeps its name but lists no albums.
		assertEquals(0, list(R.id.album_listview).getAdapter().getCount());
	}

	// Genres with their counts, and one genre's albums.
	@Test
	public void aGenreOpensItsAlbums() throws Exception {
		start("library.tsv");
		click(R.id.genres_btn);
		AdapterView<?> genres = list(R.id.listView);
		assertEquals(Arrays.asList("Folk", "Pop"), rowTexts(genres, R.id.genre));
		assertEquals("2 albums", rowText(genres, 0, R.id.numAlbums));
		assertEquals("3 songs", rowText(genres, 0, R.id.numTracks));

		tap(genres, R.id.genre, "Folk");
		assertTrue(shown() instanceof AlbumsFragment);
		assertEquals("Folk", text(R.id.title_txt));
		List<String> titles = rowTexts(albumGrid(), R.id.album);
		assertEquals(2, titles.size());
		// containsAll is used because the order of the two albums is not checked.
		assertTrue(titles.containsAll(Arrays.asList("atlas", "Cold Coast")));
	}

	// All songs with count and time; a tapped song plays with the list as its queue.
	@Test
	public void songsListWithTotalsAndPlayAsTheQueue() throws Exception {
		start("library.tsv");
		click(R.id.songs_btn);
		AdapterView<?> songs = list(R.id.albums_list);
		// Hall (a disallowed MIME type) and Demo (in DolbyDDPlus) are left out.
		assertEquals(Arrays.asList("Anchor", "Door", "Gull", "Pier"), rowTexts(songs, R.id.row_title));
		assertEquals("4 songs", text(R.id.album_fragment_info_text));
		// The total time of the four songs, shown as hours, minutes and seconds.
		assertEquals("0:13:50", text(R.id.album_fragment_small_info_text));

		tap(songs, R.id.row_title, "Gull");
		assertTrue(shown() instanceof NowPlayingFragment);
		assertEquals("Gull", service.getCurrentTrack().getTitle());
		assertTrue(service.isPlaying());
		// The whole listed songs tab becomes the queue, in list order.
		assertEquals(Arrays.asList("Anchor", "Door", "Gull", "Pier"), queue());
	}

	// Search from the songs tab lists songs first, opens a result, and its back button leaves.
	@Test
	public void searchGroupsResultsAndOpensOne() throws Exception {
		start("library.tsv");
		click(R.id.songs_btn);
		click(R.id.search_btn);
		assertTrue(shown() instanceof SearchFragment);
		assertEquals(Arrays.asList(), searchRows());

		type("p");
		// From the songs tab the sections run songs, albums, Artists, Genres, Playlists. "p"
		// matches only the song Pier and the genre Pop.
		assertEquals(Arrays.asList("# songs (1 result)", "Pier", "# albums no results", "# Artists no results",
				"# Genres (1 result)", "Pop", "# Playlists no results"), searchRows());
		// An empty search keeps the results in the adapter but marks each one not visible.
		type("");
		for (int i = 0; i < list(R.id.search_results).getAdapter().getCount(); i++) {
			assertFalse(((Searchable) list(R.id.search_results).getAdapter().getItem(i)).isVisible());
		}

		type("po");
		tap(list(R.id.search_results), R.id.row_name, "Pop");
		assertTrue(shown() instanceof AlbumsFragment);
		assertEquals("Pop", text(R.id.title_txt));
		assertEquals(Arrays.asList("Quiet Rooms"), rowTexts(albumGrid(), R.id.album));

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof SearchFragment);
		// The search's back button returns to the songs tab that the search was opened from.
		click(R.id.back_btn);
		assertTrue(shown() instanceof SongsFragment);
	}

	// Leaving the search before its load is done: the load ends quietly.
	@Test
	public void leavingTheSearchBeforeItsLoadEnds() throws Exception {
		start("library.tsv");
		// Holds AsyncTask background work until runAll, so the search load can be made to finish
		// after the user has left.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		click(R.id.search_btn);
		((EditText) activity.findViewById(R.id.search_edit_txt)).setText("p");
		click(R.id.back_btn);
		// The held load finishes only now, with the search screen gone; the albums screen must
		// still be showing.
		loads.runAll();
		idle();
		assertTrue(shown() instanceof AlbumsFragment);
	}

	// On a tablet a song result plays at once and hides the results; the next search shows them.
	@Test
	@Config(qualifiers = "xlarge")
	public void aTabletPlaysASongResultAndSearchesOn() throws Exception {
		start("library.tsv");
		click(R.id.search_btn);
		type("p");
		tap(list(R.id.search_results), R.id.row_name, "Pier");
		assertEquals("Pier", service.getCurrentTrack().getTitle());
		// On the xlarge configuration, tapping a song plays it and hides the result list.
		assertEquals(View.GONE, list(R.id.search_results).getVisibility());
		type("g");
		assertEquals(View.VISIBLE, list(R.id.search_results).getVisibility());
		assertTrue(searchRows().contains("Gull"));
	}

	// Results for a screen the adapter has no order for are listed all the same, albums first.
	@Test
	public void searchResultsForAnotherScreenAreListed() throws Exception {
		// The adapter is built directly, with NowPlayingFragment as its screen, from one track and
		// one album.
		Album album = new Album(1L);
		album.setAlbum("Cold Coast");
		SearchResultAdapter adapter = new SearchResultAdapter(RuntimeEnvironment.getApplication(), NowPlayingFragment.class);
		adapter.setResults(new ArrayList<Searchable>(Arrays.asList(new Track(), album)));
		assertEquals(5, adapter.getCount());
		// With that screen the album comes first, at position 0.
		assertEquals(album, adapter.getItem(0));
	}

	// A new activity (after a configuration change) takes over the screens kept from the old one.
	@Test
	public void keptScreensWorkInANewActivity() throws Exception {
		start("library.tsv");
		// recreate builds a new activity instance, so the field is read again from the controller.
		controller.recreate();
		activity = controller.get();
		idle();
		tap(albumGrid(), R.id.album, "atlas");
		assertTrue(shown() instanceof AlbumFragment);
		activity.onBackPressed();
		idle();
		click(R.id.artists_btn);
		tap(list(R.id.listView), R.id.artist, "North Wind");
		tap(list(R.id.album_listview), R.id.album, "Cold Coast");
		tap(list(R.id.tracks_view), R.id.row_title, "Pier");
		controller.recreate();
		// Android closes the cursors that the old activity managed; Robolectric leaves them open.
		for (Cursor cursor : shadowOf(activity).getManagedCursors()) {
			cursor.close();
		}
		activity = controller.get();
		idle();
		activity.onBackPressed();
		idle();
		// After recreation, back from now playing shows the album's two tracks again.
		assertEquals(Arrays.asList("Gull", "Pier"), rowTexts(list(R.id.tracks_view), R.id.row_title));

		activity.onBackPressed();
		idle();
		// No bookmark was added in this test, so no YouTube row is listed.
		assertEquals(Arrays.asList("All songs", "Cold Coast", "atlas"), rowTexts(list(R.id.album_listview), R.id.album));
		activity.onBackPressed();
		idle();
		click(R.id.search_btn);
		assertTrue(shown() instanceof SearchFragment);
	}

	// The long-press menu on an album, a song and an album's track.
	@Test
	public void longPressMenuQueuesThroughTheService() throws Exception {
		start("library.tsv");
		// Choice 2 on an album queues its tracks and shows the "Added to queue" toast.
		assertEquals("Cold Coast", longPress(albumGrid(), R.id.album, "Cold Coast", 2));
		assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Gull", "Pier"), queue());

		click(R.id.songs_btn);
		// Choice 1 on a song puts it right after the current track, Gull, with the "Playing next"
		// toast.
		assertEquals("Door", longPress(list(R.id.albums_list), R.id.row_title, "Door", 1));
		assertEquals("Playing next", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Gull", "Door", "Pier"), queue());

		// Choice 0 plays the song at once.
		longPress(list(R.id.albums_list), R.id.row_title, "Anchor", 0);
		assertEquals("Anchor", service.getCurrentTrack().getTitle());
		assertTrue(service.isPlaying());

		click(R.id.albums_btn);
		tap(albumGrid(), R.id.album, "Quiet Rooms");
		AdapterView<?> tracks = list(R.id.tracks_view);
		longPress(tracks, R.id.row_title, "Door", 1);
		assertEquals("Playing next", ShadowToast.getTextOfLatestToast());
		// The same play-next choice from an album's track list puts Door right after the current
		// track, Anchor.
		assertEquals("Door", queue().get(queue().indexOf("Anchor") + 1));

		// Choice 3 on a track opens now playing with that track.
		longPress(tracks, R.id.row_title, "Door", 3);
		assertTrue(shown() instanceof NowPlayingFragment);
		assertEquals("Door", service.getCurrentTrack().getTitle());
	}

	// With no music the album and songs tabs say so; the artists tab lists a bookmark's artist.
	@Test
	public void anEmptyLibrarySaysSo() throws Exception {
		start("empty.tsv");
		// With no music, the warning layer shows and the grid's scroller is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_layer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.grid_scroller).getVisibility());

		// Songs found later replace the songs tab's no-music state.
		click(R.id.songs_btn);
		assertEquals(View.GONE, list(R.id.albums_list).getVisibility());
		MediaStoreProvider.install(new File("src/test/resources/library.tsv"));
		((SongsFragment) shown()).refreshContent();
		// refreshContent, called just above, reads the media store again, and idle lets its result
		// reach the list.
		idle();
		assertEquals(View.VISIBLE, list(R.id.albums_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.no_music_textview).getVisibility());

		// With none in the media store, the artists tab still lists a bookmark's artist.
		MediaStoreProvider.install(new File("src/test/resources/empty.tsv"));
		// The media store is empty again; only the bookmark can supply an artist.
		addBookmark("North Wind", "Live at Sea");
		click(R.id.artists_btn);
		assertEquals(View.VISIBLE, list(R.id.listView).getVisibility());
		assertEquals(Arrays.asList("North Wind"), rowTexts(list(R.id.listView), R.id.artist));
	}

	// AlbumFragment.refreshContent keeps a local album's own title.
	@Test
	public void refreshingAnAlbumKeepsItsTitle() throws Exception {
		start("library.tsv");
		tap(albumGrid(), R.id.album, "Quiet Rooms");
		((AlbumFragment) shown()).refreshContent();
		idle();
		// After the refresh the album keeps its own title and still lists its one track.
		assertEquals("Quiet Rooms", text(R.id.title));
		assertEquals(Arrays.asList("Door"), rowTexts(list(R.id.tracks_view), R.id.row_title));
	}
}
