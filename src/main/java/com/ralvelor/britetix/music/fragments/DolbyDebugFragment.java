/*
 * Debug screen that shows the shared DolbySettings instance in a form and sends it to the
 * service's AudioEffectsPlayer. onCreateView binds the widgets, registers the listeners and calls
 * setDefaults to fill the form from the settings. Checkbox and radio changes go into the settings
 * at once through onCheckedChanged. The numeric text fields reach the settings and the player only
 * when Apply runs applySettings. The Defaults button resets the settings, fetches the instance
 * again and refills the form.
 */
package com.ralvelor.britetix.music.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.DolbySettings;
import com.ralvelor.britetix.music.service.AudioEffectsPlayer;

/**
 * Dolby Debug Fragment
 * 
 */
public class DolbyDebugFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = DolbyDebugFragment.class.getSimpleName();

    private TextView titleTxt;
    /**
     * Each text field holds one decimal integer. Its content is read only in applySettings, where
     * it is first checked with Integer.parseInt and then stored and sent. Typing alone changes
     * nothing.
     */
    private EditText HFEDepth;
    private EditText volGain;
    private EditText volExtGain;
    private EditText volScaleType;
    private EditText volBalance;
    private EditText bassCutoff;
    private EditText bassBoost;
    private EditText bassLevel;
    private EditText surroundMaxProfile;
    private EditText surroundBright;
    private EditText surroundRoomMode;
    private EditText fadeTargetVol;
    private EditText fadeTime;
    private EditText geqPreAmp;
    private EditText geqMaxBoost;
    private EditText geqBand1;
    private EditText geqBand2;
    private EditText geqBand3;
    private EditText geqBand4;
    private EditText geqBand5;
    private EditText geqBand6;
    private EditText geqBand7;
    private EditText slcLevel;
    private EditText slcDepth;

    /**
     * Unlike the text fields, these checkboxes write their flag into dolbySettings as soon as they
     * are toggled, through onCheckedChanged. applySettings then sends those stored flags to the
     * player as 1 or 0.
     */
    private CheckBox enableHFE;
    private CheckBox enableVolume;
    private CheckBox enableBass;
    private CheckBox enableSurround;
    private CheckBox enableFade;
    private CheckBox enableGEQ;
    private CheckBox enableSLC;
    private CheckBox enableSoleMate;
    private CheckBox volumeMute;
    private CheckBox surroundUpmixEnable;

    /**
     * Width is encoded as 0 for half and 1 for full. Mode is encoded as 0 for large, 1 for small
     * and 2 for binaural. The same codes appear in setDefaults, onCheckedChanged and
     * applySettings, so all three must change together.
     */
    private RadioButton sseWidthHalf;
    private RadioButton sseWidthFull;
    private RadioButton sseModeLarge;
    private RadioButton sseModeSmall;
    private RadioButton sseModeBinaural;

    /**
     * Both buttons share this fragment as click listener, and onClick tells them apart by view id.
     */
    private Button apply;
    private Button defaults;

    /**
     * Every read and write in this class goes through this reference. onClick replaces it after
     * DolbySettings.reset, so it follows whatever getInstance returns from then on.
     */
    private DolbySettings dolbySettings = DolbySettings.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_dolby_debug, container, false);

        titleTxt = (TextView) view.findViewById(R.id.title_txt);
        enableHFE = (CheckBox) view.findViewById(R.id.checkbox_dolby_hfe);
        enableVolume = (CheckBox) view.findViewById(R.id.checkbox_dolby_volume);
        enableBass = (CheckBox) view.findViewById(R.id.checkbox_dolby_natural_bass);
        enableSurround = (CheckBox) view.findViewById(R.id.checkbox_dolby_mobile_surround);
        enableFade = (CheckBox) view.findViewById(R.id.checkbox_dolby_fade);
        enableGEQ = (CheckBox) view.findViewById(R.id.checkbox_dolby_geq);
        enableSLC = (CheckBox) view.findViewById(R.id.checkbox_dolby_slc);
        enableSoleMate = (CheckBox) view.findViewById(R.id.checkbox_dolby_sole_mate);
        HFEDepth = (EditText) view.findViewById(R.id.tv_dolby_hfe_depth);
        volGain = (EditText) view.findViewById(R.id.tv_dolby_volume_gain);
        volExtGain = (EditText) view.findViewById(R.id.tv_dolby_volume_ext_gain);
        volScaleType = (EditText) view.findViewById(R.id.tv_dolby_volume_scale_type);
        volBalance = (EditText) view.findViewById(R.id.tv_dolby_volume_balance);
        bassCutoff = (EditText) view.findViewById(R.id.tv_dolby_bass_cutoff);
        bassBoost = (EditText) view.findViewById(R.id.tv_dolby_bass_boost);
        bassLevel = (EditText) view.findViewById(R.id.tv_dolby_bass_level);
        surroundMaxProfile = (EditText) view.findViewById(R.id.tv_dolby_lser_max_profile);
        surroundBright = (EditText) view.findViewById(R.id.tv_dolby_lser_brightness);
        surroundRoomMode = (EditText) view.findViewById(R.id.tv_dolby_lser_room_mode);
        fadeTargetVol = (EditText) view.findViewById(R.id.tv_dolby_fade_vol);
        fadeTime = (EditText) view.findViewById(R.id.tv_dolby_fade_time);
        geqPreAmp = (EditText) view.findViewById(R.id.tv_dolby_geq_mixing_level);
        geqMaxBoost = (EditText) view.findViewById(R.id.tv_dolby_geq_max_boost);
        geqBand1 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset0);
        geqBand2 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset1);
        geqBand3 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset2);
        geqBand4 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset3);
        geqBand5 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset4);
        geqBand6 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset5);
        geqBand7 = (EditText) view.findViewById(R.id.tv_dolby_geq_preset6);
        slcLevel = (EditText) view.findViewById(R.id.tv_dolby_slc_level);
        slcDepth = (EditText) view.findViewById(R.id.tv_dolby_slc_depth);
        volumeMute = (CheckBox) view.findViewById(R.id.checkbox_dolby_mute);
        surroundUpmixEnable = (CheckBox) view.findViewById(R.id.checkbox_dolby_stereo_upmix);
        sseWidthHalf = (RadioButton) view.findViewById(R.id.radio_dolby_sse_half);
        sseWidthFull = (RadioButton) view.findViewById(R.id.radio_dolby_sse_full);
        sseModeLarge = (RadioButton) view.findViewById(R.id.radio_dolby_sse_large);
        sseModeSmall = (RadioButton) view.findViewById(R.id.radio_dolby_sse_small);
        sseModeBinaural = (RadioButton) view.findViewById(R.id.radio_dolby_sse_binaural);
        apply = (Button) view.findViewById(R.id.btn_apply);
        defaults = (Button) view.findViewById(R.id.btn_defaults);

        // The listeners are registered before setDefaults runs. Any setChecked there that actually
        // changes a box's state therefore passes through onCheckedChanged and stores the same
        // value it was just read from.
        enableHFE.setOnCheckedChangeListener(this);
        enableVolume.setOnCheckedChangeListener(this);
        enableBass.setOnCheckedChangeListener(this);
        enableSurround.setOnCheckedChangeListener(this);
        enableFade.setOnCheckedChangeListener(this);
        enableGEQ.setOnCheckedChangeListener(this);
        enableSLC.setOnCheckedChangeListener(this);
        enableSoleMate.setOnCheckedChangeListener(this);
        volumeMute.setOnCheckedChangeListener(this);

        surroundUpmixEnable.setOnCheckedChangeListener(this);

        sseWidthHalf.setOnCheckedChangeListener(this);
        sseWidthFull.setOnCheckedChangeListener(this);
        sseModeLarge.setOnCheckedChangeListener(this);
        sseModeSmall.setOnCheckedChangeListener(this);
        sseModeBinaural.setOnCheckedChangeListener(this);

        apply.setOnClickListener(this);
        defaults.setOnClickListener(this);

        // The form is filled from the stored settings each time the view is built, so it starts
        // out matching the settings rather than the layout's own values.
        setDefaults();

        titleTxt.setText(R.string.debug);
        return view;
    }

    /**
     * Copies the current settings into the form: checkboxes from their flags, text fields from the
     * stored integers, and the SSE radios from the stored width and mode codes.
     */
    private void setDefaults() {
        enableHFE.setChecked(dolbySettings.isEnableHFE());
        enableVolume.setChecked(dolbySettings.isEnableVolume());
        enableBass.setChecked(dolbySettings.isEnableNaturalBass());
        enableSurround.setChecked(dolbySettings.isEnableMobileSurround());
        enableFade.setChecked(dolbySettings.isEnableFade());
        enableGEQ.setChecked(dolbySettings.isEnableGEQ());
        enableSLC.setChecked(dolbySettings.isEnableSLC());
        enableSoleMate.setChecked(dolbySettings.isEnableSoleMate());
        volumeMute.setChecked(dolbySettings.isVolumeMute());

        surroundUpmixEnable.setChecked(dolbySettings.isSurroundUpmixEnable());

        HFEDepth.setText(String.valueOf(dolbySettings.getHFEDepth()));
        volGain.setText(String.valueOf(dolbySettings.getVolumeGain()));
        volExtGain.setText(String.valueOf(dolbySettings.getVolumeExtGain()));
        volScaleType.setText(String.valueOf(dolbySettings.getVolumeScaleType()));
        volBalance.setText(String.valueOf(dolbySettings.getVolumeBalance()));
        bassCutoff.setText(String.valueOf(dolbySettings.getBassCutoff()));
        bassBoost.setText(String.valueOf(dolbySettings.getBassBoost()));
        bassLevel.setText(String.valueOf(dolbySettings.getBassLevel()));
        surroundMaxProfile.setText(String.valueOf(dolbySettings.getSurroundMaxProfile()));
        surroundBright.setText(String.valueOf(dolbySettings.getSurroundBright()));
        surroundRoomMode.setText(String.valueOf(dolbySettings.getSurroundRoomMode()));
        fadeTargetVol.setText(String.valueOf(dolbySettings.getFadeTargetVolume()));
        fadeTime.setText(String.valueOf(dolbySettings.getFadeTime()));
        geqPreAmp.setText(String.valueOf(dolbySettings.getGeqPreAmp()));
        geqMaxBoost.setText(String.valueOf(dolbySettings.getGeqMaxBoost()));
        geqBand1.setText(String.valueOf(dolbySettings.getGeqBand1()));
        geqBand2.setText(String.valueOf(dolbySettings.getGeqBand2()));
        geqBand3.setText(String.valueOf(dolbySettings.getGeqBand3()));
        geqBand4.setText(String.valueOf(dolbySettings.getGeqBand4()));
        geqBand5.setText(String.valueOf(dolbySettings.getGeqBand5()));
        geqBand6.setText(String.valueOf(dolbySettings.getGeqBand6()));
        geqBand7.setText(String.valueOf(dolbySettings.getGeqBand7()));
        slcLevel.setText(String.valueOf(dolbySettings.getSlcLevel()));
        slcDepth.setText(String.valueOf(dolbySettings.getSlcDepth()));

        // Only the true calls cause a settings write, and it writes back the code just read,
        // because onCheckedChanged ignores the unchecked events of the radio buttons.
        sseWidthHalf.setChecked(dolbySettings.getSseWidth() == 0);
        sseWidthFull.setChecked(dolbySettings.getSseWidth() == 1);
        sseModeLarge.setChecked(dolbySettings.getSseMode() == 0);
        sseModeSmall.setChecked(dolbySettings.getSseMode() == 1);
        sseModeBinaural.setChecked(dolbySettings.getSseMode() == 2);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the fragment object and its dolbySettings reference outlive
        // activity recreation. The views are still rebuilt through onCreateView, which fills them
        // again from the settings.
        setRetainInstance(true);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(final View v) {
        // Both buttons share this handler, so the view id picks the action. Any other view that
        // reached it would do nothing.
        if (v.getId() == R.id.btn_apply) {
            applySettings();
        } else if (v.getId() == R.id.btn_defaults) {
            // Set defaults
            DolbySettings.reset();
            // The field is fetched again after reset so it matches what getInstance now returns.
            // setDefaults then copies those values into the form. This branch itself sends nothing
            // to the player, so the player changes only on the next Apply.
            dolbySettings = DolbySettings.getInstance();
            setDefaults();
        }
    }

    /**
     * Sends every value to the audio effects player and stores the numeric ones in the settings.
     * If there is no player, nothing happens. Enable flags and mute come straight from the
     * settings, since onCheckedChanged already keeps them current. Every text field goes through
     * Integer.parseInt; an empty or non-integer entry is marked first and nothing is applied.
     */
    private void applySettings() {
        // The player is looked up afresh on each Apply rather than kept in a field.
        AudioEffectsPlayer mPlayer = mActivity.getService().getAudioEffectsPlayer();
        // Every text field is checked before anything is written, so either all values are applied
        // or none are. For example, if volGain is empty or holds "3000000000", which is beyond int
        // range, parseInt refuses it. That field is marked and focused, and neither the player nor
        // the settings change.
        if (mPlayer != null && allWholeNumbers(HFEDepth, volGain, volExtGain, volScaleType, volBalance,
                bassCutoff, bassBoost, bassLevel, surroundMaxProfile, surroundBright, surroundRoomMode,
                fadeTargetVol, fadeTime, geqPreAmp, geqMaxBoost, geqBand1, geqBand2, geqBand3, geqBand4,
                geqBand5, geqBand6, geqBand7, slcLevel, slcDepth)) {
            // The enable flags are not read from the checkboxes here. They come from
            // dolbySettings, which onCheckedChanged has kept in step, and each boolean is
            // converted to 1 for true and 0 for false for the player.
            mPlayer.setHFEEnabled(dolbySettings.isEnableHFE() ? 1 : 0);
            mPlayer.setVolumeEnabled(dolbySettings.isEnableVolume() ? 1 : 0);
            mPlayer.setNBEnabled(dolbySettings.isEnableNaturalBass() ? 1 : 0);
            mPlayer.setMSREnabled(dolbySettings.isEnableMobileSurround() ? 1 : 0);
            mPlayer.setFadeEnabled(dolbySettings.isEnableFade() ? 1 : 0);
            mPlayer.setGEQEnabled(dolbySettings.isEnableGEQ() ? 1 : 0);
            mPlayer.setSLCEnabled(dolbySettings.isEnableSLC() ? 1 : 0);
            mPlayer.setSSEnabled(dolbySettings.isEnableSoleMate() ? 1 : 0);

            mPlayer.setVolumeMute(dolbySettings.isVolumeMute() ? 1 : 0);

            mPlayer.setMUPUpmixEnabled(dolbySettings.isSurroundUpmixEnable() ? 1 : 0);

            // Each field is parsed twice, once for the settings and once for the player.
            // allWholeNumbers has already parsed every one of them, so these calls cannot throw
            // here.
            dolbySettings.setHFEDepth(Integer.parseInt(HFEDepth.getText().toString()));
            mPlayer.setHFEDepth(Integer.parseInt(HFEDepth.getText().toString()));
            dolbySettings.setVolumeGain(Integer.parseInt(volGain.getText().toString()));
            mPlayer.setVolumeGain(Integer.parseInt(volGain.getText().toString()));
            dolbySettings.setVolumeExtGain(Integer.parseInt(volExtGain.getText().toString()));
            mPlayer.setVolumeExtGain(Integer.parseInt(volExtGain.getText().toString()));
            dolbySettings.setVolumeScaleType(Integer.parseInt(volScaleType.getText().toString()));
            mPlayer.setVolumeScale(Integer.parseInt(volScaleType.getText().toString()));
            dolbySettings.setVolumeBalance(Integer.parseInt(volBalance.getText().toString()));
            mPlayer.setVolumeBalance(Integer.parseInt(volBalance.getText().toString()));
            dolbySettings.setBassCutoff(Integer.parseInt(bassCutoff.getText().toString()));
            mPlayer.setNBCutoff(Integer.parseInt(bassCutoff.getText().toString()));
            dolbySettings.setBassBoost(Integer.parseInt(bassBoost.getText().toString()));
            mPlayer.setNBBoost(Integer.parseInt(bassBoost.getText().toString()));
            dolbySettings.setBassLevel(Integer.parseInt(bassLevel.getText().toString()));
            mPlayer.setNBLevel(Integer.parseInt(bassLevel.getText().toString()));
            dolbySettings.setSurroundMaxProfile(Integer.parseInt(surroundMaxProfile.getText().toString()));
            mPlayer.setMSRMaxProfile(Integer.parseInt(surroundMaxProfile.getText().toString()));
            dolbySettings.setSurroundRoomMode(Integer.parseInt(surroundRoomMode.getText().toString()));
            mPlayer.setMSRRoomMode(Integer.parseInt(surroundRoomMode.getText().toString()));
            dolbySettings.setSurroundBright(Integer.parseInt(surroundBright.getText().toString()));
            mPlayer.setMSRBrightness(Integer.parseInt(surroundBright.getText().toString()));
            dolbySettings.setFadeTargetVolume(Integer.parseInt(fadeTargetVol.getText().toString()));
            mPlayer.setFadeVolume(Integer.parseInt(fadeTargetVol.getText().toString()));
            dolbySettings.setFadeTime(Integer.parseInt(fadeTime.getText().toString()));
            mPlayer.setFadeTime(Integer.parseInt(fadeTime.getText().toString()));

            // The GEQ and SLC blocks call the player first and store the settings second, which is
            // the reverse of the blocks above.
            mPlayer.setGEQPreampGain(Integer.parseInt(geqPreAmp.getText().toString()));
            mPlayer.setGEQMaxBoost(Integer.parseInt(geqMaxBoost.getText().toString()));
            // Band fields and the player's band indexes are both numbered 1 to 7.
            mPlayer.setGEQBandGain(1, Integer.parseInt(geqBand1.getText().toString()));
            mPlayer.setGEQBandGain(2, Integer.parseInt(geqBand2.getText().toString()));
            mPlayer.setGEQBandGain(3, Integer.parseInt(geqBand3.getText().toString()));
            mPlayer.setGEQBandGain(4, Integer.parseInt(geqBand4.getText().toString()));
            mPlayer.setGEQBandGain(5, Integer.parseInt(geqBand5.getText().toString()));
            mPlayer.setGEQBandGain(6, Integer.parseInt(geqBand6.getText().toString()));
            mPlayer.setGEQBandGain(7, Integer.parseInt(geqBand7.getText().toString()));
            dolbySettings.setGeqPreAmp(Integer.parseInt(geqPreAmp.getText().toString()));
            dolbySettings.setGeqMaxBoost(Integer.parseInt(geqMaxBoost.getText().toString()));
            dolbySettings.setGeqBand1(Integer.parseInt(geqBand1.getText().toString()));
            dolbySettings.setGeqBand2(Integer.parseInt(geqBand2.getText().toString()));
            dolbySettings.setGeqBand3(Integer.parseInt(geqBand3.getText().toString()));
            dolbySettings.setGeqBand4(Integer.parseInt(geqBand4.getText().toString()));
            dolbySettings.setGeqBand5(Integer.parseInt(geqBand5.getText().toString()));
            dolbySettings.setGeqBand6(Integer.parseInt(geqBand6.getText().toString()));
            dolbySettings.setGeqBand7(Integer.parseInt(geqBand7.getText().toString()));

            mPlayer.setSLCLevel(Integer.parseInt(slcLevel.getText().toString()));
            mPlayer.setSLCDepth(Integer.parseInt(slcDepth.getText().toString()));
            dolbySettings.setSlcLevel(Integer.parseInt(slcLevel.getText().toString()));
            dolbySettings.setSlcDepth(Integer.parseInt(slcDepth.getText().toString()));

            // Both codes start at 0. If no width radio is checked, 0 is sent, the same as half
            // width. If no mode radio is checked, 0 is sent, the same as large.
            int width = 0;
            int mode = 0;
            // The radios are read directly here, not from the settings, so the codes sent match
            // what the form shows. Checking full and small, for example, gives width 1 and mode 1.
            if (sseWidthHalf.isChecked()) {
                width = 0;
            } else if (sseWidthFull.isChecked()) {
                width = 1;
            }
            if (sseModeLarge.isChecked()) {
                mode = 0;
            } else if (sseModeSmall.isChecked()) {
                mode = 1;
            } else if (sseModeBinaural.isChecked()) {
                mode = 2;
            }

            // The chosen codes go to the player and are then stored. That is the same value
            // onCheckedChanged already stored for a checked radio.
            mPlayer.setSSEWidth(width);
            mPlayer.setSSEspkmode(mode);
            dolbySettings.setSseWidth(width);
            dolbySettings.setSseMode(mode);
        }

    }

    /**
     * Marks the first field that Integer.parseInt refuses and returns false, or returns true.
     */
    private boolean allWholeNumbers(EditText... fields) {
        // The fields are tested in argument order, and the loop stops at the first failure. Only
        // that one field gets the error mark and focus, and later bad fields are marked only on a
        // later Apply.
        for (EditText field : fields) {
            try {
                // The parsed value is discarded. This call only tests whether parseInt accepts the
                // text, for example "-12" passes and "" or "1.5" fail.
                Integer.parseInt(field.getText().toString());
            } catch (NumberFormatException e) {
                field.setError(getString(R.string.debug_whole_number));
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The ten checkboxes store both true and false. The five radios are guarded by isChecked,
        // so the false event of a radio being unchecked matches none of the branches and changes
        // nothing.
        if (buttonView.equals(enableHFE)) {
            dolbySettings.setEnableHFE(isChecked);
        } else if (buttonView.equals(enableVolume)) {
            dolbySettings.setEnableVolume(isChecked);
        } else if (buttonView.equals(enableBass)) {
            dolbySettings.setEnableNaturalBass(isChecked);
        } else if (buttonView.equals(enableSurround)) {
            dolbySettings.setEnableMobileSurround(isChecked);
        } else if (buttonView.equals(enableFade)) {
            dolbySettings.setEnableFade(isChecked);
        } else if (buttonView.equals(enableGEQ)) {
            dolbySettings.setEnableGEQ(isChecked);
        } else if (buttonView.equals(enableSLC)) {
            dolbySettings.setEnableSLC(isChecked);
        } else if (buttonView.equals(enableSoleMate)) {
            dolbySettings.setEnableSoleMate(isChecked);
        } else if (buttonView.equals(volumeMute)) {
            dolbySettings.setVolumeMute(isChecked);
        } else if (buttonView.equals(surroundUpmixEnable)) {
            dolbySettings.setSurroundUpmixEnable(isChecked);
        } else if (buttonView.equals(sseWidthHalf) && isChecked) {
            // A radio stores its code only when it becomes checked, so the setting ends up holding
            // the newly selected code.
            dolbySettings.setSseWidth(0);
        } else if (buttonView.equals(sseWidthFull) && isChecked) {
            dolbySettings.setSseWidth(1);
        } else if (buttonView.equals(sseModeLarge) && isChecked) {
            dolbySettings.setSseMode(0);
        } else if (buttonView.equals(sseModeSmall) && isChecked) {
            dolbySettings.setSseMode(1);
        } else if (buttonView.equals(sseModeBinaural) && isChecked) {
            dolbySettings.setSseMode(2);
        }
    }

}
