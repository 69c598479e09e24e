/*
 * Checks the share screen opened from now playing: it lists a fixed first row that opens a browser
 * page plus every app that accepts plain text sent by ACTION_SEND, and tapping a row starts that
 * app or page with the track's text. Tests play Gull through the albums grid and its track list,
 * then press the share button; one test rebuilds the activity from saved state to check the screen
 * still knows its track. The host is started from the two-album catalogue before each test.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.service.MusicLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@Test
	public void nowPlayingSharesTheTrackThroughAnAppThatTakesText() throws Exception {
		// Registers one app that accepts plain text sent by ACTION_SEND, so the share list has
		// something beyond its fixed row.
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
		// Its label is styled text, as a label read from resources can be.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.example.chat").applicationInfo.nonLocalizedLabel =
				Html.fromHtml("<b>Chat</b>", Html.FROM_HTML_MODE_LEGACY);
		ListView list = shareGull();

		// The fixed browser row at 0 and the registered app at 1.
		assertEquals(2, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_name);
		// The styled label comes out as plain "Chat" in the row.
		assertEquals("Chat", name.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.no_apps_txt).getVisibility());
		// Tapping row 1 starts an intent addressed to that app, carrying "title - artist" and the
		// app's sign-off as its text.
		list.performItemClick(null, 1, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(chat, sent.getComponent());
		assertEquals("Gull - North Wind " + activity.getString(R.string.via_britetix),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withNoAppThatTakesTextFacebookIsStillOfferedInTheBrowser() {
		// No app is registered here, so the list keeps only its fixed row and shows the no-apps
		// message.
		ListView list = shareGull();

		TextView noApps = (TextView) activity.findViewById(R.id.no_apps_txt);
		assertEquals(View.VISIBLE, noApps.getVisibility());
		assertEquals(activity.getString(R.string.no_apps_msg), noApps.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		// Row 0 opens a browser page whose query carries the track title, a caption and a
		// description ending in the sign-off.
		list.performItemClick(null, 0, 0);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri facebook = browser.getData();
		assertEquals("m.facebook.com", facebook.getHost());
		assertEquals("Gull", facebook.getQueryParameter("name"));
		assertEquals(activity.getString(R.string.caption_text), facebook.getQueryParameter("caption"));
		assertTrue(facebook.getQueryParameter("description").endsWith(activity.getString(R.string.via_britetix)));
	}

	@Test
	public void theShareScreenComesBackForItsTrackAfterTheProcessWasGone() {
		// Opens the share screen straight from code for Gull, without playing it.
		for (Track track : new MusicLibrary(activity).getAllSongs()) {
			if (track.getTitle().equals("Gull")) {
				activity.loadShare(track);
			}
		}
		idle();
		Bundle saved = new Bundle();
		// Destroys the activity after saving state, as when the process goes; the rebuilt activity
		// has only the bundle.
		controller.pause().saveInstanceState(saved).stop().destroy();
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		idle();
		((ListView) activity.findViewById(R.id.share_list)).performItemClick(null, 0, 0);
		// Row 0 of the restored screen still shares Gull.
		assertEquals("Gull", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("name"));
	}

	/** Plays Gull from its album and taps the share button of the now playing screen. */
	private ListView shareGull() {
		// The albums grid is the first child of its holder; its first album contains Gull.
		GridView albums = (GridView) ((ViewGroup) activity.findViewById(R.id.grid_holder)).getChildAt(0);
		albums.performItemClick(null, 0, 0);
		idle();
		((ListView) activity.findViewById(R.id.tracks_view)).performItemClick(null, 0, 0);
		idle();
		activity.findViewById(R.id.share_btn).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShareFragment);
		return (ListView) activity.findViewById(R.id.share_list);
	}

	private static void idle() {
		// Runs main looper tasks due within the next 100 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
