/*
 * Launches the app through its package launcher intent and checks that it resolves to the splash
 * with its image. Tapping the image must close the splash and open a main screen that shows the
 * defaults of an empty preference store.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher activity, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	@Test
	public void tapOnSplashOpensMainScreenAndClosesSplash()
	{
		Phone phone = new Phone();
		Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
		assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.ImageView01);
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

		image.performClick();
		assertTrue(splash.isFinishing());
		// The main screen is built from the intent the splash started, through Phone, so the
		// service binder is in place.
		ManDown main = phone.startMainScreen(shadowOf(splash).getNextStartedActivity());
		assertEquals("Tap to select an Emergency Contact.", ((TextView) main.findViewById(R.id.TextView02)).getText().toString());
		assertEquals(main.getString(R.string.default_emergency_message), ((TextView) main.findViewById(R.id.TextView04)).getText().toString());
	}
}
