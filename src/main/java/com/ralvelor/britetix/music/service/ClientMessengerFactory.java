/*
 * Keeps one shared list of client Messengers in a lazily created singleton. getInstance is not
 * synchronized, and getMessengerList returns the live list, so callers both see and can change
 * later additions and removals.
 */
package com.ralvelor.britetix.music.service;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

public class ClientMessengerFactory {
	private List<Messenger> mMessengerList = null;
	private static ClientMessengerFactory mSelf = null;
	
	private ClientMessengerFactory() {
		mMessengerList = new ArrayList<Messenger>();
	}
	
	public static ClientMessengerFactory getInstance() {
		if (mSelf == null) {
			mSelf = new ClientMessengerFactory();
		}
		return mSelf;
	}
	
	/**
	 * Null is ignored. The same messenger can be added twice, and remove then takes out only one
	 * copy.
	 */
	public void add(Messenger m) {
		if (m != null) {
			mMessengerList.add(m);
		}
	}
	
	public void remove(Messenger m) {
		if (m != null) {
			mMessengerList.remove(m);
		}
	}
	
	public List<Messenger> getMessengerList() {
		return mMessengerList;
	}
	
	public void clear() {
		if (mMessengerList != null) {
			mMessengerList.clear();
		}
	}
}
