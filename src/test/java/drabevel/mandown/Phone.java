/*
 * Gives each test one simulated phone. It holds the Robolectric application, the app's ManDown
 * preferences and an accelerometer registered with the sensor shadow, so that readings can be
 * pushed to listeners. Before a main screen is built, a fresh FallDetectionService's binder is
 * handed to bindService. The screen and the test then share that service through the service
 * field.
 */
package drabevel.mandown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The phone's part that Robolectric leaves to a test, as ../shared/JOBS.md describes it. */
class Phone
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("ManDown", Context.MODE_PRIVATE);
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * This is null until a main screen is built, and each build replaces it with a new service
	 * instance.
	 */
	FallDetectionService service;

	Phone()
	{
		// Without adding the sensor, a lookup of the accelerometer would find none.
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** Hands an accelerometer reading to every registered listener. */
	void reading(float x, float y, float z)
	{
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/**
	 * Hands ManDown's bindService the service's own binder, and forgets the binding, which
	 * Robolectric lists among the started services.
	 */
	ManDown startMainScreen()
	{
		return startMainScreen(null);
	}

	ManDown startMainScreen(Intent intent)
	{
		handOverServiceBinder();
		ManDown main = Robolectric.buildActivity(ManDown.class, intent).setup().get();
		shadowOf(app).clearStartedServices();
		return main;
	}

	/** Only creates the main screen, so its service connection still waits in the main looper. */
	ManDown createMainScreen()
	{
		handOverServiceBinder();
		ManDown main = Robolectric.buildActivity(ManDown.class).create().get();
		shadowOf(app).clearStartedServices();
		return main;
	}

	private void handOverServiceBinder()
	{
		service = Robolectric.setupService(FallDetectionService.class);
		// The binder comes from onBind(null), so it must not depend on the binding intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FallDetectionService.class), service.onBind(null));
	}
}
