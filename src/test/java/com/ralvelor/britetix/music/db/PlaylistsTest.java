/*
 * Each test opens a new DatabaseAdapter on the Robolectric application once StorageManager is
 * initialised. The bookmark helper stores a StreamBookmark whose refresh date lies a given number
 * of days back and returns it as a track, and links reads a playlist's bookmark tracks back as
 * title and order. The tests pin down how links are numbered, counted and cleared, which bookmarks
 * are too old to be returned, and how a failing jukebox insert behaves.
 */
package com.ralvelor.britetix.music.db;

import static org.junit.Assert.assertEquals;

import com.ralvelor.britetix.music.StorageManager;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** DatabaseAdapter's links from playlists to YouTube bookmarks and to party playlist songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	private DatabaseAdapter db;

	@Before
	public void open() {
		StorageManager.initialise(RuntimeEnvironment.getApplication());
		db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
	}

	private Track bookmark(String title, long ageDays) {
		StreamBookmark b = new StreamBookmark("Sea Band", title, title);
		// The factor 1000L makes the product long: 31 days is 2,678,400,000 ms, past the int
		// maximum.
		b.setRefreshDate(new Date(System.currentTimeMillis() - ageDays * 24 * 3600 * 1000L));
		b.setId(db.addBookmark(b));
		return StreamBookmark.asTrack(b);
	}

	@Test
	public void linksNumberBookmarksByTheirPlaceAndAreCountedOnce() {
		Playlist p = new Playlist(7, "Road");
		// The two plain tracks carry no bookmark, so only places 2 and 4 get links, numbered from
		// 1.
		p.setTracks(new ArrayList<>(Arrays.asList(new Track(), bookmark("Wave", 0), new Track(), bookmark("Tide", 0))));
		assertEquals(2, db.addBookmarksToPlaylist(p));
		assertEquals(0, db.addBookmarksToPlaylist(p));
		assertEquals(Arrays.asList("Wave 2", "Tide 4"), links(7));
		p.setId(8);
		db.addBookmarksToPlaylist(p);
		assertEquals(2, db.clearPlaylist(7));
		assertEquals(Arrays.asList(), links(7));
		assertEquals(Arrays.asList("Wave 2", "Tide 4"), links(8));
	}

	@Test
	public void aBookmarkDueForRefreshOrAClosedDatabaseGivesNoTracks() {
		Playlist p = new Playlist(7, "Road");
		p.setTracks(new ArrayList<>(Arrays.asList(bookmark("Wave", 31), bookmark("Tide", 29))));
		db.addBookmarksToPlaylist(p);
		// Wave, 31 days old, is left out, while Tide, 29 days old, keeps its place 2.
		assertEquals(Arrays.asList("Tide 2"), links(7));
		db.close();
		assertEquals(-1, db.addBookmarkToPlaylist(p.getTracks().get(0).getBookmark(), 9));
		assertEquals(Arrays.asList(), links(7));
	}

	@Test
	public void aFailedJukeboxInsertRollsBackAndKeepsTheCallersSongs() {
		Map<Long, Long> add = new HashMap<>();
		add.put(2L, 20L);
		db.addJukeboxSongs(add);
		add.put(1L, 10L);
		add.put(2L, 20L);
		// Key 2 is already stored, so the batch fails and returns 0, and key 1 is not kept either.
		assertEquals(0, db.addJukeboxSongs(add));
		assertEquals(2, add.size());
		assertEquals(Collections.singletonMap(2L, 20L), db.getJukeboxSongMap());
	}

	private List<String> links(long playlistId) {
		List<String> links = new ArrayList<>();
		for (Track t : db.getAllBookmarksAsTracksFromPlaylist(playlistId)) {
			links.add(t.getTitle() + " " + t.getOrder());
		}
		return links;
	}
}
