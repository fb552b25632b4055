/*
 * Turns real drops or strikes of the phone into a custom sensitivity value. While open, it listens
 * to the accelerometer at the fastest rate, converts each reading's magnitude to the sensitivity
 * scale, and shows a running peak kept in currentSetting. The save button writes that peak to the
 * shared "sensitivity" preference and closes the screen. The peak survives recreation through the
 * saved instance state, and the listener registered in onCreate is removed in onDestroy.
 */
package drabevel.mandown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class SensitivityCalibrationActivity extends Activity implements SensorEventListener{
	
	/**
	 * -100 marks "no reading yet". Every real reading exceeds it, since a magnitude of 0 still
	 * gives -4, but pressing save before any reading stores -100.
	 */
	private float currentSetting = -100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null )
		{
			currentSetting = savedInstanceState.getFloat("setting", -100);
		}
		setContentView(R.layout.calibrate);
		
		((Button)findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor e = getSharedPreferences("ManDown", MODE_PRIVATE).edit();
				e.putFloat("sensitivity", currentSetting);
				e.commit();
				finish();
			}
		});
		
		((TextView)findViewById(R.id.textView1)).setText("Instructions:\nDrop or strike the phone several times to get an accurate sensitivity, then press the 'Save Calibration' button.");
		((TextView)findViewById(R.id.textView2)).setText("Detected Sensitivity: ");
		
		SensorManager manager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );
		// Events start arriving right after this call and go to onSensorChanged.
		manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putFloat("setting", currentSetting);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() 
	{
		SensorManager manager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );
		manager.unregisterListener(this);
		super.onDestroy();
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}

	public void onSensorChanged(SensorEvent event) 
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
		// magnitude minus 20, over 5
		float cal = ((float)Math.sqrt(x*x+y*y+z*z) - 20)/5;
		
		// keep the highest reading, less a 0.15 margin
		if ( cal > currentSetting+0.15f )
			currentSetting = cal-0.15f;
		
		((TextView)findViewById(R.id.textView2)).setText("Detected Sensitivity: " + String.format("%.1f", currentSetting));
	}
}
