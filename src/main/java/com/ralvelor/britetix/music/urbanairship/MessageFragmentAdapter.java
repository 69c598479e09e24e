/*
 * Extends FragmentStatePagerAdapter, but as written it reports zero pages and returns null for any
 * position.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MessageFragmentAdapter extends FragmentStatePagerAdapter
{
	public MessageFragmentAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position) 
	{
		return null;
	}
	
	@Override
	public int getCount() {
		// With a count of zero the pager never asks getItem for a page.
		return 0;
	}
}
