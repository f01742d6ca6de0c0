/*
 * Lets the user pick a start delay, a stop interval and an alarm type, stores each choice as an
 * index in the default shared preferences, and arms or disarms AlarmService with a single toggle
 * image. Arming shows a notification and sets a one-shot wake-up alarm that starts the service
 * with the chosen STOP and ALARMTYPE extras once the start delay has passed. Disarming cancels the
 * pending alarm, stops the service, clears the notification and resets the image. It happens on a
 * second tap, when the activity is destroyed, or when the service broadcasts
 * "android.intent.action.MAIN". Banner and interstitial ads load on create, and the interstitial
 * is shown on arming only if it has loaded.
 */
package com.vellalix.phone.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class MainActivity extends Activity {
	
	/**
	 * These are indexes into startTimes/startIntervals, stopTimes and alarmTypes. The stop index
	 * is passed to the service unchanged, and there its last value, 3, means no automatic stop.
	 */
	private int start,stop,alarmType;
	/**
	 * Null until the first start tap. stopAlarmService cancels this exact PendingIntent, so it
	 * must be the one handed to AlarmManager.set.
	 */
	private PendingIntent pendingIntent;
	private Dialog dialog;
	/**
	 * The toggle state; it changes only in the tap handler and in the stop broadcast receiver.
	 */
	private boolean started;
	private TextView txtAlarmType,txtStart,txtStop;
	final CharSequence[] startTimes = {"10 seconds","30 seconds","1 minute","5 minutes"};
	final CharSequence[] stopTimes = {"10 seconds","30 seconds","1 minutes","Endless"};
	final CharSequence[] alarmTypes = {"melody","vibration","melody and vibration"};
	/**
	 * Seconds added to the current time, matching startTimes by index; for example index 2 gives
	 * 60, so the service starts one minute after the tap.
	 */
	final int[] startIntervals = {10,30,60,300};
	private BroadcastReceiver mReceiver;	
	
	SharedPreferences preferences;
	private ImageView imgAction;
	private AdView adView;
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// On first run the defaults are start 0 (10 seconds), stop 0 (10 seconds) and alarmType 2
		// (melody and vibration).
		preferences = PreferenceManager.getDefaultSharedPreferences(this);				
		started = false;
		//Get preferences values for start interval,stop interval and alarm type and init the TextViews
		start = preferences.getInt("START", 0);
	    stop = preferences.getInt("STOP", 0);
	    alarmType = preferences.getInt("ALARMTYPE", 2);
	    // The stored values must be valid indexes for the label arrays, because setOptions indexes
	    // them directly.
	    setOptions();
	    //Start-Stop Button
	    imgAction = (ImageView) findViewById(R.id.imgAction);
        imgAction.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
			if(!started)
			{
				//Start alarm service with start interval, stop interval and alarm type.
		        started = true;
		        imgAction.setImageResource(R.drawable.stop);
		        showNotification();
				Intent intent = new Intent(MainActivity.this, AlarmService.class);
				intent.putExtra("START", start);
				intent.putExtra("STOP", stop);
				intent.putExtra("ALARMTYPE",alarmType);			
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so the
				// new extras take effect, and FLAG_ONE_SHOT lets it be used once.
				pendingIntent = PendingIntent.getService(MainActivity.this,0,intent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				//Time for the first alarm to go off.
				calendar.add(Calendar.SECOND, startIntervals[start]); 	
			    // RTC_WAKEUP fires at the given wall-clock time and wakes the device if it is
			    // asleep.
			    alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
			    displayInterstitial();
			}
			else
			{
				started = false;
				stopAlarmService();
			}
          }
        });
        RelativeLayout alarmtype = (RelativeLayout) findViewById(R.id.alarmtype);
        alarmtype.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Each dialog is rebuilt on every tap, so its checked item reflects the current
            	// field value.
            	dialog = onCreateAlarmTypeDialog();
        		dialog.show();
        		reloadInterstitial(); 
            }
        });
        RelativeLayout start_time = (RelativeLayout) findViewById(R.id.start_time);
        start_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog = onCreateStartTimeDialog();
        		dialog.show();
        		reloadInterstitial(); 
            }
        });
        RelativeLayout stop_time = (RelativeLayout) findViewById(R.id.stop_time);
        stop_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog = onCreateStopTimeDialog();
        		dialog.show();
        		reloadInterstitial(); 
            }
        });
        
        //Ads
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    	adView = (AdView)this.findViewById(R.id.adView);
    	interstitial = new InterstitialAd(this);
    	interstitial.setAdUnitId(getString(R.string.admob_intersititial));
        // This request names only the emulator as a test device and serves the banner and the
        // first interstitial; later reloads build plain requests.
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);//banner
        interstitial.loadAd(adRequest); 
        
        // Prepare an Interstitial Ad Listener
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }
            public void onAdFailedToLoad(int errorCode) {
            	
            }
            public void onAdOpened() {
            	
            }
        });
	}
	   
	/**
	 * If the ad has not finished loading, nothing is shown and nothing is retried.
	 */
	public void displayInterstitial() {
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	  }
	
	/**
	 * Called after each settings dialog opens, so a fresh interstitial can be ready for the next
	 * start tap.
	 */
	public void reloadInterstitial() {
	    final AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	  }
	
	@Override
	protected void onDestroy() {	
		stopAlarmService();
		// Removes the receiver registered in the last onResume, since it is not removed on pause.
		if(mReceiver != null){unregisterReceiver(mReceiver);}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Broadcast receiver that service send when stopped
		IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
		// The receiver stays registered while paused so a stop broadcast still resets the button;
		// the one from an earlier resume is replaced, not piled up.
		if(mReceiver != null){unregisterReceiver(mReceiver);}
		// The service sends SERVICE_STATUS false, and a missing extra also gives false, so the
		// toggle returns to its not-started state either way.
		mReceiver = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent)
		   {
			   //Change status of start-stop button
			   started = intent.getBooleanExtra("SERVICE_STATUS", false);
			   //Stop alarm service
			   stopAlarmService();
		   }
		};
		registerReceiver(mReceiver,intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Looks up the label views once and fills them from the current indexes; the last stop index
	 * shows "Endless" without the "After" prefix.
	 */
	private void setOptions(){
	    txtAlarmType = (TextView) findViewById(R.id.txtAlarmType);
	    txtAlarmType.setText(alarmTypes[alarmType]);	    
	    txtStart = (TextView) findViewById(R.id.txtStart);
	    txtStart.setText("After "+startTimes[start]);		    
	    txtStop = (TextView) findViewById(R.id.txtStop);
	    if(stop == stopTimes.length-1)
	    	txtStop.setText(stopTimes[stop]);
	    else
	    	txtStop.setText("After "+stopTimes[stop]);
	}
	
	/**
	 * Uses notification id 0, the same id that stopAlarmService clears through
	 * cancelNotification(0); tapping the notification reopens MainActivity.
	 */
	public void showNotification(){
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		Notification mNotification = new NotificationCompat.Builder(this)
		    .setContentTitle("Phone Alarm is running")
		    .setTicker("Phone Alarm is starting")
		    .setWhen(System.currentTimeMillis())
		    .setContentIntent(pIntent)		    
		    .setDefaults(Notification.DEFAULT_SOUND)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .build();		

		NotificationManager notificationManager =
		  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		notificationManager.notify(0, mNotification);
	}

	public void cancelNotification(int notificationId)
    {
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notificationId);
    }
	
	//Method for updating values like start interval, stop interval and alarm type
	private void updatePreferenceValue(String preference,int value){
		// commit writes synchronously, and its boolean result is not checked.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(preference, value);
		edit.commit();
	}
	
	//Method that stops alarm service
	private void stopAlarmService(){
		// Steps: reset the image, cancel the scheduled start, stop a running service, then remove
		// the notification, so every state that arming leaves behind is cleared.
		imgAction.setImageResource(R.drawable.start);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);			
		alarmManager.cancel(pendingIntent);
		stopService(new Intent(this,AlarmService.class));		
		cancelNotification(0);
	}
	
	//Menu for selecting alarm type
	public Dialog onCreateAlarmTypeDialog() {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Opens with the current alarmType checked; a choice updates the field, the label and the
	    // stored preference, then closes the dialog.
	    builder.setTitle("Alarm Type").setSingleChoiceItems(alarmTypes, alarmType, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   alarmType = which;
	    		   txtAlarmType.setText(alarmTypes[alarmType]);
	    		   updatePreferenceValue("ALARMTYPE",alarmType);
	    		   // The 'which' argument contains the index position
                   // of the selected item
	    		   dialog.dismiss();
	           }
	     });
	    return builder.create();

	  }

	//Menu for selecting start interval
	public Dialog onCreateStartTimeDialog() {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Works the same way as the alarm-type dialog; the new start index applies from the next
	    // arm, not to an alarm already scheduled.
	    builder.setTitle("Start").setSingleChoiceItems(startTimes, start, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   start = which;
	    		   txtStart.setText("After "+startTimes[start]);
	    		   updatePreferenceValue("START",start);
	    		   dialog.dismiss();
	           }
	     });
	    return builder.create();

	  }
	
	//Menu for selecting stop interval
	public Dialog onCreateStopTimeDialog() {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Stop").setSingleChoiceItems(stopTimes, stop, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   stop = which; 
	    		   // Uses the same label rule as setOptions, so the "Endless" entry reads without
	    		   // the "After" prefix.
	    		   if(stop == stopTimes.length-1)
	    			   txtStop.setText(stopTimes[stop]);
	    		   else
	    			   txtStop.setText("After "+stopTimes[stop]);
	    		   
	    		   updatePreferenceValue("STOP",stop);
	    		   dialog.dismiss();
	           }
	     });
	    return builder.create();

	  }
}
