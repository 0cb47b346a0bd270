/*
 * Analytics backend contract: print an event, send it, or replace the service-line and device
 * identifiers.
 */
package com.mitador.spectre.analytics.clients;

import com.mitador.spectre.analytics.events.AnalyticsEvent;

public interface AnalyticsClient {
	void logEvent(AnalyticsEvent analyticsEvent);
	void trackEvent(AnalyticsEvent analyticsEvent);
	void update(String serviceLine, String deviceId);
}
