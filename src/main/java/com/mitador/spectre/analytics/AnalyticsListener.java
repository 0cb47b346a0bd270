package com.mitador.spectre.analytics;

import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.analytics.events.ChannelData;
import com.mitador.spectre.analytics.events.MessageData;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioRecorder;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.api.BotMessage;

import timber.log.Timber;

/**
 * Attaches listeners to bot messages and audio recording and reports
 * them as analytics events.
 *
 */

public class AnalyticsListener {
    private static final String TAG = "AnalyticsListener";
    /**
     * Set only after both listeners are added, so repeated init() calls add no duplicate
     * listeners. The flag itself is not synchronized.
     */
    private static boolean sHasInit = false;

    private static MessageData sCurrentRcvMessage = null;

    private static MessageData sCurrentSendMessage = null;

    private static ChannelData sCurrentChannel =
            new ChannelData("unknown", "unknown", "unknown");

    private static final Bot.BotMessageListener sBotListener = new Bot.BotMessageListener() {
        @Override
        public void onMessage(BotMessage message, String raw) {
            switch (message.getEventName()) {
                // Only one incoming message is tracked at a time. A new start replaces any
                // unfinished message without sending it.
                case SPEECH_START_EVENT:
                    // skip speech on system channels
                    if (message.getChannelType().equalsIgnoreCase("system")) {
                        Timber.tag(TAG).d("Ignoring system speech events...");
                        return;
                    }
                    sCurrentRcvMessage = new MessageData(message, sCurrentChannel);
                    break;
                case SPEECH_AUDIO_EVENT:
                    if (sCurrentRcvMessage != null) {
                        // The counter grows by twice the audio length. For example, 160 adds 320.
                        sCurrentRcvMessage.incrementOnSpeech(message.getAudio().length * 2);
                    }
                    break;
                case SPEECH_END_EVENT:
                    if (sCurrentRcvMessage != null) {
                        sCurrentRcvMessage.setResponseCode("success");
                        Timber.tag(TAG).v(sCurrentRcvMessage.toString());
                        // Incoming speech is sent with false and recorded speech with true.
                        AnalyticsEvent.from(sCurrentRcvMessage, false).send();
                        // Cleared so that audio or end events arriving without a new start are
                        // ignored.
                        sCurrentRcvMessage = null;
                    }
                    break;
                // ACK and NACK only set the response code on the recording in progress. They are
                // dropped when no recording has started.
                case SPEECH_START_ACK_EVENT:
                    if (sCurrentSendMessage != null) {
                        sCurrentSendMessage.setResponseCode("success");
                    }
                    break;
                case SPEECH_START_NACK_EVENT:
                    if (sCurrentSendMessage != null) {
                        sCurrentSendMessage.setResponseCode(message.getReason());
                    }
                    break;
                case STREAM_DESCRIPTION_EVENT:
                    ChannelData channel = new ChannelData(
                            message.getStreamName(),
                            message.getChannelType(),
                            message.getChannelTypeId());

                    // Sent before sCurrentChannel is replaced, so the prev_* attributes hold the
                    // old channel. The first change reports "unknown" for all three.
                    new AnalyticsEvent("channel_changed")
                            .addAttribute("prev_channel_name", sCurrentChannel.getName())
                            .addAttribute("prev_channel_type", sCurrentChannel.getType())
                            .addAttribute("prev_channel_type_id", sCurrentChannel.getTypeId())
                            .addAttribute("next_channel_name", channel.getName())
                            .addAttribute("next_channel_type", channel.getType())
                            .addAttribute("next_channel_type_id", channel.getTypeId())
                            .send();

                    sCurrentChannel = channel;
                    break;
            }
        }
    };


    private static final AudioRecorder.RecordingListener sAudioListener = new AudioRecorder.RecordingListener() {
        @Override
        public void onRecordStart(AudioCommon.Codec encoding, String uuid) {
            // Replaces any unsent recording without reporting it.
            sCurrentSendMessage = new MessageData(sCurrentChannel, uuid, encoding);
        }

        @Override
        public void onAudioRecorded(String encodedAudio) {
            if (sCurrentSendMessage != null) {
                sCurrentSendMessage.incrementOnSpeech(encodedAudio.length() * 2);
            }
        }

        @Override
        public void onRecordStop() {
            if (sCurrentSendMessage != null) {
                Timber.tag(TAG).v(sCurrentSendMessage.toString());
                AnalyticsEvent.from(sCurrentSendMessage, true).send();
                sCurrentSendMessage = null;
            }
        }
    };


    public static void init() {
        if (!sHasInit) {
            Bot.addListener(sBotListener);
            AudioRecorder.addListener(sAudioListener);
            sHasInit = true;
        }
    }
}
