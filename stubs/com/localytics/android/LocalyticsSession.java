// Stand-in for the outside Localytics SDK (not served by Maven Central), written from its callers.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Keeps the events tagged while open; upload() logs them and clears them. */
public class LocalyticsSession {
	private static final String tag = "LocalyticsSession";
	private final List<String> events = new ArrayList<String>();
	private boolean isOpen;

	public LocalyticsSession(Context context, String appKey) {
	}

	public void open() {
		isOpen = true;
	}

	public void close() {
		isOpen = false;
	}

	public void tagEvent(String event) {
		if(isOpen)
			events.add(event);
	}

	/**
	 * Logs instead of sending, unlike the real SDK.
	 */
	public void upload() {
		for(String event : events)
			Log.d(tag, "event: "+event);
		events.clear();
	}
}
