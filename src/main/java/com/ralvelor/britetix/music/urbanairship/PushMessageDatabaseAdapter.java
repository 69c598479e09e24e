/*
 * Turns rows of the pushes table into inbox list rows. newView inflates the layout given to the
 * constructor, and bindView fills it from the cursor's current row. It sets the title, an
 * elapsed-time label that getElapsedTime builds from the stored send time, and colours chosen by
 * the read flag. The subtitle view is always hidden.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.sound.R;

/**
 * Simple cursor adapter for Sqlite pushes
 */
public class PushMessageDatabaseAdapter extends SimpleCursorAdapter
{
	private LayoutInflater mInflater;
	private int mLayoutResourceId;
	private Context mContext = null;
	
	public PushMessageDatabaseAdapter(Context context, int layout, Cursor c, 
			                          String[] from, int[] to, int flags) 
	{
		super(context, layout, c, from, to, flags);
		// The inflater and context are kept because newView and bindView need them on every row.
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutResourceId = layout;
		mContext = context;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		return mInflater.inflate(mLayoutResourceId, parent, false);
	}
	
	@Override
	public void bindView(View rowView, Context context, Cursor cursor)
	{
		
		TextView titleView = (TextView)rowView.findViewById(R.id.message_title);
		TextView subTitleView = (TextView)rowView.findViewById(R.id.mesage_sub_title);
		// INVISIBLE keeps the subtitle's space in the row layout, unlike GONE.
		subTitleView.setVisibility(View.INVISIBLE);
		
		int colIndex;
		String sentDateInMsStr;
		long sentDateInMs = 0;
		long curTimeInMs = 0;
		
		int isReadNum;
		
		 colIndex = cursor.getColumnIndex(PushDatabaseHelper.COLUMN_IS_RICHPUSH);
		 
		 colIndex = cursor.getColumnIndex(PushDatabaseHelper.COLUMN_IS_READ);
		 isReadNum = cursor.getInt(colIndex);
		 
		 colIndex = cursor.getColumnIndex(PushDatabaseHelper.COLUMN_SENT_DATE_MS);
		 sentDateInMsStr = cursor.getString(colIndex);
		 // Long.parseLong throws if the stored text is null or not a number; storeToDatabase
		 // always writes a number here.
		 sentDateInMs = Long.parseLong(sentDateInMsStr);
		 curTimeInMs = System.currentTimeMillis();
		 
		 colIndex = cursor.getColumnIndex(PushDatabaseHelper.COLUMN_TITLE);
 		 String title = cursor.getString(colIndex);
    	 titleView.setText(title);
 		 
    	 TextView timeElapsedView = (TextView)rowView.findViewById(R.id.message_time);
    	 timeElapsedView.setText(getElapsedTime(curTimeInMs, sentDateInMs));
    	 
	    	// Unread rows (isread 0) get a yellow title. Read rows get a grey title with faded
	    	// subtitle and time.
	    	if(isReadNum == 0)
	    	{
	    		titleView.setTextColor(mContext.getResources().getColor(R.color.yellow));
	    		subTitleView.setTextColor(mContext.getResources().getColor(R.color.light_grey_text));
	    		timeElapsedView.setTextColor(mContext.getResources().getColor(R.color.light_grey_text));
	    	}
	    	else
	    	{
	    		titleView.setTextColor(mContext.getResources().getColor(R.color.light_grey_text));
	    		subTitleView.setTextColor(mContext.getResources().getColor(R.color.light_grey_text_faded));
	    		timeElapsedView.setTextColor(mContext.getResources().getColor(R.color.light_grey_text_faded));
	    	}
		
	}
	
	//Gives elapsed time in format x day/ x days/ x hr/ x hrs/ x min /x mins /x sec /x secs
	private String getElapsedTime(long curTimeInMs, long sentDateInMs)
	{
		int diffInDays = 0;
		int diffInHours = 0;
		int diffInMinutes = 0;
		int diffInSecs = 0;
		
		// The label measures send time against the current clock at binding, so it only changes
		// when the row is bound again.
		long diff = curTimeInMs - sentDateInMs;
		
		if(diff > 0)
		{
			 // Each unit is the whole difference truncated in that unit, not a remainder. For
			 // example, 90,000,000 ms gives 1 day, 25 hours, 1500 minutes and 90000 seconds.
			 diffInDays = (int)(diff / (24 * 60 * 60 * 1000));
			 diffInHours = (int)(diff / (60 * 60 * 1000));
			 diffInMinutes = (int)(diff / (60 * 1000));
			 diffInSecs = (int)(diff / (1000));
			 
			 // The largest nonzero unit wins, so the 90,000,000 ms example gives "1 Day", and
			 // 7,200,000 ms gives "2 Hrs".
			 if(diffInDays == 1 )
				 return diffInDays+" Day";
			 else if(diffInDays > 1 )
				 return diffInDays+" Days";
			 else if(diffInHours == 1 )
				 return diffInHours+" Hr";
			 else if(diffInHours > 1 )
				 return diffInHours+" Hrs";
			 else if(diffInMinutes == 1)
				 return diffInMinutes+" Min";
			 else if(diffInMinutes > 1 )
				 return diffInMinutes+" Mins";
			 else if(diffInSecs == 1 )
	        	return diffInSecs+" Sec";
	         else if(diffInSecs > 1 )
	        	return diffInSecs+" Secs";
			 
		}
		
		// This is reached when the send time is at or after now, or less than a second ago; for
		// example, 500 ms truncates to 0 seconds.
		return "1 Sec";
	}
	
}
