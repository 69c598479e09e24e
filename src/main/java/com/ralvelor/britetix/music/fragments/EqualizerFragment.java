/*
 * Builds one seek bar per equalizer band reported by the bound service, labels each with its
 * center frequency, and lets the user pick a preset from a dialog or drag bands into a custom
 * curve. A bar's progress is the band level shifted by 48, so levels -48..48 map to progress
 * 0..96, and getBandLevels reverses that shift. drawBandLevels fills the bars from custom levels
 * stored for the selected preset, falling back to the preset's own levels, while setPreset applies
 * a preset to the service. Dragging applies the whole curve at once and sets hasBeenEdited, and
 * that curve is saved as custom levels when another preset is chosen or the fragment pauses. All
 * of this setup happens only if the activity is bound to the service in onCreateView.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.EQPreset;

import java.util.ArrayList;
import java.util.List;

public class EqualizerFragment extends BaseFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "EqualizerFragment";

	private TextView titleTxt;
	private TextView presetName;
	private Button resetBtn;
	private LinearLayout bandHolder;

	private List<EQPreset> mPresets;
	private List<SeekBar> seekBars;

	/**
	 * Stays null when the service was not bound at view creation; onPause checks for that.
	 */
	private ArrayAdapter<EQPreset> mAdapter;

	/**
	 * Screen density used to turn dp into pixels, e.g. 2 dp at density 3.0 gives (int)(6.0 + 0.5)
	 * = 6 px.
	 */
	private float mScale;
	private int minRange, maxRange, numBands;

	/**
	 * Position of the current preset, used both as an index into mPresets and as the argument to
	 * getEQPresetForPos.
	 */
	private int selected = 0;

	/**
	 * Set when the user releases a band bar and cleared after the curve is saved on a preset
	 * switch or after a reset.
	 */
	private boolean hasBeenEdited = false;

	public EqualizerFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_equalizer,
				container, false);

		presetName = (TextView) rootView.findViewById(R.id.presetName);
		titleTxt = (TextView) rootView.findViewById(R.id.titleTxt);
		resetBtn = (Button) rootView.findViewById(R.id.resetBtn);
		bandHolder = (LinearLayout) rootView.findViewById(R.id.bandHolder);

		titleTxt.setText(R.string.equalizer);

		// Everything below relies on the service, so when unbound the screen gets no bands, no
		// preset picker and no reset listener.
		if (mActivity.isBound()) {
			resetBtn.setVisibility(View.VISIBLE);

			resetBtn.setOnClickListener(this);

			mPresets = mActivity.getService().getEQPresets();
			mAdapter = new ArrayAdapter<EQPreset>(getActivity(),
					R.layout.row_preset, R.id.presetName, mPresets);

			presetName.setOnClickListener(this);

			// The saved preset position is restored before setupBands so the first drawBandLevels
			// shows that preset.
			selected = mActivity.getPrefEQPresetPos();
			presetName.setText(mActivity.getSelectedEQPref().getName());

			setupBands();
		}

		return rootView;
	}

	private void disableBands() {
		for (SeekBar seekBar : seekBars) {
			seekBar.setEnabled(false);
		}
	}

	private void enableBands() {
		for (SeekBar seekBar : seekBars) {
			seekBar.setEnabled(true);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		mScale = getResources().getDisplayMetrics().density;

	}

	public void onStart() {
		super.onStart();

	}

	/**
	 * Clears the holder first, so calling this again rebuilds the bands instead of adding
	 * duplicates; seekBars is rebuilt in the same band order the service reports.
	 */
	private void setupBands() {
		bandHolder.removeAllViews();

		seekBars = new ArrayList<SeekBar>();

		numBands = mActivity.getService().getEQNumBands();

		// The range is fixed here rather than asked of the service, and both drawBandLevels and
		// getBandLevels offset by minRange.
		minRange = -48;
		maxRange = 48;

		for (int x = 0; x < numBands; x++) {
			LinearLayout parentHolder = new LinearLayout(getActivity());
			parentHolder.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			parentParams.topMargin = (int) (2 * mScale + 0.5f);
			parentHolder.setPadding(
					getResources().getDimensionPixelSize(
							R.dimen.screenPadding), 0,
					getResources().getDimensionPixelSize(
							R.dimen.screenPadding), 0);
			parentHolder.setLayoutParams(parentParams);
			parentHolder.setBackgroundColor(getResources().getColor(
					R.color.bright_list_item));

			LinearLayout titleHolder = new LinearLayout(getActivity());
			titleHolder.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams titleHolderParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleHolderParams.topMargin = (int) (6 * mScale + 0.5f);
			titleHolder.setLayoutParams(titleHolderParams);

			TextView titleTxt = new TextView(getActivity());
			LinearLayout.LayoutParams titleTxtParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					1);
			titleTxtParams.gravity = Gravity.CENTER_HORIZONTAL;
			titleTxt.setGravity(Gravity.CENTER_HORIZONTAL);
			titleTxt.setTextColor(getResources().getColor(R.color.dark_text));
			titleTxt.setLayoutParams(titleTxtParams);

			float freq = this.mActivity.getService().getCenterFreq(x);

			// Below 1000 the raw float is shown, e.g. 250.0 Hz; otherwise it is divided by 1000
			// and formatted to one decimal, e.g. 3600 becomes 3.6 kHz, with the decimal separator
			// taken from the default locale.
			if (freq < 1000) {
				String freqString = String.valueOf(freq);
				titleTxt.setText(freqString + " "
						+ getString(R.string.hz));
			} else {
				freq = (float) (freq / 1000.0);
				String freqString = String.format("%.1f", freq);
				titleTxt.setText(freqString + " "
						+ getString(R.string.khz));
			}

			titleHolder.addView(titleTxt);
			parentHolder.addView(titleHolder);

			RelativeLayout holder = new RelativeLayout(getActivity());
			holder.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Inflated without a parent, so its layout params come only from seekParams set below.
			SeekBar seekBar = (SeekBar) getActivity().getLayoutInflater()
					.inflate(R.layout.inc_eq_seekbar, null);
			// The view id is the band index, which onStopTrackingTouch logs to identify the band.
			seekBar.setId(x);

			LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			seekBar.setPadding(
					0,
					getResources().getDimensionPixelSize(
							R.dimen.panelPadding),
					0,
					getResources().getDimensionPixelSize(
							R.dimen.screenPadding));
			seekBar.setLayoutParams(seekParams);
			seekBar.setOnSeekBarChangeListener(this);

			parentHolder.addView(seekBar);

			seekBars.add(seekBar);
			bandHolder.addView(parentHolder);
		}

		// Runs only after every bar exists, because drawBandLevels walks the full seekBars list.
		drawBandLevels();
	}

	public void onPause() {
		super.onPause();

		// The preset position is stored only when presets were loaded, and an edited curve is
		// saved under the selected preset before preferences are written.
		if (mAdapter != null && !mAdapter.isEmpty())
			mActivity.setPrefEQPresetPos(selected);

		if (hasBeenEdited)
			mActivity.getService().saveCustomEQ(
					mActivity.getService().getEQPresetForPos(selected),
					getBandLevels());

		mActivity.savePreferences();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * For a preset whose id is "CUSTOM" (any case), the headset type from default shared
	 * preferences, or -1 if missing, is passed to the service first; any exception there is
	 * printed and drawing continues.
	 */
	private void drawBandLevels() {
		int[] presetBands;
		int[] levels;

		try {
			if (mActivity.getService().getEQPresetForPos(selected).getId()
					.equalsIgnoreCase("CUSTOM")) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(mActivity);
				int headsetType = sharedPref.getInt(
						"headset_type", -1);
				mActivity.getService().setDevice(
						mActivity.getService().getHeadsetString(headsetType));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		presetBands = mActivity.getService().getBandLevels(
				mActivity.getService().getEQPresetForPos(selected).getId());
		
		// Custom levels stored for the selected preset override the preset's own levels and show
		// the reset button; without them reset is hidden. They are copied into a seven-slot array.
		levels = mActivity.getService().getCustomEQ(mActivity.getService().getEQPresetForPos(selected));
		if (levels != null) {
			presetBands = new int[7];
			resetBtn.setVisibility(View.VISIBLE);
			for (int x = 0; x < levels.length; x++) {
				presetBands[x] = levels[x];
			}
		} else {
			resetBtn.setVisibility(View.INVISIBLE);
		}
				
		// With no levels at all every bar is drawn at level 0, the flat midpoint.
		if (presetBands == null) {
			presetBands = new int[7];
		}

		Log.d(TAG, "Found levels: " + presetBands);

		int counter = 0;

		for (SeekBar seekBar : seekBars) {
			// Max is 48 + 48 = 96 and progress is level + 48, so level -12 is drawn at 36; levels
			// are read in bar order.
			seekBar.setMax(maxRange + (minRange * -1));
			seekBar.setProgress(presetBands[counter] + (minRange * -1));
			counter++;
		}
	}

	private void showChoosePresetDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_choose_preset);

		ListView listView = (ListView) dialog
				.findViewById(R.id.eqPresetListView);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Pending edits are saved under the old position before selected changes; moving
				// the assignment above this would store them under the newly picked preset.
				if (hasBeenEdited) {
					mActivity.getService()
							.saveCustomEQ(
									mActivity
											.getService()
											.getEQPresetForPos(
													selected),
									getBandLevels());
					hasBeenEdited = false;
				}
				selected = position;
				drawBandLevels();
				setPreset(mPresets.get(position));
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Stored custom levels for the selected preset win and go through the service's custom preset;
	 * otherwise a "CUSTOM" preset takes the current bar levels and any other preset is applied as
	 * is, then the bars are redrawn.
	 */
	private void setPreset(EQPreset preset) {
		int[] levels;
		
		presetName.setText(preset.getName());
		
		levels = mActivity.getService().getCustomEQ(mActivity.getService().getEQPresetForPos(selected));
		if (levels != null) {
			mActivity.getService().useEQPreset(
					mActivity.getService().getCustomPreset(), levels);
		} else {
			if (preset.getId().equals("CUSTOM")) {
				int[] bandLevels = getBandLevels();
				mActivity.getService().useEQPreset(preset, bandLevels);
			} else {
				mActivity.getService().useEQPreset(preset);
			}
		}

		drawBandLevels();
	}

	/**
	 * Reverses the drawing offset, e.g. progress 36 gives 36 + (-48) = -12, returning one level
	 * per bar.
	 */
	private int[] getBandLevels() {
		int[] levels = new int[seekBars.size()];
		int counter = 0;

		for (SeekBar seekBar : seekBars) {
			levels[counter] = (seekBar.getProgress() + minRange);
			counter++;
		}
		return levels;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.presetName) {
			showChoosePresetDialog();
		} else if (id == R.id.resetBtn) {
			// Clears the stored custom levels for the selected preset and redraws, then setPreset
			// reapplies it, MSR is restored to the saved preference and the edit flag is dropped.
			mActivity.getService().clearCustomEQ(
					mActivity.getService().getEQPresetForPos(selected));
			drawBandLevels();
			setPreset(mActivity.getService().getEQPresetForPos(selected));
			mActivity.getService().enableMSR(mActivity.isPrefMSROn());
			hasBeenEdited = false;
		}
	}

	/**
	 * Levels are not applied while dragging; only releasing the bar sends them to the service.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The level is computed only for the log line; the service receives every bar's level
		// through the custom preset, so each release applies the whole curve.
		short level = (short) (seekBar.getProgress() + minRange);
		Log.d(TAG, "Adjusting band " + seekBar.getId() + " to level: " + level);
		resetBtn.setVisibility(View.VISIBLE);
		hasBeenEdited = true;
		int[] levels = getBandLevels();
		mActivity.getService().useEQPreset(
				mActivity.getService().getCustomPreset(), levels);
		mActivity.getService().enableMSR(mActivity.isPrefMSROn());
	}

}
