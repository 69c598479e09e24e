// The host's part of starting the app under Robolectric, which plays Android here: it registers
// the media store stand-in filled from a catalogue, mounts the external storage, and creates
// MediaPlayerService and hands its binder to whoever binds or peeks at it, as Android would. The
// start and the tests call it; the app does not.
package com.ralvelor.britetix.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.ralvelor.britetix.music.service.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

public class AppHost {

	/** The small catalogue that the start uses when none is named. */
	public static final File DEFAULT_CATALOGUE = new File("stubs/catalogue.tsv");

	public static MediaPlayerService start(File catalogue) throws IOException {
		MediaStoreProvider.install(catalogue);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, MediaPlayerService.class);
		IBinder binder = service.onBind(new Intent(app, MediaPlayerService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
		HostBroadcastReceiver.BINDERS.put(component, binder);
		return service;
	}
}
