/*
 * A background service watches the accelerometer for a hard impact and launches FallAlert when it
 * sees one. Monitoring begins only through onStartCommand with the expected extra. That call
 * registers the sensor listener, posts an ongoing notification and registers two receivers, and
 * stopMonitoring undoes all three. On screen-off the listener is re-registered and a
 * function-check alarm is set five seconds out. If fewer than 45 readings have arrived by then,
 * the service takes a dim wake lock and shows FunctionCheckNoticeActivity. The static tempWakeLock
 * is handed to FallAlert, which releases it.
 */
package drabevel.mandown;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

public class FallDetectionService extends Service implements SensorEventListener {

    private final LocalBinder binder = new LocalBinder();
    /**
     * Counts sensor events since the last screen-off reset. The function check uses it to tell
     * whether the sensor keeps reporting with the screen off.
     */
    int sensorReadings;
    
    /**
     * True from a successful onStartCommand until stopMonitoring. It blocks a second registration
     * and a second teardown.
     */
    public boolean Monitoring;
    /**
     * Set in onSensorChanged and cleared in FallAlert.onCreate; it is the only link between the
     * two across the activity launch.
     */
    public static WakeLock tempWakeLock;
    
    BroadcastReceiver functionCheckReceiver;
    BroadcastReceiver screenOffReceiver;
    public class LocalBinder extends Binder {
        FallDetectionService getService() { return FallDetectionService.this; }
    }

	WakeLock wakeLock;

	@Override
	public void onCreate() {
		 final PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
	     wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CRADAR Dim");
	     functionCheckReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("CRADAR","Alarm Firing");
				// Example: 30 readings in the five seconds after screen-off is under 45, so the
				// dim lock is taken and the notice shown. This is skipped once the user has
				// disabled the wake lock.
				if (sensorReadings < 45 && Monitoring && !getSharedPreferences("ManDown", Context.MODE_PRIVATE).getBoolean("disableWakelock", false)) {
					wakeLock.acquire();
					Intent wakeLockNoticeIntent = new Intent(getApplicationContext(), FunctionCheckNoticeActivity.class);
					wakeLockNoticeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(wakeLockNoticeIntent);
				}
			}
	    	 
	     };
	     screenOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (Monitoring) {
					//Re-register the sensor listener after the screen turns off
					SensorManager sensorManager  = (SensorManager) getSystemService(SENSOR_SERVICE);
					sensorManager.unregisterListener(FallDetectionService.this);
		    		sensorManager.registerListener(FallDetectionService.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		    		sensorReadings = 0;
		    		
		    		//Renew the wake lock, or schedule the function check alarm
		    		if (wakeLock.isHeld()) {
	    				wakeLock.release();
	    				wakeLock.acquire();
	    			} else {
	    				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			    		// This is a one-shot broadcast that only functionCheckReceiver listens
			    		// for.
			    		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, PendingIntent.getBroadcast(getApplicationContext(), 54321, new Intent("drabevel.mandown.functioncheck"), PendingIntent.FLAG_ONE_SHOT));
	    			}
		    		
		    		Log.d("CRADAR","Setting Alarm");
				}
			}
	    	 
	     };
	     super.onCreate();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without the expected extra, or one made while already monitoring, changes
		// nothing. Because the service is START_STICKY, a restart with a null intent also lands
		// here.
		if (Monitoring || intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("drabevel.mandown.Secret") || intent.getExtras().getInt("drabevel.mandown.Secret") != 12345)
	        return Service.START_STICKY;
		SensorManager sensorManager  = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		Notification notification = new Notification();
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.icon = R.drawable.status;
		notification.tickerText = "Monitoring for fall.";
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ManDown.class), 0);
		notification.setLatestEventInfo(this, "CRADAR", "Monitoring for fall.", contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The same id, R.drawable.icon, is used in stopMonitoring to cancel this notification.
		notificationManager.notify(R.drawable.icon, notification);
		
		// The receivers are registered on the application context, and stopMonitoring unregisters
		// them on that same context.
		getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		getApplicationContext().registerReceiver(functionCheckReceiver, new IntentFilter("drabevel.mandown.functioncheck"));
	        
		Monitoring = true;
	    return Service.START_STICKY;
	}
	
	/**
	 * This overrides Context.stopService when called on the service object; it ends monitoring
	 * before delegating.
	 */
	public boolean stopService(Intent name) { 
		if (Monitoring) 
			stopMonitoring(); 
		
		return super.stopService(name);
	}

	/**
	 * Callers check Monitoring first, because unregistering receivers that are not registered
	 * throws IllegalArgumentException.
	 */
	public void stopMonitoring() {
		SensorManager sensorManager  = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.drawable.icon);
		
		getApplicationContext().unregisterReceiver(screenOffReceiver);
		getApplicationContext().unregisterReceiver(functionCheckReceiver);
		
		Monitoring = false;
		if (wakeLock.isHeld()) {
        	wakeLock.release();
		}
	}
	
    @Override
    public void onDestroy() {
        if (Monitoring)
			stopMonitoring();
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		sensorReadings++;
		final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
		
        // Magnitude of acceleration in m/s², about 9.8 at rest.
        final float g = (float) Math.sqrt(x*x+y*y+z*z);
        
        // "sensitivity" defaults to 10, giving 20+10*5 = 70 m/s², about seven times gravity. A
        // sensitivity of 2 would give 30.
        float threshold = 20+getSharedPreferences("ManDown", Context.MODE_PRIVATE).getFloat("sensitivity", 10)*5;
        
        if (g > threshold && Monitoring) {
			//This is bad.  We have detected a huge force.  Time to alert.
			if (wakeLock.isHeld()) {
	        	//Keep the screen on while the alert activity starts
	        	tempWakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE)).
	        				newWakeLock(PowerManager.FULL_WAKE_LOCK | 
	        				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CRADAR Transition");
	        	tempWakeLock.acquire();
	        }
			// stopMonitoring runs before startActivity, so further events cannot start a second
			// alert. It also releases the dim lock, which is why tempWakeLock is taken first.
			stopMonitoring();
			Intent fallDetected = new Intent(getApplicationContext(), FallAlert.class);
			fallDetected.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(fallDetected);
		}
	}
}
