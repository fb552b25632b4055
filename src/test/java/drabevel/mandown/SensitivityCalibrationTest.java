package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class SensitivityCalibrationTest
{
	private final Phone phone = new Phone();

	@Test
	public void calibrationKeepsStrongestReadingAndSaveStoresIt()
	{
		SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ManDown main = phone.startMainScreen();
		shadowOf(main).clickMenuItem(98);
		SensitivityCalibrationActivity calibration = Robolectric.buildActivity(SensitivityCalibrationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		SensorManager calibrationSensors = (SensorManager) calibration.getSystemService(Context.SENSOR_SERVICE);
		// magnitude 30.75 gives (30.75 - 20) / 5 - 0.15 = 2.0; the weaker 25 leaves it
		shadowOf(calibrationSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 30.75f}).build());
		shadowOf(calibrationSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 25, 0}).build());
		assertEquals("Detected Sensitivity: 2.0", ((TextView) calibration.findViewById(R.id.textView2)).getText().toString());

		calibration.findViewById(R.id.button1).performClick();
		assertEquals(2.0f, phone.prefs.getFloat("sensitivity", 0), 0.001f);
		assertTrue(calibration.isFinishing());
	}
}
