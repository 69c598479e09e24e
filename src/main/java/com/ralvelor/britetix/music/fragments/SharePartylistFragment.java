package com.ralvelor.britetix.music.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.adapter.SharingAdapter;
import com.ralvelor.britetix.music.model.PartyPlaylist;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a party list's link and password and shares them through the apps that take plain text,
 * or through Facebook's feed dialog in the browser. Opened from the party list's share icon.
 */
public class SharePartylistFragment extends BaseFragment {
	private static final String TAG = "SharePartylistFragment";

	private TextView titleTxt;
	private TextView linkTxt;
	private TextView passwordTxt;
	private ListView listView;
	private TextView noAppsTxt;

	private SharingAdapter mAdapter;

	private PartyPlaylist mPartyPlaylist;

	/**
	 * There is no no-argument constructor, so the system cannot re-create this fragment by
	 * itself. setRetainInstance keeps the existing instance across configuration changes.
	 */
	public SharePartylistFragment(PartyPlaylist partyPlaylist) {
		super();
		mPartyPlaylist = partyPlaylist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_partylist, container, false);

		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		linkTxt = (TextView) view.findViewById(R.id.link_txt);
		passwordTxt = (TextView) view.findViewById(R.id.password_txt);
		listView = (ListView) view.findViewById(R.id.share_list);
		noAppsTxt = (TextView) view.findViewById(R.id.no_apps_txt);

		titleTxt.setText(R.string.share_partylist);
		linkTxt.setText(getLink());

		// The password line is shown only for a list that has one.
		if (hasPassword()) {
			passwordTxt.setText(getString(R.string.the_password_is) + " " + mPartyPlaylist.getPassword());
			passwordTxt.setVisibility(View.VISIBLE);
		}

		// With no app that takes text only the Facebook row, which needs just a browser, is
		// listed, and the message says so.
		listView.setAdapter(mAdapter);
		if (mAdapter.getCount() == 1) {
			noAppsTxt.setText(R.string.no_apps_msg);
			noAppsTxt.setVisibility(View.VISIBLE);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the empty Facebook intent while Facebook is shown.
				if (pos == 0 && mAdapter.showFacebook()) {
					String url = Constants.FACEBOOK_JUKEBOX_DIALOG_URL
							.replace("LINK", URLEncoder.encode(getLink()))
							.replace("CAPTION", URLEncoder.encode(getString(R.string.jukebox_facebook_caption)))
							.replace("DESC", URLEncoder.encode(getMessage()))
							.replace("NAME", URLEncoder.encode(mPartyPlaylist.getName()));
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					startActivity((Intent) mAdapter.getItem(pos));
				}
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		mAdapter = new SharingAdapter(getActivity());

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Each app that takes text gets its own explicit intent carrying the message.
		List<Intent> intents = new ArrayList<Intent>();
		PackageManager pm = getActivity().getPackageManager();
		for (ResolveInfo info : pm.queryIntentActivities(sendIntent, 0)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(info.activityInfo.packageName);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_partylist_caption));
			intent.putExtra(Intent.EXTRA_TEXT, getMessage() + " " + getLink());
			intents.add(intent);
		}

		// Set only once: the adapter inserts the Facebook intent into the list on every call.
		mAdapter.setIntents(intents, true);
	}

	/**
	 * The stored link is the hash the jukebox server returned when the list was created.
	 */
	private String getLink() {
		return Constants.JUKEBOX_PLAYLIST_URL + mPartyPlaylist.getLink();
	}

	private boolean hasPassword() {
		return mPartyPlaylist.getPassword() != null && !mPartyPlaylist.getPassword().equals("");
	}

	/**
	 * The invitation, naming the list and, when it has one, its password.
	 */
	private String getMessage() {
		String message = getString(R.string.share_partylist_caption) + " \"" + mPartyPlaylist.getName() + "\".";
		if (hasPassword()) {
			message += " " + getString(R.string.the_password_is) + " " + mPartyPlaylist.getPassword();
		}
		return message + " " + getString(R.string.via_britetix);
	}
}
