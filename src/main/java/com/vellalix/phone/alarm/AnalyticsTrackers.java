/*
 * Keeps one process-wide registry of Google Analytics trackers: initialize must be called exactly
 * once before any getInstance call, and calling them out of order or initializing twice throws
 * IllegalStateException. Each Target's tracker is built lazily on first request and cached in a
 * map, so later requests for the same target return the same Tracker.
 */
package com.vellalix.phone.alarm;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers{

	private static AnalyticsTrackers sInstance;

	    public static synchronized void initialize(Context context) {
	        if (sInstance != null) {
	            throw new IllegalStateException("Extra call to initialize analytics trackers");
	        }

	        sInstance = new AnalyticsTrackers(context);
	    }

	    public static synchronized AnalyticsTrackers getInstance() {
	        if (sInstance == null) {
	            throw new IllegalStateException("Call initialize() before getInstance()");
	        }

	        return sInstance;
	    }

	    public enum Target {
	        APP
	    }

	    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
	    private final Context mContext;

	    /**
	     * Don't instantiate directly - use getInstance() instead.
	     */
	    private AnalyticsTrackers(Context context) {
	        // The long-lived singleton keeps the application context rather than whatever context,
	        // such as an Activity, was passed in.
	        mContext = context.getApplicationContext();
	    }

	    /**
	     * On the first call for a target this builds a tracker from the app_tracker XML config and
	     * caches it; after that it returns the cached one. Being synchronized keeps two threads
	     * from creating two trackers for one target.
	     */
	    public synchronized Tracker get(Target target) {
	        if (!mTrackers.containsKey(target)) {
	            Tracker tracker;
	            switch (target) {
	                case APP:
	                    tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
	                    break;

	                default:
	                    throw new IllegalArgumentException("Unhandled analytics target " + target);
	            }
	            mTrackers.put(target, tracker);
	        }

	        return mTrackers.get(target);
	    }

	}
