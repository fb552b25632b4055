/*
 * Lets the user edit the emergency text stored under "message" in the "ManDown" preferences, which
 * FallAlert reads when it sends its SMS. The first button leaves without saving. The second button
 * saves only text of 48 characters or fewer, then reports RESULT_OK.
 */
package drabevel.mandown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class EditMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editmessage);
		final EditText et = (EditText) findViewById(R.id.EditText01);
		SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
		// Shows the saved message, or the default string resource when nothing has been saved yet.
		et.setText(settings.getString("message", getString(R.string.default_emergency_message)));
	
	((Button)findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	});
	
	((Button)findViewById(R.id.Button02)).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// A 49-character message stays on screen with a toast, and nothing is written.
			if (((EditText)findViewById(R.id.EditText01)).getText().length() > 48) {
				Toast.makeText(getApplicationContext(), "Message must be at most 48 characters.", Toast.LENGTH_SHORT).show();
			} else {
				SharedPreferences settings = getSharedPreferences("ManDown", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit(); 
				editor.putString("message", ((EditText)findViewById(R.id.EditText01)).getText().toString());
				// commit() writes synchronously, so the value is stored before finish() runs.
				editor.commit();
				setResult(Activity.RESULT_OK);
				finish();
				}
			}
		});
	}

}
