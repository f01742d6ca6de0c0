package com.vellalix.phone.alarm;

import android.app.Application;

/**
 * Initializes the analytics trackers once per process and builds the app tracker at start.
 */
public class AlarmApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsTrackers.initialize(this);
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
	}
}
