/*
 * Shows a splash image. A tap on it opens the main ManDown screen and finishes the splash, so
 * pressing back does not return to it.
 */
package drabevel.mandown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class Splash extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	    
	    ((ImageView)findViewById(R.id.ImageView01)).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) 
			{
				go();
			}
		});
	}
	
	private void go() 
	{
		
		Intent menu = new Intent(getApplicationContext(), ManDown.class);
		menu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(menu);
		this.finish();
	}
}
