// Stand-in for Google Analytics, which no registry here serves: builds trackers from their XML settings.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	/**
	 * Reads the tracker's settings from an XML resource; its string ga_trackingId is required.
	 */
	public Tracker newTracker(int configResId) {
		try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					return new Tracker(parser.nextText());
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Broken tracker settings " + configResId, e);
		}
		throw new IllegalArgumentException("No ga_trackingId in tracker settings " + configResId);
	}
}
