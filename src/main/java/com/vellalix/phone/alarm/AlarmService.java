package com.vellalix.phone.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Waits for the phone to move after it starts, then vibrates and/or rings until the stop timer
 * fires or the service is destroyed.
 */
public class AlarmService extends Service
{
	private Ringtone ringtone;
	private Vibrator vibe;	
	private Sensor mAccelerometer; 	
	//Indicates when starting and when is not the first timer
	private boolean isFirst;
	//Indicates the type of alarm
	private boolean isVibrate,isRingtone;
	private int alarmType;
		
	private Timer mTimer = null;
	private SensorManager mSensorManager;
	private float mLastX,mLastY,mLastZ;
	private boolean mInitialized;
	/**
	 * A per-axis accelerometer change smaller than this counts as no movement.
	 */
	private final float NOISE = 2.0f;
	private final int ENDLESS_STOP = 3;
	private int stop;	
	/**
	 * Indexed by the "STOP" extra, in milliseconds: 1 gives 30000 ms = 30 s. ENDLESS_STOP (3) has
	 * no entry and means no automatic stop.
	 */
	final int[] stopIntervals = {10000,30000,60000};
	
	//Method that called when service was created
	@Override
	public void onCreate()
	{	
		//alarmType = 0 for sound and 1 for vibration and 2 for boths
		isVibrate = true;
		isRingtone = true;
		// Must start true so the timer's immediate first run is skipped.
		isFirst = true;
		mInitialized = false; // reset flag on onCreate().
		
		//Init vibrator
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		//Init ringtone
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);			
	}
	
	//Method that called when service was started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//Get configuration. A sticky restart brings no intent, so the defaults below apply.
		if(intent == null){intent = new Intent();}
		stop = intent.getIntExtra("STOP",ENDLESS_STOP);		
		// 0 means sound only and 1 means vibration only. Any other value keeps both flags true as
		// set in onCreate.
		alarmType = intent.getIntExtra("ALARMTYPE",2);
		switch (alarmType) {
			case 0:	isVibrate = false; isRingtone = true; break;
			case 1: isVibrate = true; isRingtone = false; break;
			default: break;
		}
		//Init Sensor Service
	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    //Get Sensor
	    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    //Listener for Sensor
	    mSensorManager.registerListener(listener, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
	    return START_STICKY;
	}
	
	//No need
	@Override
	public void onStart(Intent intent, int startid)
	{
		
	}

	//No need
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	//Method that called when service was destroyed
	@Override
	public void onDestroy()
	{
		//Stop all
		if(mTimer != null){mTimer.cancel();}
		// The listener and both outputs are cancelled even if they never started, since the
		// activity can stop the service before any movement.
		mSensorManager.unregisterListener(listener);
		vibe.cancel();
		if(ringtone.isPlaying()){ringtone.stop();}
		stopSelf();
	}

	//Listener to change of acceleration
	SensorEventListener listener = new SensorEventListener(){

		//Change of Accuracy we do not use
		public void onAccuracyChanged(Sensor sensor, int accuracy){}
		//Change of Values
		public void onSensorChanged(SensorEvent sensorEvent)
		{
			//Get new values
		    float x = sensorEvent.values[0];
		    float y = sensorEvent.values[1];
		    float z = sensorEvent.values[2];
		    // The first reading only sets the baseline, because a delta needs two samples.
		    //At first run
		    if (!mInitialized)
		    {
		    	//Initialized
		        mLastX = x; mLastY = y; mLastZ = z;
		        mInitialized = true;
		    }
		    else
		    {
		    	//Get deltaX, deltaY, deltaZ
		        float deltaX = Math.abs(mLastX - x);
		        float deltaY = Math.abs(mLastY - y);
		        float deltaZ = Math.abs(mLastZ - z);
		        //Check min for every delta
		        if (deltaX < NOISE) deltaX = 0.0f;
		        if (deltaY < NOISE) deltaY = 0.0f;
		        //Reinitialize last values
		        mLastX = x; mLastY = y; mLastZ = z;
		        //Check if change
		        if (deltaX > deltaY) {raiseAlarm(); }
		        else if (deltaY > deltaX) {raiseAlarm(); }
		    }
		}};
	
	//Method that raises the alarm: vibration and/or ringtone, as the alarm type says
	private void raiseAlarm()
    {
		//Stop sensor listener
		mSensorManager.unregisterListener(listener);
		//Reinitialize timer
		if(mTimer != null){mTimer.cancel();	}
		
		// Starts at once, vibrates 400 ms and pauses 500 ms. Repeat index 0 loops this until
		// vibe.cancel().
		long[] pattern = {0, 400, 500};
		//Vibrate if vibration isEnabled
		if(isVibrate) vibe.vibrate(pattern, 0);
		//Play ringtone if sound isEnabled
		if(isRingtone && !ringtone.isPlaying())	ringtone.play();
		//Begin timer for stop vibration after stop seconds!
		if(stop < ENDLESS_STOP){
			// The listener was removed above, so this is reached once per movement. The first run
			// is at 0 and the second, after interval, stops everything: stop 0 ends the alarm 10 s
			// after movement.
			mTimer = new Timer();
			int interval = stopIntervals[stop];
			mTimer.scheduleAtFixedRate(new StopServiceTask(), 0,interval);
		}		
    }

	//Timer for stop vibration after stop seconds!
	class StopServiceTask extends TimerTask
    {
        @Override
        public void run()
        {
        	//In the first timer coming, stop does not running
        	if(isFirst){ isFirst = false;}
        	else//if not first time stop all
        	{
            	// Reset so a later run skips its first tick again.
            	isFirst = true;
        		//Stop vibrate and ringtone
    			mTimer.cancel();
    			vibe.cancel();
    			if(ringtone.isPlaying()) ringtone.stop();
    			//Send message to main activity that service stopped
    			Intent i = new Intent("android.intent.action.MAIN").putExtra("SERVICE_STATUS", false);
    			// MainActivity listens for this action to reset its button and cancel the pending
    			// alarm.
    			sendBroadcast(i);
    			//Stop service
    			stopSelf();
    			
        	}
        }
    }
}
