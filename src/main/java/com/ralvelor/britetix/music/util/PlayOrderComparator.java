/*
 * Orders tracks by ascending getOrder() value, so a track with order 3 comes before one with order
 * 10.
 */
package com.ralvelor.britetix.music.util;

import com.ralvelor.britetix.music.model.Track;

import java.util.Comparator;

public class PlayOrderComparator implements Comparator<Track>{

	@Override
	public int compare(Track o1, Track o2) {
		return Long.valueOf(o1.getOrder()).compareTo(o2.getOrder());
	}
	

}
