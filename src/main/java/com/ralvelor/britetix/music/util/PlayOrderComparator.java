package com.ralvelor.britetix.music.util;

import com.ralvelor.britetix.music.model.Track;

import java.util.Comparator;

public class PlayOrderComparator implements Comparator<Track>{

	@Override
	public int compare(Track o1, Track o2) {
		Long l1 = new Long(o1.getOrder());
		Long l2 = new Long(o2.getOrder());
		
		 return l1.compareTo(l2);
	}
	

}
