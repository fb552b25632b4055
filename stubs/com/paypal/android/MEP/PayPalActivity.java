/*
 * Stand-in for the PayPal library's checkout. No payment service is reached: it answers unpaid
 * (RESULT_CANCELED) and closes.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Never reads the payment extra, unlike the real checkout.
		setResult(RESULT_CANCELED);
		finish();
	}
}
