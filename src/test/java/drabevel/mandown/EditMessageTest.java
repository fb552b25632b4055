/*
 * Checks the message editor: it opens with the stored message, refuses a text over 48 characters
 * with a toast and stays open, and its cancel button closes it with RESULT_CANCELED and leaves the
 * stored message untouched.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditMessageTest
{
	private final Phone phone = new Phone();

	@Test
	public void longTextIsRefusedAndCancelKeepsTheOldText()
	{
		// The text is committed before the editor is built, so its setup already sees the old
		// text.
		phone.prefs.edit().putString("message", "Old text").commit();
		EditMessage editor = Robolectric.buildActivity(EditMessage.class).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.EditText01);
		assertEquals("Old text", text.getText().toString());

		// Forty-eight digits plus an x make 49 characters, one past the limit.
		text.setText("123456789012345678901234567890123456789012345678x");
		editor.findViewById(R.id.Button02).performClick();
		assertEquals("Message must be at most 48 characters.", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.Button01).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals("Old text", phone.prefs.getString("message", null));
	}
}
