/*
 * Routes events between the native bot and the React Native JavaScript layer in both directions.
 * init stores a weak reference to the React context, and on its first call subscribes a listener
 * to Bot. That listener parses each message body into a map and emits it through sendEvent under
 * the map's name entry. sendEvent drops events when the context is gone or inactive and skips a
 * fixed set of names; when emitting a conversation_changed_event throws, it retries through a
 * background service. In the other direction, native code registers handlers per event name with
 * on and off, and publishJSEvent calls them with parameters from JavaScript.
 */
package com.mitador.spectre.bridge.events;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.google.android.gms.common.util.ArrayUtils;
import com.mitador.spectre.bridge.Convertinator;
import com.mitador.spectre.ibot.Bot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import timber.log.Timber;

public class JSEventManager {

    private static final String TAG = JSEventManager.class.getSimpleName();
    /**
     * Names in this list are never emitted to JavaScript, even with a live context.
     */
    private static final String[] EXCLUDE_EVENTS = new String[] {
            "speech_start_nack_event",
            "speech_start_ack_event",
            "speech_audio_ack_event",
            "speech_audio_event",
            "call_start_event",
            "call_end_event",
            "devmon_status_event",
            "devmon_status_update_event"
    };

    /**
     * Weak so this static holder does not keep a destroyed context alive; once cleared, sendEvent
     * logs and drops every event.
     */
    private static WeakReference<ReactContext> sWeakContext;
    private static boolean isListening = false;

    /**
     * Lists keep registration order and accept the same handler twice, so a repeated on makes it
     * run twice and each off removes one copy.
     */
    private static final Map<String, List<JSEventHandler>> jsEventListeners = new HashMap<>();

    public static void init(ReactContext context) {
        sWeakContext = new WeakReference<>(context);
        // Removing before adding keeps the listener from being registered twice; later init calls
        // only replace the stored context.
        if (!isListening) {
            Bot.removeListener(mListener);
            Bot.addListener(mListener);
            isListening = true;
        }
    }

    public static void sendEvent(String name, WritableMap body) {
        try {
            if (sWeakContext == null) {
                Timber.tag(TAG).e("I am not initialized weakly!");
                return;
            }
            ReactContext context = sWeakContext.get();
            if (context == null) {
                Timber.tag(TAG).e("I am not initialized!");
                return;
            } else if (!context.hasActiveCatalystInstance()) {
                Timber.tag(TAG).e("No active catalyst instance!");
                return;
            }

            // Ignore these events
            if (ArrayUtils.contains(EXCLUDE_EVENTS, name)) {
                return;
            }

            Timber.tag(TAG).d("Sending: %s to JS layer", name);
            context
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit(name, body);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error sending event: %s", name);

            // The background service is used only for this event, and only when emitting threw,
            // not when the context was missing or inactive.
            if (name.equalsIgnoreCase("conversation_changed_event"))
                sendEventUsingBackgroundService(name, body);
        }
    }

    private static void sendEventUsingBackgroundService(String name, WritableMap body) {
        Timber.tag(TAG).i("sendEventUsingBackgroundService: name: '%s', body: %s",
                name, body != null ? body.toString() : "null");

        ReactContext context = sWeakContext.get();

        try {
            Intent intent = new Intent(context, BackgroundEventService.class);
            intent.putExtra("event", Arguments.toBundle(body));
            intent.putExtra("name", name);
            context.startService(intent);
        } catch (Exception e) {
            Timber.tag(TAG).w(e,"Unable to start BackgroundEventService. Headless event ignored. Name: %s", name);
        }
    }

    public static void on(String eventName, JSEventHandler handler) {
        if (eventName == null || handler == null) {
            Timber.tag(TAG).w("null event name or handler given");
            return;
        }
        List<JSEventHandler> eventHandlerList = jsEventListeners.get(eventName);
        if (eventHandlerList != null) {
            eventHandlerList.add(handler);
        } else {
            eventHandlerList = new ArrayList<>();
            eventHandlerList.add(handler);
            jsEventListeners.put(eventName, eventHandlerList);
        }
    }

    public static void off(String eventName, JSEventHandler handler) {
        if (eventName == null || handler == null) {
            Timber.tag(TAG).w("null event name or handler given");
            return;
        }
        List<JSEventHandler> eventHandlerList = jsEventListeners.get(eventName);
        if (eventHandlerList != null) {
            // An emptied list stays in the map, so publishJSEvent then loops over nothing instead
            // of logging the no-handler message.
            eventHandlerList.remove(handler);
        }
    }

    public static void publishJSEvent(String eventName, ReadableArray params) {
        List<JSEventHandler> eventHandlerList = jsEventListeners.get(eventName);
        if (eventHandlerList == null) {
            Timber.tag(TAG).d("No native handlers for eventName: %s", eventName);
        } else {
            // Handlers run in registration order, and an exception from one is logged so the rest
            // still run.
            for (JSEventHandler handler: eventHandlerList) {
                try {
                    handler.handleEvent(params);
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Exception handling eventName: %s", eventName);
                }
            }
        }
    }

    public interface JSEventHandler {
        void handleEvent(ReadableArray jsParams);
    }

    /**
     * The message argument is unused; the body string is parsed by Convertinator, and the map's
     * own name entry becomes the event name, with the whole map as the event body. Parse errors
     * and any other exception are logged and the message is dropped.
     */
    private static final Bot.BotMessageListener mListener = (message, body) -> {
        try {
            WritableMap reactMap = Convertinator.fromString(body);
            JSEventManager.sendEvent(reactMap.getString("name"), reactMap);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e, "Error creating JSON object for JS layer.");
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Unexpected exception trying to send bot event to JS layer.");
        }
    };
}
