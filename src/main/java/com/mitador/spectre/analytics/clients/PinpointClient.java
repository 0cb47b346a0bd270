/*
 * Sends events to Pinpoint, authenticated by a Cognito caching credentials provider whose pool and
 * region come from RelayConfig. The constructor builds the manager, takes its analytics client,
 * seeds the service line and device id, and pushes device and app details to the targeting
 * endpoint. trackEvent copies each event's attributes and metrics into a Pinpoint event and tags
 * it with the current service line and device id. It then records the event and submits the queued
 * batch no more than once per thirty minutes. update replaces those two ids under the same lock.
 */
package com.mitador.spectre.analytics.clients;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileDemographic;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.pinpoint.model.ChannelType;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.util.RelayAppUtils;
import com.mitador.spectre.util.RelayConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class PinpointClient implements AnalyticsClient {

	private static final String TAG = "PinpointClient";
	/**
	 * Thirty minutes is 1,800,000 ms, compared against SystemClock.elapsedRealtime differences, so
	 * time spent asleep still counts toward the interval.
	 */
	private static final long MIN_TIME_BETWEEN_UPLOADS = TimeUnit.MINUTES.toMillis(30L);

	private CognitoCachingCredentialsProvider mCredentialsProvider;
	private PinpointManager mPinpointManager;
	private com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient mAnalyticsClient;
	private String mServiceLine;
	private String mDeviceId;

	/**
	 * Starts at 0, so the first trackEvent uploads only once elapsedRealtime since boot exceeds
	 * 1,800,000 ms; after that it holds the time of the last submit.
	 */
	private long mLastUploadedTime;

	public PinpointClient(Application app) {
		ClientConfiguration clientConfiguration = new ClientConfiguration();

		// Pool id and region are read from RelayConfig; the same region is used again for the
		// Pinpoint configuration below.
		mCredentialsProvider = new CognitoCachingCredentialsProvider(
			app, RelayConfig.env("AWS_COGNITO_IDENTITY_POOL_ID"), Regions.fromName(RelayConfig.env("AWS_REGION")));

		PinpointConfiguration pinpointConfig = new PinpointConfiguration(
			app,
			RelayConfig.env("RELAY_AWS_APP_ID"),
			Regions.fromName(RelayConfig.env("AWS_REGION")),
			ChannelType.GCM,
			mCredentialsProvider)
			.withClientConfiguration(clientConfiguration);

		mPinpointManager = new PinpointManager(pinpointConfig);

		if (mPinpointManager != null) {
			mAnalyticsClient = mPinpointManager.getAnalyticsClient();
		}

		// Both ids fall back to "unknown" and are read from the application context; update can
		// replace them later.
		mServiceLine = RelayAppUtils.getServiceLineId(app.getApplicationContext(), "unknown");
		mDeviceId = RelayAppUtils.getDeviceId(app.getApplicationContext(), "unknown");

		// Runs last because it reads the targeting client from mPinpointManager.
		updateEndpoint(app);
	}

	@Override
	public void logEvent(AnalyticsEvent analyticsEvent) {
		// Only prints to the debug log and sends nothing; the two fixed ids are listed first,
		// matching what trackEvent attaches.
		Timber.tag(TAG).d("AE:   Pinpoint:");
		Timber.tag(TAG).d("AE:     -- attribute: 'service_line_id' -> '%s", mServiceLine);
		Timber.tag(TAG).d("AE:     -- attribute: 'device_id' -> '%s", mDeviceId);

		for (Map.Entry e : analyticsEvent.attributes.entrySet()) {
			Timber.tag(TAG).d("AE:     -- attribute: '%s' -> '%s'", e.getKey(), e.getValue());
		}

		for (Map.Entry e : analyticsEvent.metrics.entrySet()) {
			Timber.tag(TAG).d("AE:     -- metric: '%s' -> '%s'", e.getKey(), e.getValue());
		}
	}

	@Override
	public synchronized void trackEvent(AnalyticsEvent analyticsEvent) {
		// A null event is dropped without any log.
		if (analyticsEvent == null) {
			return;
		}

		if (mAnalyticsClient != null) {
			com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent event = mAnalyticsClient.createEvent(analyticsEvent.getName());

			for (Map.Entry<String, String> e : analyticsEvent.attributes.entrySet()) {
				event.addAttribute(e.getKey(), e.getValue());
			}

			for (Map.Entry<String, Double> e : analyticsEvent.metrics.entrySet()) {
				event.addMetric(e.getKey(), e.getValue());
			}

			// Added after the event's own attributes on every call, using whatever values the most
			// recent update set.
			event.addAttribute("service_line_id", mServiceLine);
			event.addAttribute("device_id", mDeviceId);

			mAnalyticsClient.recordEvent(event);

			// Submit recorded events at most once per MIN_TIME_BETWEEN_UPLOADS
			if (shouldUpload()) {
				Timber.tag(TAG).d("uploading analytics");
				// The time is stored before submitEvents runs, so the next upload waits the full
				// interval even if this submit throws.
				mLastUploadedTime = SystemClock.elapsedRealtime();
				mAnalyticsClient.submitEvents();
			}
		}
		else if (RelayConfig.Env.PRO.toString().equalsIgnoreCase(RelayConfig.env("ENV"))) {
			Timber.tag(TAG).w("Unable to log event '%s'. Analytics client is null.", analyticsEvent.getName());
		}
	}

	@Override
	public synchronized void update(String serviceLine, String deviceId) {
		// Synchronized with trackEvent, so an event never carries a service line from one update
		// and a device id from another.
		mServiceLine = serviceLine;
		mDeviceId = deviceId;
	}

	private boolean shouldUpload() {
		// The comparison is strictly greater. With the last upload at 1,000,000 ms, a time of
		// 2,800,000 gives exactly 1,800,000 and no upload, while 2,800,001 uploads.
		return SystemClock.elapsedRealtime() - mLastUploadedTime > MIN_TIME_BETWEEN_UPLOADS;
	}

	private void updateEndpoint(Context context) {
		// Edits the targeting client's current endpoint object in place, then hands it back
		// through updateEndpointProfile at the end.
		EndpointProfile endpointProfile = mPinpointManager.getTargetingClient().currentEndpoint();
		EndpointProfileDemographic demographic = endpointProfile.getDemographic();

		String appTitle = "Relay App";
		String appVersionName;
		String packageName = context.getPackageName();
		int appVersionCode;

		PackageManager pm = context.getPackageManager();

		// Any exception here, such as a package lookup failure, returns before the attributes are
		// added, so no endpoint update is sent.
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);

			appVersionName = pi.versionName;
			appVersionCode = pi.versionCode;

			demographic.setAppVersion(appVersionName);
			demographic.setMake(Build.BRAND);
			demographic.setModel(Build.MODEL);
			demographic.setPlatform("Android");
			demographic.setPlatformVersion(Build.VERSION.RELEASE);
			demographic.setTimezone(TimeZone.getDefault().getID());
		}
		catch (Exception e) {
			Timber.tag(TAG).w(e, "Error parsing endpoint update!");
			return;
		}

		// Each attribute is a one-element list because endpoint attributes take List<String>
		// values; appVersionCode is definitely assigned here because the catch returns.
		endpointProfile.addAttribute("clientId", Collections.singletonList("0"));
		endpointProfile.addAttribute("appTitle", Collections.singletonList(appTitle));
		endpointProfile.addAttribute("appVersionCode", Collections.singletonList(Integer.toString(appVersionCode)));
		endpointProfile.addAttribute("appPackageName", Collections.singletonList(packageName));

		mPinpointManager.getTargetingClient().updateEndpointProfile(endpointProfile);
	}

}
