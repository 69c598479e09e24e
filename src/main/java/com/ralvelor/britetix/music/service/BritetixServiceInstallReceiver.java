/*
 * Reacts to package-added broadcasts for the one package named by the britetix_service_package
 * resource. When the britetix_service_popup flag is set and MediaPlayerService is running, it asks
 * the service to show its headset replug dialog. Otherwise it saves a preference flag so the
 * dialog can be shown later.
 */
package com.ralvelor.britetix.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.britetix.sound.R;

public class BritetixServiceInstallReceiver extends BroadcastReceiver {
	private static final String TAG = "BritetixServiceInstallReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + context + ": " + intent);
		
		String actionStr = intent.getAction();
		Log.d(TAG,"got jabraservice installed/updated msg");
		if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
			Uri packageUri = intent.getData();
			// For ACTION_PACKAGE_ADDED, the intent data is a package URI whose scheme-specific
			// part is the bare package name.
			String packageName = packageUri.getSchemeSpecificPart();
			if (packageName.equals(context.getString(R.string.britetix_service_package))) {
				if (context.getResources().getBoolean(R.bool.britetix_service_popup)) {
					Intent serviceIntent = new Intent(context, MediaPlayerService.class);
					// peekService never starts the service. It returns a binder only when one is
					// already available and null otherwise, and null leads to the preference
					// branch.
					IBinder iBinder = peekService(context, serviceIntent);
					MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) iBinder;
					if (binder != null) {
						MediaPlayerService mediaPlayerService = binder.getService() ;
						mediaPlayerService.showHeadsetReplugDialog();
						} else {
						Log.i(TAG, "Saving headset replug preference. Dialog must be shown on next app open");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("notify_headset_replut", true);
						// commit writes synchronously, so the flag is stored before onReceive
						// returns.
						editor.commit();
					}
	
				}
			}
		}
	}
}
