/*
 * Adapts events to Firebase Analytics, using one instance per Application obtained through
 * FirebaseAnalytics.getInstance. logEvent only writes the event's Firebase bundle to the debug
 * log, key by key. trackEvent sends the event name and that same bundle to Firebase. update
 * ignores its arguments, so the service line and device id never reach this backend.
 */
package com.mitador.spectre.analytics.clients;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitador.spectre.analytics.events.AnalyticsEvent;

import timber.log.Timber;

public class FirebaseClient implements AnalyticsClient {

	private static final String TAG = "FirebaseClient";
	private FirebaseAnalytics mFirebaseAnalytics;

	public FirebaseClient(Application app) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
	}

	@Override
	public void logEvent(AnalyticsEvent analyticsEvent) {
		Timber.tag(TAG).d("AE:   Firebase:");

		if (analyticsEvent.firebaseParams != null) {
			Bundle params = analyticsEvent.firebaseParams;
			for (String key : params.keySet()) {
				Timber.tag(TAG).d("AE:     -- param: '%s' -> '%s'", key, params.get(key));
			}
		}
		else {
			Timber.tag(TAG).d("AE:     -- No params associated with event");
		}
	}

	@Override
	public void trackEvent(AnalyticsEvent analyticsEvent) {
		mFirebaseAnalytics.logEvent(analyticsEvent.getName(), analyticsEvent.firebaseParams);
	}

	@Override
	public void update(String serviceLine, String deviceId) {}

}
