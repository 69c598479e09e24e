/*
 * Inflates a fixed layout and fills its two text views from string resources, keeping no state
 * beyond the view references.
 */
package com.ralvelor.britetix.music.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.sound.R;

/**
 * Shows the end user license agreement, opened from the settings screen.
 */
public class EulaFragment extends BaseFragment {
	private static final String TAG = "EulaFragment";

	private TextView titleTxt;
	private TextView eulaTxt;

	public EulaFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_eula, container, false);

		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		eulaTxt = (TextView) view.findViewById(R.id.eula_txt);

		titleTxt.setText(R.string.EULA);
		eulaTxt.setText(R.string.EULA_txt);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity re-creation, but onCreateView still runs each time and
		// rebinds the text view fields to the new layout.
		setRetainInstance(true);
	}
}
