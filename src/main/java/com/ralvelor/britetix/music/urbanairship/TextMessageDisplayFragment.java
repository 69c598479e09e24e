/*
 * Shows one message's title and content with links made clickable, plus a button that deletes it.
 * The values are saved under "title", "content" and "messageId". The delete button removes the row
 * by id through the shared PushDatabaseHelper, broadcasts "update_message_count" and pops the back
 * stack.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.fragments.BaseFragment;

public class TextMessageDisplayFragment extends BaseFragment{
	
	private String mMessageTitle = null;
	private String mMessageContent = null;
	private String mMessageId = null;
	/**
	 * Set by the constructor, or to the activity on restore; the delete handler needs it.
	 */
	private Context mContext = null;
	
	/**
	 * Used by Android to recreate the fragment; onCreate then takes the state kept by
	 * onSaveInstanceState.
	 */
	public TextMessageDisplayFragment()
	{
	}
	
	/**
	 * Takes its state through the constructor rather than arguments; onSaveInstanceState keeps it
	 * for a recreated fragment.
	 */
	public TextMessageDisplayFragment(Context context, String title, String content, String messageId)
	{
		mMessageTitle = title;
		mMessageContent = content;
		mContext = context;
		mMessageId = messageId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The bundle is null on first creation, so the values passed to the constructor are kept.
		if(savedInstanceState != null)
		{
			mMessageTitle = savedInstanceState.getString("title");
			mMessageContent = savedInstanceState.getString("content");
			mMessageId = savedInstanceState.getString("messageId");
			mContext = getActivity();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("title", mMessageTitle);
		outState.putString("content", mMessageContent);
		outState.putString("messageId", mMessageId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.text_message_display, container, false);
		TextView titleTextView = (TextView)view.findViewById(R.id.message_display_title);
		if(titleTextView != null)
		{
			// A null title hides the title view instead of showing empty text.
			if(mMessageTitle == null)
				titleTextView.setVisibility(View.GONE);
			else
				titleTextView.setText(mMessageTitle);
		}
		
		TextView contentTextView = (TextView)view.findViewById(R.id.message_display_content);
		contentTextView.setText(mMessageContent);
		
		//Auto linkify content
		Linkify.addLinks(contentTextView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		// Linkify.ALL covers web addresses, email addresses, phone numbers and map addresses, a
		// superset of the previous call's mask.
		Linkify.addLinks(contentTextView, Linkify.ALL);
		Linkify.addLinks(contentTextView, 0);
		
		ImageView deleteMessageView = (ImageView)view.findViewById(R.id.delete_message);
		
		if(deleteMessageView != null)
		{
			deleteMessageView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View view) {
					// Uses mContext, which a restored fragment has set to its activity in
					// onCreate.
					PushDatabaseHelper dbHelper = PushDatabaseFactory.getDatabaseHelper(mContext);
					// delete ignores a null id and deletes nothing for an id that has no row.
					dbHelper.delete(mMessageId);
					mContext.sendBroadcast(new Intent("update_message_count"));
					// Returns to the previous back stack entry once the row is gone.
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		
		return view;
	}
	
	
}
