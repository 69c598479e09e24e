/*
 * Shows push category options as list rows, each with a label and a check image. Each row's
 * checked state lives in the UrbanAirshipSettings shared preferences, keyed by list position.
 * Positions 0 to 2 map to three named categories, and any other position maps to the fourth.
 * setSelectedFlag flips the stored value for a tapped row and redraws its image, and
 * getSelectedOptions gathers every category stored as true. A single flag, mIsSettingsEnabled,
 * enables or disables all rows at once and picks the label colour.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.sound.R;

import java.util.HashSet;
import java.util.List;

public class SettingsAdapter extends ArrayAdapter<String>
{
	private int mViewResourceId = R.layout.message_settings_entry_view;
	private Context mContext = null;
	private List<String> mOptionsList = null;
	private boolean mIsSettingsEnabled = false;
	
	public SettingsAdapter(Context context, int resource,
			int textViewResourceId, List<String> objects, boolean isSettingsEnabled) {
		super(context, resource, textViewResourceId, objects);
		// Rows are inflated from textViewResourceId, not from resource, which only reaches the
		// base class; this replaces the field's initial value.
		mViewResourceId = textViewResourceId;
		mContext = context;
		mOptionsList = objects;
		mIsSettingsEnabled = isSettingsEnabled;
	}

	public boolean isSettingsEnabled() {
		return mIsSettingsEnabled;
	}

	public void setSettingsEnabledFlag(boolean value) {
		this.mIsSettingsEnabled = value;
	}

	/**
	 * Every row shares the one flag, so disabling it stops ListView from treating any row as
	 * clickable.
	 */
	@Override 
	public boolean isEnabled (int pos)
	{
		return mIsSettingsEnabled;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		if(rowView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflating without a parent means the layout root's own layout parameters are not
			// applied.
			rowView = inflater.inflate(mViewResourceId, null);
		}
		
		bindview(position, rowView);
		
		return rowView;
	}
	
	private void bindview(int position, View rowView)
	{
		// Positions past the end of the list leave the row as it was inflated or recycled.
		if(mOptionsList != null && position < mOptionsList.size())
		{
			String notifType = mOptionsList.get(position);
			TextView notifTypeTextView = (TextView)rowView.findViewById(R.id.notif_type);
			if(notifTypeTextView != null)
			{
				notifTypeTextView.setText(notifType);
			}
			
			ImageView imageView = (ImageView)rowView.findViewById(R.id.mark_check);
			if(imageView != null)
			{
				// A stored true shows check2_faded, and a false shows check_yellow_faded.
				boolean isChecked = isChecked(position);
					if(isChecked)
						imageView.setImageResource(R.drawable.check2_faded);
					else
						imageView.setImageResource(R.drawable.check_yellow_faded);
			}
			
			// Enabled rows get a colour state list, and disabled rows get a single faded yellow.
			if(isEnabled(position))
			{
				notifTypeTextView.setTextColor(mContext.getResources().getColorStateList(R.color.yellow_selector));
			}
			else
			{
				notifTypeTextView.setTextColor(mContext.getResources().getColor(R.color.yellow_faded));
			}
		}
	}
	
	public void setSelectedFlag(View view, int pos)
	{
		if(view != null)
		{
			// isChecked holds the value before the tap, and the stored value becomes its opposite.
			// The image shows the new state: check2_faded when it is now true, check when it is
			// now false.
			boolean isChecked = isChecked(pos);
			
			if(isChecked == false)
			{
				((ImageView)view.findViewById(R.id.mark_check)).setImageResource(R.drawable.check2_faded);
			}
			else
			{
				((ImageView)view.findViewById(R.id.mark_check)).setImageResource(R.drawable.check);
			}
			
			storeCheckedStatus(pos, (isChecked == false));
		}
	}
	
	private boolean isChecked(int pos)
	{
		String settingKey;
		
		// Position 3, and any higher or negative position, all share the fourth key.
		if(pos == 0)
			settingKey = "News Alerts";
		else if(pos == 1)
			settingKey = "Special Offers";
		else if(pos == 2)
			settingKey = "Program Updates";
		else 
			settingKey = "Britetix Alerts";
		
		// Unset keys read as false, so every category starts unchecked.
		SharedPreferences prefs = mContext.getSharedPreferences("UrbanAirshipSettings", Context.MODE_PRIVATE);
		
		return prefs.getBoolean(settingKey, false);
	}
	
	private void storeCheckedStatus(int pos, boolean value)
	{
		String settingKey;
		
		if(pos == 0)
			settingKey = "News Alerts";
		else if(pos == 1)
			settingKey = "Special Offers";
		else if(pos == 2)
			settingKey = "Program Updates";
		else 
			settingKey = "Britetix Alerts";
		
		SharedPreferences prefs = mContext.getSharedPreferences("UrbanAirshipSettings", Context.MODE_PRIVATE);
		// commit writes synchronously and returns only once the change is stored.
		prefs.edit().putBoolean(settingKey, value).commit();
	}
	
	/**
	 * Reads the preferences directly, so the result does not depend on which rows are visible, and
	 * it holds at most four names.
	 */
	public HashSet<String> getSelectedOptions()
	{
		HashSet<String> optionsHashSet = new HashSet<String>();
		SharedPreferences prefs = mContext.getSharedPreferences("UrbanAirshipSettings", Context.MODE_PRIVATE);
		if(prefs.getBoolean("News Alerts", false))
			optionsHashSet.add("News Alerts");
		
		if(prefs.getBoolean("Special Offers", false))
			optionsHashSet.add("Special Offers");
		
		if(prefs.getBoolean("Program Updates", false))
			optionsHashSet.add("Program Updates");
		
		if(prefs.getBoolean("Britetix Alerts", false))
			optionsHashSet.add("Britetix Alerts");
		
		return optionsHashSet;
	}
	
}
