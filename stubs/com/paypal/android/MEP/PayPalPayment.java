/*
 * Stand-in for the PayPal library's payment: it keeps what it is given, and travels to the
 * checkout as an Intent extra.
 */
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private float amount;
	private String currency;
	private String recipient;
	private String itemDescription;
	private String merchantName;

	public void setAmount(float amount) { this.amount = amount; }
	public float getAmount() { return amount; }
	public void setCurrency(String currency) { this.currency = currency; }
	public String getCurrency() { return currency; }
	public void setRecipient(String recipient) { this.recipient = recipient; }
	public void setItemDescription(String itemDescription) { this.itemDescription = itemDescription; }
	public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
}
