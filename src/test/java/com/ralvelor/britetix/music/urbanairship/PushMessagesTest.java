/*
 * Robolectric tests of the push inbox: a received push is stored once and counted, the inbox lists
 * and deletes messages, and the push settings screen toggles categories in preferences. freshInbox
 * clears the factory's static database helper before each test, so messages from earlier tests are
 * not carried over. start() then brings up the media host and MainActivity, and idle() drains the
 * main looper after each action so that broadcasts, clicks and fragment changes have finished
 * before anything is asserted. store() seeds messages straight into the database, and countText()
 * reads the inbox badge.
 */
package com.ralvelor.britetix.music.urbanairship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void freshInbox() throws Exception {
		// The factory keeps its helper for the process; each test has its own application.
		Field helper = PushDatabaseFactory.class.getDeclaredField("mDatabaseHelper");
		// setAccessible lets the reflection read and write the field whatever its declared access.
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((PushDatabaseHelper) helper.get(null)).close();
		}
		// With the static field nulled, no helper bound to an earlier test's application is left
		// for getDatabaseHelper to hand back.
		helper.set(null, null);
	}

	private void start() throws Exception {
		// Registers the media store filled from two_albums.tsv, mounts storage and publishes
		// MediaPlayerService's binder, all before the activity is built and bound.
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
		// setup() drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void idle() {
		// Runs every task posted to the main looper, so the effects of a broadcast or click are in
		// place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openFromTopPanel(int buttonId) {
		// The inbox and settings buttons are reached by opening the top panel first.
		activity.findViewById(R.id.top_menu_btn).performClick();
		activity.findViewById(buttonId).performClick();
		idle();
	}

	private View screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
	}

	private static void tap(ListView list, int pos) {
		// The row view is built fresh by the adapter, with no view to recycle, and passed with its
		// position and id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
	}

	private String countText() {
		TextView count = (TextView) activity.findViewById(R.id.message_count_txt);
		// A hidden badge reads as "", so an empty inbox is asserted the same way as a count.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	private static void store(Context context, String id, String title, String content, long sentMs) {
		PushMessage message = new PushMessage();
		message.setMessageId(id);
		message.setTitle(title);
		message.setContent(content);
		message.setSentDateInMs(sentMs);
		// Writes directly through the database helper, bypassing the push receiver, so messages
		// exist before the activity starts.
		PushDatabaseFactory.getDatabaseHelper(context).storeToDatabase(message);
	}

	@Test
	public void aPushIsKeptOnceAndCounted() throws Exception {
		start();
		assertEquals("", countText());

		Intent push = new Intent("com.urbanairship.push.PUSH_RECEIVED");
		push.putExtra(PushReceiver.EXTRA_MESSAGE_ID_KEY, "m1");
		push.putExtra(PushReceiver.EXTRA_MESSAGE_TITLE, "Tour dates");
		push.putExtra(PushReceiver.EXTRA_MESSAGE_JSON, "We play Lisbon on Friday");
		app.sendBroadcast(push);
		idle();
		// The same message again is not kept twice.
		app.sendBroadcast(push);
		idle();

		// Two identical broadcasts still leave a count of one.
		assertEquals("Inbox (1)", countText());
		Cursor stored = PushDatabaseFactory.getDatabaseHelper(app).getCursor();
		assertEquals(1, stored.getCount());
		stored.moveToFirst();
		assertEquals("m1", stored.getString(stored.getColumnIndex(PushDatabaseHelper.COLUMN_ID)));
		assertEquals("Tour dates", stored.getString(stored.getColumnIndex(PushDatabaseHelper.COLUMN_TITLE)));
		assertEquals("We play Lisbon on Friday", stored.getString(stored.getColumnIndex(PushDatabaseHelper.COLUMN_CONTENT)));
		stored.close();
	}

	@Test
	public void theInboxListsNewestFirstShowsAMessageAndDeletesIt() throws Exception {
		long now = System.currentTimeMillis();
		// Sent 7,200,000 ms, or two hours, ago; the newer message is 300,000 ms old and so sorts
		// first.
		store(app, "old", "Older news", "old text", now - 2 * 60 * 60 * 1000);
		store(app, "new", "Newer news", "Call 555 0100", now - 5 * 60 * 1000);
		start();
		assertEquals("Inbox (2)", countText());

		openFromTopPanel(R.id.top_inbox_btn);
		ListView list = (ListView) screen().findViewById(R.id.message_list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Newer news", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
		// The 300,000 ms age of the newer message is shown as "5 Mins".
		assertEquals("5 Mins", ((TextView) first.findViewById(R.id.message_time)).getText().toString());

		tap(list, 0);
		idle();
		assertEquals("Call 555 0100", ((TextView) screen().findViewById(R.id.message_display_content)).getText().toString());
		// Once the newer message has been shown, the badge drops from 2 to 1.
		assertEquals("Inbox (1)", countText());
		// Recreated from its saved state, the screen still shows the message.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals("Call 555 0100", ((TextView) screen().findViewById(R.id.message_display_content)).getText().toString());

		screen().findViewById(R.id.delete_message).performClick();
		idle();
		list = (ListView) screen().findViewById(R.id.message_list);
		assertEquals(1, list.getAdapter().getCount());
		View left = list.getAdapter().getView(0, null, list);
		assertEquals("Older news", ((TextView) left.findViewById(R.id.message_title)).getText().toString());
		// After the shown message is deleted, the older one remains and the badge stays at 1.
		assertEquals("Inbox (1)", countText());
	}

	@Test
	public void pushSettingsToggleEachCategory() throws Exception {
		start();
		openFromTopPanel(R.id.top_settings_btn);
		screen().findViewById(R.id.push_notif_layer).performClick();
		idle();

		ListView list = (ListView) screen().findViewById(R.id.push_settings_list);
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Row 1 of the four settings rows is the special-offers category.
		assertEquals(Constants.SETTING_KEY_SPECIAL_OFFERS, ((TextView) row.findViewById(R.id.notif_type)).getText().toString());

		SharedPreferences prefs = app.getSharedPreferences(Constants.KEY_URBAN_AIRSHIP_SETTINGS, Context.MODE_PRIVATE);
		assertFalse(showsOn(row));
		// The same row view is passed in, so the mark it shows can be checked after the tap.
		tap(list, row, 1);
		assertTrue(prefs.getBoolean(Constants.SETTING_KEY_SPECIAL_OFFERS, false));
		// Only the tapped category is written; news alerts keep their absent or false value.
		assertFalse(prefs.getBoolean(Constants.SETTING_KEY_NEWS_ALERTS, false));
		assertTrue(showsOn(row));
		// Reopened, each row's mark says its stored state.
		assertTrue(showsOn(list.getAdapter().getView(1, null, list)));
		assertFalse(showsOn(list.getAdapter().getView(0, null, list)));
		tap(list, row, 1);
		// Reading with a default of true passes only if false was actually stored.
		assertFalse(prefs.getBoolean(Constants.SETTING_KEY_SPECIAL_OFFERS, true));
		assertFalse(showsOn(row));
	}

	private static void tap(ListView list, View row, int pos) {
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/** The ON mark is a filled disc; the OFF marks are rings, empty between the rim and the word. */
	private static boolean showsOn(View row) {
		Bitmap mark = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mark_check)).getDrawable()).getBitmap();
		// Any alpha above zero at half the width and a quarter of the height counts as ON; for a
		// 40 by 40 mark that is pixel (20, 10).
		return Color.alpha(mark.getPixel(mark.getWidth() / 2, mark.getHeight() / 4)) > 0;
	}
}
