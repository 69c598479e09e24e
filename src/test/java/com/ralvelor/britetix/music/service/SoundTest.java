/*
 * Checks the audio effects path of the player service over two_albums.tsv. AudioEffectsPlayer
 * reads a headset's parameter XML and its preset tables, the service maps headset types to those
 * XML files, and playing a track sends the saved headset, surround and equaliser settings to the
 * native layer, whose latest values NativeState exposes. It also covers a failed open in
 * playDolbyTrack and the package-install receiver, which asks for a headset replug either on the
 * next start, through a saved flag, or at once through the running service.
 */
package com.ralvelor.britetix.music.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.NativeState;
import com.ralvelor.britetix.music.model.EQPreset;
import com.ralvelor.britetix.music.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private static final File CATALOGUE = new File("src/test/resources/two_albums.tsv");

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player service over this class's catalogue. */
	private static MediaPlayerService start() throws Exception {
		return AppHost.start(CATALOGUE);
	}

	/**
	 * Finds a preset by its id; an unknown id fails the test with that id as the message.
	 */
	private static EQPreset preset(MediaPlayerService service, String id) {
		for (EQPreset preset : service.getEQPresets()) {
			if (preset.getId().equals(id)) {
				return preset;
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void effectsReadTheHeadsetsParameterFileAndLookPresetsUpByName() throws Exception {
		AudioEffectsPlayer player = start().getAudioEffectsPlayer();
		player.setDevice("aep_vox_control_params");
		// The NB values read from the vox file come back, and the same values went to the native
		// effect under nb.
		assertArrayEquals(new int[] { 1, 3, 8, 2 }, player.getNBParams(false));
		assertArrayEquals(new int[] { 1, 3, 8, 2 }, NativeState.effectParams("nb"));
		player.setDevice("aep_no_such_control_params");
		// A name with no matching file gives the default values instead of keeping the vox ones.
		assertArrayEquals(new int[] { 1, 2, 6, 3 }, player.getNBParams(false));

		assertEquals(17, player.getPresetNames().length);
		// Each preset has seven band gains, and a name that is not a preset gives null.
		assertArrayEquals(new int[] { 16, 8, -4, -8, -2, 8, 16 }, player.getBandGains("rock"));
		assertNull(player.getBandGains("WALTZ"));
		// The lower-case name still selects the JAZZ preset.
		player.setGEQPreset("jazz", null);
		assertEquals("JAZZ", NativeState.effectText("geq_preset"));
		assertArrayEquals(new int[] { 8, 4, 2, -4, 2, 6, 8, 0 }, NativeState.effectParams("geq_preset"));
		// An unknown preset falls back to POP instead of leaving JAZZ set.
		player.setGEQPreset("WALTZ", null);
		assertEquals("POP", NativeState.effectText("geq_preset"));
	}

	@Test
	public void everyHeadsetHasItsOwnParameterFileOrTheDefault() throws Exception {
		MediaPlayerService service = start();
		// The index is the headset type; types 0 and 4 to 6 share the default file.
		String[] files = { "default", "revo_wireless", "revo", "vox", "default", "default", "default", "rox",
				"nathan", "solemate_nfc", "vega", "pulse_wireless" };
		// Math.max clamps type -1 to index 0, so it also gets aep_default_control_params; for
		// example, type 9 gives aep_solemate_nfc_control_params.
		for (int type = -1; type <= 11; type++) {
			String file = "aep_" + files[Math.max(type, 0)] + "_control_params";
			assertEquals(file, service.getHeadsetString(type));
			// getIdentifier returns 0 when no such xml resource exists, so every name here must
			// exist as a resource.
			assertNotEquals(file, 0, service.getResources().getIdentifier(file, "xml", service.getPackageName()));
		}
	}

	@Test
	public void aTrackPlaysWithTheSavedHeadsetSurroundAndCustomBandsOfTheSelectedPreset() throws Exception {
		MediaPlayerService service = start();
		EQPreset rock = preset(service, "ROCK");
		// Custom bands are stored per preset, so JAZZ, which has none, gives null.
		service.saveCustomEQ(rock, new int[] { 1, 2, 3, 4, 5, 6, 7 });
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, service.getCustomEQ(rock));
		assertNull(service.getCustomEQ(preset(service, "JAZZ")));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		// The selected preset is saved as its index in getEQPresets, and headset type 9 selects
		// the solemate_nfc file.
		prefs.edit().putInt("eq_preset_pos", service.getEQPresets().indexOf(rock)).putInt("headset_type", 9).commit();

		// Starting a track applies the saved settings; with msr_on unset, MSR comes on.
		service.playSongNow(1);
		assertEquals("aep_solemate_nfc_control_params", NativeState.effectText("device"));
		assertEquals(1, NativeState.effectParams("sse")[0]);
		assertTrue(NativeState.msrEnabled());
		// When the selected preset has custom bands, they go out as CUSTOM with those gains, not
		// as ROCK.
		assertEquals("CUSTOM", NativeState.effectText("geq_preset"));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, NativeState.effectParams("geq_preset"));

		service.clearCustomEQ(rock);
		prefs.edit().putBoolean("msr_on", false).commit();
		// With the custom bands cleared, the preset goes out under its own name, and msr_on false
		// turns MSR off for this track.
		service.playSongNow(2);
		assertEquals("ROCK", NativeState.effectText("geq_preset"));
		assertFalse(NativeState.msrEnabled());
	}

	@Test
	public void aDolbyTrackThatCannotBeOpenedReportsAnError() throws Exception {
		MediaPlayerService service = start();
		final boolean[] errored = { false };
		// Listens for track_errored, the local broadcast the service sends when a track fails.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errored[0] = true;
			}
		}, new IntentFilter("track_errored"));
		Track track = new Track();
		// A path on external storage where no file exists, so the open fails.
		track.setPath(new File(Environment.getExternalStorageDirectory(), "DolbyDDPlus/missing.ec3").getPath());
		service.playDolbyTrack(track);
		// The error is reported through the main looper, so it can be seen only after idling.
		idle();
		assertTrue(errored[0]);
	}

	@Test
	public void installingTheCompanionAppAsksToReplugTheHeadsetOnTheNextStartOrAtOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Robolectric registers the manifest's receivers with their actions only, without the
		// package scheme the manifest also names.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof BritetixServiceInstallReceiver) {
				wrapper.intentFilter.addDataScheme("package");
			}
		}
		// Android hands the manifest's receiver the package's arrival; no player service runs yet,
		// so the receiver keeps the notice for the next start.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.cylarex.jabraservice"));
		app.sendBroadcast(added);
		idle();
		// The receiver kept the notice as a preference flag because no player service was running.
		assertTrue(prefs.getBoolean("notify_headset_replut", false));

		start();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// The next start shows the replug prompt and clears the flag; the check reads the flag
		// with a true default, so a missing key would fail it.
		Dialog first = ShadowDialog.getLatestDialog();
		TextView message = (TextView) first.findViewById(R.id.msg_txt);
		assertEquals(app.getString(R.string.britetix_service_unplug_prompt), message.getText().toString());
		assertFalse(prefs.getBoolean("notify_headset_replut", true));

		// With the service running, the receiver reaches MainActivity through the service's binder.
		first.dismiss();
		// The earlier dialog was dismissed, so the one checked below must be a new dialog shown at
		// once.
		app.sendBroadcast(added);
		idle();
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
