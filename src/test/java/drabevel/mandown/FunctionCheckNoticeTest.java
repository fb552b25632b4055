/*
 * Walks through the function-check notice's menu. Declining the warning keeps the wake lock
 * enabled, while accepting it sets disableWakelock, and cancelling the dialog that follows closes
 * the notice. The main screen then offers menu item 99 to turn the wake lock back on.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FunctionCheckNoticeTest
{
	private final Phone phone = new Phone();

	@Test
	public void noticeMenuDisablesWakeLockAndMainMenuReenablesIt()
	{
		FunctionCheckNoticeActivity notice = Robolectric.buildActivity(FunctionCheckNoticeActivity.class).setup().get();
		shadowOf(notice).clickMenuItem(1);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With a default of false, this only shows that no true was stored.
		assertFalse(phone.prefs.getBoolean("disableWakelock", false));

		shadowOf(notice).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(phone.prefs.getBoolean("disableWakelock", false));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.isFinishing());

		ManDown main = phone.startMainScreen();
		main.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		// The options menu is prepared on the main looper, so the looper is idled before the item
		// is looked up.
		assertEquals("Re-enable wake-lock", shadowOf(main).getOptionsMenu().findItem(99).getTitle().toString());
		shadowOf(main).clickMenuItem(99);
		// A default of true makes this prove that false was actually written.
		assertFalse(phone.prefs.getBoolean("disableWakelock", true));
	}
}
