/*
 * Launches MainActivity under Robolectric against a library read from a two-album fixture and
 * checks that the grid holder's first child is a grid listing Cold Coast then Quiet Rooms.
 */
package com.ralvelor.britetix.music.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.host.AppHost;
import com.ralvelor.britetix.music.model.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheLibraryListingBothAlbums() throws Exception {
		AppHost.start(new File("src/test/resources/two_albums.tsv"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks queued on the main looper, so work posted during setup runs before the
		// grid is read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup gridHolder = (ViewGroup) activity.findViewById(R.id.grid_holder);
		// Relies on the grid being the holder's first child.
		GridView grid = (GridView) gridHolder.getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Cold Coast", ((Album) grid.getAdapter().getItem(0)).getAlbum());
		assertEquals("Quiet Rooms", ((Album) grid.getAdapter().getItem(1)).getAlbum());
	}
}
