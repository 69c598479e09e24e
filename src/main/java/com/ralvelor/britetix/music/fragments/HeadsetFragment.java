/*
 * Builds the headset screen, where the user picks one headset model, opens a model's info page,
 * and, for the SoleMate Max, changes voice-prompt settings through a separate dialog. onCreateView
 * restores the saved choice as a numeric code, and onClick writes the same codes back to the
 * activity's preferences and its service. The settings dialog binds the activity to the Britetix
 * service, and callers outside this class drive it through the public update, enable, pair-message
 * and dismiss methods. Voice changes go through performCommand, which plays a prompt sound and
 * then sends a service message after one second.
 */
package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cylarex.jabraservice.BritetixServiceConstants;
import com.cylarex.jabraservice.Headset;
import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants.HeadsetType;
import com.ralvelor.britetix.music.activities.MainActivity;

public class HeadsetFragment extends BaseFragment implements OnClickListener{

	private static final String TAG = "HeadsetFragment";

	/**
	 * SoundPool sound IDs returned by load in onCreate; each is passed to SoundPool.play as it
	 * stands.
	 */
	private int maleVoiceOn, maleVoiceOff;
	private int femaleVoiceOn, femaleVoiceOff;
	private int toPlay = 0; //the sound that's being played currently
	/**
	 * Message code and argument that soundTimer sends to the service. Set only by performCommand,
	 * together with toPlay.
	 */
	private int command = 0;
	private int value = 0;
	/**
	 * Created in onCreate and released in onDestroy. Because the instance is retained, it outlives
	 * view rebuilds.
	 */
	private SoundPool mSoundPool;

	private TextView titleTxt;

	//one button for solemate max
	private Button solemateMaxSettingsBtn;
	private Dialog solemateMaxSettingsDialog; //dialog with solemate settings

	/**
	 * Tappable check images, one per headset model plus the in-ear, surface and over-ear checks.
	 * chooseHeadset marks at most one model as checked.
	 */
	private ImageView revoWirelessCheck, voxCheck, revoCheck, roxCheck, solemateMaxCheck, solemateNFCCheck, vegaCheck, pulseWirelessCheck;
	private ImageView inEarCheck, surfaceCheck, overEarCheck;

	//tapping one of these layouts selects the headset type
	private View revoWirelessLyt, voxLyt, revoLyt, roxLyt, solemateMaxLyt, solemateNFCLyt, vegaLyt, pulseWirelessLyt;

	//these are following buttons after headset description that give more info about headset
	private Button revoWirelessMore, voxMore, revoMore, roxMore, solemateMaxMore, solemateNFCMore, vegaMore, pulseWirelessMore;

	//hold references for parent layout
	private View roxParentLayout, solemateMaxParentLayout, vegaParentLayout;


	//handler for sound playthroughs
	private Handler soundTimerHandler;
	/**
	 * Posted by performCommand and run on soundTimerHandler's thread. It plays one sound, then
	 * sends the pending command and value to the service through the activity.
	 */
	private Runnable soundTimer = new Runnable() {

		@Override
		public void run() {
			// Reads toPlay, command and value when the timer fires, not when performCommand is
			// called, so a later performCommand within the delay replaces all three values.
			mSoundPool.play(toPlay, 1, 1, 1, 0, 1);	

			mActivity.sendServiceMessage(command, value);

		}
	};


	/**
	 * Inflates the layout, applies the per-flavor visibility flags, wires every check, layout row
	 * and info button to onClick, then redraws the check for the saved headset code.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_headset, container, false);


		//get reference to parent layouts, each headset has its own parent layout
		roxParentLayout = v.findViewById(R.id.roxParentLayout);
		solemateMaxParentLayout = v.findViewById(R.id.solemateMaxParentLayout);
		vegaParentLayout = v.findViewById(R.id.vegaParentLayout);

		//make the app visibility of certain headsets depending on the flavor.
		if(getResources().getBoolean(R.bool.show_ROX))
			roxParentLayout.setVisibility(View.VISIBLE);

		// Each of these only sets VISIBLE when its flag is true. When the flag is false, the
		// visibility declared in the layout stays in effect.
		if(getResources().getBoolean(R.bool.show_solemate_max))
			solemateMaxParentLayout.setVisibility(View.VISIBLE);

		if(getResources().getBoolean(R.bool.show_vega))
			vegaParentLayout.setVisibility(View.VISIBLE);



		solemateMaxSettingsBtn = (Button)v.findViewById(R.id.solemateMaxSettingsBtn);

		revoWirelessCheck = (ImageView)v.findViewById(R.id.revoWirelessCheck);
		voxCheck = (ImageView)v.findViewById(R.id.voxCheck);
		revoCheck = (ImageView)v.findViewById(R.id.revoCheck);
		roxCheck = (ImageView)v.findViewById(R.id.roxCheck);
		solemateMaxCheck = (ImageView)v.findViewById(R.id.solemateMaxCheck);
		solemateNFCCheck = (ImageView)v.findViewById(R.id.solemateNFCCheck);
		vegaCheck = (ImageView)v.findViewById(R.id.vegaCheck);
		pulseWirelessCheck = (ImageView)v.findViewById(R.id.pulseWirelessCheck);
		inEarCheck = (ImageView)v.findViewById(R.id.inEarCheck);
		surfaceCheck = (ImageView)v.findViewById(R.id.surfaceCheck);
		overEarCheck = (ImageView)v.findViewById(R.id.overEarCheck);



		revoWirelessLyt = v.findViewById(R.id.revoWirelessLyt);
		voxLyt = v.findViewById(R.id.voxLyt);
		revoLyt = v.findViewById(R.id.revoLyt);
		roxLyt = v.findViewById(R.id.roxLyt);
		solemateMaxLyt = v.findViewById(R.id.solemateMaxLyt);
		solemateNFCLyt = v.findViewById(R.id.solemateNFCLyt);
		vegaLyt = v.findViewById(R.id.vegaLyt);
		pulseWirelessLyt = v.findViewById(R.id.pulseWirelessLyt);

		//hide pulse wireless unless this flavor shows it
		if(!getResources().getBoolean(R.bool.show_pulse_wireless)) {
			// Pulse Wireless works the other way round: its parent row is hidden when the flag is
			// false, instead of shown when it is true.
			v.findViewById(R.id.pulseWirelessParentLyt).setVisibility(View.GONE);
		}

		revoWirelessMore = (Button)v.findViewById(R.id.revoWirelessMore);
		voxMore = (Button)v.findViewById(R.id.voxMore);
		revoMore =(Button)v.findViewById(R.id.revoMore);
		roxMore = (Button)v.findViewById(R.id.roxMore);
		solemateMaxMore = (Button)v.findViewById(R.id.solemateMaxMore);
		solemateNFCMore = (Button)v.findViewById(R.id.solemateNFCMore);
		vegaMore = (Button)v.findViewById(R.id.vegaMore);
		pulseWirelessMore = (Button)v.findViewById(R.id.pulseMore);

		titleTxt = (TextView)v.findViewById(R.id.titleTxt);
		titleTxt.setText(R.string.headset);


		solemateMaxSettingsBtn.setOnClickListener(this);
		revoWirelessCheck.setOnClickListener(this);
		voxCheck.setOnClickListener(this);
		revoCheck.setOnClickListener(this);
		roxCheck.setOnClickListener(this);
		solemateMaxCheck.setOnClickListener(this);
		solemateNFCCheck.setOnClickListener(this);
		vegaCheck.setOnClickListener(this);
		pulseWirelessCheck.setOnClickListener(this);
		inEarCheck.setOnClickListener(this);
		surfaceCheck.setOnClickListener(this);
		overEarCheck.setOnClickListener(this);

		revoWirelessMore.setOnClickListener(this);
		voxMore.setOnClickListener(this);
		revoMore.setOnClickListener(this);
		roxMore.setOnClickListener(this);
		solemateMaxMore.setOnClickListener(this);
		solemateNFCMore.setOnClickListener(this);
		vegaMore.setOnClickListener(this);
		pulseWirelessMore.setOnClickListener(this);

		revoWirelessLyt.setOnClickListener(this);
		voxLyt.setOnClickListener(this);
		revoLyt.setOnClickListener(this);
		roxLyt.setOnClickListener(this);
		solemateMaxLyt.setOnClickListener(this);
		solemateNFCLyt.setOnClickListener(this);
		vegaLyt.setOnClickListener(this);
		pulseWirelessLyt.setOnClickListener(this);

		//update the checks according to what is stored in preferences
		if (mActivity.getPrefHeadsetType() != -1) {
			// Codes match the ones onClick stores. For example, 10 redraws VEGA as checked and 11
			// redraws PULSE_WIRELESS. A code with no branch here, such as 4, leaves every check as
			// the layout draws it.
			if(mActivity.getPrefHeadsetType() == 1){
				chooseHeadset(HeadsetType.REVO_WIRELESS);
			}
			else if (mActivity.getPrefHeadsetType() == 2) {
				chooseHeadset(HeadsetType.REVO);
			}
			else if(mActivity.getPrefHeadsetType() == 3) {
				chooseHeadset(HeadsetType.VOX);
			}
			else if(mActivity.getPrefHeadsetType() == 7) {
				chooseHeadset(HeadsetType.ROX);
			}
			else if(mActivity.getPrefHeadsetType() == 8) {
				chooseHeadset(HeadsetType.SOLEMATE_MAX);
			}
			else if(mActivity.getPrefHeadsetType() == 9) {
				chooseHeadset(HeadsetType.SOLEMATE_NFC);
			}
			else if(mActivity.getPrefHeadsetType() == 10) {
				chooseHeadset(HeadsetType.VEGA);
			}
			else if(mActivity.getPrefHeadsetType() == 11) {
				chooseHeadset(HeadsetType.PULSE_WIRELESS);
			}
		}

		return v;
	}

	/**
	 * With setRetainInstance(true), onCreate and onDestroy run once across configuration changes,
	 * while onCreateView runs again on each rebuild. So the sounds and the handler are loaded
	 * once, and the view references are refreshed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		//init sounds needed to play
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// SoundPool was built with one stream, so at most one prompt plays at a time. load returns
		// an ID immediately while loading continues in the background.
		maleVoiceOn = mSoundPool.load(getActivity(), R.raw.male_prompts_on, 1);
		maleVoiceOff = mSoundPool.load(getActivity(), R.raw.male_prompts_off, 1);

		femaleVoiceOn = mSoundPool.load(getActivity(), R.raw.female_prompts_on, 1);
		femaleVoiceOff = mSoundPool.load(getActivity(), R.raw.female_prompts_off, 1);


		// The no-argument Handler binds to the thread running onCreate, so soundTimer later runs
		// on that same thread.
		soundTimerHandler = new Handler();


	}

	@Override
	public void onStart() {

		super.onStart();
	}

	/**
	 * Checked on every resume, so the button reflects the Bluetooth state after the user returns
	 * from turning Bluetooth on or off elsewhere.
	 */
	@Override
	public void onResume() {
		super.onResume();

		//if bt is not turned on, solemate max settings button is disabled.
		if(isBluetoothOn())
			solemateMaxSettingsBtn.setEnabled(true);
		else
			solemateMaxSettingsBtn.setEnabled(false);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Persists whatever onClick has set in the activity's preferences each time the screen
		// leaves the foreground.
		mActivity.savePreferences();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Ends the binding that showSolemateMaxSettingsDialog started, in case the user leaves
		// without pressing OK.
		mActivity.unBindFromBritetixService();

		mSoundPool.release();

		// Drops any timer still pending. onDestroy runs on the main thread in one call, so the
		// timer cannot fire between release and this line.
		soundTimerHandler.removeCallbacks(soundTimer);
	}

	/**
	 * Resets all eleven check images, including the in-ear, surface and over-ear ones, to the
	 * unchecked drawable.
	 */
	private void unCheckAll() {
		revoWirelessCheck.setImageResource(R.drawable.headset_unchecked);
		voxCheck.setImageResource(R.drawable.headset_unchecked);
		revoCheck.setImageResource(R.drawable.headset_unchecked);

		inEarCheck.setImageResource(R.drawable.headset_unchecked);
		surfaceCheck.setImageResource(R.drawable.headset_unchecked);
		overEarCheck.setImageResource(R.drawable.headset_unchecked);

		roxCheck.setImageResource(R.drawable.headset_unchecked);
		solemateMaxCheck.setImageResource(R.drawable.headset_unchecked);
		solemateNFCCheck.setImageResource(R.drawable.headset_unchecked);
		vegaCheck.setImageResource(R.drawable.headset_unchecked);
		pulseWirelessCheck.setImageResource(R.drawable.headset_unchecked);
	}

	/**
	 * Every handled case clears all checks before setting its own, so only one model looks
	 * selected. The default case leaves the images unchanged.
	 */
	private void chooseHeadset(HeadsetType headset) {

		switch (headset) {
		case REVO_WIRELESS:
			unCheckAll();
			revoWirelessCheck.setImageResource(R.drawable.headset_checked);
			break;
		case REVO:
			unCheckAll();
			revoCheck.setImageResource(R.drawable.headset_checked);
			break;
		case VOX:
			unCheckAll();
			voxCheck.setImageResource(R.drawable.headset_checked);
			break;
		case ROX:
			unCheckAll();
			roxCheck.setImageResource(R.drawable.headset_checked);
			break;
		case SOLEMATE_MAX:
			unCheckAll();
			solemateMaxCheck.setImageResource(R.drawable.headset_checked);
			break;
		case SOLEMATE_NFC:
			unCheckAll();
			solemateNFCCheck.setImageResource(R.drawable.headset_checked);
			break;
		case VEGA:
			unCheckAll();
			vegaCheck.setImageResource(R.drawable.headset_checked);
			break;
		case PULSE_WIRELESS:
			unCheckAll();
			pulseWirelessCheck.setImageResource(R.drawable.headset_checked);
			break;	
		default:
			break;
		}



	}

	private void launchBrowser(HeadsetType headset) {

		switch (headset) {
		case REVO_WIRELESS:
			// ACTION_VIEW with the URI from a string resource hands the page to whichever
			// installed app handles that URI.
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.revo_wireless_page)));
			startActivity(i);
			break;
		case REVO:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.revo_page)));
			startActivity(i);
			break;
		case VOX:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.vox_page)));
			startActivity(i);
			break;
		case ROX:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.rox_page)));
			startActivity(i);
			break;
		case SOLEMATE_MAX:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.solemate_max_page)));
			startActivity(i);
			break;
		case SOLEMATE_NFC:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.solemate_nfc_page)));
			startActivity(i);
			break;
		case VEGA:
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.vega_page)));
			startActivity(i);
			break;
		case PULSE_WIRELESS:
			//pulse wireless has the same pulse page
			i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.pulse_page)));
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Switches the service to its custom EQ preset and clears that preset's stored bands. It looks
	 * the preset up by the custom position and saves that same position as the preferred preset.
	 * All four calls go through mActivity.getService().
	 */
	private void setCustom() {
		//select custom
		mActivity.getService().selectCustomPreset();
		//clear previous custom settings
		mActivity.getService().clearCustomEQ(mActivity.getService().getEQPresetForPos(mActivity.getService().getCustomPresetPosition()));
		//set pref on to custom
		mActivity.setPrefEQPresetPos(mActivity.getService().getCustomPresetPosition());

	}

	/**
	 * Dispatches by view id. The check image and the layout row of a model lead to the same
	 * branch. Headset branches set the check, store the code in preferences and in the service,
	 * select the custom preset, turn MSR on and save.
	 */
	@Override
	public void onClick(View v) {


		// REVO_WIRELESS and VEGA share this branch, and the inner test picks the code. A VEGA tap
		// stores 10, and a REVO_WIRELESS tap stores 1.
		if(v.getId() == R.id.revoWirelessCheck || v.getId() == R.id.revoWirelessLyt || v.getId() == R.id.vegaCheck || v.getId() == R.id.vegaLyt) {

			if(v.getId() == R.id.vegaCheck || v.getId() == R.id.vegaLyt)
			{
				chooseHeadset(HeadsetType.VEGA);
				mActivity.setPrefHeadsetType(10);
				mActivity.getService().setHeadset(10);
			}else
			{
				chooseHeadset(HeadsetType.REVO_WIRELESS);
				mActivity.setPrefHeadsetType(1);
				mActivity.getService().setHeadset(1);	
			}

			//go to custom preset
			setCustom();

			// Saved immediately, not only in onPause, so the new headset, preset and MSR state
			// persist even if the screen is not paused normally.
			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();
		}

		else if(v.getId() == R.id.voxCheck || v.getId() == R.id.voxLyt) {
			chooseHeadset(HeadsetType.VOX);
			mActivity.setPrefHeadsetType(3);
			mActivity.getService().setHeadset(3);

			//go to custom preset
			setCustom();

			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();

		}

		else if(v.getId() == R.id.revoCheck || v.getId() == R.id.revoLyt) {
			chooseHeadset(HeadsetType.REVO);
			mActivity.setPrefHeadsetType(2);
			mActivity.getService().setHeadset(2);

			//go to custom preset
			setCustom();

			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();
		}

		else if(v.getId() == R.id.roxCheck || v.getId() == R.id.roxLyt) {
			chooseHeadset(HeadsetType.ROX);
			mActivity.setPrefHeadsetType(7);
			mActivity.getService().setHeadset(7);

			//go to custom preset
			setCustom();

			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();
		}

		else if(v.getId() == R.id.solemateMaxCheck || v.getId() == R.id.solemateMaxLyt) {
			chooseHeadset(HeadsetType.SOLEMATE_MAX);
			mActivity.setPrefHeadsetType(8);
			mActivity.getService().setHeadset(8);

			//go to custom preset
			setCustom();

			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();
		}

		else if(v.getId() == R.id.solemateNFCCheck || v.getId() == R.id.solemateNFCLyt) {
			chooseHeadset(HeadsetType.SOLEMATE_NFC);
			mActivity.setPrefHeadsetType(9);
			mActivity.getService().setHeadset(9);

			//go to custom preset
			setCustom();


			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();
		}

		else if(v.getId() == R.id.pulseWirelessCheck || v.getId() == R.id.pulseWirelessLyt) {

			chooseHeadset(HeadsetType.PULSE_WIRELESS);
			mActivity.setPrefHeadsetType(11);
			mActivity.getService().setHeadset(11);

			setCustom();

			mActivity.setPrefMSROn(true);
			mActivity.savePreferences();

		}


		else if(v.getId() == R.id.solemateMaxSettingsBtn) {
			// Opening the settings depends on which Britetix service is installed, so this goes
			// through the install and version check first.
			showBritetixServiceDialogIfNecessary();
		}


		//show the more info pages
		else if(v.getId() == R.id.revoWirelessMore) {
			// Each info button opens that model's page and logs a named event through FlurryAgent.
			// The event name comes from a string resource.
			launchBrowser(HeadsetType.REVO_WIRELESS);
			FlurryAgent.logEvent(getString(R.string.wireless_support_pressed));
		}
		else if(v.getId() == R.id.voxMore) {
			launchBrowser(HeadsetType.VOX);
			FlurryAgent.logEvent(getString(R.string.vox_support_pressed));
		}
		else if(v.getId() == R.id.revoMore) {
			launchBrowser(HeadsetType.REVO);
			FlurryAgent.logEvent(getString(R.string.revo_support_pressed));
		}
		else if(v.getId() == R.id.roxMore) {
			launchBrowser(HeadsetType.ROX);
			FlurryAgent.logEvent(getString(R.string.rox_support_pressed));
		}
		else if(v.getId() == R.id.solemateMaxMore) {
			launchBrowser(HeadsetType.SOLEMATE_MAX);
			FlurryAgent.logEvent(getString(R.string.solemate_max_support_pressed));
		}
		else if(v.getId() == R.id.solemateNFCMore) {
			launchBrowser(HeadsetType.SOLEMATE_NFC);
			FlurryAgent.logEvent(getString(R.string.solemate_nfc_support_pressed));
		}
		else if(v.getId() == R.id.vegaMore) {
			launchBrowser(HeadsetType.VEGA);
			FlurryAgent.logEvent(getString(R.string.vega_support_pressed));
		}
		else if(v.getId() == R.id.pulseMore) {
			launchBrowser(HeadsetType.PULSE_WIRELESS); // brings us to the pulse page.
			FlurryAgent.logEvent(getString(R.string.pulse_support_pressed));
		}


	}

	/**
	 * Returns false both when the device has no Bluetooth adapter and when the adapter is off. It
	 * returns true only for a present, enabled adapter.
	 */
	private boolean isBluetoothOn() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			// Device does not support Bluetooth
			return false;
		}else {
			if (!bluetoothAdapter.isEnabled()) {
				return false;
			} 
			else {
				return true;
			}
		}

	}

	private void showBritetixServiceDialogIfNecessary() {
		PackageInfo britetixInfo = mActivity.getInstalledBritetixService();

		//if we could not get the installed britetix service, present the user with a dialog to install it
		if(britetixInfo == null) {
			// A null PackageInfo from the activity means no Britetix service was found, so the
			// user is prompted to install instead of seeing settings.
			Log.d(TAG, "Britetix Service is not installed");
			if(MainActivity.FILE_LOGGER != null)
				MainActivity.FILE_LOGGER.appendToFile(TAG, "BRITETIX SERVICE NOT INSTALLED, PROMPTED USER");
			mActivity.showBritetixServiceDialog(R.string.britetix_service_install_prompt);
		}

		//if a britetix service was found, but the version is not supported, show the upgrade dialog
		else if(britetixInfo.versionCode < getResources().getInteger(R.integer.britetix_service_solemate_max_requirement)) {
			// A versionCode below the solemate_max requirement resource gets the upgrade prompt. A
			// versionCode equal to the requirement passes to the settings dialog.
			Log.d(TAG, "Britetix Service version code is: " + britetixInfo.versionCode + " and we need: " + getResources().getInteger(R.integer.britetix_service_version_requirement));
			if(MainActivity.FILE_LOGGER != null)
				MainActivity.FILE_LOGGER.appendToFile(TAG, "BRITETIX SERVICE VERSION NEEDS TO BE UPGRADED, PROMPT DISPLAYED");
			mActivity.showBritetixServiceDialog(R.string.britetix_service_upgrade_prompt);
		}

		//we have got a good version, show the dialog to connect with solemate
		else {
			// Only this branch opens the settings dialog and binds to the service.
			Log.d(TAG, "Got valid Britetix Service: " + britetixInfo);
			if(MainActivity.FILE_LOGGER != null)
				MainActivity.FILE_LOGGER.appendToFile(TAG, "SHOWING SOLEMATE SETTINGS PROGRESS DIALOG");
			showSolemateMaxSettingsDialog();
		}

	}

	/*plays the sound and sends the service command after a delay*/
	private void performCommand(int toPlay, int command, int value) {
		// Removing the pending timer before posting a new one means rapid taps produce a single
		// action. If voice prompts are toggled and female is picked within the second, only the
		// female sound plays and only the voice-variant message is sent.
		this.toPlay = toPlay;
		//delay for 1000 ms
		soundTimerHandler.removeCallbacks(soundTimer);
		soundTimerHandler.postDelayed(soundTimer, 1000);

		// command and value are assigned after posting. This is still in time because the Runnable
		// reads the fields only when it fires, a second later on the same handler thread.
		this.command = command;
		this.value = value;
	}



	//tells the user solemate max is not connected and dismisses the settings dialog
	public void dismissSettingsDialog() {
		// The outer try catches any exception from dismissing or logging, prints it, and returns.
		try {
			if(solemateMaxSettingsDialog != null && solemateMaxSettingsDialog.isShowing())
			{
				
				try {
					// runOnUiThread runs the toast at once on the main thread, or posts it there
					// from any other thread.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getActivity(), "Solemate max not connected", Toast.LENGTH_SHORT).show();
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// Does nothing unless the dialog exists and is showing, so repeated calls after it
				// closes have no effect.
				solemateMaxSettingsDialog.dismiss();

				if(MainActivity.FILE_LOGGER != null)
					MainActivity.FILE_LOGGER.appendToFile(TAG, "**** DISMISSED SOLEMATE SETTINGS DIALOG *****");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Builds a new dialog on every call and replaces the field. The public update methods always
	 * act on the newest dialog.
	 */
	private void showSolemateMaxSettingsDialog() {
		solemateMaxSettingsDialog = new Dialog(getActivity(), R.style.dialogStyle);
		solemateMaxSettingsDialog.setContentView(R.layout.dialog_solemate_max_settings);

		Button okBtn = (Button)solemateMaxSettingsDialog.findViewById(R.id.okBtn);

		// The tag on voiceCheck holds the current prompt state as a Boolean. Its image is kept in
		// step with it here and in updateSolemateMaxDialog.
		final ImageView voiceCheck = (ImageView)solemateMaxSettingsDialog.findViewById(R.id.voiceCheck);
		final Button voiceBtn = (Button)solemateMaxSettingsDialog.findViewById(R.id.voiceBtn);

		voiceCheck.setTag(true); //this says the voice is actually on
		//this dialog contains button that will open up another dialog to choose a voice

		voiceBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled here, which blocks a second voice dialog from opening on a double tap.
				// enableSoleMateMaxDialogBtns enables it again, or the voice dialog when cancelled.
				voiceBtn.setEnabled(false);	
				showChooseVoiceDialog(voiceBtn);
			}
		});

		// Flips the tag and image, then queues MSG_SET_CONFIG_VOICEPROMPTS with 0 for off or 1 for
		// on, together with the sound matching the new state and current voice.
		voiceCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays disabled until enableSoleMateMaxDialogBtns runs, so a second toggle cannot
				// queue before the first is answered.
				voiceCheck.setEnabled(false);	
				if((Boolean)voiceCheck.getTag()) {

					voiceCheck.setImageResource(R.drawable.voice_prompts_off);
					voiceCheck.setTag(false);

					// The button's text stands for the current voice. Any text other than the male
					// string counts as female.
					if(voiceBtn.getText().toString().equals(getString(R.string.male))) {
						performCommand(maleVoiceOff, BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS,  0);
					}
					else {
						performCommand(femaleVoiceOff, BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS,  0);
					}

				}
				else {
					voiceCheck.setImageResource(R.drawable.voice_prompts_on);
					voiceCheck.setTag(true);

					if(voiceBtn.getText().toString().equals(getString(R.string.male))) {
						performCommand(maleVoiceOn, BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS, 1);
					}
					else {
						performCommand(femaleVoiceOn, BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS, 1);
					}
				}

			}
		});

		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {	
				
				// The dialog is not cancelable, so this button is the only way the user closes it.
				// Closing it also ends the service binding.
				solemateMaxSettingsDialog.cancel();
				mActivity.unBindFromBritetixService();

			}
		});

		//when this dialog is shown, connect to britetix
		mActivity.bindToBritetixService();

		// Back and outside touches do not close the dialog, so the unbind in the OK handler is not
		// skipped.
		solemateMaxSettingsDialog.setCancelable(false);

		// Binding comes first, so the service connection is underway by the time the dialog is
		// shown.
		solemateMaxSettingsDialog.show();

	}


	/**
	 * Lets the user pick male or female. It reads voiceCheck from the settings dialog, so it
	 * depends on solemateMaxSettingsDialog already being set, as it is when voiceBtn is tapped.
	 */
	private void showChooseVoiceDialog(final Button voiceBtn) {
		final Dialog d = new Dialog(getActivity(), R.style.dialogStyle);
		d.setContentView(R.layout.dialog_choose_voice);

		// Read from the settings dialog, not from this one, so the sound played matches the
		// current prompts state.
		ImageView voiceCheck = (ImageView)solemateMaxSettingsDialog.findViewById(R.id.voiceCheck);

		TextView male = (TextView)d.findViewById(R.id.male);
		TextView female = (TextView)d.findViewById(R.id.female);

		male.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Male is sent as variant 0 and female as variant 1, the same mapping
				// updateSolemateMaxDialog reads back from the headset.
				voiceBtn.setText(male.getText());

				//if voice is on, play male on, else play male off
				if((Boolean)voiceCheck.getTag()) {
					// Only the sound depends on the prompts state. The message and its value are
					// the same either way.
					performCommand(maleVoiceOn, BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT, 0);
				}
				else {
					performCommand(maleVoiceOff, BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT,  0);
				}

				d.dismiss();
			}
		});


		female.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				voiceBtn.setText(female.getText());

				//if voice is on, play female on, else play female off
				if((Boolean)voiceCheck.getTag()) {
					performCommand(femaleVoiceOn,BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT,  1);
				}
				else {
					performCommand(femaleVoiceOff,BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT,  1);
				}


				d.dismiss();
			}
		});

		// Cancelled with no choice, no command is sent, so no answer enables the voice button.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				voiceBtn.setEnabled(true);
			}
		});

		// Picking a voice calls dismiss, which does not trigger the cancel listener, so in that
		// case voiceBtn stays disabled until enableSoleMateMaxDialogBtns.
		d.setCancelable(true);
		d.show();

	}

	//shows the please pair connect solemate max msg for the dialog
	public void showPairConnectMsgSolemateMaxDialog() {
		// Hides the progress bar and the controls and shows the pair and connect text. It acts
		// only while the dialog is showing, so late calls do nothing.
		if(solemateMaxSettingsDialog != null && solemateMaxSettingsDialog.isShowing())
		{
			ProgressBar settingsProgress = (ProgressBar)solemateMaxSettingsDialog.findViewById(R.id.settingsProgress);
			TextView pairConnectTxt = (TextView)solemateMaxSettingsDialog.findViewById(R.id.pairConnectTxt);
			LinearLayout controlsLyt = (LinearLayout)solemateMaxSettingsDialog.findViewById(R.id.controlsLyt);

			settingsProgress.setVisibility(View.GONE); //turn off progress bar
			pairConnectTxt.setVisibility(View.VISIBLE); //turn on please pair connect solemate max dialog
			controlsLyt.setVisibility(View.INVISIBLE); //turn off the solemate max settings
			
			if(MainActivity.FILE_LOGGER != null)
				MainActivity.FILE_LOGGER.appendToFile(TAG, "INSIDE METHOD showPairConnectMsgSolemateMaxDialog()");

		}
	}

	/**
	 * Leaves the waiting state and mirrors the headset's reported settings into the dialog. The
	 * tag and image follow the reported prompts state, and the button text follows the reported
	 * voice.
	 */
	public void updateSolemateMaxDialog(Headset headset) {

		if(solemateMaxSettingsDialog != null && solemateMaxSettingsDialog.isShowing()) {	

			final ImageView voiceCheck = (ImageView)solemateMaxSettingsDialog.findViewById(R.id.voiceCheck);
			Button voiceBtn = (Button)solemateMaxSettingsDialog.findViewById(R.id.voiceBtn);

			TextView pairConnectMsgTxt = (TextView)solemateMaxSettingsDialog.findViewById(R.id.pairConnectTxt);
			LinearLayout controlsLyt = (LinearLayout)solemateMaxSettingsDialog.findViewById(R.id.controlsLyt);

			ProgressBar settingsProgress = (ProgressBar)solemateMaxSettingsDialog.findViewById(R.id.settingsProgress);

			pairConnectMsgTxt.setVisibility(View.GONE); //turn off connect message
			controlsLyt.setVisibility(View.VISIBLE); //turn on the controls that can affect solemate max
			settingsProgress.setVisibility(View.GONE); //the spinning animation to stop

			// Any nonzero voiceprompts counts as on. For example, 0 shows the off image with tag
			// false, and 1 or 2 shows on with tag true.
			if(headset.voiceprompts == 0) {
				voiceCheck.setImageResource(R.drawable.voice_prompts_off);
				voiceCheck.setTag(false);
			}
			else {
				voiceCheck.setImageResource(R.drawable.voice_prompts_on);
				voiceCheck.setTag(true);
			}

			// voiceVariant 0 shows male, and any other value shows female.
			if(headset.voiceVariant == 0) {
				voiceBtn.setText(R.string.male);
			}
			else {
				voiceBtn.setText(R.string.female);
			}



		}
		
		// This log line sits outside the showing check, so it is written even when the dialog is
		// closed.
		if(MainActivity.FILE_LOGGER != null)
			MainActivity.FILE_LOGGER.appendToFile(TAG, "INSIDE METHOD updateSolemateMaxDialog()");

	}


	//enable solemate max dialog controls
	public void enableSoleMateMaxDialogBtns() {
		// Re-enables both controls that their click handlers disabled, but only while the settings
		// dialog is showing.
		if(solemateMaxSettingsDialog != null && solemateMaxSettingsDialog.isShowing()) {	

			ImageView voiceCheck = (ImageView)solemateMaxSettingsDialog.findViewById(R.id.voiceCheck);
			Button voiceBtn = (Button)solemateMaxSettingsDialog.findViewById(R.id.voiceBtn);

			voiceCheck.setEnabled(true);
			voiceBtn.setEnabled(true);

		}
		
		if(MainActivity.FILE_LOGGER != null)
			MainActivity.FILE_LOGGER.appendToFile(TAG, "INSIDE METHOD enableSoleMateMaxDialogBtns()");
	}




}
