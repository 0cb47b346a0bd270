/*
 * Groups the app's fixed strings and numbers into nested interfaces by area: notification channels
 * and ids, bundle and preference keys with their defaults, feature and capability names, intent
 * actions, event names, devmon events, error and interrupt reasons, playback states, analytics
 * names and state names. Interface fields are implicitly public, static and final, so each value
 * is a compile-time constant reached as Constants.GROUP.NAME without any instance.
 */
package com.mitador.spectre.util;

import java.util.concurrent.TimeUnit;

/**
 * Turns off every inspection warning for this interface and all its nested groups.
 */
@SuppressWarnings("ALL")
public interface Constants {

    /**
     * As a compile-time constant, any branch guarded by this flag is settled at compile time; true
     * keeps those branches in.
     */
    boolean LOG_VERBOSE = true;

    /**
     * Posting a notification with an id and tag already in use replaces the one shown. The ids
     * here are all distinct: 1999, 2000, 2001, 2002 and 1337.
     */
    interface NOTIFICATION {
        String INCOMING_CALL_CHANNEL_ID = "incoming-call-channel-id";
        String INCOMING_CALL_TAG = "incoming-call-tag";
        int INCOMING_CALL_NOTIFICATION_ID = 1999;

        String ONGOING_CALL_CHANNEL_ID = "ongoing-call-channel-id";
        int ONGOING_CALL_CALLING_ID = 2000;

        String CALLING_GROUP_CHANNEL_ID = "calling-group-channel-id";
        int OUTGOING_CREATE_ERROR_NOTIFICATION_ID = 2002;
        int INCOMING_CREATE_ERROR_NOTIFICATION_ID = 2001;

        String FOREGROUND_VIRTUAL_PERSIST_CHANNEL_ID = "virtual-persist";
        /**
         * Used as a foreground id, this must be non-zero, because startForeground rejects 0.
         */
        int FOREGROUND_VIRTUAL_PERSIST_ID = 1337;
    }

    interface BUNDLE_KEYS {
        String CONVERSATION_ID = "conversation_id";
        String IS_BACKGROUND_AUDIO = "background_audio";
    }

    /**
     * Only the string values matter to code that reads or writes under these keys. A field can be
     * renamed freely, but a changed value no longer matches data written under the old one. Casing
     * differs between keys, such as AUTH_URL and auth_token, and must be kept exactly as written.
     */
    interface PREF_KEYS {
        String AUTH_URL = "AUTH_URL";
        String AUTH_CLIENT_ID = "AUTH_CLIENT_ID";
        String AUTH_TOKEN = "auth_token";
        String REFRESH_TOKEN = "refresh_token";
        String AUTH_CLIENT_SECRET = "AUTH_CLIENT_SECRET";
        String CLUSTER_HINT = "cluster_hint";
        String COOKIE = "cookie";
        String CALLING_INITIALIZED = "calling_initialized";

        String DEVICE_ID = "device_id";
        String CHANNEL_TYPE = "CHANNEL_TYPE";
        String SESSION_ID = "session_id";
        String DEVICES = "relay_devices_json";

        String IBOT_HOST_ALL = "ibot_host_all";
        String SUBSCRIBER_ID = "subscriber_id";

        String CALL_END_ACTION = "call_end_action";


        String PREF_STAY_ALIVE = "PREF_STAY_ALIVE";
        String PREF_DELAY_DISCONNECT_DURATION = "PREF_DELAY_DISCONNECT_DURATION";
        String LOCATION_REPORTING_ENABLED = "LOCATION_REPORTING_ENABLED";
        String LOW_LATENCY_AUDIO_ENABLED = "LOW_LATENCY_AUDIO_ENABLED";
        String WIDGET_COUNT = "widget_count";

        // widget list
        String WIDGET_IDS = "widget_ids";
        // key prefix for per-widget entries
        String WIDGET_PREFIX = "widget_id_";

        // critical alert notification keys.
        String CA_VOLUME_LEVEL = "critical_alerts_volume_level";
        String CA_RINGER_MODE = "critical_alerts_ringer_mode";
        String CA_NOTIFICATION_IDS = "critical_alerts_notification_ids";

        String HAS_REPORTED_LOCATION_CAPABILITIES = "HAS_REPORTED_LOCATION_CAPABILITIES";
    }

    interface Feature {
        String CALLING = "calling";
        String BACKGROUND_AUDIO = "background_audio";
        String LOCATION = "location";
    }

    interface Capability {
        String VIRTUAL_LOCATION_REPORTING = "virtual_device_location_reporting";
    }

    /**
     * Each field here shares its name with a PREF_KEYS entry and holds the value that pairs with
     * that key.
     */
    interface PREF_DEFAULTS {
        boolean PREF_STAY_ALIVE = true;
        /**
         * Works out to 60 × 1000 = 60000 milliseconds.
         */
        long PREF_DELAY_DISCONNECT_DURATION = TimeUnit.SECONDS.toMillis(60);
        boolean HAS_REPORTED_LOCATION_CAPABILITIES = false;
    }

    /**
     * Any filter that listens for these actions must use exactly the same strings.
     */
    interface ACTION {
        String DELAYED_DISCONNECT_ACTION = "com.mitador.spectre.ibot.delayedDisconnect";
        String START_FOREGROUND_ACTION = "com.mitador.spectre.virtual.startForeground";
        String STOP_FOREGROUND_ACTION = "com.mitador.spectre.virtual.stopForeground";
    }

    interface JS_EVENTS {
        String STREAM_EVENT = "rn-audio-streams-record-event";
        String START_RECORDING_EVENT = "rn-audio-streams-start-recording";
        String STOP_RECORDING_EVENT = "rn-audio-streams-stop-recording";
        String PLAYBACK_EVENT = "rn-audio-streams-playback-change";
        String SPEECH_END = "speech_end_event";
        String SPEECH_START = "speech_start_event";
        String SPEECH_AUDIO = "speech_audio_event";
        String SPEECH_AUDIO_ACK = "speech_audio_ack_event";
        String SPEECH_START_ACK = "speech_start_ack_event";
        String SPEECH_START_NACK = "speech_start_nack_event";
        String WIDGET_CLICKED = "widget-clicked";

        String WIFI_SCAN_EVENT = "wifi-scan-event";

        String VOLUME_CHANGED = "volume_changed";

        // socket events.
        String STOLEN_SOCKET_EVENT = "virtual_spectre_socket_stolen";
        String VIRTUALSPECTRE_CHANNEL_CHANGED = "virtual_spectre_channel_changed";
        String SOCKET_OPENED = "virtual_spectre_socket_opened";
        String SOCKET_CLOSED = "virtual_spectre_socket_closed";
        String VIRTUALSPECTRE_INIT = "virtual_spectre_init";

        String CALL_END_EVENT = "call_end_event";
        String CALL_START_EVENT = "call_start_event";

        /**
         * Its value differs from DEVMON.DEVMON_STATUS_UPDATE_EVENT, so the two cannot be used in
         * place of each other.
         */
        String DEVMON_UPDATE = "DEVMON_UPDATE";

        /**
         * Holds the same string as MESSAGE_INTERRUPT_REASON.MESSAGE_TOO_LONG, so a comparison by
         * value cannot tell this event name from that reason.
         */
        String MESSAGE_INTERRUPT = "message-too-long";
        String MESSAGE_ERROR_EVENT = "message-error-event";
        String MESSAGE_PLAYBACK_EVENT = "message-playback-event";

        String STREAM_DESCRIPTION = "stream_description_event";
    }

    interface DEVMON {
        String DEVMON_STATUS_EVENT = "devmon_status_event";
        String DEVMON_STATUS_UPDATE_EVENT = "devmon_status_update_event";
        String DEVMON_ENTITY_EVENT = "devmon_entity_event";
    }

    interface JS_ERRORS {
        String STOLEN_SOCKET_ERROR = "failed-session-id";
    }

    interface MESSAGE_INTERRUPT_REASON {
        String MESSAGE_TOO_LONG = "message-too-long";
        String NO_PERMISSION = "no-record-permission";
        String CONNECTION_FAILED = "ibot-connection-failed";
        String NACK_REASON_CHANNEL_CONFLICT = "channel_conflict";
        String NACK_REASON_DEVICES_OFFLINE = "devices_offline";
    }

    interface MESSAGE_PLAYBACK_STATE {
        String PLAYING = "playing";
        String PAUSED = "paused";
        String FINISHED = "finished";
    }

    /**
     * Analytics event names
     */
    interface ANALYTICS_EVENTS {
        String CALLING_WATCHDOG_TIMEOUT = "calling_watchdog_timeout";
        String MSG_RECEIVED = "msg_received";
        String MSG_SENT = "msg_sent";
        String TRANSCRIPTION_CACHED = "transcription_cached";
        String CACHED_MEDIA_PLAYBACK_ERROR = "cached_media_playback_error";
        String MSG_HIST_PLAYBACK_ERROR = "msg_history_playback_error";
        String MSG_HIST_PLAYBACK_FINISH = "msg_history_playback_finish";
        String MSG_HIST_PLAYBACK_START = "msg_history_playback_start";
        String CHANNEL_CHANGED = "channel_changed";
        String ANDROID_GEOCODER_ISPRESENT = "android_geocoder_ispresent";
        String APP_WIDGET_COUNT = "app_widget_count";
    }

    /**
     * These values are all upper case, unlike most event names above, so any comparison against
     * them must keep that casing.
     */
    interface JS_STATE {
        String BUSY = "BUSY";
        String CONNECTING = "CONNECTING";
        String OFFLINE = "OFFLINE";
        String NO_VR = "NO_VR";
        String ONLINE = "ONLINE";
        String RECORD = "RECORD";
    }
}
