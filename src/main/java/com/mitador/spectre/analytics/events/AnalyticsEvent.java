/*
 * Mutable event builder read by both clients: a required name, string attributes and numeric
 * metrics for Pinpoint, and an optional Bundle for Firebase. Each setter returns this for
 * chaining, and send hands the finished event to AnalyticsManager.trackEvent.
 */
package com.mitador.spectre.analytics.events;

import android.os.Bundle;

import com.mitador.spectre.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

	/**
	 * Public and mutable, and the clients iterate them directly; a repeated key overwrites the
	 * earlier value.
	 */
	public final Map<String, String> attributes = new HashMap<>();
	public final Map<String, Double> metrics    = new HashMap<>();
	public Bundle                    firebaseParams;
	private final String name;

	public AnalyticsEvent(String name) {
		// The name is required because every client passes it on as the event name.
		if (name == null) throw new IllegalArgumentException("Event name cannot be null!");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public AnalyticsEvent addAttribute(String key, boolean value) {
		// Booleans are stored as the strings "true" or "false".
		return addAttribute(key, value ? "true" : "false");
	}

	public AnalyticsEvent addAttribute(String key, String value) {
		// A null key or value is ignored rather than stored, so optional fields simply drop out.
		if (key != null && value != null) {
			attributes.put(key, value);
		}

		return this;
	}

	public AnalyticsEvent addMetric(String key, int value) {
		// Int and long metrics widen to double, the only metric type stored.
		return addMetric(key, (double) value);
	}

	public AnalyticsEvent addMetric(String key, long value) {
		return addMetric(key, (double) value);
	}

	public AnalyticsEvent addMetric(String key, double value) {
		if (key == null) return this;

		metrics.put(key, value);

		return this;
	}

	public AnalyticsEvent addFirebaseParams(Bundle params) {
		// Replaces any previous bundle; nothing is merged.
		this.firebaseParams = params;
		return this;
	}

	public void send() {
		AnalyticsManager.trackEvent(this);
	}


	/**
	 * Quick helper to create an analytics event from a message data instance
	 *
	 * @param messageData Message data to pull data from
	 * @return Analytics event init'd from Message Data
	 */
	public static AnalyticsEvent from(MessageData messageData, boolean isTx) {
		// isTx picks "msg_sent", otherwise "msg_received". Null message fields are skipped by
		// addAttribute, and size_kb is the byte count divided by 1024.
		return new AnalyticsEvent(isTx ? "msg_sent" : "msg_received")
			.addAttribute("message_uuid", messageData.messageUuid)
			.addAttribute("channel_name", messageData.channelName)
			.addAttribute("channel_type", messageData.channelType)
			.addAttribute("channel_type_id", messageData.channelTypeId)
			.addAttribute("response_code", messageData.responseCode)
			.addAttribute("carrier", messageData.carrier)
			.addAttribute("encoding", messageData.encoding)
			.addAttribute("time_zone", messageData.timeZone)
			.addMetric("time_stamp", messageData.timeStamp)
			.addMetric("duration", messageData.duration)
			.addMetric("size_kb", messageData.getSizeKB());
	}

}
