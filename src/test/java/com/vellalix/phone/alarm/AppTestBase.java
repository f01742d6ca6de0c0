package com.vellalix.phone.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric builds a new Application for every test but keeps statics, so the analytics
 * singleton the Application made is cleared after each test.
 */
public abstract class AppTestBase {

	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearAnalyticsTrackers() throws Exception {
		Field instance = AnalyticsTrackers.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
