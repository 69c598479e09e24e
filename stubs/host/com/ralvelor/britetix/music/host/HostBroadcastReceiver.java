// Stands in for Android's BroadcastReceiver.peekService, which Robolectric answers with null: it
// gives the binder that AppHost hands out for the service asked for while a service connection is
// bound (Robolectric does not tell to which service), and null otherwise. Registered for every
// test in robolectric.properties; the rest of Robolectric's BroadcastReceiver shadow is kept.
package com.ralvelor.britetix.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

@Implements(BroadcastReceiver.class)
public class HostBroadcastReceiver extends ShadowBroadcastReceiver {

	/** The binder of each service that AppHost serves. */
	static final Map<ComponentName, IBinder> BINDERS = new HashMap<ComponentName, IBinder>();

	@Implementation
	protected IBinder peekService(Context myContext, Intent service) {
		if (shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
			return null;
		}
		return BINDERS.get(service.getComponent());
	}
}
