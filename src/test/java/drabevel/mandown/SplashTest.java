package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	@Test
	public void tapOnImageOpensMainScreenAndClosesSplash()
	{
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.ImageView01);
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

		image.performClick();

		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(ManDown.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
