/*
 * Stand-in for the analytics tracker, which no registry serves. It keeps the page views tracked
 * since the last dispatch and hands them to the log at dispatch(); it sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance()
	{
		return instance;
	}

	public synchronized void start(String accountId, Context context)
	{
		// The context is ignored here, unlike in the real tracker, which stores queued hits on the
		// device.
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page)
	{
		pageViews.add(page);
	}

	public synchronized void dispatch()
	{
		for (String page : pageViews)
			Log.i("GoogleAnalyticsTracker", accountId + " page view: " + page);
		pageViews.clear();
	}

	public synchronized void stop()
	{
		accountId = null;
	}
}
