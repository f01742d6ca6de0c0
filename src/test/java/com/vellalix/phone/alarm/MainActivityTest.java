/*
 * Drives MainActivity under Robolectric. Alarm type, start and stop are picked from dialogs and
 * saved to the default shared preferences, and the imgAction image arms or disarms. The helpers
 * read the shown text, the image's drawable resource and saved ints, while choose clicks a row,
 * checks the dialog title and picks an item. Arming is checked through notification 0, the
 * scheduled AlarmManager alarm and its PendingIntent extras; disarming is checked through their
 * removal and a stopped AlarmService.
 */
package com.vellalix.phone.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	static MainActivity launch() {
		// setup runs create, start, post-create, resume and visible, so the returned activity is
		// on screen.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(MainActivity activity) {
		// Gives the resource id the drawable was made from, for comparison with R.drawable values.
		return shadowOf(((ImageView) activity.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId();
	}

	static void choose(MainActivity activity, int row, String title, int item) {
		activity.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// Items are 0-based, and the dialog is expected to close on its own after a pick.
		shadowOf(dialog).clickOnItem(item);
		assertFalse(dialog.isShowing());
	}

	int saved(String key) {
		// Returns -1 when the key was never saved.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
	}

	@Test
	public void mainScreenShowsFirstRunSettingsStartImageAdAndMenu() {
		MainActivity activity = launch();
		// These are the texts shown on a first run, before anything is saved.
		assertEquals("melody and vibration", text(activity, R.id.txtAlarmType));
		assertEquals("After 10 seconds", text(activity, R.id.txtStart));
		assertEquals("After 10 seconds", text(activity, R.id.txtStop));
		assertEquals(R.drawable.start, image(activity));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
	}

	@Test
	public void alarmTypeIsShownSavedAndComesBackOnNextLaunch() {
		MainActivity activity = launch();
		// Item 1 of Alarm Type is vibration, and its index is stored under ALARMTYPE.
		choose(activity, R.id.alarmtype, "Alarm Type", 1);
		assertEquals("vibration", text(activity, R.id.txtAlarmType));
		assertEquals(1, saved("ALARMTYPE"));
		// A fresh launch must read the saved value back.
		assertEquals("vibration", text(launch(), R.id.txtAlarmType));
	}

	@Test
	public void startDelayIsShownAfterAndSaved() {
		MainActivity activity = launch();
		// Item 3 of Start reads After 5 minutes and is saved as 3.
		choose(activity, R.id.start_time, "Start", 3);
		assertEquals("After 5 minutes", text(activity, R.id.txtStart));
		assertEquals(3, saved("START"));
	}

	@Test
	public void stopTimeIsShownAfterOrEndlessAndComesBackOnNextLaunch() {
		MainActivity activity = launch();
		choose(activity, R.id.stop_time, "Stop", 1);
		assertEquals("After 30 seconds", text(activity, R.id.txtStop));
		// Item 3 of Stop is Endless; only the last pick stays saved.
		choose(activity, R.id.stop_time, "Stop", 3);
		assertEquals("Endless", text(activity, R.id.txtStop));
		assertEquals(3, saved("STOP"));
		assertEquals("Endless", text(launch(), R.id.txtStop));
	}

	@Test
	public void armShowsStopPostsNotificationAndSchedulesTheService() {
		MainActivity activity = launch();
		choose(activity, R.id.start_time, "Start", 1);
		// Read before arming, so the trigger time is compared against it with a 1000 ms margin.
		long now = System.currentTimeMillis();
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.stop, image(activity));
		assertEquals("Phone Alarm is running", shadowOf(shadowOf(notificationManager()).getNotification(0)).getContentTitle());
		ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Start item 1 means 30 s, so the alarm should fire 30000 ms after arming.
		assertEquals(now + 30000, alarm.triggerAtTime, 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("START", -1));
		// STOP and ALARMTYPE were never picked, so their defaults, 0 and 2, are passed on.
		assertEquals(0, intent.getIntExtra("STOP", -1));
		assertEquals(2, intent.getIntExtra("ALARMTYPE", -1));
	}

	@Test
	public void disarmByTapOrClosingCancelsAlarmServiceAndNotification() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.imgAction).performClick();
		// The second tap disarms what the first one armed.
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.start, image(activity));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(notificationManager()).getNotification(0));
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Arms again to check that closing the screen also disarms.
		activity.findViewById(R.id.imgAction).performClick();
		controller.pause().resume();
		// After a pause and resume while armed, exactly one receiver for action MAIN must be
		// registered, not two.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("android.intent.action.MAIN")).size());
		// Destroying the armed screen must cancel the alarm and the notification and unregister
		// the receiver.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(notificationManager()).getNotification(0));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.intent.action.MAIN")).isEmpty());
	}

	@Test
	public void adsNeverLoadSoNothingShowsAndArmingGoesOn() {
		MainActivity activity = launch();
		activity.findViewById(R.id.alarmtype).performClick();
		// A settings dialog is opened and dismissed before arming. No ad ever loads, so no other
		// activity may start and arming must still finish.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.imgAction).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(R.drawable.stop, image(activity));
		assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
	}
}
