/*
 * Checks the AnalyticsTrackers singleton that AlarmApplication sets up at start: the app tracker
 * is built then and the same one is reused. It also checks that initialize and getInstance enforce
 * their call order with IllegalStateException.
 */
package com.vellalix.phone.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackersTest extends AppTestBase {

	@Test
	public void appBuildsTheAppTrackerAtStartAndReturnsItEachTime() throws Exception {
		MainActivityTest.launch();
		AnalyticsTrackers trackers = AnalyticsTrackers.getInstance();
		// mTrackers is private, so reflection shows the APP tracker was already built during
		// startup and not by the get call below.
		Field built = AnalyticsTrackers.class.getDeclaredField("mTrackers");
		built.setAccessible(true);
		assertTrue(((Map<?, ?>) built.get(trackers)).containsKey(AnalyticsTrackers.Target.APP));
		Tracker tracker = trackers.get(AnalyticsTrackers.Target.APP);
		assertNotNull(tracker);
		assertSame(tracker, trackers.get(AnalyticsTrackers.Target.APP));
	}

	@Test
	public void secondInitializeAndGetInstanceBeforeInitializeThrow() throws Exception {
		// The Application's onCreate already initialized the singleton in this process, so a
		// second call must throw.
		assertThrows(IllegalStateException.class, () -> AnalyticsTrackers.initialize(app));
		// Clears the instance mid-test the same way the base class does after each test.
		clearAnalyticsTrackers();
		assertThrows(IllegalStateException.class, AnalyticsTrackers::getInstance);
	}
}
