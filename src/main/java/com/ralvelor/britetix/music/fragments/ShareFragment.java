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
import com.ralvelor.britetix.music.model.Track;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares a track through the apps that take plain text, or through Facebook's feed dialog in the
 * browser. Opened from the now playing screen; the track may be a streaming one.
 * SharePartylistFragment shares a party list the same way.
 */
public class ShareFragment extends BaseFragment {
	private static final String TAG = "ShareFragment";

	private TextView titleTxt;
	private ListView listView;
	private TextView noAppsTxt;

	private SharingAdapter mAdapter;

	private int mLayout;
	private int mTitle;

	private Track mTrack;

	/**
	 * For the system, which re-creates the fragment with the arguments the track went in.
	 * setRetainInstance keeps the existing instance across configuration changes.
	 */
	public ShareFragment() {
		this(R.layout.fragment_share, R.string.share);
	}

	/**
	 * The track is kept on the instance for immediate use and also parceled into the arguments, so
	 * a re-created fragment can restore it.
	 */
	public ShareFragment(Track track) {
		this(R.layout.fragment_share, R.string.share);
		mTrack = track;
		Bundle args = new Bundle();
		args.putParcelable("track", track);
		setArguments(args);
	}

	/**
	 * For a screen that shares something else: it gives its layout (with title_txt, share_list
	 * and no_apps_txt) and title, and its own subject, text and Facebook dialog.
	 */
	protected ShareFragment(int layout, int title) {
		super();
		mLayout = layout;
		mTitle = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mLayout comes from the constructor. A subclass layout must still contain title_txt,
		// share_list and no_apps_txt, because they are looked up unconditionally.
		View view = inflater.inflate(mLayout, container, false);

		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		listView = (ListView) view.findViewById(R.id.share_list);
		noAppsTxt = (TextView) view.findViewById(R.id.no_apps_txt);

		titleTxt.setText(mTitle);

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
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookUrl())));
				} else {
					// Every other position holds the explicit intent built in onCreate, already
					// carrying the subject and text.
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
		// SharePartylistFragment's arguments have no "track" key, so mTrack stays null for it.
		// That works only because it overrides every method that reads mTrack.
		if (mTrack == null) {
			mTrack = getArguments().getParcelable("track");
		}

		// Built here rather than in onCreateView because onCreate runs once for a retained
		// instance. onCreateView relies on mAdapter being non-null.
		mAdapter = new SharingAdapter(getActivity());

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Each app that takes text gets its own explicit intent carrying the message.
		List<Intent> intents = new ArrayList<Intent>();
		PackageManager pm = getActivity().getPackageManager();
		// With no matching activity the list is empty, and the adapter ends up holding only the
		// Facebook entry.
		for (ResolveInfo info : pm.queryIntentActivities(sendIntent, 0)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(info.activityInfo.packageName);
			// Naming the exact activity opens that app directly, without the system chooser.
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			// getSubject and getShareText are overridable and are called during onCreate, so a
			// subclass must have its data loaded before calling super.onCreate.
			intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, getShareText());
			intents.add(intent);
		}

		// Set only once: the adapter inserts the Facebook intent into the list on every call.
		mAdapter.setIntents(intents, true);
	}

	protected String getSubject() {
		return getString(R.string.share_subject);
	}

	protected String getShareText() {
		return getMessage();
	}

	protected String getFacebookUrl() {
		// Each value is URL-encoded before it replaces its placeholder, so spaces and '&' in
		// titles cannot break the query.
		return Constants.FACEBOOK_DIALOG_URL
				.replace("CAPTION", URLEncoder.encode(getString(R.string.caption_text)))
				.replace("DESC", URLEncoder.encode(getMessage()))
				.replace("NAME", URLEncoder.encode(mTrack.getTitle()));
	}

	/**
	 * Names the track by title and artist. The media store's "<unknown>" artist is shown as the
	 * localized unknown string.
	 */
	private String getMessage() {
		String artist = mTrack.getArtist();
		if (artist != null && artist.equals("<unknown>")) {
			artist = getString(R.string.unknown);
		}
		// For example, title "Intro" with artist "<unknown>" gives "Intro - " followed by the
		// localized unknown string, a space, and the via_britetix text.
		return mTrack.getTitle() + " - " + artist + " " + getString(R.string.via_britetix);
	}
}
