/*
 * Builds the push settings screen: one list whose rows come from a SettingsAdapter over four
 * setting keys, with every row click passed to that same adapter together with the tapped row and
 * its position.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.fragments.BaseFragment;

import java.util.Arrays;

/**
 * The push categories, each tap turning one on or off in the UrbanAirshipSettings preferences.
 */
public class PushSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, because the fragment's container adds the returned view itself.
		View view = inflater.inflate(R.layout.push_notif_settings, container, false);
		// In the order of the positions SettingsAdapter keys its preferences by.
		final SettingsAdapter adapter = new SettingsAdapter(getActivity(), R.layout.message_settings_entry_view,
				R.layout.message_settings_entry_view, Arrays.asList(Constants.SETTING_KEY_NEWS_ALERTS,
						Constants.SETTING_KEY_SPECIAL_OFFERS, Constants.SETTING_KEY_PROGRAM_UPDATE,
						Constants.SETTING_KEY_BRITETIX_ALERTS), true);
		ListView listView = (ListView) view.findViewById(R.id.push_settings_list);
		listView.setAdapter(adapter);
		// The click position indexes the key list given to the adapter, so the rows and their keys
		// must stay in the same order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
				adapter.setSelectedFlag(row, pos);
			}
		});
		return view;
	}
}
