/*
 * Pairs an equalizer preset id with a display name: known ids map to localized strings through the
 * context, and any other id is shown with only its first letter upper case. Sorting and toString
 * both use that display name, so order depends on the current language's strings.
 */
package com.ralvelor.britetix.music.model;

import android.content.Context;

import com.britetix.sound.R;

public class EQPreset implements Comparable<EQPreset> {

	private String id;
	/**
	 * Stored and returned only; it plays no part in naming or ordering.
	 */
	private int pos;
	private Context context;
	
	public EQPreset(String id, Context context){
		this.id = id;
		this.context = context;
	}
	
	public String getName(){
		// Ids match exactly and case-sensitively, so "rock" is not mapped and falls through to
		// upperCaseFirst, giving "Rock".
		return (
				 id.equals("ROCK"))?context.getString(R.string.rock):
				 (id.equals("JAZZ"))?context.getString(R.string.jazz):
				 (id.equals("POP"))?context.getString(R.string.pop):
				 (id.equals("RnB"))?context.getString(R.string.rnb):
				 (id.equals("HIPHOP"))?context.getString(R.string.hip_hop):
				 (id.equals("BLUES"))?context.getString(R.string.blues):
				 (id.equals("ELECTRONIC"))?context.getString(R.string.electronic):
				 (id.equals("COUNTRY"))?context.getString(R.string.country):
				 (id.equals("URBANCONTEMPORARY"))?context.getString(R.string.urban):
				 (id.equals("SPEECH"))?context.getString(R.string.speech):
				 (id.equals("DANCE"))?context.getString(R.string.dance):
				 (id.equals("LATIN"))?context.getString(R.string.latin):
				 (id.equals("JUNGLE"))?context.getString(R.string.jungle):
				 (id.equals("METAL"))?context.getString(R.string.metal):
				 (id.equals("FLAT"))?context.getString(R.string.flat):
				 (id.equals("CUSTOM"))?context.getString(R.string.custom):
				 (id.equals("CLASSICAL"))?context.getString(R.string.classical):
			upperCaseFirst(id);
	}

	
	/**
	 * Example: "ACOUSTIC" becomes "Acoustic"; an empty id returns an empty string.
	 */
	private String upperCaseFirst(String value) {
		StringBuilder result = new StringBuilder(value.length());
	    for (int i = 0; i < value.length(); i++) {
	      char c = value.charAt(i);
	      if (i == 0) {
	        result.append(Character.toUpperCase(c));
	      } else {
	        result.append(Character.toLowerCase(c));
	      }
	    }
	    return result.toString();
	}

	@Override
	public int compareTo(EQPreset another) {
		return this.getName().compareTo(another.getName());
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	@Override
	public String toString(){
		return getName();
	}
	
}
