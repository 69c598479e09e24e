/*
 * Exercises the sound settings screens of MainActivity: the equalizer with its presets and edited
 * bands, the headset picker, the companion-service headset settings dialog, the settings switches
 * and pages, the EULA, a debug effects screen and a demo-track player. Each test builds the app
 * with start(), drives it with clicks followed by an idle of the main looper, and checks the
 * views, the default shared preferences and the effect values recorded by NativeState. Preferences
 * persist within a test, so calling start() again checks what a new launch restores. Web pages are
 * checked through the ACTION_VIEW intent the activity started.
 */
package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.cylarex.jabraservice.BritetixServiceStandIn;
import com.cylarex.jabraservice.Headset;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.NativeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private static void idle() {
		// Runs only the main looper tasks already due, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity start() throws Exception {
		return start(new File("src/test/resources/two_albums.tsv"));
	}

	/**
	 * Every call builds a new activity; preferences written by an earlier one in the same test
	 * stay in place.
	 */
	private static MainActivity start(File catalogue) throws Exception {
		AppHost.start(catalogue);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void openSettings(MainActivity activity) {
		click(activity, R.id.top_menu_btn);
		click(activity, R.id.top_settings_btn);
	}

	/**
	 * The resource id the view's drawable was created from, used to tell checked from unchecked
	 * icons.
	 */
	private static int drawn(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads a text view from either a dialog or the activity, whichever holds it.
	 */
	private static String text(Object holder, int id) {
		View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((MainActivity) holder).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Takes the next activity the app started and checks it opens a web page.
	 */
	private static Uri browsed(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	/**
	 * Each band is a row in bandHolder whose second child is its seek bar.
	 */
	private static SeekBar band(MainActivity activity, int band) {
		ViewGroup bands = (ViewGroup) activity.findViewById(R.id.bandHolder);
		return (SeekBar) ((ViewGroup) bands.getChildAt(band)).getChildAt(1);
	}

	/**
	 * Opens the preset dialog and taps the row whose item prints as the given name.
	 */
	private static void choosePreset(MainActivity activity, String name) {
		click(activity, R.id.presetName);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.eqPresetListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		idle();
	}

	/**
	 * Band progress is the band value plus 48: Rock's first band shows 64 for 16, and 58 is stored
	 * as 10.
	 */
	@Test
	public void equalizerKeepsTheChosenPresetAndItsEditedBandAcrossAStart() throws Exception {
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.equalizer_layer);
		TextView presetName = (TextView) activity.findViewById(R.id.presetName);
		assertEquals("Custom", presetName.getText().toString());
		// Seven band rows are built, one per band value saved below.
		assertEquals(7, ((ViewGroup) activity.findViewById(R.id.bandHolder)).getChildCount());

		choosePreset(activity, "Rock");
		assertEquals("Rock", presetName.getText().toString());
		assertEquals("ROCK", NativeState.effectText("geq_preset"));
		assertEquals(48 + 16, band(activity, 0).getProgress());

		SeekBar bass = band(activity, 0);
		bass.setProgress(48 + 10);
		// setProgress alone does not end a drag, so the stop-tracking callback is called by hand;
		// the edit takes effect there.
		shadowOf(bass).getOnSeekBarChangeListener().onStopTrackingTouch(bass);
		// Editing a band turns the active effect preset into CUSTOM, with the edited first value
		// 10.
		assertEquals("CUSTOM", NativeState.effectText("geq_preset"));
		assertEquals(10, NativeState.effectParams("geq_preset")[0]);

		activity.onBackPressed();
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Leaving the screen saves the edit under the preset's key: the edited 10 followed by the
		// other six band values.
		assertEquals("10,8,-4,-8,-2,8,16", prefs.getString("eq_custom_ROCK", null));

		// A new launch restores Rock with the edited first band at 58.
		MainActivity next = start();
		openSettings(next);
		click(next, R.id.equalizer_layer);
		assertEquals("Rock", ((TextView) next.findViewById(R.id.presetName)).getText().toString());
		assertEquals(48 + 10, band(next, 0).getProgress());

		// Reset brings back 64, removes the saved edit and sets the effect preset to ROCK again.
		click(next, R.id.resetBtn);
		assertEquals(48 + 16, band(next, 0).getProgress());
		assertEquals(null, prefs.getString("eq_custom_ROCK", null));
		assertEquals("ROCK", NativeState.effectText("geq_preset"));
	}

	@Test
	public void equalizerRestoredBeforeTheServiceConnectsOffersNoReset() throws Exception {
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		controller.get().loadEqualizer();
		idle();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);

		// Android restores the screen first; the service connects on the next turn of the looper.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).start()
				.restoreInstanceState(state).postCreate(state).resume().get();
		View reset = restored.findViewById(R.id.resetBtn);
		// Without a service the reset button is hidden, and a click on it leaves the equalizer
		// shown.
		assertEquals(View.GONE, reset.getVisibility());
		reset.performClick();
		idle();
		assertTrue(shown(restored) instanceof EqualizerFragment);
	}

	@Test
	public void headsetChoiceMovesTheCheckSwitchesTheParameterFileAndIsKept() throws Exception {
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.selected_headset_layer);
		// Each headset row is shown or hidden by its boolean resource; parents and flags pair up
		// by index.
		int[] parents = { R.id.roxParentLayout, R.id.solemateMaxParentLayout, R.id.vegaParentLayout, R.id.pulseWirelessParentLyt };
		int[] flags = { R.bool.show_ROX, R.bool.show_solemate_max, R.bool.show_vega, R.bool.show_pulse_wireless };
		for (int i = 0; i < parents.length; i++) {
			boolean shown = activity.getResources().getBoolean(flags[i]);
			assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(parents[i]).getVisibility());
		}

		// Choosing this headset sets the device parameter file, the nb values and a CUSTOM preset.
		click(activity, R.id.voxLyt);
		assertEquals(R.drawable.headset_checked, drawn(activity.findViewById(R.id.voxCheck)));
		assertEquals("aep_vox_control_params", NativeState.effectText("device"));
		assertArrayEquals(new int[] { 1, 3, 8, 2 }, NativeState.effectParams("nb"));
		assertEquals("CUSTOM", NativeState.effectText("geq_preset"));
		// Picking the second headset unchecks the first, switches the file and saves type 2 with
		// the service's custom preset position.
		click(activity, R.id.revoCheck);
		assertEquals(R.drawable.headset_unchecked, drawn(activity.findViewById(R.id.voxCheck)));
		assertEquals(R.drawable.headset_checked, drawn(activity.findViewById(R.id.revoCheck)));
		assertEquals("aep_revo_control_params", NativeState.effectText("device"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(2, prefs.getInt("headset_type", -1));
		assertEquals(activity.getService().getCustomPresetPosition(), prefs.getInt("eq_preset_pos", -1));

		// The more button opens the headset's page.
		click(activity, R.id.voxMore);
		assertEquals(Uri.parse(activity.getString(R.string.vox_page)), browsed(activity));
		activity.onBackPressed();
		idle();
		// Back on settings, the chosen headset's name shows.
		assertEquals("Revo", text(activity, R.id.selected_headset_txt));
	}

	@Test
	public void soleMateMaxSettingsGoThroughTheCompanionServiceAndPlayThePrompt() throws Exception {
		// The companion service reports version 2 and a headset with voice prompts on.
		Headset headset = new Headset();
		headset.voiceprompts = 1;
		BritetixServiceStandIn.install(2, headset);
		// Bluetooth is on, so the dialog goes on to ask the companion service.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.selected_headset_layer);
		click(activity, R.id.solemateMaxSettingsBtn);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.controlsLyt).getVisibility());
		ImageView voice = (ImageView) settings.findViewById(R.id.voiceCheck);
		assertEquals(R.drawable.voice_prompts_on, drawn(voice));
		assertEquals("Male", text(settings, R.id.voiceBtn));

		voice.performClick();
		// The switch is disabled while the change is sent, and enabled again once the headset
		// reports prompts off.
		assertFalse(voice.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, headset.voiceprompts);
		assertTrue(voice.isEnabled());
		assertEquals(R.drawable.voice_prompts_off, drawn(voice));
		// The settings screen plays the prompt through its own sound pool.
		SoundPool prompts = ReflectionHelpers.getField(shown(activity), "mSoundPool");
		assertTrue(shadowOf(prompts).wasResourcePlayed(R.raw.male_prompts_off));

		View voiceBtn = settings.findViewById(R.id.voiceBtn);
		voiceBtn.performClick();
		// Backing out of the voice chooser leaves the button enabled with nothing sent.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertTrue(voiceBtn.isEnabled());
		voiceBtn.performClick();
		// Choosing female disables the button until the headset reports variant 1; prompts being
		// off, the female off prompt plays.
		ShadowDialog.getLatestDialog().findViewById(R.id.female).performClick();
		assertFalse(voiceBtn.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, headset.voiceVariant);
		assertEquals("Female", text(settings, R.id.voiceBtn));
		assertTrue(shadowOf(prompts).wasResourcePlayed(R.raw.female_prompts_off));

		// OK closes the settings dialog.
		settings.findViewById(R.id.okBtn).performClick();
		idle();
		assertFalse(settings.isShowing());
	}

	@Test
	public void soleMateMaxSettingsAskForTheCompanionAppItsUpgradeOrAConnectedHeadset() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.selected_headset_layer);
		click(activity, R.id.solemateMaxSettingsBtn);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.britetix_service_install_prompt), text(prompt, R.id.msg_txt));
		// OK on the install prompt opens the store page of the companion package.
		prompt.findViewById(R.id.ok_btn).performClick();
		assertEquals(Uri.parse("market://details?id=" + BritetixServiceStandIn.PACKAGE), browsed(activity));

		// Version 1 gets the upgrade prompt instead.
		BritetixServiceStandIn.install(1, new Headset());
		click(activity, R.id.solemateMaxSettingsBtn);
		assertEquals(activity.getString(R.string.britetix_service_upgrade_prompt),
				text(ShadowDialog.getLatestDialog(), R.id.msg_txt));

		// Version 2 with no headset opens the settings dialog, but shows the pair-and-connect text
		// with the controls invisible.
		BritetixServiceStandIn.install(2, null);
		click(activity, R.id.solemateMaxSettingsBtn);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.pairConnectTxt).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.controlsLyt).getVisibility());

		// The companion app goes away: Android tells the binding, the last one made.
		List<ServiceConnection> bound = shadowOf(activity.getApplication()).getBoundServiceConnections();
		// Losing the connection closes the dialog and shows a toast.
		bound.get(bound.size() - 1).onServiceDisconnected(null);
		idle();
		assertFalse(settings.isShowing());
		assertEquals("Solemate max not connected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsSwitchDolbyAndSurroundShowTheStateAndOpenThePages() throws Exception {
		MainActivity activity = start();
		openSettings(activity);
		assertEquals("Version 1.0", text(activity, R.id.version_txt));
		assertEquals("Equalizer (Custom)", text(activity, R.id.current_eq_preset));
		assertEquals(activity.getString(R.string.headset_selector), text(activity, R.id.selected_headset_txt));
		assertTrue(text(activity, R.id.dolby_disclaimer).endsWith(activity.getString(R.string.dolby_disclaimer)));
		// The debug row is gone in this build.
		assertEquals(View.GONE, activity.findViewById(R.id.dolby_debug_layer).getVisibility());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Surround starts on; one click turns it off in the preferences, the effect and the icon,
		// a second click back on.
		click(activity, R.id.mobile_surround_layer);
		assertFalse(prefs.getBoolean("msr_on", true));
		assertFalse(NativeState.msrEnabled());
		assertEquals(R.drawable.icon_checkbox_off, drawn(activity.findViewById(R.id.mobile_surround_check)));
		click(activity, R.id.mobile_surround_layer);
		assertTrue(prefs.getBoolean("msr_on", false));
		assertTrue(NativeState.msrEnabled());

		// Turning processing off zeroes the first nb value and disables and unchecks the surround
		// row.
		click(activity, R.id.dolby_processing_layer);
		assertFalse(prefs.getBoolean("effects_on", true));
		assertEquals(0, NativeState.effectParams("nb")[0]);
		assertFalse(activity.findViewById(R.id.mobile_surround_layer).isEnabled());
		assertEquals(R.drawable.icon_checkbox_off, drawn(activity.findViewById(R.id.mobile_surround_check)));
		// Turning processing back on shows surround checked again, since its own preference stayed
		// true.
		click(activity, R.id.dolby_processing_layer);
		assertTrue(prefs.getBoolean("effects_on", false));
		assertEquals(1, NativeState.effectParams("nb")[0]);
		assertEquals(R.drawable.icon_checkbox_on, drawn(activity.findViewById(R.id.mobile_surround_check)));

		// About, FAQ and privacy each open their page from resources.
		click(activity, R.id.about_layer);
		assertEquals(Uri.parse(activity.getString(R.string.about_page)), browsed(activity));
		click(activity, R.id.faq_layer);
		assertEquals(Uri.parse(activity.getString(R.string.faq_page)), browsed(activity));
		click(activity, R.id.privacy_policy_layer);
		assertEquals(Uri.parse(activity.getString(R.string.privacy_link)), browsed(activity));
	}

	@Test
	public void eulaOpensFromSettings() throws Exception {
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.eula_layer);
		assertTrue(shown(activity) instanceof EulaFragment);
		assertEquals(activity.getString(R.string.EULA), text(activity, R.id.title_txt));
		assertEquals(activity.getString(R.string.EULA_txt), text(activity, R.id.eula_txt));
		activity.onBackPressed();
		idle();
		assertTrue(shown(activity) instanceof SettingsFragment);
	}

	@Test
	public void dolbyDebugAppliesEveryBandAndRestoresTheDefaults() throws Exception {
		MainActivity activity = start();
		// Settings list this screen only when dolby_debug is true, which this build's is not.
		activity.loadDolbyDebug();
		idle();
		((TextView) activity.findViewById(R.id.tv_dolby_geq_max_boost)).setText("20");
		((TextView) activity.findViewById(R.id.tv_dolby_geq_preset0)).setText("3");
		((TextView) activity.findViewById(R.id.tv_dolby_geq_preset6)).setText("9");
		((TextView) activity.findViewById(R.id.tv_dolby_bass_level)).setText("5");
		// After this click the first geq value applied is 0.
		click(activity, R.id.checkbox_dolby_geq);
		click(activity, R.id.btn_apply);
		int[] geq = NativeState.effectParams("geq");
		assertEquals(0, geq[0]);
		assertEquals(20, geq[4]);
		assertEquals(3, geq[5]);
		assertEquals(9, geq[11]);
		assertEquals(5, NativeState.effectParams("nb")[1]);
		// A cleared field is marked, and nothing is applied.
		((TextView) activity.findViewById(R.id.tv_dolby_bass_level)).setText("7");
		((TextView) activity.findViewById(R.id.tv_dolby_slc_depth)).setText("");
		// With one field cleared, bass level stays 5 and the empty field gets an error.
		click(activity, R.id.btn_apply);
		assertEquals(5, NativeState.effectParams("nb")[1]);
		assertNotNull(((TextView) activity.findViewById(R.id.tv_dolby_slc_depth)).getError());

		// Defaults refill the fields and check the box.
		click(activity, R.id.btn_defaults);
		assertEquals("24", text(activity, R.id.tv_dolby_geq_max_boost));
		assertEquals("0", text(activity, R.id.tv_dolby_geq_preset0));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_dolby_geq)).isChecked());
	}

	@Test
	public void dolbyPlayerPlaysPausesAndStopsADemoTrackAndTheEqualizerStillOpensAfter() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.DOLBY_FOLDER);
		folder.mkdirs();
		File demo = new File(folder, "demo.ec3");
		demo.createNewFile();
		File catalogue = new File(folder.getParentFile(), "dolby.tsv");
		FileWriter writer = new FileWriter(catalogue);
		// One row per track, tab separated; the second row points at the demo file.
		writer.write("/sdcard/Music/Gull.mp3\tGull\tNorth Wind\tCold Coast\tFolk\t1\t2010\t180000\taudio/mpeg\n"
				+ demo.getPath() + "\tSurround Demo\tDolby\tDemos\t\t1\t2014\t30000\taudio/eac3\n");
		writer.close();
		MainActivity activity = start(catalogue);
		// A song plays, with the mini player under the screens.
		click(activity, R.id.songs_btn);
		((ListView) activity.findViewById(R.id.albums_list)).performItemClick(null, 0, 0);
		idle();
		activity.onBackPressed();
		idle();
		// Gull plays, with its title in the mini player.
		assertTrue(activity.getService().isPlaying());
		assertEquals("Gull", text(activity, R.id.playerLine1));
		click(activity, R.id.top_menu_btn);
		click(activity, R.id.top_dolby_btn);
		assertEquals(activity.getString(R.string.dolby_player), text(activity, R.id.title_txt));
		ListView list = (ListView) activity.findViewById(R.id.dolby_list);
		// Only the demo file is listed in the player's list.
		assertEquals(1, list.getAdapter().getCount());

		// Opening the demo hands its path to the native player and shows its title.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals("Surround Demo", text(activity, R.id.title_txt));
		assertEquals(demo.getPath(), NativeState.dolbySource());
		// The demo cleared the queue under the mini player: it is gone, and nothing ticks on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mini_player_container));
		View button = activity.findViewById(R.id.playpause_btn);
		// The button starts on play and swaps icons with each tap.
		assertEquals(R.drawable.play_btn, drawn(button));
		button.performClick();
		assertEquals(R.drawable.pause_btn, drawn(button));
		button.performClick();
		assertEquals(R.drawable.play_btn, drawn(button));

		// Leaving the player clears the native source and returns to the list.
		activity.onBackPressed();
		idle();
		assertNull(NativeState.dolbySource());
		assertTrue(shown(activity) instanceof DolbyListFragment);

		// The demo dropped the main player; the equalizer still opens with its bands.
		openSettings(activity);
		click(activity, R.id.equalizer_layer);
		// The equalizer still builds all seven band rows.
		assertEquals(7, ((ViewGroup) activity.findViewById(R.id.bandHolder)).getChildCount());
	}
}
