/*
 * Tells the user that the screen is held dim because the accelerometer stops while the phone
 * sleeps, and offers to turn that off. The menu opens a confirmation dialog. Confirming stores
 * disableWakelock=true, which the service's function check reads, and then shows a note whose
 * cancellation closes the activity.
 */
package drabevel.mandown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FunctionCheckNoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.functionchecknoticelayout);
		SpannableString s = new SpannableString("CRADAR has detected that your phone de-activates its accelerometer when it is asleep.  For CRADAR to function, it will keep the screen on, but dim, to preserve battery life, while monitoring for a fall.  For more information, please visit http://www.vendor.example/~CRADAR.html\n\nTo disable this functionality, press the menu button and select the 'disable wake-lock' option.  WARNING: Disabling the wake-lock may impair CRADAR's ability to detect impacts.");
		// Linkify turns the URL into a clickable span, and LinkMovementMethod makes the TextView
		// respond to taps on it.
		Linkify.addLinks(s, Linkify.WEB_URLS);
		((TextView)findViewById(R.id.textView1)).setText(s);
		((TextView)findViewById(R.id.textView1)).setMovementMethod(LinkMovementMethod.getInstance());
		((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FunctionCheckNoticeActivity.this.finish();
			}});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  menu.add(Menu.NONE, 1, Menu.NONE, "Disable wake-lock");
	  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This dialog opens for any selected item; item 1 is the only one added.
		new AlertDialog.Builder(this)
		.setTitle("Alert")
		.setMessage("WARNING: Disabling the wake-lock may impair CRADAR's ability to detect impacts.")
	     .setCancelable(false).setPositiveButton("Disable wake-lock anyway", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	               SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit(); 
					editor.putBoolean("disableWakelock", true);
					// The setting takes effect at the next function check; a lock the service
					// already holds is not released here.
					editor.commit();
	               dialog.dismiss();
	               new AlertDialog.Builder(FunctionCheckNoticeActivity.this)
					.setTitle("Note")
					.setMessage("The wake-lock can be re-enabled by pressing the menu key at the main menu.")
					.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							FunctionCheckNoticeActivity.this.finish();
						}})
				     .show();
	          }
	     }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	               // Cancel leaves both the setting and the activity as they were.
	               dialog.dismiss();
	          }
	     }).show();	 
		
		return super.onOptionsItemSelected(item);
	}
	
	
}
