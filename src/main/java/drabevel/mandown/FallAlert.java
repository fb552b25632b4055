/*
 * Runs the alarm screen shown after FallDetectionService detects an impact. On creation it wakes
 * the screen, vibrates, plays the alarm tone, and starts GPS updates and a countdown thread. The
 * thread posts elapsed times to the UI handler. setTimerText sends the emergency SMS and ends the
 * alert once the configured delay runs out. Pressing the button, or moving away from a precise
 * first fix, instead restarts monitoring and ends the alert. The volatile running flag is shared
 * between the UI thread and the countdown thread, and it decides whether the SMS is still to be
 * sent.
 */
package drabevel.mandown;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FallAlert extends Activity implements LocationListener {

	Vibrator vibrator;
	WakeLock wakeLock;
	MediaPlayer mediaPlayer;
    LocationManager locationManager;
    /**
     * First usable fix: it is both the location sent in the SMS and the reference point for
     * noticing that the user has moved.
     */
    Location startLocation;
    boolean hasGPSData;
    
    /**
     * Best reported accuracy so far, in meters; 1000 means nothing accurate yet. A fix at or under
     * GOOD_ACCURACY (3 m) counts as precise.
     */
    float bestAccuracy = 1000;
    final float GOOD_ACCURACY = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Fall Alert");
	    wakeLock.acquire();
	    // This activity's own lock is acquired before the service's transition lock is released,
	    // so the screen stays awake across the handover.
	    if (FallDetectionService.tempWakeLock != null && FallDetectionService.tempWakeLock.isHeld()) {
	    	FallDetectionService.tempWakeLock.release();
	    	FallDetectionService.tempWakeLock = null;
	    }
	    
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		
		vibrator = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		long [] pattern = {100, 800, 100};
		// Repeat index 0 loops the pattern (100 ms off, 800 ms on, 100 ms off) until
		// vibrator.cancel() runs in endAlert or onDestroy.
		vibrator.vibrate(pattern, 0);
		
		GoogleAnalyticsTracker.getInstance().start("UA-XXXXXXXX-X", this);
		GoogleAnalyticsTracker.getInstance().trackPageView("fallDetected");
	    GoogleAnalyticsTracker.getInstance().dispatch();
		
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		

		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volumeLevel = am.getStreamVolume(AudioManager.STREAM_ALARM);
		// With the alarm volume at 0 the player is never prepared or started, so the alert is
		// vibration only.
		if (volumeLevel != 0) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setLooping(true);
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer.start();
		}
		// These flags let the alarm show over the lock screen, turn the display on and keep it on.
		int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		this.getWindow().addFlags(flags);
		setContentView(R.layout.alarm);
		
		((Button)findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endAlertSafe();
			}
		});
		
		// startMillis is set before the thread starts, so the first elapsed value it computes is
		// near zero.
		startMillis = System.currentTimeMillis();
		setTimerText(0);
		
		uiPost = new Handler(); 
		running = true;
		timerThread = new Thread( new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
				// Seconds from "time", default 35, so 35000 ms by default.
				long timeDelay = settings.getInt("time", 35)*1000;
				long millisLeft = 1;
				// The loop ends when time runs out or when endAlert or onDestroy clears running.
				// Every 50 ms it posts the elapsed time to the UI thread, where setTimerText
				// decides whether to send.
				while (millisLeft > 0 && running) {
					final long elapsedMillis = (System.currentTimeMillis() - startMillis);
					millisLeft = timeDelay - elapsedMillis;
			       	uiPost.post(new Runnable() {
			       		public void run() {
			       			setTimerText(elapsedMillis);
			       		}
			       	});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		timerThread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  menu.add(Menu.NONE, 1, Menu.NONE, "Stop Alarm and Stop Monitoring");
	  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 ends the alert without starting the service again, so monitoring stays off.
		if (item.getItemId() == 1) {
			endAlert();
			Toast.makeText(getApplicationContext(), "Monitoring Stopped", Toast.LENGTH_SHORT).show();
		}
	  return super.onOptionsItemSelected(item);
	}
	
	private void endAlertSafe() {
		Intent monitoringIntent = new Intent(getApplicationContext(),FallDetectionService.class);
        // The service begins monitoring only when this extra carries the value it checks in
        // onStartCommand.
        monitoringIntent.putExtra("drabevel.mandown.Secret", 12345);
        startService(monitoringIntent);
		endAlert();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back and Home are consumed here, so those keys do not leave the alarm.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	private void endAlert() {
		// running is cleared first, which stops the countdown thread and keeps later setTimerText
		// calls from sending again.
		running = false;
		vibrator.cancel();
		mediaPlayer.stop();
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		locationManager.removeUpdates(this);
		finish();
		if (wakeLock.isHeld()) {
	    	wakeLock.release(); 
	    }
	}

	private void setTimerText(long elapsedMillis) {
		SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
		// Example: with time 35 and 12400 ms elapsed, 22600 ms are left, shown as "22s" by integer
		// division.
		long millisLeft = settings.getInt("time", 35)*1000 - elapsedMillis; 
		if (millisLeft <= 0) {
			millisLeft = 0;
			// Only the first queued post that sees time run out sends the SMS, because endAlert
			// clears running. Posts already queued after it just show 0s.
			if (running) {
				sendTextMessageAlert();
				endAlert();
			}
		}
		((TextView)findViewById(R.id.TextView03)).setText(String.valueOf(millisLeft/1000)+"s");
	}

	private void sendTextMessageAlert() {
		GoogleAnalyticsTracker.getInstance().trackPageView("alertSent");
        GoogleAnalyticsTracker.getInstance().dispatch();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				SmsManager sm = SmsManager.getDefault();
				SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
				// With no saved contact the number is "0". The map link, or the no-GPS notice, is
				// appended to the message.
				String number = settings.getString("contactNumber", "0");
				String message = settings.getString("message", FallAlert.this.getString(R.string.default_emergency_message));
				sm.sendTextMessage(number, null, message+getGPSString(), null,  null);
				return null;
			}
		}.execute();
		
	}

	/**
	 * Builds the map link for the start location, or a notice
	 * when no GPS data is available.
	 * @return The text appended to the alert message
	 */
	private String getGPSString() {
		String gpsString;
		if (hasGPSData) {
			String latlng = startLocation.getLatitude()+","+startLocation.getLongitude();
			gpsString = " http://maps.google.com/maps?q="+latlng+"&ll="+latlng+"&z=16";
		} else {
			gpsString = " <No GPS Data Available.>";
		}
		return gpsString;
	}

	Handler uiPost;
    Thread timerThread;
    volatile boolean running;
    volatile long startMillis;

	@Override
	public void onLocationChanged(Location location) {
		//If we don't have GPS data yet or the old GPS coordinates are bad and the new ones are better...
		if (!hasGPSData || (bestAccuracy > GOOD_ACCURACY && location.hasAccuracy() && bestAccuracy > location.getAccuracy())) {
			hasGPSData = true;
			startLocation = new Location(location);
			// A reading without accuracy still becomes the first start location, but bestAccuracy
			// stays at 1000, so a later accurate fix can replace it.
			if (location.hasAccuracy() && bestAccuracy > location.getAccuracy()) {
				bestAccuracy = location.getAccuracy();
	        	((TextView)findViewById(R.id.TextView04)).setText("GPS location found to within "+bestAccuracy+" meters.");
	        }
		}
		//If the start location is within GOOD_ACCURACY and the new reading is too...
		else if (bestAccuracy <= GOOD_ACCURACY && location.hasAccuracy() && GOOD_ACCURACY > location.getAccuracy()) {
			//Check whether the current reading is more than twice GOOD_ACCURACY away from the start location
			if (location.distanceTo(startLocation) > GOOD_ACCURACY*2)
				endAlertSafe(); //The user has moved, so they are probably up; stop the alert and resume monitoring
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		// Losing the provider makes the next fix replace startLocation outright.
		hasGPSData = false;
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status,
			Bundle extras) {
		// Any status other than AVAILABLE has the same effect as a disabled provider.
		if (status != LocationProvider.AVAILABLE) {
			hasGPSData = false;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		GoogleAnalyticsTracker.getInstance().stop();
		// Destroyed without endAlert, as on a rotation: this instance stops alarming and sends no
		// text. finish() is not called, as a relaunch keeps the same activity record.
		if (running) {
			running = false;
			vibrator.cancel();
			locationManager.removeUpdates(this);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		// The player is released on every destroy, whether or not endAlert ran first.
		mediaPlayer.release();
		super.onDestroy();
	}

}
