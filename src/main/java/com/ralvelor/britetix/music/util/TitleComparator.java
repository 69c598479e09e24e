package com.ralvelor.britetix.music.util;

import com.ralvelor.britetix.music.model.Track;

import java.util.Comparator;

/**
 * Orders tracks by title, ignoring case. A null title sorts as an empty string, and if either
 * track is null the pair compares as equal.
 */
public class TitleComparator implements Comparator<Track> {

	@Override
	public int compare(Track item1, Track item2) {
		int comp = 0;
		if (item1 != null && item2 != null) {
			String title1 = item1.getTitle();
			String title2 = item2.getTitle();
			if (title1 == null) {
				title1 = "";
			}
			if (title2 == null) {
				title2 = "";
			}
			// Titles that differ only in case, such as "abba" and "ABBA", give 0, so a stable sort
			// keeps their input order.
			comp = title1.toLowerCase().compareTo(title2.toLowerCase());
		}
		return comp;
	}

}
