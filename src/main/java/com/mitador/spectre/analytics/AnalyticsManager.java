package com.mitador.spectre.analytics;

import android.app.Application;

import com.mitador.spectre.analytics.clients.AnalyticsClient;
import com.mitador.spectre.analytics.clients.FirebaseClient;
import com.mitador.spectre.analytics.clients.PinpointClient;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.util.RelayConfig;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private static List<AnalyticsClient> analyticsClients;
    private static boolean debugEnabled = false;

    private static boolean tracking = true;

    /**
     * debugEnabled is only ever set to true here, never reset. Clients are created once, and later
     * calls keep the existing list.
     */
    public static synchronized void init(Application app) {
        Timber.tag(TAG).d("got init");
        final String envDebugStatus = RelayConfig.env("PINPOINT_DEBUGGING");
        if (envDebugStatus != null && envDebugStatus.equalsIgnoreCase("enabled")) {
            AnalyticsManager.debugEnabled = true;
        }

        if (analyticsClients == null) {
            Timber.tag(TAG).d("Creating analytics clients");
            analyticsClients = new ArrayList<>();
            analyticsClients.add(new PinpointClient(app));
            analyticsClients.add(new FirebaseClient(app));
        }
    }

    /**
     * Does nothing before init().
     */
    public static synchronized void updateAccountData(String serviceLine, String deviceId) {
        if (analyticsClients != null) {
            for (AnalyticsClient client : analyticsClients) {
                client.update(serviceLine, deviceId);
            }
        }
    }

    /**
     * Only gates the trackEvent loop in trackEvent(). logEvent still runs when log analytics is
     * enabled.
     */
    public static void disableTracking() {
        Timber.d("Disabling event tracking");
        AnalyticsManager.tracking = false;
    }

    public static void enableTracking() {
        Timber.d("Enabling event tracking");
        AnalyticsManager.tracking = true;
    }

    /**
     * Events passed in before init() are dropped by both loops.
     */
    public static synchronized void trackEvent(AnalyticsEvent event) {
        if (RelayConfig.shared.isLogAnalyticsEnabled() && analyticsClients != null) {
            Timber.tag(TAG).d("AE: Event: '%s'", event.getName());
            for (AnalyticsClient client : analyticsClients) {
                client.logEvent(event);
            }
        }
        if (!AnalyticsManager.tracking) return;
        if (analyticsClients != null) {
            Timber.tag(TAG).d("Tracking event: %s", event.getName());
            for (AnalyticsClient client : analyticsClients) {
                client.trackEvent(event);
            }
        }
    }
}
