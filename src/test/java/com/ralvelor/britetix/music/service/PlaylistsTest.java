/*
 * Checks MusicLibrary against a media store loaded from playlists.tsv: rewriting a playlist's
 * members, appending to it, the favourites playlist and finding artists by id. Each test creates
 * its own playlist through the library and reads the stored members back with members(), which
 * pairs each title with its stored order.
 */
package com.ralvelor.britetix.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.britetix.music.host.MediaStoreProvider;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MusicLibrary's playlist writes and artist lookup, over playlists.tsv (Gull 1, Pier 2, Door 3, Dune 4). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	private MusicLibrary lib;

	@Before
	public void start() throws Exception {
		MediaStoreProvider.install(new File("src/test/resources/playlists.tsv"));
		lib = new MusicLibrary(RuntimeEnvironment.getApplication());
	}

	@Test
	public void rewritingStoresOnlyLocalTracksNumberedByTheirPlaceInTheList() {
		long id = lib.createPlaylist("Road");
		Track wave = new Track();
		wave.setId(-5);
		// A bookmark track, not a local one: it stays in the list but is not written as a member.
		wave.setBookmark(new StreamBookmark());
		Playlist p = new Playlist(id, "Road");
		p.setTracks(new ArrayList<>(Arrays.asList(lib.getTrackById(2), wave, lib.getTrackById(1))));
		// Returns the number of members written, here the two local tracks out of three.
		assertEquals(2, lib.clearAndUpdatePlaylist(p));
		// The bookmark gets its list position, 2, as its order, and the local tracks get 1 and 3,
		// so orders count list positions from 1.
		assertEquals(2, wave.getOrder());
		assertEquals(Arrays.asList("Pier 1", "Gull 3"), members(id));
		p.setTracks(new ArrayList<>(Arrays.asList(lib.getTrackById(3))));
		// A second rewrite replaces the members, and the numbering starts again at 1.
		lib.clearAndUpdatePlaylist(p);
		assertEquals(Arrays.asList("Door 1"), members(id));
	}

	@Test
	public void addingGoesAfterTheHighestOrderAndFavouritesAreMadeOnce() {
		long id = lib.createPlaylist("Road");
		Playlist p = new Playlist(id, "Road");
		Track wave = new Track();
		wave.setBookmark(new StreamBookmark());
		p.setTracks(new ArrayList<>(Arrays.asList(lib.getTrackById(2), wave, lib.getTrackById(1))));
		lib.clearAndUpdatePlaylist(p);
		// The highest stored order is 3 (Gull), so Dune goes in at 4, not at the member count plus
		// one, which would be 3.
		lib.addToPlaylist(4, id);
		assertEquals(Arrays.asList("Pier 1", "Gull 3", "Dune 4"), members(id));

		long favourites = lib.createFavouritesPlaylistIfNeeded();
		// The second call returns the same id instead of making another favourites playlist.
		assertEquals(favourites, lib.createFavouritesPlaylistIfNeeded());
		assertFalse(lib.alreadyInFavourites(3));
		lib.addToPlaylist(3, favourites);
		assertTrue(lib.alreadyInFavourites(3));
		assertEquals(1, lib.getAllPlaylists(false, false).size());
		// With both flags false only one playlist comes back, while the plain call returns one
		// more than the two created here.
		assertEquals(3, lib.getAllPlaylists().size());
	}

	@Test
	public void anArtistIsFoundByItsOwnId() {
		assertEquals(2, lib.getAllArtists().size());
		for (Artist a : lib.getAllArtists()) {
			// Each listed artist's id must find an artist with the same name.
			assertEquals(a.getName(), lib.getArtistById(a.getId()).getName());
		}
	}

	/**
	 * Each member as its title and stored order, for example "Pier 1".
	 */
	private List<String> members(long playlistId) {
		List<String> members = new ArrayList<>();
		for (Track t : lib.getAllTracksByPlaylist(playlistId)) {
			members.add(t.getTitle() + " " + t.getOrder());
		}
		return members;
	}
}
