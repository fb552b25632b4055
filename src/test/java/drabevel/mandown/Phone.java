package drabevel.mandown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part that Robolectric leaves to a test, as ../shared/JOBS.md describes it. */
class Phone
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("ManDown", Context.MODE_PRIVATE);
	FallDetectionService service;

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
		service = Robolectric.setupService(FallDetectionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FallDetectionService.class), service.onBind(null));
		ManDown main = Robolectric.buildActivity(ManDown.class, intent).setup().get();
		shadowOf(app).clearStartedServices();
		return main;
	}
}
