/*
 * Exercises the fall alert screen with a stored contact and message. Each test sets the countdown
 * length and builds the activity. It then feeds GPS fixes, waits on the real clock for the text
 * message, or presses buttons, keys and menu items. The alert must vibrate and sound while
 * counting down, then either text the contact or close and hand monitoring back to the detection
 * service.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FallAlertTest
{
	private final Phone phone = new Phone();
	private ActivityController<FallAlert> controller;
	private FallAlert alert;

	@Before
	public void setUpPhone()
	{
		phone.prefs.edit().putString("contactNumber", "555-0100").putString("message", "Help!").commit();
		((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// The last-sent record is cleared first, so a null later proves that this alert sent
		// nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Registers a 1000 ms clip with no preparation delay for the default alarm tone; the
		// shadow player refuses a data source it has no info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new MediaInfo(1000, 0));
	}

	private void fall(int seconds)
	{
		// The time is stored before setup so the alert starts with this many seconds on the clock.
		phone.prefs.edit().putInt("time", seconds).commit();
		controller = Robolectric.buildActivity(FallAlert.class).setup();
		alert = controller.get();
	}

	private void fix(double latitude, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(7.0);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) alert.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling runs whatever the location delivery posted to the main looper before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the real-time countdown run out, then waits for the text sent off the UI thread. */
	private TextSmsParams sentText() throws InterruptedException
	{
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// This runs at most 200 rounds of 50 ms, about ten seconds, and then returns null; each
		// round idles the main looper so that work posted by the countdown can run.
		for (int i = 0; i < 200 && sms.getLastSentTextMessageParams() == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return sms.getLastSentTextMessageParams();
	}

	@Test
	public void countdownTextsMessageWithMapLinkAndCloses() throws InterruptedException
	{
		fall(2);
		Vibrator vibrator = (Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(alert.mediaPlayer.isPlaying());
		fix(50.0, 2);
		assertEquals("GPS location found to within 2.0 meters.", ((TextView) alert.findViewById(R.id.TextView04)).getText().toString());

		TextSmsParams text = sentText();
		assertEquals("555-0100", text.getDestinationAddress());
		// The link repeats the fix's latitude 50.0 and the fixed longitude 7.0 as both query and
		// centre.
		assertEquals("Help! http://maps.google.com/maps?q=50.0,7.0&ll=50.0,7.0&z=16", text.getText());
		assertEquals("0s", ((TextView) alert.findViewById(R.id.TextView03)).getText().toString());
		assertTrue(alert.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(alert.mediaPlayer.isPlaying());
	}

	@Test
	public void fixLostWithTheProviderTextsNoGpsNotice() throws InterruptedException
	{
		fall(2);
		fix(50.0, 2);
		// Once GPS is switched off, the earlier fix is no longer used and the text carries the
		// notice in its place.
		alert.onProviderDisabled(LocationManager.GPS_PROVIDER);
		assertEquals("Help! <No GPS Data Available.>", sentText().getText());
	}

	@Test
	public void destroyedAlertStopsEverythingAndTextsNothing() throws InterruptedException
	{
		fall(1);
		LocationManager location = (LocationManager) alert.getSystemService(Context.LOCATION_SERVICE);
		controller.pause().stop().destroy();
		assertFalse(shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertFalse(alert.wakeLock.isHeld());
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());

		// Waits past the one-second countdown and runs posted work, then waits again for any
		// off-thread send before checking that none came.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void buttonResumesMonitoringAndBackIsIgnored()
	{
		// Sixty seconds keeps the countdown from ending during the test.
		fall(60);
		assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(alert.isFinishing());

		alert.findViewById(R.id.Button01).performClick();
		Intent resume = shadowOf(phone.app).getNextStartedService();
		// 12345 is the value the detection service accepts as its secret, so this start resumes
		// monitoring.
		assertEquals(12345, resume.getIntExtra("drabevel.mandown.Secret", 0));
		assertTrue(alert.isFinishing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void menuStopsAlarmAndLeavesMonitoringOff()
	{
		fall(60);
		shadowOf(alert).clickMenuItem(1);
		assertTrue(alert.isFinishing());
		assertFalse(alert.mediaPlayer.isPlaying());
		// No service start means monitoring stays off after the alarm is stopped from the menu.
		assertNull(shadowOf(phone.app).getNextStartedService());
	}

	@Test
	public void movingMoreThanSixMetresOnGoodFixResumesMonitoring()
	{
		fall(60);
		fix(50.0, 2);
		// 0.00003 degrees of latitude is about 3.3 m at 111 km per degree, under six metres, so
		// the alert stays open.
		fix(50.00003, 2);
		assertFalse(alert.isFinishing());
		// 0.0001 degrees is about 11 m from the first fix and 7.8 m from the second, beyond six
		// metres either way, so the alert closes.
		fix(50.0001, 2);
		assertTrue(alert.isFinishing());
		assertEquals(12345, shadowOf(phone.app).getNextStartedService().getIntExtra("drabevel.mandown.Secret", 0));
	}
}
