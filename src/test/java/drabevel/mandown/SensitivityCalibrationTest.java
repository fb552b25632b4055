/*
 * Opens calibration from main menu item 98 and feeds it two readings. It checks that only the
 * strongest reading sets the shown sensitivity, and that saving stores it and closes the screen.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitivityCalibrationTest
{
	private final Phone phone = new Phone();

	@Test
	public void calibrationKeepsStrongestReadingAndSaveStoresIt()
	{
		ManDown main = phone.startMainScreen();
		// Item 98 only records the calibration intent, so the activity is built from it by hand.
		shadowOf(main).clickMenuItem(98);
		SensitivityCalibrationActivity calibration = Robolectric.buildActivity(SensitivityCalibrationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// magnitude 30.75 gives (30.75 - 20) / 5 - 0.15 = 2.0; the weaker 25 leaves it
		phone.reading(0, 0, 30.75f);
		phone.reading(0, 25, 0);
		assertEquals("Detected Sensitivity: 2.0", ((TextView) calibration.findViewById(R.id.textView2)).getText().toString());

		calibration.findViewById(R.id.button1).performClick();
		assertEquals(2.0f, phone.prefs.getFloat("sensitivity", 0), 0.001f);
		assertTrue(calibration.isFinishing());
	}
}
