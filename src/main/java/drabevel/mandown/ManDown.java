/*
 * Runs the main fall-monitoring screen. It binds to FallDetectionService when created and keeps
 * the start/stop button's text and green or red tint in step with the service's Monitoring flag,
 * which it reads through the bound reference. Starting needs GPS enabled and a saved contact
 * number, and then sends a start intent to the service; stopping calls the service directly.
 * Settings live in the private "ManDown" preferences, which the calibration screen also writes:
 * wait time, emergency contact, message, sensitivity, wake-lock flag and last seen version.
 * Contact picking and message editing come back through onActivityResult under request codes 1 and
 * 17.
 */
package drabevel.mandown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ManDown extends Activity {
	/**
	 * Null until onServiceConnected runs, and again after onDestroy unbinds. Binding finishes only
	 * after onCreate returns, so the click, resume and menu handlers check for null before using
	 * it.
	 */
	private FallDetectionService boundService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Starts the analytics tracker session for this activity, which onDestroy stops; dispatch
        // sends the queued page views at once instead of waiting.
        GoogleAnalyticsTracker.getInstance().start("UA-XXXXXXXX-X", this);
        
        GoogleAnalyticsTracker.getInstance().trackPageView("splash");
        GoogleAnalyticsTracker.getInstance().dispatch();
        
    	((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0));
        
        // The binding gives direct access to the service object, so this screen can read
        // Monitoring and call stopMonitoring; the reference arrives later in serviceConnection.
        this.bindService(new Intent(this,FallDetectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		((Button)findViewById(R.id.Button01)).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		
        		// If the service has not connected yet, boundService is null and the tap falls
        		// into the start branch.
        		if ( ManDown.this.boundService != null && ManDown.this.boundService.Monitoring )
        		{
        			((Button)findViewById(R.id.Button01)).setText("Start Monitoring");
        			((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0));
        			
        			ManDown.this.boundService.stopMonitoring();
        			
        			Toast.makeText(getApplicationContext(), "Monitoring Stopped", Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        		
        			LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        			// With GPS off, dialog 1 offers the location settings screen and monitoring
        			// does not start.
        			if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
        			{
        				ManDown.this.showDialog(1);
        			}
        			else if ( ManDown.this.getSharedPreferences("ManDown", MODE_PRIVATE).getString("contactNumber", "").equalsIgnoreCase("") )
        			{
        				// A missing contact number reads as the default "", so this branch blocks
        				// starting until a contact has been picked.
        				Toast.makeText(getApplicationContext(), "You must select an emergency contact.", Toast.LENGTH_SHORT).show();
        			}
        			else
        			{
        			
        				((Button)findViewById(R.id.Button01)).setText("Stop Monitoring");
        				((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.RED, 0));
        				
        				// The start goes through startService rather than the binder, so the
        				// service runs as a started service and keeps running after onDestroy
        				// unbinds.
        				Intent i = new Intent(getApplicationContext(), FallDetectionService.class);
        				i.putExtra("drabevel.mandown.Secret", 12345);
        				startService(i);
        				
        				GoogleAnalyticsTracker.getInstance().trackPageView("monitor");
                        GoogleAnalyticsTracker.getInstance().dispatch();
        				
        				
        			}
        		}
        	}
        });
        
        // Each entry of the Times array is a number of seconds stored as a string. The saved int
        // "time" (default 30) is turned back into a string to find its position.
        Spinner s = (Spinner) findViewById(R.id.Spinner01);
        s.setPrompt("Seconds to wait after fall:");
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.Times, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(String.valueOf(getSharedPreferences("ManDown", MODE_PRIVATE).getInt("time", 30))));
        s.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView< ? > arg0, View arg1, int arg2, long arg3) 
			{
				SharedPreferences.Editor e = getSharedPreferences("ManDown", MODE_PRIVATE).edit();
				// The selected entry is parsed as an int, so every Times entry must be a plain
				// integer string or parseInt throws.
				e.putInt("time", Integer.parseInt(((String)((Spinner)findViewById(R.id.Spinner01)).getSelectedItem())));
				e.commit();			
			}
			public void onNothingSelected(AdapterView< ? > arg0) 
			{
				
			}
        });
        
        // Tapping the contact row opens the system contact picker under request code 1.
        TableRow tr = (TableRow) findViewById(R.id.TableRow01);
        tr.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				pickContact();						
			}
        });
        
        ((TextView)findViewById(R.id.TextView02)).setText(getSharedPreferences("ManDown", MODE_PRIVATE).getString("contactName", "Tap to select an Emergency Contact."));
        ((TextView)findViewById(R.id.TextView03)).setText(getSharedPreferences("ManDown", MODE_PRIVATE).getString("contactNumber", ""));
        
        ((TextView)findViewById(R.id.TextView04)).setText(getSharedPreferences("ManDown", MODE_PRIVATE).getString("message", getString(R.string.default_emergency_message)));
        ((TextView)findViewById(R.id.TextView04)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// When EditMessage returns RESULT_OK under request code 17, onActivityResult
				// rereads the "message" preference into TextView04.
				ManDown.this.startActivityForResult(new Intent(getApplicationContext(), EditMessage.class), 17);						
			}
        });
        
        try 
        {
        	
			// Shows the changelog once per installed version. The stored "lastVersion" (default
			// "1") is compared with versionName, and on a mismatch the new name is saved before
			// the dialog appears, so the next launch skips it. If the package lookup throws, the
			// exception is swallowed and no dialog shows.
			if ( !getSharedPreferences("ManDown", MODE_PRIVATE).getString("lastVersion", "1").equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) )
			{
				SharedPreferences.Editor editor = getSharedPreferences("ManDown", MODE_PRIVATE).edit();
				editor.putString("lastVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				editor.commit();
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage("1.16: Added custom sensitivity setting, and the ability to disable the aggressive wake." +
						"\n\n1.15: More aggressively wakes the screen when a fall is detected." +
						"\n\n1.14: Automatically turns on the screen when a fall is detected." +
						"\n\n1.13: Detects functionality when screen is off." +
						"\n\n1.12: Fixed text message formatting" +
						"\n\n1.11: Fixed 'Ultra Low' sensitivity" +
						"\n\n1.10: Choose between numbers for contacts" +
						"\n\n1.9: Added additional sensitivity options" +
						"\n\n1.8: Fixed inadvertent starting" +
						"\n\n1.7: Added Paypal donation option" +
						"\n\n1.6: Added GPS accuracy display on alert screen" +
						"\n\n1.5: More reliable location detection" +
						"\n\n1.4: Saves custom messages" +
						"\n\n1.3: Bug Fix" + 
						"\n\n1.2: Continues to function when screen is off" + 
						"\n\n1.1: Sensitivity options").show();
			}
		} 
        catch (PackageManager.NameNotFoundException e1) {
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // Dialog 1 is the GPS warning from the start button and dialog 2 is the About box from
	    // menu item 1; other ids go to the superclass.
	    switch(id) 
	    {
	    case 1:
	        return new AlertDialog.Builder(this)
	            .setMessage("GPS must be enabled to start monitoring (the GPS will not actually be turned on unless a fall is detected).  " +
	            		"Choose OK to go to the settings screen.")
	            .setTitle("Warning!")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    dialog.cancel();
	                    // Opens the system location settings. Monitoring is not started from here,
	                    // so the user presses start again after enabling GPS.
	                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                }
	            })
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    dialog.cancel();
	                }
	            })
	            .create();
	    case 2:
	    	return new AlertDialog.Builder(this)
	    		.setTitle("About")
	            .setMessage("CRADAR is a man-down application that uses the accelerometer to detect a fall and sends a text message alert to a specified emergency contact that you may be injured." +
	            		" CRADAR uses the GPS to include a link to a Google map showing your exact location." +
	            		" Great for cyclists, hikers, bikers, and anyone traveling alone.  CRADAR will periodically transmit usage data to Brightfield Software.")
	            .create();
	    }
	    return super.onCreateDialog(id);
	}
	
	/**
	 * The picked contact URI comes back in onActivityResult under request code 1, where its phone
	 * numbers are looked up.
	 */
	protected void pickContact()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 1); 
	}
	
	@Override
	protected void onResume() 
	{
		// Does nothing before the service connects; onServiceConnected applies the stop state
		// itself once the reference arrives.
		if ( boundService != null )
		{
			if ( boundService.Monitoring )
			{
				((Button)findViewById(R.id.Button01)).setText("Stop Monitoring");
    			((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.RED, 0));
			}
			else 
			{
				((Button)findViewById(R.id.Button01)).setText("Start Monitoring");
				((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0));
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 17 && resultCode == RESULT_OK )
        {
        	((TextView)findViewById(R.id.TextView04)).setText(getSharedPreferences("ManDown", MODE_PRIVATE).getString("message", getString(R.string.default_emergency_message)));
        }
		// The contact picker's result is read only on RESULT_OK, so a cancelled pick keeps the
		// previous contact.
		if ( requestCode == 1 && resultCode == RESULT_OK )
		{
			Uri contactUri = data.getData();
			
			// Defaults for when the picked contact row is missing: id -1 and the placeholder name.
			long contactId = -1;
			String name = "Tap to select an Emergency Contact.";
			String number = "";
			
			// Reads the picked contact's id (column 0) and display name (column 1) from the
			// returned URI; finally closes the cursor even if reading throws.
			Cursor cursor = this.getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone._ID,
		            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
		            null,
		            null,
		            null);
			
			try
			{
				if ( cursor.moveToFirst() )
				{
					contactId = cursor.getLong(0);
		    		name = cursor.getString(1);
				}
			}
			finally
			{
				cursor.close();
			}
			
			// Fetches every phone number of that contact id. The IS_SUPER_PRIMARY DESC sort puts a
			// default number first, so it heads the chooser list.
			Cursor pCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
		            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +"=" + contactId,
		            null, 
		            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
			
			try
			{
				// With two or more numbers, the choice is saved from the dialog callback and
				// number stays "", so the save block below does nothing here. With exactly one
				// number it is read into number; with none, number stays "" and the old contact is
				// kept.
				if ( pCur.getCount() > 1 )
				{
					// several numbers: let the user choose one
					final String fName = name;
					pCur.moveToFirst();
					// Example: three numbers fill nums[0..2] in cursor order; tapping index 1
					// moves the cursor to row 1 and saves that number.
					CharSequence[] nums = new CharSequence[pCur.getCount()];
					for ( int i = 0; i < pCur.getCount(); i++ )
					{
						nums[i] = pCur.getString(0);
						pCur.move(1);
					}
					
					new AlertDialog.Builder(this)
						.setTitle(name)
						.setSingleChoiceItems(nums, -1, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// The cursor is still open here because the finally block closes
								// it only when the count is at most one.
								pCur.moveToPosition(which);
								SharedPreferences.Editor e = getSharedPreferences("ManDown", MODE_PRIVATE).edit();
								e.putString("contactName", fName);
								e.putString("contactNumber", pCur.getString(0));
								e.commit();
								((TextView)findViewById(R.id.TextView02)).setText(fName);
								((TextView)findViewById(R.id.TextView03)).setText(pCur.getString(0));
								dialog.dismiss();
							}
						}).create().show();
						            
				}
				else
				{
					if (pCur.moveToFirst()) 
					{
			            number = pCur.getString(0);   
			        }
				}
		        
			}
			finally
			{
				// The chooser keeps its cursor open.
				if ( pCur.getCount() <= 1 )
					pCur.close();
			}
			
			// An empty or null number leaves the saved contact and the labels unchanged.
			if ( number != null && !number.equals("") )
			{
				SharedPreferences.Editor e = getSharedPreferences("ManDown", MODE_PRIVATE).edit();
				e.putString("contactName", name);
				e.putString("contactNumber", number);
				e.commit();
				((TextView)findViewById(R.id.TextView02)).setText(name);
				((TextView)findViewById(R.id.TextView03)).setText(number);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Opening the options menu while monitoring is on stops monitoring and resets the button,
		// the same as pressing stop.
		if ( boundService != null && boundService.Monitoring )
		{
			((Button)findViewById(R.id.Button01)).setText("Start Monitoring");
			((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0));
			
			boundService.stopMonitoring();
			
			Toast.makeText(getApplicationContext(), "Monitoring Stopped", Toast.LENGTH_SHORT).show();
		}
		// Runs each time the menu opens, so item 99 is removed first to avoid duplicates. It is
		// added back only while "disableWakelock" is true.
		menu.removeItem(99);
		if ( getSharedPreferences("ManDown", MODE_PRIVATE).getBoolean("disableWakelock", false) )
				menu.add(Menu.NONE, 99, Menu.NONE, "Re-enable wake-lock");
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item ids matter: 1 and 2 are menu actions, 98 and 99 are handled separately, and every
		// other id but the Sensitivity submenu's own is turned into a sensitivity level in
		// onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "About");
		// The submenu's own item has a submenu, so onOptionsItemSelected skips it and does not
		// treat its id as a sensitivity level.
		SubMenu sub = menu.addSubMenu("Sensitivity");
		menu.add(Menu.NONE, 2, Menu.NONE, "Donate");
		sub.add(Menu.NONE, 3, Menu.NONE, "Very High (-1)");
		sub.add(Menu.NONE, 4, Menu.NONE, "High (0)");
		sub.add(Menu.NONE, 5, Menu.NONE, "Medium (1)");
		sub.add(Menu.NONE, 8, Menu.NONE, "Low (4)");
		sub.add(Menu.NONE, 12, Menu.NONE, "Very Low (8)");
		sub.add(Menu.NONE, 15, Menu.NONE, "Ultra Low (11)");
		sub.add(Menu.NONE, 98, Menu.NONE, "Custom");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if ( item.getItemId() == 1 )
		{
			showDialog(2);
		}
		else if ( item.getItemId() == 2 )
		{
			startActivity(new Intent(this, Donate.class));
		}
		else if ( item.getItemId() == 99 )
		{
			SharedPreferences.Editor e = this.getSharedPreferences("ManDown", MODE_PRIVATE).edit();
			e.putBoolean("disableWakelock", false);
			e.commit();
			
			Toast.makeText(this, "Wake-lock enabled", Toast.LENGTH_SHORT).show();
		}
		else if ( item.getItemId() == 98 )
		{
			// The calibration screen writes its own "sensitivity" value when its save button is
			// pressed.
			startActivity(new Intent(this, SensitivityCalibrationActivity.class));
		}
		else if ( !item.hasSubMenu() )
		{	
			// sensitivity items: the level is the item id minus 4
			SharedPreferences.Editor e = this.getSharedPreferences("ManDown", MODE_PRIVATE).edit();
			// Example: "Low (4)" has id 8 and is stored as 8 - 4 = 4, and "Very High (-1)" has id
			// 3 and is stored as -1. The numbers in the labels match the stored values.
			e.putFloat("sensitivity", item.getItemId() - 4);
			e.commit();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills boundService once binding completes. It switches the button to the red stop state only
	 * when the service is already monitoring; otherwise the layout's start state stays.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {}

		public void onServiceConnected(ComponentName name, IBinder service) {
			boundService = ((FallDetectionService.LocalBinder)service).getService();
			if ( boundService.Monitoring )
			{
				((Button)findViewById(R.id.Button01)).setText("Stop Monitoring");
				((Button)findViewById(R.id.Button01)).getBackground().setColorFilter(new LightingColorFilter(Color.RED, 0));
			}
		}
	};
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Unbinds only if the connection was made, then clears the reference.
		if ( boundService != null )
		{
			this.unbindService(serviceConnection);
			
			boundService = null;
		}
		// Ends the tracker session started in onCreate.
		GoogleAnalyticsTracker.getInstance().stop();
	}
}
