/*
 * All calls are no-ops here; the real tracker queues and sends hits.
 */
package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Plain stand-in for the Google Analytics tracker, an outside service that is not rebuilt:
 * it sends nothing.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
