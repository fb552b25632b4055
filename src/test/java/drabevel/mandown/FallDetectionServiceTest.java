/*
 * Drives the fall detection service directly. Before each test it is started with the secret
 * extra, then fed accelerometer readings, screen-off broadcasts and function-check intents. The
 * tests check that wrong starts are ignored and that a strong reading stops monitoring and opens
 * the fall alert. They also check when the periodic check holds a wake lock and shows its notice.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FallDetectionServiceTest
{
	private final Phone phone = new Phone();
	private FallDetectionService service;

	@Before
	public void startMonitoring()
	{
		service = Robolectric.setupService(FallDetectionService.class);
		service.onStartCommand(new Intent(phone.app, FallDetectionService.class).putExtra("drabevel.mandown.Secret", 12345), 0, 1);
	}

	private void broadcast(Intent intent)
	{
		phone.app.sendBroadcast(intent);
		// Receivers run through the main looper, so it is idled before the test looks at the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startWithoutTheSecretIsIgnored()
	{
		FallDetectionService idle = Robolectric.setupService(FallDetectionService.class);
		idle.onStartCommand(null, 0, 1);
		idle.onStartCommand(new Intent(phone.app, FallDetectionService.class), 0, 2);
		// A null intent, a missing extra and the wrong value 1234 must all leave monitoring off.
		idle.onStartCommand(new Intent(phone.app, FallDetectionService.class).putExtra("drabevel.mandown.Secret", 1234), 0, 3);
		assertFalse(idle.Monitoring);
	}

	@Test
	public void readingAboveThresholdStopsMonitoringAndOpensFallAlert()
	{
		phone.prefs.edit().putFloat("sensitivity", 4).commit();
		// All readings lie along z, so the magnitude is just z: with sensitivity 4 the trigger
		// lies between 39.9 and 40.1.
		phone.reading(0, 0, 39.9f);
		assertTrue(service.Monitoring);
		assertNull(shadowOf(phone.app).getNextStartedActivity());

		phone.reading(0, 0, 40.1f);
		assertFalse(service.Monitoring);
		// Triggering also unregisters the service from the sensor.
		assertFalse(shadowOf(phone.sensors).hasListener(service));
		assertEquals(FallAlert.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenOffCheckHoldsDimWakeLockAndShowsNoticeWhenReadingsStop()
	{
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm check = shadowOf(alarms).getNextScheduledAlarm();
		// Screen-off schedules the check about five seconds ahead, within a tolerance of one
		// second.
		assertEquals(System.currentTimeMillis() + 5000, check.triggerAtTime, 1000);
		assertTrue(shadowOf(phone.sensors).hasListener(service));
		// Forty-four readings fall short, since the next test passes with 45.
		for (int i = 0; i < 44; i++)
			phone.reading(0, 0, 9.8f);

		// Fires the check by sending the intent saved in the alarm's pending intent.
		broadcast(shadowOf(check.operation).getSavedIntent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(FunctionCheckNoticeActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

		service.stopMonitoring();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void screenOffCheckLeavesWakeLockWithEnoughReadingsOrWhenDisabled()
	{
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		for (int i = 0; i < 45; i++)
			phone.reading(0, 0, 9.8f);
		// The check intent is sent at once rather than waiting for the scheduled alarm.
		broadcast(new Intent("drabevel.mandown.functioncheck"));
		assertNull(shadowOf(phone.app).getNextStartedActivity());

		phone.prefs.edit().putBoolean("disableWakelock", true).commit();
		// With disableWakelock set, the check neither shows the notice nor takes the lock.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		broadcast(new Intent("drabevel.mandown.functioncheck"));
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
