/*
 * Robolectric tests that drive MainActivity's jukebox screens against a party playlist server
 * started fresh for each test. They cover listing stored party lists, creating one through the
 * dialog, vote polling, playing from the list, editing, clearing, deleting, sharing, and coming
 * back from saved state. Each test starts the server and the app host before building the
 * activity, and tearDown stops the server. The helpers build on one another: partyListWith calls
 * create and then pick. Server calls finish on background threads, so these helpers wait with
 * waitFor, which runs the main looper and sleeps in turns; idle only advances the main looper by
 * 100 ms.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.MediaStoreProvider;
import com.ralvelor.britetix.music.host.PartyPlaylistServer;
import com.ralvelor.britetix.music.model.PartyPlaylist;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;
import com.ralvelor.britetix.music.util.JukeboxAPI;
import com.ralvelor.britetix.music.util.Utils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JukeboxTest {

	/**
	 * Tests also use this directly, to read the songs stored for a list and to cast guest votes.
	 */
	private PartyPlaylistServer server;
	/**
	 * Kept so a test can take the activity through pause, saveInstanceState, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The server is started before the activity is built, so requests made while the activity
		// sets up can reach it.
		server = PartyPlaylistServer.start();
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs whatever work the activity posted while it was being set up.
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theJukeboxPanelListsTheStoredPartyLists() {
		// The list is stored through the data adapter only, without the server, so this test
		// checks only how the panel lists what is stored.
		activity.getDataAdapter().addPartyPlaylist(new PartyPlaylist("Picnic", ""));
		openJukebox();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Picnic", ((Playlist) list.getAdapter().getItem(0)).getName());
		// The info line is the count followed by the partylist string: here "1 " and then that
		// string.
		assertEquals("1 " + activity.getString(R.string.partylist), text(R.id.infoTxt));
		// With one list stored, the warning layer stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.warningLayer).getVisibility());
	}

	@Test
	public void createMakesAUserThenTheListOnTheServerStoresAndOpensIt() {
		create();
		// The user id exists only once create has run; the validation test below relies on this to
		// show that a refused create made no user.
		assertTrue(activity.hasJukeboxUserId());
		PartyPlaylist stored = activity.getDataAdapter().getAllPartyPlaylists().get(0);
		assertEquals("Garden Party", stored.getName());
		assertEquals("pw", stored.getPassword());
		// A new list holds no songs on the server, and it already has a share link.
		assertEquals(Arrays.asList(), server.songNames(stored.getRemoteId()));
		assertTrue(stored.getLink().length() > 0);
		assertEquals("Garden Party", text(R.id.fragment_partylist_title_txt));
	}

	@Test
	public void createAndOpenKeepToTheirRules() {
		openJukebox();
		activity.findViewById(R.id.createBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The two passwords differ, so the first attempt must be refused with the
		// password_no_match toast.
		type(dialog, R.id.titleTxt, "Garden Party");
		type(dialog, R.id.password, "one");
		type(dialog, R.id.password2, "two");
		dialog.findViewById(R.id.new_partylist_create_btn).performClick();
		idle();
		assertEquals(activity.getString(R.string.password_no_match), ShadowToast.getTextOfLatestToast());
		// Second attempt: the passwords now match but the title is empty. The dialog must stay
		// open, with no list stored and no user made.
		type(dialog, R.id.titleTxt, "");
		type(dialog, R.id.password2, "one");
		dialog.findViewById(R.id.new_partylist_create_btn).performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertEquals(0, activity.getDataAdapter().getAllPartyPlaylists().size());
		assertTrue(!activity.hasJukeboxUserId());

		// Without a connection neither creating nor opening a list goes on: the dialog says why.
		activity.getDataAdapter().addPartyPlaylist(new PartyPlaylist("Picnic", ""));
		// Setting the active network to null makes the app see no connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The title is set again so that the missing connection is the only reason for the
		// refusal.
		type(dialog, R.id.titleTxt, "Garden Party");
		dialog.findViewById(R.id.new_partylist_create_btn).performClick();
		assertNeedsConnectionDialog();
		// The create dialog is closed first so that the jukebox panel and its list can be reached.
		dialog.cancel();
		openJukebox();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Taps the stored "Picnic" row.
		list.performItemClick(null, 0, 0);
		idle();
		assertNeedsConnectionDialog();
		// Without a connection, opening the list leaves the app on the list-of-lists screen.
		assertTrue(current() instanceof JukeboxPlaylistsFragment);
	}

	@Test
	public void openShowsTheSongsByVotesPolledEveryThreeSecondsAndPlaysFromATappedOne() {
		PartyPlaylist party = partyListWith("Door", "Gull", "Pier");
		ListView list = (ListView) activity.findViewById(R.id.fragment_partylist_toggle_view_listview);
		// Before any votes, the songs keep the order in which they were picked.
		assertEquals(Arrays.asList("Door", "Gull", "Pier"), titles(list));

		// Two votes for Pier, one for Gull and none for Door, so ordering by votes gives Pier,
		// Gull, Door.
		long gull = songId("Gull"), pier = songId("Pier");
		server.vote(party.getRemoteId(), pier);
		server.vote(party.getRemoteId(), pier);
		server.vote(party.getRemoteId(), gull);
		// Advancing the looper clock by 3 seconds reaches the next poll. Its answer arrives from a
		// background thread, so waitFor follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> titles(list).get(0).equals("Pier"));
		assertEquals(Arrays.asList("Pier", "Gull", "Door"), titles(list));
		assertEquals(2, ((Track) list.getAdapter().getItem(0)).getVotes());

		// Tapping row 1, which is Gull after the reordering.
		list.performItemClick(null, 1, 0);
		idle();
		assertTrue(current() instanceof NowPlayingFragment);
		waitFor(() -> activity.getService().getCurrentTrack() != null);
		assertEquals("Gull", activity.getService().getCurrentTrack().getTitle());
		// The whole three-song party list becomes the service's playlist, not just the tapped
		// song.
		assertEquals(3, activity.getService().getPlaylist().getTracks().size());
	}

	@Test
	public void aSongOnTheServerListThatThisDeviceNeverUploadedIsLeftOut() throws Exception {
		PartyPlaylist party = partyListWith("Door");
		// Another phone uploads its own song to the list, and guests vote for both.
		String user = String.valueOf(activity.getPrefJukeboxUserId());
		// Uploads "Tide" straight over HTTP under this device's user id. The reply is a JSON array
		// whose first element is the new song's server id, and that id never enters this device's
		// jukebox song map.
		String tide = new JSONArray(Utils.doPost(JukeboxAPI.getUploadSongsUrl(user), "songs=[{\"name\":\"Tide\"}]")).getString(0);
		Utils.doPost(JukeboxAPI.getAddToPlaylistMulti(String.valueOf(party.getRemoteId())), "songs=" + tide);
		// Both songs get one vote each, so only the missing map entry can keep Tide off the
		// screen.
		server.vote(party.getRemoteId(), songId("Door"));
		server.vote(party.getRemoteId(), Long.parseLong(tide));
		ListView list = (ListView) activity.findViewById(R.id.fragment_partylist_toggle_view_listview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Door showing one vote shows that the poll with the new votes has been answered.
		waitFor(() -> ((Track) list.getAdapter().getItem(0)).getVotes() == 1);
		assertEquals(Arrays.asList("Door"), titles(list));
	}

	@Test
	public void thePartyListAndItsShareScreenComeBackAfterTheProcessWasGone() {
		PartyPlaylist party = partyListWith("Door");
		// The share screen is opened so that the restore must bring back both it and the list
		// beneath it.
		activity.findViewById(R.id.fragment_partylist_share_icon).performClick();
		idle();
		Bundle saved = new Bundle();
		// The old activity is torn down entirely, and the new one is built only from the saved
		// Bundle.
		controller.pause().saveInstanceState(saved).stop().destroy();
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		idle();
		assertEquals(Constants.JUKEBOX_PLAYLIST_URL + party.getLink(), text(R.id.link_txt));
		// Back from the share screen returns to the list, which must poll again to show its one
		// song.
		activity.onBackPressed();
		waitForPoll(1);
		assertEquals("Garden Party", text(R.id.fragment_partylist_title_txt));
	}

	@Test
	public void clearEmptiesTheListAndDeleteRemovesItOnTheServerAndHere() {
		PartyPlaylist party = partyListWith("Door", "Gull");
		activity.findViewById(R.id.fragment_partylist_clear_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The clear runs against the server in the background; the playlist_cleared toast marks
		// that it has finished.
		waitFor(() -> activity.getString(R.string.playlist_cleared).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(), server.songNames(party.getRemoteId()));
		assertEquals(0, ((ListView) activity.findViewById(R.id.fragment_partylist_toggle_view_listview)).getAdapter().getCount());
		// An empty list takes the plural string, giving "0 " followed by songs.
		assertEquals("0 " + activity.getString(R.string.songs), text(R.id.fragment_partylist_info_txt));

		activity.findViewById(R.id.fragment_partylist_delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(() -> current() instanceof JukeboxPlaylistsFragment);
		// Once the list is deleted, the server has no song list under its id, and songNames gives
		// null.
		assertNull(server.songNames(party.getRemoteId()));
		assertEquals(0, activity.getDataAdapter().getAllPartyPlaylists().size());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void editUploadsOnlyNewSongsAndMakesTheServerListMatchThePick() {
		PartyPlaylist party = partyListWith("Door", "Gull");
		// The map holds one entry per song this device has uploaded: Door and Gull.
		assertEquals(2, activity.getDataAdapter().getJukeboxSongMap().size());

		activity.findViewById(R.id.fragment_partylist_edit_btn).performClick();
		idle();
		// Tapping a row flips its pick. Door is dropped, Gull stays and Pier is added, so the
		// server list becomes Gull, Pier.
		pick("Door", "Pier");
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(() -> current() instanceof PartylistFragment);
		assertEquals(Arrays.asList("Gull", "Pier"), server.songNames(party.getRemoteId()));
		// Only Pier was newly uploaded, so the map grows from two entries to three; Door's entry
		// stays.
		assertEquals(3, activity.getDataAdapter().getJukeboxSongMap().size());
		waitForPoll(2);
	}

	@Test
	public void anEditTheServerDoesNotTakeStaysOnTheEditScreenAndSaysSo() {
		PartyPlaylist party = partyListWith("Door");
		activity.findViewById(R.id.fragment_partylist_edit_btn).performClick();
		idle();
		// The server refuses to take a new song from a user it doesn't know.
		activity.setPrefJukeboxUserId(999999);
		pick("Gull");
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(current() instanceof EditPartylistFragment);
		// Nor can Door be taken off while the server is out of reach.
		server.stop();
		pick("Door", "Gull");
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(activity.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
		assertTrue(current() instanceof EditPartylistFragment);
		// After both failures the server list still holds only Door; songNames reads the stored
		// lists even after stop.
		assertEquals(Arrays.asList("Door"), server.songNames(party.getRemoteId()));
	}

	@Test
	public void songsGoneFromThisDeviceAreTakenOffTheServerList() throws Exception {
		PartyPlaylist party = partyListWith("Door", "Gull", "Pier");
		// Door (the last of the catalogue) is deleted from the device.
		MediaStoreProvider.install(new File("src/test/resources/jukebox_cold_coast.tsv"));
		// Going back to the panel and reopening the list makes the list screen load again against
		// the new catalogue.
		activity.onBackPressed();
		idle();
		((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		idle();
		waitForPoll(2);
		waitFor(() -> server.songNames(party.getRemoteId()).size() == 2);
		assertEquals(Arrays.asList("Gull", "Pier"), server.songNames(party.getRemoteId()));
	}

	@Test
	public void shareShowsTheLinkAndPasswordAndSharesThemAsTextOrOnFacebook() throws Exception {
		// A chat app with a text/plain ACTION_SEND filter is registered so that the share list
		// offers a text entry.
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
		PartyPlaylist party = partyListWith("Gull");
		activity.findViewById(R.id.fragment_partylist_share_icon).performClick();
		idle();
		assertTrue(current() instanceof SharePartylistFragment);
		String link = Constants.JUKEBOX_PLAYLIST_URL + party.getLink();
		assertEquals(link, text(R.id.link_txt));
		assertEquals(activity.getString(R.string.the_password_is) + " pw", text(R.id.password_txt));

		ListView list = (ListView) activity.findViewById(R.id.share_list);
		// Two share entries: row 0 is Facebook and row 1 is the text app.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.chat", text.getPackage());
		String message = text.getStringExtra(Intent.EXTRA_TEXT);
		// The text must carry the quoted list name, the password with a space on each side, and
		// end with the link.
		assertTrue(message, message.contains("\"Garden Party\"") && message.contains(" pw ") && message.endsWith(link));

		list.performItemClick(null, 0, 0);
		// The Facebook entry opens an m.facebook.com URI whose query carries the link, name,
		// caption and description.
		Uri facebook = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("m.facebook.com", facebook.getHost());
		assertEquals(link, facebook.getQueryParameter("link"));
		assertEquals("Garden Party", facebook.getQueryParameter("name"));
		assertEquals(activity.getString(R.string.jukebox_facebook_caption), facebook.getQueryParameter("caption"));
		assertTrue(facebook.getQueryParameter("description").contains(activity.getString(R.string.the_password_is) + " pw"));
	}

	/** Creates "Garden Party", picks the songs in its edit screen and saves. */
	private PartyPlaylist partyListWith(String... titles) {
		create();
		activity.findViewById(R.id.fragment_partylist_edit_btn).performClick();
		idle();
		pick(titles);
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(() -> current() instanceof PartylistFragment);
		waitForPoll(titles.length);
		return activity.getDataAdapter().getAllPartyPlaylists().get(0);
	}

	/** Creates "Garden Party" with the password "pw" through the dialog. */
	private void create() {
		openJukebox();
		activity.findViewById(R.id.createBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.titleTxt, "Garden Party");
		type(dialog, R.id.password, "pw");
		type(dialog, R.id.password2, "pw");
		dialog.findViewById(R.id.new_partylist_create_btn).performClick();
		waitFor(() -> current() instanceof PartylistFragment);
		waitForPoll(0);
	}

	/** The list's info line is drawn once the poll has answered. */
	private void waitForPoll(int songs) {
		// Singular for exactly one song, for example "1 song", and plural otherwise, for example
		// "0 songs" or "3 songs".
		String count = songs + " " + activity.getString(songs == 1 ? R.string.song : R.string.songs);
		waitFor(() -> text(R.id.fragment_partylist_info_txt).equals(count));
	}

	/** Taps the rows of these titles in the edit screen's list (row 0 adds every song). */
	private void pick(String... titles) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		List<String> wanted = Arrays.asList(titles);
		// Starts at 1 so that row 0 is never tapped.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// setSelection scrolls row i into view, and idle lays it out, so that getChildAt with
			// i minus the first visible position finds that row's view.
			list.setSelection(i);
			idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (wanted.contains(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
				row.performClick();
			}
		}
		idle();
	}

	private long songId(String title) {
		// Finds the device's track id by title, then maps it to the server's song id. Unknown
		// titles fail with the title as the message.
		for (Track track : new MusicLibrary(activity).getAllSongs()) {
			if (track.getTitle().equals(title)) {
				return activity.getDataAdapter().getJukeboxSongMap().get(track.getId());
			}
		}
		throw new AssertionError(title);
	}

	private void openJukebox() {
		// The jukebox button sits in the top panel, which the menu button opens first.
		activity.findViewById(R.id.top_menu_btn).performClick();
		activity.findViewById(R.id.top_jukebox_btn).performClick();
		idle();
	}

	private static void assertNeedsConnectionDialog() {
		// Checks that a dialog with a message is showing, then presses its OK button so that the
		// next step works on the screen beneath it.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing() && shown.findViewById(R.id.msg_txt) != null);
		shown.findViewById(R.id.ok_btn).performClick();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads the adapter's items rather than the row views, so rows scrolled off screen are
		// counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((Track) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void idle() {
		// Advancing 100 ms also runs short delayed posts, which a plain idle would leave waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper while the background tasks talk to the server, until done holds. */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt while sleeping fails the test instead of being ignored.
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
