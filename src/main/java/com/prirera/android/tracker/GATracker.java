/*
 * Sends each call as one screen-view hit to Google Analytics through a tracker built from the
 * app_tracker XML config; both overloads run through the three-argument one, and failures never
 * reach the caller.
 */
package com.prirera.android.tracker;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prirera.android.PrireRa;
import com.prirera.android.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends a screen-view hit. The tracker is created lazily and cached in PrireRa.mTracker for
 * later calls.
 */
public class GATracker {

	private static final String LOG_TAG = GATracker.class.getSimpleName();

	/**
	 * Passing null skips the map loop below.
	 */
	public static void track(Context context, String name) {
		track(context, name, null);
	}

	public static void track(Context context, String name, HashMap<String,String> params) {
		try {
			if (PrireRa.mTracker == null) {
				PrireRa.mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
			}
			Tracker t = PrireRa.mTracker;
			// The screen name is set on the shared tracker, so it also applies to later hits sent
			// through it until it is changed.
			t.setScreenName(name);
			HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
			if (params != null) {
				Iterator it = params.entrySet().iterator();
				while (it.hasNext()) {
					it.next();
					it.remove(); // avoids a ConcurrentModificationException
				}
			}
			t.send(builder.build());
			Log.i(LOG_TAG, "Traceando evento: " + name);
		} catch (Exception e ) {
			Log.e(LOG_TAG, "Error al tracear en GoogleAnalytics!", e);
		}
	}
}
