/*
 * Checks the ordering rules of the model: playlists sorted by their natural order, tracks sorted
 * with PlayOrderComparator, and the queue's cursor as tracks are set, stepped through and
 * inserted. The second test runs one Playlist through a fixed series of calls, so each assertion
 * depends on where the calls before it left the cursor.
 */
package com.ralvelor.britetix.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvelor.britetix.music.util.PlayOrderComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The order of playlists by name, of a playlist's tracks by play order, and of the queue's cursor. */
public class PlaylistsTest {

	/**
	 * Builds a bare track that has only an id and a play order, the two fields the ordering and
	 * cursor checks read.
	 */
	private static Track track(long id, long order) {
		Track t = new Track();
		t.setId(id);
		t.setOrder(order);
		return t;
	}

	private static List<Long> ids(List<Track> tracks) {
		List<Long> ids = new ArrayList<>();
		for (Track t : tracks) {
			ids.add(t.getId());
		}
		return ids;
	}

	@Test
	public void playlistsSortByNameIgnoringCaseAndTracksByPlayOrder() {
		List<Playlist> lists = new ArrayList<>(Arrays.asList(new Playlist(1, "trip"), new Playlist(2, "Road"),
				new Playlist(-999, "Now Playing")));
		// The names Now Playing, Road and trip sort in that order, which gives ids -999, 2, 1.
		Collections.sort(lists);
		assertEquals(Arrays.asList(-999L, 2L, 1L), Arrays.asList(lists.get(0).getId(), lists.get(1).getId(),
				lists.get(2).getId()));
		// Local members first, then bookmark links, merged as the playlist screens do.
		List<Track> tracks = new ArrayList<>(Arrays.asList(track(2, 1), track(1, 3), track(-5, 2), track(-6, 3)));
		// Sorting by order gives 2 (order 1), then -5 (order 2), then the order-3 pair.
		// Collections.sort is stable, so 1 stays ahead of -6, as it was in the list.
		Collections.sort(tracks, new PlayOrderComparator());
		assertEquals(Arrays.asList(2L, -5L, 1L, -6L), ids(tracks));
	}

	@Test
	public void theCursorStaysOnTheQueueAndCopiesTheListItIsGiven() {
		Playlist queue = new Playlist(-999, "Now Playing");
		queue.insertNow(track(5, 5));
		assertEquals(5, queue.getCurrentTrack().getId());
		List<Track> given = new ArrayList<>(Arrays.asList(track(1, 1), track(2, 2)));
		queue.clearAndAddAll(given);
		// Clearing the caller's list afterwards leaves the queue at two tracks, so clearAndAddAll
		// must hold its own list.
		given.clear();
		assertEquals(2, queue.getSize());
		assertNull(queue.getPreviousTrack());
		assertEquals(2, queue.getNextTrack().getId());
		// The null at the end must not move the cursor past 2, because insertNext below still puts
		// 3 straight after 2.
		assertNull(queue.getNextTrack());
		queue.insertNext(track(3, 3));
		// With the cursor on 2, insertNext puts 3 at index 2. Then insertNow puts 4 in front of 3
		// and makes 4 current.
		queue.insertNow(track(4, 4));
		assertEquals(Arrays.asList(1L, 2L, 4L, 3L), ids(queue.getTracks()));
		assertEquals(4, queue.getCurrentTrack().getId());
		// A list given to insertNow goes in as a block right after the current track, and its
		// first track, 6, becomes current.
		queue.insertNow(Arrays.asList(track(6, 6), track(7, 7)));
		assertEquals(Arrays.asList(1L, 2L, 4L, 6L, 7L, 3L), ids(queue.getTracks()));
		assertEquals(6, queue.getCurrentTrack().getId());
		queue.clear();
		assertNull(queue.getCurrentTrack());
	}
}
