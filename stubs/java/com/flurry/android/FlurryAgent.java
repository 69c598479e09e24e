// Stands in for the Flurry analytics SDK's com.flurry.android.FlurryAgent, which is not in this
// build. Only logEvent(String), the one member the app calls, and it sends nothing anywhere.
package com.flurry.android;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void logEvent(String eventId) {
	}
}
