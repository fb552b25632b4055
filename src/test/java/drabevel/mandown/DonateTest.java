/*
 * Opens the donation screen through main menu item 2 and checks its three-part layout: a payment
 * button, a caption and a web view on the donation page. Tapping the button must start the stubbed
 * PayPal checkout for a result, with a serialized payment of 2 US dollars in the intent.
 */
package drabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DonateTest
{
	@Test
	public void donateScreenStartsCheckoutWithTwoDollarPayment()
	{
		ManDown main = new Phone().startMainScreen();
		shadowOf(main).clickMenuItem(2);
		// Robolectric only records the intent that the menu fired, so the test builds the Donate
		// activity from it by hand.
		Donate donate = Robolectric.buildActivity(Donate.class, shadowOf(main).getNextStartedActivity()).setup().get();

		LinearLayout layout = (LinearLayout) donate.findViewById(R.id.LinearLayout01);
		assertEquals(3, layout.getChildCount());
		assertEquals("or Google Checkout", ((TextView) layout.getChildAt(1)).getText().toString());
		assertEquals("http://www.vendor.example/donate.html", shadowOf((WebView) layout.getChildAt(2)).getLastLoadedUrl());

		((Button) layout.getChildAt(0)).performClick();
		// The button must start the checkout for a result; a plain start would leave this null and
		// fail on the next line.
		IntentForResult checkout = shadowOf(donate).getNextStartedActivityForResult();
		assertEquals(1, checkout.requestCode);
		assertEquals(PayPalActivity.class.getName(), checkout.intent.getComponent().getClassName());
		PayPalPayment payment = (PayPalPayment) checkout.intent.getSerializableExtra("com.paypal.android.PAYPAL_PAYMENT");
		// A delta of zero demands exactly 2.0.
		assertEquals(2.0f, payment.getAmount(), 0f);
		assertEquals("USD", payment.getCurrency());
	}
}
