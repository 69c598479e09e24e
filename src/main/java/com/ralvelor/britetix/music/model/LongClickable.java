/*
 * Items with a long-click title, their bookmark and an id.
 */
package com.ralvelor.britetix.music.model;

public interface LongClickable {
    public String getLongClickTitle();
    
    public StreamBookmark getBookmark();
    
    public long getId();
}
