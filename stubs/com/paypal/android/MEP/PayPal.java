/*
 * Stand-in for the PayPal mobile payment library, which no registry serves. It hands out a plain
 * payment button; the checkout it leads to is PayPalActivity, which answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class PayPal
{
	public static PayPal initWithAppID(Context context, String appId, int environment)
	{
		// Ignores the app ID and environment, which the real library requires.
		return new PayPal();
	}

	public Button getPaymentButton(int buttonType, Context context, int textType)
	{
		Button button = new Button(context);
		button.setText("Donate with PayPal");
		return button;
	}
}
