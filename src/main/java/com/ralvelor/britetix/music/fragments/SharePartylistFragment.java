package com.ralvelor.britetix.music.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.model.PartyPlaylist;

import java.net.URLEncoder;

/**
 * Shows a party list's link and password and shares them through the apps that take plain text,
 * or through Facebook's feed dialog in the browser. Opened from the party list's share icon.
 */
public class SharePartylistFragment extends ShareFragment {
	private static final String TAG = "SharePartylistFragment";

	private TextView linkTxt;
	private TextView passwordTxt;

	private PartyPlaylist mPartyPlaylist;

	public SharePartylistFragment() {
		super(R.layout.fragment_share_partylist, R.string.share_partylist);
	}

	public SharePartylistFragment(PartyPlaylist partyPlaylist) {
		super(R.layout.fragment_share_partylist, R.string.share_partylist);
		mPartyPlaylist = partyPlaylist;
		Bundle args = new Bundle();
		// Only the local row id goes into the arguments, and onCreate reloads the list from it.
		args.putLong("party_playlist_id", partyPlaylist.getId());
		setArguments(args);
	}

	/**
	 * A fragment the system re-creates through the no-arg constructor finds its list by the row
	 * id in the arguments, before ShareFragment writes the text.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mPartyPlaylist == null) {
			// This requires the host activity to be a MainActivity, and the lookup is by local row
			// id, not remoteId.
			mPartyPlaylist = ((MainActivity) getActivity()).getDataAdapter().getPartyPlaylist(getArguments().getLong("party_playlist_id"));
		}
		// This must stay after the lookup: super.onCreate calls getSubject and getShareText, which
		// read mPartyPlaylist.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass inflates fragment_share_partylist and sets up the title, share list and
		// no-apps message. This layout must also hold link_txt and password_txt.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		linkTxt = (TextView) view.findViewById(R.id.link_txt);
		passwordTxt = (TextView) view.findViewById(R.id.password_txt);

		linkTxt.setText(getLink());

		// The password line is shown only for a list that has one.
		if (hasPassword()) {
			passwordTxt.setText(getString(R.string.the_password_is) + " " + mPartyPlaylist.getPassword());
			passwordTxt.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	protected String getSubject() {
		return getString(R.string.share_partylist_caption);
	}

	@Override
	protected String getShareText() {
		// The plain-text share is the invitation followed by the full link.
		return getMessage() + " " + getLink();
	}

	@Override
	protected String getFacebookUrl() {
		return Constants.FACEBOOK_JUKEBOX_DIALOG_URL
				.replace("LINK", URLEncoder.encode(getLink()))
				.replace("CAPTION", URLEncoder.encode(getString(R.string.jukebox_facebook_caption)))
				.replace("DESC", URLEncoder.encode(getMessage()))
				.replace("NAME", URLEncoder.encode(mPartyPlaylist.getName()));
	}

	/**
	 * The stored link is the hash the jukebox server returned when the list was created.
	 */
	private String getLink() {
		// A stored link "abc" gives JUKEBOX_PLAYLIST_URL followed directly by "abc", with no
		// separator added.
		return Constants.JUKEBOX_PLAYLIST_URL + mPartyPlaylist.getLink();
	}

	private boolean hasPassword() {
		// Null and empty both mean no password, the same rule as PartyPlaylist.isLocked.
		return mPartyPlaylist.getPassword() != null && !mPartyPlaylist.getPassword().equals("");
	}

	/**
	 * The invitation, naming the list and, when it has one, its password.
	 */
	private String getMessage() {
		// For a list named Party with password 42, this gives the caption, ' "Party".',
		// the_password_is text, " 42", then via_britetix.
		String message = getString(R.string.share_partylist_caption) + " \"" + mPartyPlaylist.getName() + "\".";
		if (hasPassword()) {
			message += " " + getString(R.string.the_password_is) + " " + mPartyPlaylist.getPassword();
		}
		return message + " " + getString(R.string.via_britetix);
	}
}
