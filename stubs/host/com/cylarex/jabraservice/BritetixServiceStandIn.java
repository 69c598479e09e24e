// Stands in for the headset maker's companion service app (package com.cylarex.jabraservice, service
// BritetixServiceConstants.HS_SERVICE), which is not to be had. It answers the Messenger requests
// the app sends, in the app's form (the value in arg1, replyTo set): it keeps the voice prompt and
// voice variant settings (212, 218) on its Headset and answers these and the two getters (122, 128)
// with the request's number plus one, carrying that Headset under KEY_HEADSET, or none while no
// headset is connected. Other requests (registering for unsolicited status) get no answer.
// install() puts the package on the device with a version and hands the service's binder to
// whoever binds it by that component, as Android would. The tests use it; the app reaches it only
// by binding.
package com.cylarex.jabraservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

public class BritetixServiceStandIn extends Handler {

	public static final String PACKAGE = "com.cylarex.jabraservice";

	/** Null while no headset is connected. */
	private final Headset mHeadset;

	private BritetixServiceStandIn(Headset headset) {
		super(Looper.getMainLooper());
		mHeadset = headset;
	}

	/**
	 * Installs the companion app at this version, its service answering for the given headset
	 * (null: none connected).
	 */
	public static BritetixServiceStandIn install(int versionCode, Headset headset) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
		BritetixServiceStandIn service = new BritetixServiceStandIn(headset);
		ComponentName component = new ComponentName(PACKAGE, BritetixServiceConstants.HS_SERVICE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
				component, new Messenger(service).getBinder());
		return service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case BritetixServiceConstants.MSG_SET_CONFIG_VOICEPROMPTS:
			if (mHeadset != null) {
				mHeadset.voiceprompts = msg.arg1;
			}
			break;
		case BritetixServiceConstants.MSG_SET_CONFIG_VOICE_VARIANT:
			if (mHeadset != null) {
				mHeadset.voiceVariant = msg.arg1;
			}
			break;
		case BritetixServiceConstants.MSG_GET_CONFIG_VOICEPROMPTS:
		case BritetixServiceConstants.MSG_GET_CONFIG_VOICE_VARIANT:
			break;
		default:
			return;
		}
		Message reply = Message.obtain(null, msg.what + 1);
		Bundle data = new Bundle();
		if (mHeadset != null) {
			data.putSerializable(BritetixServiceConstants.KEY_HEADSET, mHeadset);
		}
		reply.setData(data);
		try {
			msg.replyTo.send(reply);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}
