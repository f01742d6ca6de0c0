// Stand-in for Google Analytics, which no registry here serves: a tracker that sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

	final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}
}
