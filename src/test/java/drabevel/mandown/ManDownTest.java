/*
 * Exercises the main screen built by Phone. It covers stored settings, the change list shown once
 * per version, contact picking through a fake contacts provider, and the edited message coming
 * back. It also covers the stored wait time and sensitivity, refusal to start without GPS or a
 * contact, and starting and stopping the monitoring service. Robolectric only records service
 * starts, so the tests pass the recorded intent to phone.service themselves.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManDownTest
{
	private final Phone phone = new Phone();
	private final Application app = phone.app;
	private final SharedPreferences prefs = phone.prefs;

	private static String text(ManDown main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int buttonColour(ManDown main)
	{
		// getCurrent picks the drawable for the button's present state, and its colour filter
		// carries the tint that is checked against green and red.
		NinePatchDrawable background = (NinePatchDrawable) main.findViewById(R.id.Button01).getBackground().getCurrent();
		return ((LightingColorFilter) background.getPaint().getColorFilter()).getColorMultiply();
	}

	@Test
	public void mainScreenShowsStoredSettingsAndChangeListOncePerVersion()
	{
		prefs.edit().putString("contactName", "Ann").putString("contactNumber", "555-0100").putString("message", "Help me").commit();
		ManDown main = phone.startMainScreen();

		assertEquals("Ann", text(main, R.id.TextView02));
		assertEquals("555-0100", text(main, R.id.TextView03));
		assertEquals("Help me", text(main, R.id.TextView04));
		assertEquals("Start Monitoring", text(main, R.id.Button01));
		assertEquals(Color.GREEN, buttonColour(main));
		// With nothing stored, the spinner shows 30.
		assertEquals("30", ((Spinner) main.findViewById(R.id.Spinner01)).getSelectedItem());
		AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(changes).getMessage().toString().startsWith("1.16: "));
		// Storing the version that was shown is what keeps the change list from appearing again.
		assertEquals("1.16", prefs.getString("lastVersion", null));

		Robolectric.buildActivity(ManDown.class).setup();
		// The latest dialog is still the first one, so the second screen showed no change list.
		assertSame(changes, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The phone's contacts: contact 7 has one number, 8 has two, 9 has none. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Number queries pick rows by the contact id at the end of the selection; any other
			// id, such as 9, gives an empty cursor.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
			{
				MatrixCursor numbers = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
				if (selection.endsWith("=7"))
					numbers.addRow(new Object[] {"555-0107"});
				if (selection.endsWith("=8"))
				{
					numbers.addRow(new Object[] {"555-0108"});
					numbers.addRow(new Object[] {"555-0118"});
				}
				return numbers;
			}
			// Every other URI is read as a contact lookup whose last segment is the id; a
			// non-numeric segment makes parseLong throw.
			MatrixCursor contact = new MatrixCursor(new String[] {"_id", "display_name"});
			long id = Long.parseLong(uri.getLastPathSegment());
			contact.addRow(new Object[] {id, "Contact " + id});
			return contact;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	private static void pickContact(ManDown main, long id)
	{
		// Registers the fake under the contacts authority so that the screen's resolver queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		main.findViewById(R.id.TableRow01).performClick();
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(1, picker.requestCode);
		// The picker result is handed back by hand, as a contact URI ending in the chosen id.
		shadowOf(main).receiveResult(picker.intent, ManDown.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
	}

	@Test
	public void pickedContactWithOneNumberIsSaved()
	{
		ManDown main = phone.startMainScreen();
		pickContact(main, 7);

		assertEquals("Contact 7", prefs.getString("contactName", null));
		assertEquals("555-0107", prefs.getString("contactNumber", null));
		assertEquals("Contact 7", text(main, R.id.TextView02));
		assertEquals("555-0107", text(main, R.id.TextView03));
	}

	@Test
	public void severalNumbersGetAChooserAndNoNumberKeepsTheStoredContact()
	{
		ManDown main = phone.startMainScreen();
		pickContact(main, 8);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is stored before a number is chosen.
		assertNull(prefs.getString("contactNumber", null));
		// Item 1 is the second row, 555-0118, in the order the provider added the rows.
		shadowOf(chooser).clickOnItem(1);
		assertEquals("Contact 8", prefs.getString("contactName", null));
		assertEquals("555-0118", prefs.getString("contactNumber", null));
		assertEquals("555-0118", text(main, R.id.TextView03));

		// A contact with no number leaves both the stored name and the stored number as they were.
		pickContact(main, 9);
		assertEquals("Contact 8", prefs.getString("contactName", null));
		assertEquals("555-0118", prefs.getString("contactNumber", null));
	}

	@Test
	public void savedMessageFromEditorShowsOnMainScreen()
	{
		ManDown main = phone.startMainScreen();
		main.findViewById(R.id.TextView04).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// 17 is the request code the editor's result must come back under.
		assertEquals(17, request.requestCode);

		EditMessage editor = Robolectric.buildActivity(EditMessage.class, request.intent).setup().get();
		((EditText) editor.findViewById(R.id.EditText01)).setText("Fell off my bike");
		editor.findViewById(R.id.Button02).performClick();
		// The editor's result is passed back by hand, since Robolectric does not route it to the
		// main screen.
		shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals("Fell off my bike", prefs.getString("message", null));
		assertEquals("Fell off my bike", text(main, R.id.TextView04));
	}

	@Test
	public void spinnerStoresWaitTime()
	{
		ManDown main = phone.startMainScreen();
		Spinner spinner = (Spinner) main.findViewById(R.id.Spinner01);
		// The default of 30 is already stored when the screen starts.
		assertEquals(30, prefs.getInt("time", 0));
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("60"));
		// The spinner's selection listener only runs once the main looper is idled.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(60, prefs.getInt("time", 0));
	}

	@Test
	public void sensitivityMenuStoresItemIdLessFour()
	{
		ManDown main = phone.startMainScreen();
		shadowOf(main).clickMenuItem(8);
		// Item 8 less four gives 4.
		assertEquals(4f, prefs.getFloat("sensitivity", 0), 0f);

		main.openOptionsMenu();
		shadowOf(main.getMainLooper()).idle();
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(0).hasSubMenu());
		// Item 0 only opens the submenu; had it been stored, the sensitivity would read 0 less
		// four, which is -4, instead of 4.
		menu.performIdentifierAction(0, 0);
		assertEquals(4f, prefs.getFloat("sensitivity", 0), 0f);
	}

	@Test
	public void aboutShowsTheAboutDialog()
	{
		ManDown main = phone.startMainScreen();
		shadowOf(main).clickMenuItem(1);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void startRefusesWhileGpsIsOffOrNoContactIsStored()
	{
		ManDown main = phone.startMainScreen();
		LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		prefs.edit().putString("contactNumber", "555-0100").commit();
		main.findViewById(R.id.Button01).performClick();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		// With GPS off, the start shows a warning whose positive button opens the location
		// settings.
		assertEquals("Warning!", shadowOf(gps).getTitle().toString());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS back on but no contact stored, the start is refused with a toast.
		prefs.edit().remove("contactNumber").commit();
		main.findViewById(R.id.Button01).performClick();
		assertEquals("You must select an emergency contact.", ShadowToast.getTextOfLatestToast());

		// Neither refusal started the service or changed the button.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Start Monitoring", text(main, R.id.Button01));
	}

	@Test
	public void startMonitorsUntilStopOrTheMenu()
	{
		prefs.edit().putString("contactNumber", "555-0100").commit();
		ManDown main = phone.startMainScreen();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		main.findViewById(R.id.Button01).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(12345, start.getIntExtra("drabevel.mandown.Secret", 0));
		// Robolectric only records the start, so the intent is handed to the bound service by
		// hand.
		phone.service.onStartCommand(start, 0, 1);
		assertTrue(phone.service.Monitoring);
		// Monitoring posts an ongoing notification under the icon's id, and stopping removes it.
		assertTrue((shadowOf(notifications).getNotification(R.drawable.icon).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Stop Monitoring", text(main, R.id.Button01));
		assertEquals(Color.RED, buttonColour(main));

		main.findViewById(R.id.Button01).performClick();
		assertFalse(phone.service.Monitoring);
		assertNull(shadowOf(notifications).getNotification(R.drawable.icon));
		assertEquals("Start Monitoring", text(main, R.id.Button01));
		assertEquals(Color.GREEN, buttonColour(main));

		// Monitoring is restarted without the button, and merely preparing the options menu must
		// stop it with a toast.
		phone.service.onStartCommand(start, 0, 2);
		main.openOptionsMenu();
		shadowOf(main.getMainLooper()).idle();
		assertFalse(phone.service.Monitoring);
		assertEquals("Monitoring Stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startAndMenuWorkBeforeTheServiceConnects()
	{
		prefs.edit().putString("contactNumber", "555-0100").commit();
		// The service connection has not been delivered yet, so the screen has no bound service.
		ManDown main = phone.createMainScreen();
		main.findViewById(R.id.Button01).performClick();
		assertEquals(12345, shadowOf(app).getNextStartedService().getIntExtra("drabevel.mandown.Secret", 0));
		assertEquals("Stop Monitoring", text(main, R.id.Button01));

		// Preparing the menu with no bound service must still succeed.
		assertTrue(main.onPrepareOptionsMenu(new RoboMenu(main)));
	}
}
