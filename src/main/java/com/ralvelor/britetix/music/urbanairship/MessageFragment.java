/*
 * Declares an empty Fragment subclass that adds no behaviour of its own.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.support.v4.app.Fragment;

public class MessageFragment extends Fragment {
	
}
