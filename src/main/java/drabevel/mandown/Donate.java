/*
 * Builds the donation screen at runtime by appending three views to the layout's LinearLayout: a
 * PayPal payment button, a caption, and a WebView that loads a donation page. Clicking the button
 * builds a fixed 2.00 USD payment and hands it to the PayPal checkout activity.
 */
package drabevel.mandown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

public class Donate extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate);
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
		
		final WebView wv = new WebView(this);
		wv.loadUrl("http://www.vendor.example/donate.html");
		
		// initWithAppID sets up the PayPal library, and the returned instance supplies the payment
		// button used below.
		PayPal payPal = PayPal.initWithAppID(getBaseContext(), "YOUR_PAYPAL_APP_ID", 1);
		Button payPalbtn = payPal.getPaymentButton(6, Donate.this, 3);
		payPalbtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PayPalPayment newPayment = new PayPalPayment();
				newPayment.setAmount(2.0F);
				newPayment.setCurrency("USD");
				newPayment.setRecipient("recipient@vendor.example");
				newPayment.setItemDescription("CRADAR Donation");
				newPayment.setMerchantName("Example Vendor, LLC");
				
				Intent paypalCheckoutIntent = new Intent(getApplicationContext(), PayPalActivity.class);
				paypalCheckoutIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
				// Checkout runs as a separate activity, started for a result with request code 1.
				startActivityForResult(paypalCheckoutIntent, 1);
			}
		});
		
		final TextView tv = new TextView(this);
		tv.setText("or Google Checkout");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are in raw pixels, unlike the text size above, which is given in dip.
		lp.topMargin = 20;
		lp.bottomMargin = 20;
		tv.setLayoutParams(lp);
		
		// The order of the addView calls sets the vertical order on screen: button, then caption,
		// then web page.
		mainLayout.addView(payPalbtn);
		mainLayout.addView(tv);
		mainLayout.addView(wv);
		mainLayout.refreshDrawableState();
		
	}
	

}
