/*
 * Holds one bot protocol message that Gson maps to and from JSON, covering speech, proxy, device,
 * call, group and media events. Every field is boxed or a reference, so a key missing from the
 * JSON stays null. The getters turn those nulls into defaults such as UNKNOWN, false or an empty
 * value. Audio travels as a base64 string of little-endian 16-bit samples: Builder.setAudioData
 * encodes it, and getAudio or getAudioBytes decode it. isValid checks the one field each speech or
 * stream event needs. The Builder changes a single instance and build hands back that same object.
 */
package com.mitador.spectre.ibot.api;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BotMessage {
    /**
     * Timber tag for the null-audio errors logged by getAudio and getAudioBytes.
     */
    private static final String TAG = "BotMessage";

    /**
     * Null when the message has no "name" key; getEventName reports that as UNKNOWN, and isValid
     * rejects it.
     */
    @SerializedName("name")
    protected EventName eventName;

    @SerializedName("rate")
    protected Integer rate;
    @SerializedName("language")
    protected Language language;
    /**
     * Base64 text of 16-bit little-endian samples; toString reports its character count, not the
     * decoded byte count.
     */
    @SerializedName("audio")
    protected String audio;
    @SerializedName("timestamp")
    protected String timestamp;

    /**
     * Boxed so that an absent key stays null; shouldFlush and shouldAck read null as false rather
     * than unboxing it.
     */
    @SerializedName("flush")
    protected Boolean flush;
    @SerializedName("ack")
    protected Boolean ack;

    @SerializedName("channel_id")
    protected String channelId;

    @SerializedName("scenario")
    protected String scenario;

    @SerializedName("number")
    protected String number;
    /**
     * The literal value "none" counts as no error in hasError and getErrorMessage.
     */
    @SerializedName("error")
    protected String error;
    @SerializedName("action")
    protected String action;

    @SerializedName("interaction_id")
    protected String interactionId;

    @SerializedName("conversation_id")
    protected String conversationId;

    /**
     * Sent under the key "msg_id", which is separate from messageId below, whose key is
     * "message_id".
     */
    @SerializedName("msg_id")
    protected String conversationMessageId;

    @SerializedName("msg_sequence_number")
    protected Integer conversationMessageSequenceNumber;

    @SerializedName("channel")
    protected Channel channel;
    @SerializedName("get_intent")
    protected Boolean intentRequested;
    @SerializedName("text")
    protected String text;
    @SerializedName("confidence")
    protected Float confidence;
    @SerializedName("phrases")
    protected List<String> phrases;

    @SerializedName("message_id")
    protected String messageId;
    @SerializedName("path")
    protected String path;
    @SerializedName("method")
    protected String method;
    @SerializedName("body")
    protected String body;
    /**
     * Sent under the key "code" and written by Builder.setProxyResponseStatus; this class reads it
     * only in toString.
     */
    @SerializedName("code")
    protected Integer responseStatus;

    @SerializedName("message")
    protected String message;

    @SerializedName("encoding")
    protected String encoding;
    @SerializedName("ptime")
    protected Integer ptime;
    @SerializedName("reason")
    protected String reason;

    @SerializedName("stream_name")
    protected String streamName;

    /**
     * Exposed as getChannelType; the exact value "system" makes isSystemAudio return true.
     */
    @SerializedName("type")
    protected String type;
    @SerializedName("type_id")
    protected String typeId;
    /**
     * Read through isLowLatencyAudioEnabled, which treats a missing value as false.
     */
    @SerializedName("low_latency_audio")
    protected Boolean lowLatencyAudio;

    @SerializedName("input_handler")
    protected String inputHandler;

    @SerializedName("event_id")
    protected String eventId;

    @SerializedName("channel_params")
    protected Map<String, String> channelParams;

    /**
     * Declared as Object, so Gson serializes whatever value Builder.setPayload stores here.
     */
    @SerializedName("payload")
    protected Object payload;

    @SerializedName("build_id")
    protected String buildId;
    @SerializedName("color")
    protected String color;
    @SerializedName("rom_version")
    protected String romVersion;
    @SerializedName("app_version")
    protected String appVersion;
    @SerializedName("battery_status")
    protected String batteryStatus;
    @SerializedName("volume_level")
    protected Integer volumeLevel;
    @SerializedName("battery_level")
    protected Integer batteryLevel;
    @SerializedName("speaker_status")
    protected String speakerStatus;
    @SerializedName("bluetooth_status")
    protected String bluetoothStatus;
    @SerializedName("nfc_status")
    protected String nfcStatus;
    @SerializedName("ringer_status")
    protected String ringerStatus;
    @SerializedName("call_screening_status")
    protected String callScreeningStatus;
    @SerializedName("device_id")
    protected String deviceId;
    @SerializedName("entity_id")
    protected String entityId;
    @SerializedName("entity_type")
    protected String entityType;
    @SerializedName("user_id")
    protected String userId;
    @SerializedName("imei")
    protected String imei;
    @SerializedName("iccid")
    protected String iccId;
    @SerializedName("fcc_id")
    protected String fccId;
    @SerializedName("ic_id")
    protected String icId;
    @SerializedName("product_name")
    protected String productName;
    @SerializedName("model")
    protected String model;
    @SerializedName("wifi_mac")
    protected String wifiMac;
    @SerializedName("bluetooth_info")
    protected String bluetoothInfo;
    @SerializedName("network_status")
    protected String networkStatus;
    @SerializedName("call_id")
    protected String callId;

    @SerializedName("sdp")
    protected String sdp;
    @SerializedName("state")
    protected String state;

    @SerializedName("direction")
    protected String direction;

    @SerializedName("device_name")
    protected String deviceName;
    @SerializedName("display_name")
    protected String displayName;

    @SerializedName("input_types")
    protected List<String> inputTypes;

    @SerializedName("cache_id")
    protected String cacheId;

    @SerializedName("request_id")
    protected String requestId;
    @SerializedName("refresh")
    protected Boolean refresh;
    @SerializedName("allow_joins")
    protected Boolean joinAllowed;
    @SerializedName("data")
    protected Map<String ,Object> data;
    @SerializedName("entity")
    protected Map<String ,Object> entity;

    @SerializedName("sequence_number")
    protected Long sequenceNumber;

    /**
     * The Google Assistant constant uses a wire name that contains a space, "google assistant".
     */
    public enum Channel {
        @SerializedName("republic")
        REPUBLIC,
        @SerializedName("wolfram")
        WOLFRAM,
        @SerializedName("google assistant")
        GOOGLE_ASSISTANT;
    }

    public enum DeviceState {
        @SerializedName("on")
        ON,
        @SerializedName("off")
        OFF
    }

    /**
     * UNKNOWN has no SerializedName, so Gson reads and writes it under its constant name.
     */
    public enum DeviceFunction {
        @SerializedName("bluetooth")
        BLUETOOTH,
        @SerializedName("mute")
        MUTE,
        @SerializedName("screening")
        CALL_SCREENING,
        @SerializedName("tracker")
        TRACKER,
        @SerializedName("ringing")
        INBOUND_CALL_RINGING,
        UNKNOWN;
    }

    public enum IntentName {
        @SerializedName("action_service_iswitch_answer_call")
        ANSWER,
        @SerializedName("action_service_iswitch_grab_call")
        GRAB_CALL,
        @SerializedName("query_device_battery_status")
        BATTERY,
        @SerializedName("query_device_network_status")
        NETWORK_STATUS,
        @SerializedName("action_service_iswitch_make_call")
        CALL,
        @SerializedName("action_device_cancel")
        CANCEL,
        @SerializedName("action_device_change_state")
        DEVICE_FUNCTION,
        @SerializedName("query_service_weather_get_forecast")
        WEATHER,
        @SerializedName("action_service_iswitch_redial")
        REDIAL,
        UNKNOWN;
    }

    public enum Language {
        @SerializedName("en-US")
        EN_US;
    }

    /**
     * UNKNOWN has no wire name; getEventName returns it for a null field, and isValid rejects it.
     * Some constants differ from their wire names: for example, PROXY_REQUEST_EVENT is
     * "deviceproxy_request_event", INPUT_EVENT is "device_input_event", and the PLAY_MEDIA
     * constants drop the "_event" suffix that the wire names carry.
     */
    public enum EventName {
        UNKNOWN,
        @SerializedName("speech_start_event")
        SPEECH_START_EVENT,
        @SerializedName("speech_audio_event")
        SPEECH_AUDIO_EVENT,
        @SerializedName("speech_end_event")
        SPEECH_END_EVENT,
        @SerializedName("speech_start_ack_event")
        SPEECH_START_ACK_EVENT,
        @SerializedName("speech_start_nack_event")
        SPEECH_START_NACK_EVENT,
        @SerializedName("speech_ack_event") SPEECH_ACK_EVENT,
        @SerializedName("speech_audio_ack_event")
        SPEECH_AUDIO_ACK_EVENT,
        @SerializedName("page_session_start_event")
        PAGE_SESSION_START_EVENT,
        @SerializedName("page_session_end_event")
        PAGE_SESSION_END_EVENT,
        @SerializedName("tts_request_event")
        TTS_REQUEST_EVENT,
        @SerializedName("location_request_event")
        LOCATION_REQUEST_EVENT,
        @SerializedName("location_response_event")
        LOCATION_RESPONSE_EVENT,
        @SerializedName("switch_stream_event")
        SWITCH_STREAM_EVENT,
        @SerializedName("ping_request_event")
        PING_REQUEST_EVENT,
        @SerializedName("ping_response_event")
        PING_RESPONSE_EVENT,
        @SerializedName("push_message_event")
        PUSH_MESSAGE_EVENT,
        @SerializedName("deviceproxy_request_event")
        PROXY_REQUEST_EVENT,
        @SerializedName("deviceproxy_response_event")
        PROXY_RESPONSE_EVENT,
        @SerializedName("deviceinfo_request_event")
        DEVICEINFO_REQUEST_EVENT,
        @SerializedName("deviceinfo_response_event")
        DEVICEINFO_RESPONSE_EVENT,
        @SerializedName("stream_description_event")
        STREAM_DESCRIPTION_EVENT,
        @SerializedName("poke_request_event")
        POKE_REQUEST_EVENT,
        @SerializedName("poke_request_ack_event")
        POKE_REQUEST_ACK_EVENT,
        @SerializedName("push_notification_request_event")
        PUSH_NOTIFICATION_REQUEST_EVENT,
        @SerializedName("join_group_request_event")
        JOIN_GROUP_REQUEST_EVENT,
        @SerializedName("join_group_response_event")
        JOIN_GROUP_RESPONSE_EVENT,
        @SerializedName("device_input_event")
        INPUT_EVENT,
        @SerializedName("conversation_changed_event")
        CONVERSATION_CHANGED_EVENT,
        @SerializedName("sdp_exchange_event")
        SDP_EXCHANGE_EVENT,
        @SerializedName("sdp_exchange_ack_event")
        SDP_EXCHANGE_ACK_EVENT,
        @SerializedName("sdp_exchange_nack_event")
        SDP_EXCHANGE_NACK_EVENT,
        @SerializedName("call_start_request_event")
        CALL_START_REQUEST_EVENT,
        @SerializedName("call_state_event")
        CALL_STATE_EVENT,
        @SerializedName("call_start_event")
        CALL_START_EVENT,
        @SerializedName("call_end_event")
        CALL_END_EVENT,
        @SerializedName("devmon_status_event")
        DEVMON_STATUS_EVENT,
        @SerializedName("devmon_status_update_event")
        DEVMON_STATUS_UPDATE_EVENT,
        @SerializedName("devmon_entity_event")
        DEVMON_ENTITY_EVENT,
        @SerializedName("play_media_request_event")
        PLAY_MEDIA_REQUEST,
        @SerializedName("play_media_cancel_event")
        PLAY_MEDIA_CANCEL,
        @SerializedName("play_media_end_event")
        PLAY_MEDIA_END
    }

    /**
     * Instances come from Gson deserialization, from the Builder, or from subclass constructors
     * such as DeviceInfo's.
     */
    protected BotMessage() {
    }

    public EventName getEventName() {
        return eventName == null ? EventName.UNKNOWN : eventName;
    }

    /**
     * Decodes the base64 audio into 16-bit samples, two bytes each in little-endian order. For
     * example, bytes 01 00 FF FF become {1, -1}. An odd trailing byte is dropped because the array
     * length is byteArray.length / 2. A null audio field logs an error and returns an empty array
     * rather than throwing.
     */
    public short[] getAudio() {
        if (audio == null) {
            Timber.tag(TAG).e("expected audio, but got null");
            return new short[]{};
        }

        byte[] byteArray = Base64.decode(audio, Base64.DEFAULT);
        short[] audioData = new short[byteArray.length / 2];
        // The byte order must match Builder.setAudioData, which writes LITTLE_ENDIAN; a mismatch
        // would swap the bytes of every sample.
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData);
        return audioData;
    }

    /**
     * Retrieve a byte array of the decoded audio data
     */
    public byte[] getAudioBytes() {
      // Same null handling as getAudio: it logs an error and returns an empty array, so callers
      // never receive null.
      if (audio == null) {
        Timber.tag(TAG).e("expected audio, but got null");
        return new byte[]{};
      }
      return Base64.decode(audio, Base64.DEFAULT);
    }

    /**
     * Retrieve a String of the encoded audio
     */
    public String getAudioString() {
      return audio;
    }


    /**
     * Both null and "none" mean no error, while any other string, such as "timeout", returns true.
     */
    public boolean hasError() {
        return error != null && !"none".equals(error);
    }

    public String getError() { return error; }

    public boolean hasAudio() {
        return audio != null;
    }

    public Integer getRate() {
        return rate;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * The null check avoids unboxing a missing "ack" value, which would throw
     * NullPointerException; absence means false.
     */
    public boolean shouldAck() {
        return ack != null ? ack : false;
    }

    public boolean shouldFlush() {
        return flush != null ? flush : false;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationMessageId() {
        return conversationMessageId;
    }

    public Integer getConversationMessageSequenceNumber() {
        return conversationMessageSequenceNumber;
    }

    /**
     * Returns the raw error only when hasError is true, so both null and "none" come back as an
     * empty string.
     */
    public String getErrorMessage() {
        return hasError() ? error : "";
    }

    public String getChannelId() {
        return channelId;
    }
    
    public String getMessage() { return message; }

    public String getMessageId() {
        return messageId;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public String getEncoding() {
        return encoding;
    }

    public Integer getPtime() {
        return ptime;
    }

    /**
     * Exact, case-sensitive match, so "System" or a null type both give false.
     */
    public boolean isSystemAudio() {
        return type != null && type.equals("system");
    }

    public String getReason() { return reason; }
    public String getStreamName() { return streamName; }
    public String getChannelType() { return type; }
    public String getChannelTypeId() { return typeId; }
    public String getColor() { return color; }
    public String getInputHandler() { return inputHandler; }
    public String getEventId() { return eventId; }
    public Map<String, String> getChannelParams() { return channelParams; }
    public String getSdp() { return sdp; }
    public String getCallId() { return callId; }
    public String getScenario() { return scenario; }
    public String getDirection() { return direction; }
    public String getUserId() { return userId; }
    public String getNumber() { return number; }
    public String getDisplayName() { return displayName; }
    public String getDeviceName() { return deviceName; }
    public String getState() { return state; }
    public String getCacheId() { return cacheId; }
    public String getRequestId() { return requestId; }
    public Boolean getRefresh() { return refresh; }
    public Map<String, Object> getData() { return data; }
    public String getEntityType() { return entityType; }
    public String getEntityId() { return entityId; }
    public String getAction() { return action; }
    public Map<String, Object> getEntity() { return entity; }

    /**
     * Backed by the "allow_joins" key; a missing key means false.
     */
    public boolean isJoinAllowed() {
        return joinAllowed == null ? false : joinAllowed;
    }

    public List<String> getInputTypes() {
        return inputTypes;
    }

    /**
     * A null or UNKNOWN event name is never valid. For example, a SPEECH_START_EVENT with no rate
     * returns false, while a PING_REQUEST_EVENT returns true whatever its fields hold.
     */
    public boolean isValid() {
        if (eventName == null || eventName == EventName.UNKNOWN) {
            return false;
        }
        // Only these three events require a field; every other named event passes.
        switch (eventName) {
            case SPEECH_START_EVENT:
                return rate != null;
            case SPEECH_AUDIO_EVENT:
                return audio != null;
            case STREAM_DESCRIPTION_EVENT:
                return encoding != null;
            default:
                return true;
        }
    }

    public boolean isLowLatencyAudioEnabled() {
        return lowLatencyAudio == null ? false : lowLatencyAudio;
    }

    /**
     * Builds JSON-like debug text from a subset of fields and skips each one that is null, so the
     * output length depends on what the message carries. Most fields, including every device
     * status field, are never printed.
     */
    @Override
    public String toString () {
        StringBuilder sbDebug = new StringBuilder("{");
        sbDebug.append(eventName == null ? "" : "\"eventName\": \"" + eventName + "\"");
        sbDebug.append(rate == null ? "" : ", \"rate\": " + rate);
        sbDebug.append(language == null ? "" : ", \"language\": \"" + language + "\"");
        // Prints the base64 character count, so a 4-byte clip shows as 8 "bytes" or more, since
        // Base64.DEFAULT also adds line breaks.
        sbDebug.append(audio == null ? "" : ", \"audio\": [" + audio.length() + " bytes]");
        sbDebug.append(number == null ? "" : ", \"number\": \"" + number + "\"");
        sbDebug.append(error == null ? "" : ", \"error\": \"" + error + "\"");
        sbDebug.append(text == null ? "" : ", \"text\": \"" + text + "\"");
        // Uses two significant digits, for example 0.8734 prints as 0.87.
        sbDebug.append(confidence == null ? "" : ", \"confidence\": " + String.format("%.2g",confidence));
        sbDebug.append(intentRequested == null ? "" : ", \"get_intent\": " + intentRequested);
        sbDebug.append(interactionId == null ? "" : ", \"interaction_id\": " + interactionId);
        sbDebug.append(channel == null ? "" : ", \"channel\": \"" + channel + "\"");
        sbDebug.append(messageId == null ? "" : ", \"messageId\": \"" + messageId + "\"");
        sbDebug.append(path == null ? "" : ", \"path\": \"" + path + "\"");
        sbDebug.append(method == null ? "" : ", \"method\": \"" + method + "\"");
        sbDebug.append(body == null ? "" : ", \"body\": \"" + body + "\"");
        sbDebug.append(responseStatus == null ? "" : ", \"responseStatus\": \"" + responseStatus + "\"");
        sbDebug.append(encoding == null ? "" : ", \"encoding\": \"" + encoding + "\"");
        sbDebug.append(data == null ? "" : ", \"data\": \"" + data + "\"");
        sbDebug.append(entity == null ? "" : ", \"entity\": \"" + entity + "\"");
        sbDebug.append("}");

        return sbDebug.toString();
    }

    /**
     * Wraps one BotMessage created in the constructor; each setter writes straight into it and
     * returns this for chaining. Because build returns that same object, setter calls made after
     * build still change the built message.
     */
    public static class Builder {

        private BotMessage mBotEvent;

        /**
         * The event name stays null here, so the built message reports UNKNOWN from getEventName
         * and fails isValid.
         */
        public Builder() {
            mBotEvent = new BotMessage();
        }

        public Builder(final EventName eventName) {
            mBotEvent = new BotMessage();
            mBotEvent.eventName = eventName;
        }

        /**
         * Packs each sample into two little-endian bytes, then base64-encodes them. For example,
         * {1, -1} becomes bytes 01 00 FF FF and then "AQD//w==", followed by the trailing newline
         * that Base64.DEFAULT adds. A null array throws NullPointerException when its length is
         * read.
         */
        public Builder setAudioData(final short[] audioData) {
            byte[] byteArray = new byte[2 * audioData.length];
            ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData);
            mBotEvent.audio = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);

            return this;
        }

        /**
         * Stored as given, so it must already be base64 of little-endian 16-bit samples for
         * getAudio to decode it correctly.
         */
        public Builder setEncodedAudio(final String encodedAudio) {
          mBotEvent.audio = encodedAudio;
          return this;
        }

        /**
         * A SPEECH_START_EVENT needs this value set to pass isValid.
         */
        public Builder setAudioRate(final int rate) {
            mBotEvent.rate = rate;
            return this;
        }

        public Builder setLanguage(final Language language) {
            mBotEvent.language = language;
            return this;
        }

        public Builder setText(final String text) {
            mBotEvent.text = text;
            return this;
        }

        public Builder setIntentRequested(final boolean intentRequested) {
            mBotEvent.intentRequested = intentRequested;
            return this;
        }

        public Builder setChannel(final Channel channel) {
            mBotEvent.channel = channel;
            return this;
        }

        public Builder setMessageId(final String messageId) {
            mBotEvent.messageId = messageId;
            return this;
        }

        /**
         * Written to the "code" key through the responseStatus field.
         */
        public Builder setProxyResponseStatus(final int code) {
            mBotEvent.responseStatus = code;
            return this;
        }

        public Builder setBody(final String body) {
            mBotEvent.body = body;
            return this;
        }

        /**
         * A STREAM_DESCRIPTION_EVENT needs this value set to pass isValid.
         */
        public Builder setEncoding(final String encoding) {
            mBotEvent.encoding = encoding;
            return this;
        }

        public Builder setPtime(final int ptime) {
            mBotEvent.ptime = ptime;
            return this;
        }

        public Builder setRomVersion(final String romVersion) {
            mBotEvent.romVersion = romVersion;
            return this;
        }

        public Builder setAppVersion(final String appVersion) {
            mBotEvent.appVersion = appVersion;
            return this;
        }

        public Builder setBatteryStatus(final String batteryStatus) {
            mBotEvent.batteryStatus = batteryStatus;
            return this;
        }

        public Builder setVolumeLevel(final int volumeLevel) {
            mBotEvent.volumeLevel = volumeLevel;
            return this;
        }

        public Builder setBatteryLevel(final int batteryLevel) {
            mBotEvent.batteryLevel = batteryLevel;
            return this;
        }

        public Builder setSpeakerStatus(final String speakerStatus) {
            mBotEvent.speakerStatus = speakerStatus;
            return this;
        }

        public Builder setBluetoothStatus(final String bluetoothStatus) {
            mBotEvent.bluetoothStatus = bluetoothStatus;
            return this;
        }

        public Builder setNfcStatus(final String nfcStatus) {
            mBotEvent.nfcStatus = nfcStatus;
            return this;
        }

        public Builder setRingerStatus(final String ringerStatus) {
            mBotEvent.ringerStatus = ringerStatus;
            return this;
        }

        public Builder setCallScreeningStatus(final String callScreeningStatus) {
            mBotEvent.callScreeningStatus = callScreeningStatus;
            return this;
        }

        public Builder setEventId(final String eventId) {
            mBotEvent.eventId = eventId;
            return this;
        }

        /**
         * Setting "system" makes isSystemAudio return true on the built message.
         */
        public Builder setType(final String type) {
            mBotEvent.type = type;
            return this;
        }

        public Builder setPayload(final Object payload) {
            mBotEvent.payload = payload;
            return this;
        }

        public Builder setDeviceId(final String deviceId) {
            mBotEvent.deviceId = deviceId;
            return this;
        }

        public Builder setStreamName(final String streamName) {
            mBotEvent.streamName = streamName;
            return this;
        }

        /**
         * Replaces any earlier list with a new one-element list, so calling it twice keeps only
         * the last value, and a null argument gives [null].
         */
        public Builder setInputTypes(final String inputType) {
            mBotEvent.inputTypes = new ArrayList<>();
            mBotEvent.inputTypes.add(inputType);
            return this;
        }

        public Builder setSdp(final String sdp) {
            mBotEvent.sdp = sdp;
            return this;
        }

        public Builder setCallId(final String callId) {
            mBotEvent.callId = callId;
            return this;
        }

        public Builder setScenario(final String scenario) {
            mBotEvent.scenario = scenario;
            return this;
        }

        public Builder setDirection(final String direction) {
            mBotEvent.direction = direction;
            return this;
        }

        public Builder setUserId(final String userId) {
            mBotEvent.userId = userId;
            return this;
        }

        public Builder setNumber(final String number) {
            mBotEvent.number = number;
            return this;
        }

        public Builder setDisplayName(final String displayName) {
            mBotEvent.displayName = displayName;
            return this;
        }

        public Builder setState(final String state) {
            mBotEvent.state = state;
            return this;
        }

        public Builder setReason(final String reason) {
            mBotEvent.reason = reason;
            return this;
        }

        public Builder setRequestId(final String requestId) {
            mBotEvent.requestId = requestId;
            return this;
        }

        /**
         * Returns the instance the Builder has been changing, not a copy.
         */
        public BotMessage build() {
            return mBotEvent;
        }
    }
}
