// The start: launches the app as Android's launcher would, under Robolectric, which is the host
// here. It does the host's part (AppHost: the media store filled from a catalogue, the service
// binding; the YouTube and party playlist stand-in servers that stubs/hosts points the code's
// hostnames at), starts MainActivity, lets it settle, writes a picture of the screen to
// target/screen.png and prints the name of the screen that shows. Run it with the README's start
// command; -Dcatalogue=FILE names another catalogue. It is not part of the normal test run.
package com.ralvelor.britetix.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String catalogue = System.getProperty("catalogue", "");
		AppHost.start(catalogue.isEmpty() ? AppHost.DEFAULT_CATALOGUE : new File(catalogue));
		YoutubeServer youtube = YoutubeServer.start(YoutubeServer.DEFAULT_CATALOGUE);
		PartyPlaylistServer partyPlaylists = PartyPlaylistServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		System.out.println("Screen: " + (shown == null ? "none" : shown.getClass().getSimpleName())
				+ ", picture: " + png.getAbsolutePath());
		youtube.stop();
		partyPlaylists.stop();
	}
}
