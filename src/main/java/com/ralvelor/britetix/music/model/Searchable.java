/*
 * Contract for items that expose a search string, a fragment and a visibility flag.
 */
package com.ralvelor.britetix.music.model;

import android.support.v4.app.Fragment;

public interface Searchable {

	public String getSearchString();

	public Fragment getFragment();

	public boolean isVisible();

	public void setVisible(boolean visible);

}
