package com.ralvelor.britetix.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.host.NativeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity start() throws Exception {
		// A device with its storage mounted, as the player service needs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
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

	private static SeekBar band(MainActivity activity, int band) {
		ViewGroup bands = (ViewGroup) activity.findViewById(R.id.bandHolder);
		return (SeekBar) ((ViewGroup) bands.getChildAt(band)).getChildAt(1);
	}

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

	@Test
	public void equalizerKeepsTheChosenPresetAndItsEditedBandAcrossAStart() throws Exception {
		MainActivity activity = start();
		openSettings(activity);
		click(activity, R.id.equalizer_layer);
		TextView presetName = (TextView) activity.findViewById(R.id.presetName);
		assertEquals("Custom", presetName.getText().toString());
		assertEquals(7, ((ViewGroup) activity.findViewById(R.id.bandHolder)).getChildCount());

		choosePreset(activity, "Rock");
		assertEquals("Rock", presetName.getText().toString());
		assertEquals("ROCK", NativeState.effectText("geq_preset"));
		assertEquals(48 + 16, band(activity, 0).getProgress());

		SeekBar bass = band(activity, 0);
		bass.setProgress(48 + 10);
		shadowOf(bass).getOnSeekBarChangeListener().onStopTrackingTouch(bass);
		assertEquals("CUSTOM", NativeState.effectText("geq_preset"));
		assertEquals(10, NativeState.effectParams("geq_preset")[0]);

		activity.onBackPressed();
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("10,8,-4,-8,-2,8,16", prefs.getString("eq_custom_ROCK", null));

		MainActivity next = start();
		openSettings(next);
		click(next, R.id.equalizer_layer);
		assertEquals("Rock", ((TextView) next.findViewById(R.id.presetName)).getText().toString());
		assertEquals(48 + 10, band(next, 0).getProgress());

		click(next, R.id.resetBtn);
		assertEquals(48 + 16, band(next, 0).getProgress());
		assertEquals(null, prefs.getString("eq_custom_ROCK", null));
		assertEquals("ROCK", NativeState.effectText("geq_preset"));
	}
}
