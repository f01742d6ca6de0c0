/*
 * Drives AlarmService under Robolectric with a shadow accelerometer, vibrator and media players,
 * and checks how readings turn into an alarm. Each test starts the service either with STOP and
 * ALARMTYPE extras or through the PendingIntent MainActivity schedules, feeds readings with move,
 * and reads the result through vibrating and ringing. The first reading after start is only a
 * baseline. The tests expect a change of 2 on x or y to set the alarm off, a change of 1.9 not to,
 * and z to be ignored.
 */
package com.vellalix.phone.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest extends AppTestBase {

	/**
	 * Filled by the create listener set in the setup, so ringing can see every player the service
	 * makes without reaching into the service.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private Sensor accelerometer;

	@Before
	public void giveTheDeviceAnAccelerometerAndAnAudibleRingtone() {
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Registering an accelerometer with the shadow manager gives the service a sensor to
		// listen to.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// ShadowMediaPlayer needs media info for a data source before a player can use it; this
		// gives the default ringtone a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	private ServiceController<AlarmService> start(Intent intent) {
		// Flags 0 and start id 1 are what a first delivery from startService would give.
		return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
	}

	private ServiceController<AlarmService> start(int stop, int alarmType) {
		// No START extra is put, so only the stop mode and the alarm type are set. In these tests
		// STOP 0 ends the alarm 10 s after movement and STOP 3 never ends it; ALARMTYPE 0 only
		// rings, 1 only vibrates and 2 does both.
		return start(new Intent(app, AlarmService.class).putExtra("STOP", stop).putExtra("ALARMTYPE", alarmType));
	}

	private void move(float x, float y, float z) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	private boolean vibrating() {
		return shadowOf(vibrator).isVibrating();
	}

	private boolean ringing() {
		for (MediaPlayer player : players) {
			if (player.isPlaying()) return true;
		}
		return false;
	}

	@Test
	public void firedAlarmTakesTheFirstReadingAsBaselineThenVibratesAndRingsOnMovement() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		activity.findViewById(R.id.imgAction).performClick();
		// Sending the scheduled PendingIntent only records a started-service intent, so the intent
		// is taken from the shadow app and the service is started by hand.
		shadowOf(alarmManager()).getNextScheduledAlarm().operation.send();
		AlarmService service = start(shadowOf(app).getNextStartedService()).get();
		// 5,5,5 only sets the baseline; y then moves by exactly 2, the smallest change the tests
		// show setting the alarm off.
		move(5, 5, 5);
		assertFalse(vibrating() || ringing());
		move(5, 7, 5);
		assertTrue(vibrating() && ringing());
		// The pattern waits 0 ms, vibrates 400 ms and pauses 500 ms; repeat index 0 loops it from
		// the start until it is cancelled.
		assertArrayEquals(new long[] {0, 400, 500}, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		// Once the alarm fires, the service is expected to stop listening, so later readings
		// change nothing.
		assertFalse(shadowOf(sensorManager).hasListener(service.listener));
	}

	@Test
	public void stopZeroEndsTheAlarmTenSecondsAfterMovementAndResetsTheScreen() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		activity.findViewById(R.id.imgAction).performClick();
		ServiceController<AlarmService> service = start(0, 2);
		// No baseline has been taken yet, so this reading only sets it, and the next one, 2 on x,
		// starts the alarm.
		move(0, 0, 0);
		move(-2, 0, 0);
		// The wait is in real time: at 9 s the 10 s stop must not have fired yet.
		Thread.sleep(9000);
		assertTrue(vibrating() && ringing());
		// Polls for up to 50 × 100 ms more, so the stop must come between 9 and 14 s after the
		// movement.
		for (int wait = 0; wait < 50 && !shadowOf(service.get()).isStoppedBySelf(); wait++) Thread.sleep(100);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(vibrating() || ringing());
		// Runs pending main-thread work before the activity's image, the alarms and the
		// notification are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.start, MainActivityTest.image(activity));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(notificationManager()).getNotification(0));
	}

	@Test
	public void endlessSchedulesNoStopAndGoesOnUntilDestroyedAndIsWhatAStickyRestartWithoutIntentArms() {
		// STOP 3 is endless, so the alarm is expected to sound until destroy.
		ServiceController<AlarmService> service = start(3, 2);
		move(0, 0, 0);
		move(0, 3, 0);
		assertTrue(vibrating() && ringing());
		service.destroy();
		assertFalse(vibrating() || ringing());
		// A null intent is what the system hands a sticky restart. The test expects it to arm
		// endless melody and vibration again.
		Robolectric.buildService(AlarmService.class).create().get().onStartCommand(null, 0, 1);
		move(0, 0, 0);
		move(0, 3, 0);
		assertTrue(vibrating() && ringing());
	}

	@Test
	public void moveUnderTwoOnXAndYRaisesNothingWhateverZDoesAndStoppingThenStopsListening() {
		ServiceController<AlarmService> service = start(0, 2);
		move(0, 0, 0);
		// Against the baseline, x and y each change by 1.9 and z by 9; none of them sets the alarm
		// off.
		move(1.9f, -1.9f, 9);
		assertFalse(vibrating() || ringing());
		assertTrue(shadowOf(sensorManager).hasListener(service.get().listener));
		service.destroy();
		// Destroy must unregister the listener even though the alarm never fired.
		assertFalse(shadowOf(sensorManager).hasListener(service.get().listener));
	}

	@Test
	public void melodyRingsWithoutVibratingAndVibrationVibratesWithoutRinging() {
		ServiceController<AlarmService> melody = start(3, 0);
		move(0, 0, 0);
		move(4, 0, 0);
		assertTrue(ringing());
		assertFalse(vibrating());
		melody.destroy();
		// The melody service was destroyed first so its player stops, which leaves ringing below
		// to see only this vibration service.
		start(3, 1);
		move(0, 0, 0);
		move(4, 0, 0);
		assertTrue(vibrating());
		assertFalse(ringing());
	}
}
