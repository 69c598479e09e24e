/*
 * Builds the inbox list over a cursor from the shared PushDatabaseHelper, with rows drawn by
 * PushMessageDatabaseAdapter. A tap broadcasts EVENT_UPDATE_MESSAGE_COUNT so listeners refresh the
 * unread count. It then asks the host activity to load a TextMessageDisplayFragment with the row's
 * title, content and id. The cursor is opened in onCreateView and closed in onDestroyView.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.fragments.BaseFragment;

/**
 * The inbox: every stored message, newest first. Tapping one marks it read and shows it.
 */
public class PushMessageListFragment extends BaseFragment {

	private Cursor mCursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_list_activity, container, false);
		final PushDatabaseHelper dbHelper = PushDatabaseFactory.getDatabaseHelper(getActivity().getApplicationContext());
		mCursor = dbHelper.getCursor();
		ListView listView = (ListView) view.findViewById(R.id.message_list);
		listView.setAdapter(new PushMessageDatabaseAdapter(getActivity(), R.layout.message_inbox_entry, mCursor,
				new String[] { PushDatabaseHelper.COLUMN_TITLE }, new int[] { R.id.message_title }, 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
				// A cursor adapter's item is its cursor moved to that position, so the column
				// reads below come from the tapped row.
				Cursor c = (Cursor) parent.getItemAtPosition(pos);
				String messageId = c.getString(c.getColumnIndex(PushDatabaseHelper.COLUMN_ID));
				dbHelper.setIsReadFlag(messageId, true);
				getActivity().sendBroadcast(new Intent(Constants.EVENT_UPDATE_MESSAGE_COUNT));
				mActivity.loadFragment(new TextMessageDisplayFragment(getActivity(),
						c.getString(c.getColumnIndex(PushDatabaseHelper.COLUMN_TITLE)),
						c.getString(c.getColumnIndex(PushDatabaseHelper.COLUMN_CONTENT)), messageId));
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closing here pairs with the query in onCreateView; a recreated view opens a fresh
		// cursor.
		mCursor.close();
	}
}
