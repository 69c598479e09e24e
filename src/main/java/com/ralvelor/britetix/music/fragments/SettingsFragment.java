/*
 * A settings screen that shows and toggles Dolby processing and mobile surround (MSR), and links
 * to the headset, equalizer, debug, about, FAQ, EULA, privacy and push-notification screens. Each
 * checkbox is an ImageView whose enabled flag doubles as its on/off value. drawMSRDolbyChecks sets
 * the checks from the activity's preferences on create and resume. toggle flips a check and passes
 * the new value to the service and the saved preferences. A local broadcast receiver redraws the
 * checks on "dolby_off" and "dolby_on" events. Mobile surround depends on Dolby processing: while
 * effects are off, its row is disabled and its check is drawn off.
 */
package com.ralvelor.britetix.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.urbanairship.PushSettingsFragment;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "SettingsFragment";
	private LinearLayout headsetLayer;
	private LinearLayout aboutLayer;
	private LinearLayout faqLayer;
	private LinearLayout mobileSurroundLayer;
	private ImageView mobileSurroundCheck;
	private LinearLayout dolbyProcessingLayer;
	private LinearLayout debugLayer;
	private ImageView dolbyProcessingCheck;
	private LinearLayout privacyLayer;
	private LinearLayout eulaLayer;
	private TextView headsetTxt;
	private TextView titleTxt;
	private Button aboutBtn;
	private TextView versionTxt;
	private LinearLayout EQLayer;
	private TextView eqPresetTxt;
	private TextView dolbyDisclaimer;
	
	/**
	 * On "dolby_off" the MSR row is disabled and both checks are drawn off; the MSR check's
	 * enabled flag, which toggle reads as its value, keeps its state. On "dolby_on" the MSR and EQ
	 * rows are enabled and the MSR check is redrawn from the saved preference.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("dolby_off")) {
				Log.d(TAG, "Got dolby off event");
				dolbyProcessingCheck.setImageResource(R.drawable.icon_checkbox_off);
				dolbyProcessingCheck.setEnabled(false);
				mobileSurroundLayer.setClickable(false);
				mobileSurroundLayer.setEnabled(false);
				mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_off);
			} else if (intent.getAction().equals("dolby_on")) {
				Log.d(TAG, "Got dolby on event");
				dolbyProcessingCheck.setImageResource(R.drawable.icon_checkbox_on);
				dolbyProcessingCheck.setEnabled(true);
				mobileSurroundLayer.setClickable(true);
				mobileSurroundLayer.setEnabled(true);
				EQLayer.setClickable(true);
				EQLayer.setEnabled(true);
				
				if (mActivity.isPrefMSROn()) {
					mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_on);
					mobileSurroundCheck.setEnabled(true);
				} else {
					mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_off);
					mobileSurroundCheck.setEnabled(false);
				}
			}
		} 
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		eqPresetTxt = (TextView) view.findViewById(R.id.current_eq_preset);
		headsetLayer = (LinearLayout) view.findViewById(R.id.selected_headset_layer);
		mobileSurroundLayer = (LinearLayout) view.findViewById(R.id.mobile_surround_layer);
		mobileSurroundCheck = (ImageView) view.findViewById(R.id.mobile_surround_check);
		dolbyProcessingLayer = (LinearLayout) view.findViewById(R.id.dolby_processing_layer);
		dolbyProcessingCheck = (ImageView) view.findViewById(R.id.dolby_processing_check);
		EQLayer = (LinearLayout) view.findViewById(R.id.equalizer_layer);
		debugLayer = (LinearLayout) view.findViewById(R.id.dolby_debug_layer);
		headsetTxt = (TextView) view.findViewById(R.id.selected_headset_txt);
		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		versionTxt = (TextView) view.findViewById(R.id.version_txt);
		aboutLayer = (LinearLayout) view.findViewById(R.id.about_layer);
		faqLayer = (LinearLayout) view.findViewById(R.id.faq_layer);
		eulaLayer = (LinearLayout) view.findViewById(R.id.eula_layer);
		privacyLayer = (LinearLayout) view.findViewById(R.id.privacy_policy_layer);
		dolbyDisclaimer = (TextView) view.findViewById(R.id.dolby_disclaimer);
		
		aboutLayer.setOnClickListener(this);
		privacyLayer.setOnClickListener(this);
		faqLayer.setOnClickListener(this);
		eulaLayer.setOnClickListener(this);
		// The push-notification row is wired by id without a field, since nothing else touches it.
		view.findViewById(R.id.push_notif_layer).setOnClickListener(this);
		
		// The label reads "<version label> <versionName>". If the package lookup fails, the
		// layout's own text stays.
		try {
			String versionName = getActivity().getPackageManager().
			        getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionTxt.setText(getString(R.string.version) + " " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		headsetLayer.setOnClickListener(this);
		mobileSurroundLayer.setOnClickListener(this);
		dolbyProcessingLayer.setOnClickListener(this);
		EQLayer.setOnClickListener(this);
		
		// The debug row is shown and clickable only when the layout contains it and the
		// dolby_debug flag is set.
		if (debugLayer != null) {
			if (getResources().getBoolean(R.bool.dolby_debug)) {
				debugLayer.setVisibility(View.VISIBLE);
				debugLayer.setOnClickListener(this);
			}
		}
		
		// The MSR row becomes visible only through this resource flag; otherwise it keeps the
		// layout's visibility.
		if (getResources().getBoolean(R.bool.mobile_surround_switch_visible)) {
			mobileSurroundLayer.setVisibility(View.VISIBLE);
		}
		
		drawMSRDolbyChecks();
		titleTxt.setText(R.string.settings);
		
		// The label reads "<equalizer label> (<preset name>)".
		eqPresetTxt.setText(getString(R.string.equalizer) + " (" + mActivity.getSelectedEQPref().getName() + ")");
		
		// The trademark text is set first so it still shows if the lookup below throws. A
		// versionCode of 22 shows the trademark alone; 21 or lower appends the disclaimer after a
		// blank line.
		dolbyDisclaimer.setText(R.string.dolby_trademark);
		try {
			if (getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode > 21) {
				dolbyDisclaimer.setText(R.string.dolby_trademark);
			} else {
				dolbyDisclaimer.setText(getString(R.string.dolby_trademark) + "\n\n" + getString(R.string.dolby_disclaimer));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * Each check's enabled flag mirrors its preference. When effects are off, the MSR check is
	 * drawn off whatever its preference is, but its enabled flag still follows the MSR preference.
	 * The EQ row is enabled here when effects are on and is not disabled when they are off.
	 */
	private void drawMSRDolbyChecks() {
		if (mActivity.isPrefMSROn()) {
			mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_on);
			mobileSurroundCheck.setEnabled(true);
		} else {
			mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_off);
			mobileSurroundCheck.setEnabled(false);
		}
		
		if (mActivity.isPrefEffectsOn()) {
			dolbyProcessingCheck.setImageResource(R.drawable.icon_checkbox_on);
			dolbyProcessingCheck.setEnabled(true);
			mobileSurroundLayer.setClickable(true);
			mobileSurroundLayer.setEnabled(true);
			EQLayer.setClickable(true);
			EQLayer.setEnabled(true);
		} else {
			dolbyProcessingCheck.setImageResource(R.drawable.icon_checkbox_off);
			dolbyProcessingCheck.setEnabled(false);
			mobileSurroundLayer.setClickable(false);
			mobileSurroundLayer.setEnabled(false);
			mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_off);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes, so onCreate and onDestroy, and with
		// them the receiver registration, run once per instance rather than once per rotation.
		setRetainInstance(true);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
		      new IntentFilter("dolby_off"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
			      new IntentFilter("dolby_on"));
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	    
	    if (!hidden) {
	    	eqPresetTxt.setText(getString(R.string.equalizer) + " (" + mActivity.getSelectedEQPref().getName() + ")");
	    	mActivity.drawHeadsetText(headsetTxt);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Preferences are reloaded before redrawing so the checks reflect values saved on other
		// screens.
		mActivity.loadPreferences();
		mActivity.drawHeadsetText(headsetTxt);
		drawMSRDolbyChecks();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	  // A single unregister call removes the receiver for both filters.
	  LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selected_headset_layer) {
			mActivity.loadHeadset();
		} else if (v.getId() == R.id.mobile_surround_layer) {
			toggle(mobileSurroundCheck);
		} else if (v.getId() == R.id.dolby_processing_layer) {
			toggle(dolbyProcessingCheck);
		} else if (v.getId() == R.id.equalizer_layer) {
			mActivity.loadEqualizer();
		} else if (v.getId() == R.id.dolby_debug_layer) {
			mActivity.loadDolbyDebug();
		} else if (v.getId() == R.id.about_layer) {
			launchBrowser(getString(R.string.about_page));
		} else if (v.getId() == R.id.faq_layer) {
			launchBrowser(getString(R.string.faq_page));
		} else if (v.getId() == R.id.eula_layer) {
			mActivity.loadEula();
		} else if (v.getId() == R.id.privacy_policy_layer) {
			launchBrowser(getString(R.string.privacy_link));
		} else if (v.getId() == R.id.push_notif_layer) {
			mActivity.loadFragment(new PushSettingsFragment());
		}
	}

	/**
	 * The URL comes from string resources and is opened with ACTION_VIEW.
	 */
	private void launchBrowser(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);		
	}

	/**
	 * The enabled flag is the stored value. With effects on, a click on the Dolby row clears the
	 * flag and saves effects off. It then calls unlockEffects(false), disables the MSR row and
	 * draws the MSR check off. A second click, with the MSR preference on, draws the MSR check on
	 * again.
	 */
	private void toggle(ImageView view) {
		if (view.isEnabled()) {
			view.setImageResource(R.drawable.icon_checkbox_off);
			view.setEnabled(false);
		} else {
			view.setImageResource(R.drawable.icon_checkbox_on);
			view.setEnabled(true);
		}
		
		if (view.getId() == R.id.mobile_surround_check) {
			// For MSR the service is updated before the preference is saved. For Dolby processing,
			// below, the preference is saved before the service is told.
			mActivity.getService().enableMSR(view.isEnabled());
			mActivity.setPrefMSROn(view.isEnabled());
			mActivity.savePreferences();
		} else if (view.getId() == R.id.dolby_processing_check) {
			mActivity.setPrefEffectsOn(view.isEnabled());
			mActivity.savePreferences();
			mActivity.getService().unlockEffects(view.isEnabled());
			mobileSurroundLayer.setClickable(view.isEnabled());
			mobileSurroundLayer.setEnabled(view.isEnabled());
			
			if (view.isEnabled() && mActivity.isPrefMSROn()) {
				mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_on);
			} else {
				mobileSurroundCheck.setImageResource(R.drawable.icon_checkbox_off);
			}
		}
	}
}
