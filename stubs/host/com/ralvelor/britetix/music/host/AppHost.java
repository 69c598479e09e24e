// The host's part of starting the app under Robolectric, which plays Android here: it registers
// the media store stand-in filled from a catalogue, and creates MediaPlayerService and hands its
// binder to whoever binds it, as Android would. The start and the tests call it; the app does not.
package com.ralvelor.britetix.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ralvelor.britetix.music.service.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

public class AppHost {

	/** The small catalogue that the start uses when none is named. */
	public static final File DEFAULT_CATALOGUE = new File("stubs/catalogue.tsv");

	public static MediaPlayerService start(File catalogue) throws IOException {
		MediaStoreProvider.install(catalogue);
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent(app, MediaPlayerService.class)));
		return service;
	}
}
