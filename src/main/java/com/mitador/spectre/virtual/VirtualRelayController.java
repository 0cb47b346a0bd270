/*
 * Relays voice between the local audio recorder and player and a bot connection, through one
 * process-wide instance that init creates. Bot messages drive streamed speech playback, channel
 * changes and cached media playback. Recorder callbacks become speech start, audio and end
 * messages to the bot. A three-value state gates these steps: recording starts only from IDLE, and
 * incoming audio is played only while PLAYING. Before init, the static getters return null or
 * false and the static commands do nothing.
 */
package com.mitador.spectre.virtual;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioPlayer;
import com.mitador.spectre.audio.AudioRecorder;
import com.mitador.spectre.bridge.events.JSEventManager;
import com.mitador.spectre.events.PlaybackEvent;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.api.BotMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess"})
public class VirtualRelayController {
    private static final String TAG = VirtualRelayController.class.getSimpleName();
    // Guards the listener list and each state change in setState. Synchronized instance methods
    // use the controller's own monitor, and onMessage uses the listener object's monitor.
    private static Object sStateListenerLock = new Object();
    // Set once by the first init call and never cleared.
    private static VirtualRelayController sInst = null;
    private ArrayList<StateListener> mStateListeners = new ArrayList<>();

    // Null until the first STREAM_DESCRIPTION_EVENT arrives.
    private Map<String, String> channelParams;
    // Replaced by each stream description. It is read only to decide whether an outgoing speech
    // start carries a ptime.
    private AudioCommon.Codec mRecordingCodec = AudioCommon.Codec.OPUS;

    // Set from the last speech start accepted while idle, and cleared once the ack is sent.
    private boolean mSendAck = false;

    private VRState mState = VRState.IDLE;

    // Held weakly so the controller does not keep the context alive. If it has been collected,
    // low-latency audio falls back to false.
    private WeakReference<Context> mWeakContext;

    /**
     * Contains the info for the current stream. i.e. the stream voice we're
     * receiving on.
     */
    private BotMessage mCurrentStreamDesc;

    // Later calls return the existing instance and ignore their context. Dependent controllers are
    // initialized and the recorder listener is registered only on the first call.
    public static VirtualRelayController init(Context context) {
        if (sInst == null) {
            sInst = new VirtualRelayController(context);

            DailyFeedController.init();
            MessagePlayer.init(context);
            CacheMediaPlayer.init(context);

            JSEventManager.sendEvent("virtual_spectre_init", null);

            // The constructor has already registered the bot listener, so the instance is fully
            // wired only after this line.
            AudioRecorder.addListener(sInst.mRecordingListener);
        }

        return sInst;
    }

    // Returns null until a stream description has been received.
    public static synchronized String getChannelId() {
        if (sInst != null && sInst.mCurrentStreamDesc != null)
            return sInst.mCurrentStreamDesc.getChannelId();
        else
            return null;
    }

    public static synchronized BotMessage getStreamDesc() {
        if (sInst != null)
            return sInst.mCurrentStreamDesc;
        else
            return null;
    }

    public static synchronized boolean hasAudioIncoming() {
        return sInst != null && sInst.isState(VRState.PLAYING);
    }

    public static synchronized VRState getState() {
        return sInst != null ? sInst.mState : null;
    }

    /**
     * Multiple listeners may be registered; each is notified of every state change.
     */
    public static void addStateListener(StateListener listener) {
        // A listener added before init is dropped, not queued.
        if (sInst != null)
            sInst._addStateListener(listener);
    }

    public static void removeStateListener(StateListener listener) {
        if (sInst != null)
            sInst._removeStateListener(listener);
    }

    private void _addStateListener(StateListener l) {
        synchronized (sStateListenerLock) {
            mStateListeners.add(l);
        }
    }

    private void _removeStateListener(StateListener l) {
        synchronized (sStateListenerLock) {
            mStateListeners.remove(l);
        }
    }

    // Field initializers run before this body, so mBotListener and the other listeners already
    // exist when it is registered here. Building an instance outside init registers another bot
    // listener without setting sInst.
    public VirtualRelayController(Context context) {

        Bot.addListener(mBotListener);

        mWeakContext = new WeakReference<>(context);
    }

    private Bot.BotMessageListener mBotListener = new Bot.BotMessageListener() {
        @Override
        public synchronized void onMessage(BotMessage m, String messageStr) {
            // Event names without a case here are ignored.
            switch (m.getEventName()) {
                case SPEECH_START_EVENT:
                    // A speech start that arrives while recording or already playing is dropped,
                    // and mSendAck keeps its earlier value.
                    if (isState(VRState.IDLE)) {
                        setState(VRState.PLAYING);
                        mSendAck = m.shouldAck();

                        Timber.tag(TAG).d("Should ack? %s", m.shouldAck() ? "true" : "false");

                        AudioPlayer.StreamPlayer.startStreaming(
                                useLowLatencyAudio(),
                                AudioCommon.parseCodec(m.getEncoding()),
                                m.getPtime(),
                                m.getRate(),
                                m.isSystemAudio(),
                                mPlaybackListener
                        );
                    }
                    break;
                // The refusal reason is forwarded under the message-too-long event name, and a
                // recording in progress is stopped.
                case SPEECH_START_NACK_EVENT:
                    WritableMap params = new WritableNativeMap();
                    params.putString("reason", m.getReason());

                    JSEventManager.sendEvent("message-too-long", params);

                    VirtualRelayController.this._stopRecording();
                    break;
                case SPEECH_AUDIO_EVENT:
                    // Chunks that arrive outside PLAYING are discarded.
                    if (isState(VRState.PLAYING))
                        AudioPlayer.StreamPlayer.playStreamingAudio(m.getAudioString());
                    break;
                case SPEECH_END_EVENT:
                    // The ack depends only on the flag from the last accepted speech start, not on
                    // the current state. The flag is cleared once sent, so the end of a speech that
                    // was dropped sends none.
                    if (mSendAck) {
                        BotMessage message = new BotMessage.Builder(BotMessage.EventName.SPEECH_ACK_EVENT).build();
                        Bot.send(message);
                        mSendAck = false;
                    }
                    // For example, a start with ack=true moves IDLE to PLAYING. Its end then sends
                    // the ack, stops the stream and returns to IDLE.
                    if (isState(VRState.PLAYING)) {
                        AudioPlayer.StreamPlayer.stopStreaming();
                        setState(VRState.IDLE);
                    }
                    break;
                case STREAM_DESCRIPTION_EVENT:
                    Timber.tag(TAG).i("Channel changed!");

                    // Set stream desc for Virtual Spectre state
                    mCurrentStreamDesc = m;
                    // The bot's encoding and rate become the recorder's settings for later
                    // recordings.
                    mRecordingCodec = AudioCommon.parseCodec(m.getEncoding());

                    AudioRecorder.setRecordingParams(mRecordingCodec, m.getRate());
                    channelParams = m.getChannelParams();

                    JSEventManager.sendEvent("virtual_spectre_channel_changed", null);

                    // A feed_id entry switches the daily feed. Without one, the current feed is
                    // left as it is.
                    String feedId = channelParams.get("feed_id");
                    if (feedId != null) {
                        DailyFeedController.setFeed(feedId);
                    }

                    break;
                case PLAY_MEDIA_REQUEST:
                    Timber.tag(TAG).d("PLAY_MEDIA_REQUEST event");
                    String requestId = m.getRequestId();
                    String cacheId = m.getCacheId();
                    Boolean refresh = m.getRefresh();
                    // refresh is boxed, so a missing value counts as malformed, just like an empty
                    // cache or request id.
                    if (TextUtils.isEmpty(cacheId) || TextUtils.isEmpty(requestId) || refresh == null) {
                        Timber.tag(TAG).e("PLAY_MEDIA_REQUEST malformed event");
                        break;
                    }

                    Timber.tag(TAG).d("PLAY_MEDIA_REQUEST event received; %s", cacheId);

                    // Media is fetched when it is not cached or a refresh is requested. For
                    // example, cached with refresh=false goes straight to playMedia, which runs in
                    // either case.
                    if (!CacheMediaPlayer.isMediaCached(cacheId) || refresh) {
                        Timber.tag(TAG).d("Requesting media from iBot. refresh: %s", refresh);
                        CacheMediaPlayer.cacheMedia(cacheId, refresh);
                    }

                    CacheMediaPlayer.playMedia(cacheId, requestId);

                    break;
                case PLAY_MEDIA_CANCEL:
                    Timber.tag(TAG).d("PLAY_MEDIA_CANCEL event");
                    requestId = m.getRequestId();
                    if (TextUtils.isEmpty(requestId)) {
                        Timber.tag(TAG).e("PLAY_MEDIA_CANCEL missing request_id");
                        break;
                    }
                    // Stops the media playback tied to this request id.
                    CacheMediaPlayer.stop(requestId);
                    break;
            }
        }
    };

    // Mirrors stream start and stop to JavaScript and to the EventBus as PlaybackEvent.
    private AudioPlayer.StreamPlaybackListener mPlaybackListener = new AudioPlayer.StreamPlaybackListener() {
        @Override
        public void onAudioStart() {
            WritableMap params = new WritableNativeMap();
            params.putBoolean("playing", true);
            JSEventManager.sendEvent("rn-audio-streams-playback-change", params);
            EventBus.getDefault().post(new PlaybackEvent(true));
        }

        @Override
        public void onAudioStop() {
            WritableMap params = new WritableNativeMap();
            params.putBoolean("playing", false);
            JSEventManager.sendEvent("rn-audio-streams-playback-change", params);
            EventBus.getDefault().post(new PlaybackEvent(false));
        }
    };

    // Set at each record start and compared on every chunk to enforce the length limit.
    private long startRecordingTime;

    private AudioRecorder.RecordingListener mRecordingListener = new AudioRecorder.RecordingListener() {
        @Override
        public void onRecordStart(AudioCommon.Codec c, String eventId) {
            // When the bot is closed, the recorder is stopped at once and the state stays
            // unchanged.
            if (!Bot.isOpen()) {
                AudioRecorder.stopRecording();

                WritableMap params = new WritableNativeMap();
                params.putString("reason", "ibot-connection-failed");
                JSEventManager.sendEvent("message-too-long", params);
            } else {
                // The state is switched before the speech start is sent, so the chunks that follow
                // pass the RECORDING check in onAudioRecorded.
                setState(VRState.RECORDING);
                startRecordingTime = System.currentTimeMillis();

                BotMessage.Builder builder = new BotMessage.Builder(BotMessage.EventName.SPEECH_START_EVENT)
                        .setAudioRate(AudioRecorder.getRate())
                        .setLanguage(BotMessage.Language.EN_US)
                        .setEncoding(AudioCommon.stringFromCodec(c))
                        .setEventId(eventId);

                // The test uses the codec from the last stream description, not the codec c the
                // recorder reports.
                if (AudioCommon.isOpus(mRecordingCodec)) {
                    builder.setPtime(AudioCommon.DEFAULT_PTIME);
                }

                Bot.send(builder.build());

                JSEventManager.sendEvent("rn-audio-streams-start-recording", null);
            }
        }

        @Override
        public void onAudioRecorded(String encodedAudio) {
            // Chunks are forwarded only while RECORDING.
            if (isState(VRState.RECORDING)) {
                if (!Bot.isOpen()) {
                    // This runs while the state is still RECORDING, so _stopRecording really stops
                    // the recorder before the state drops to IDLE.
                    VirtualRelayController.stopRecording();
                    setState(VRState.IDLE);

                    WritableMap params = new WritableNativeMap();
                    params.putString("reason", "ibot-connection-failed");
                    JSEventManager.sendEvent("message-too-long", params);
                } else {
                    // Once 30000 ms have passed since the start, the chunk is not sent and
                    // recording stops. For example, a chunk at 30001 ms ends the message.
                    if (System.currentTimeMillis() - startRecordingTime >= TimeUnit.SECONDS.toMillis(30)) {
                        VirtualRelayController.this._stopRecording();

                        WritableMap params = new WritableNativeMap();
                        params.putString("reason", "message-too-long");
                        JSEventManager.sendEvent("message-too-long", params);
                    } else {
                        BotMessage.Builder builder = new BotMessage.Builder(BotMessage.EventName.SPEECH_AUDIO_EVENT).setEncodedAudio(encodedAudio);
                        Bot.send(builder.build());
                    }
                }
            }
        }

        @Override
        public void onRecordStop() {
            // The state always returns to IDLE, but the end message and JS event are sent only
            // while the bot connection is open.
            VirtualRelayController.this.setState(VRState.IDLE);

            if (Bot.isOpen()) {
                Bot.send(new BotMessage.Builder(BotMessage.EventName.SPEECH_END_EVENT).build());
                JSEventManager.sendEvent("rn-audio-streams-stop-recording", null);
            }
        }
    };

    // Listeners are notified even when the new state equals the old one.
    private void setState(VRState newState) {
        synchronized (sStateListenerLock) {
            Timber.tag(TAG).d("Setting state to: %s, from %s", stateToString(newState), stateToString(mState));

            VRState oldState = mState;
            mState = newState;

            // Listeners run while the lock is held, over a copy of the list, so a listener may
            // remove itself from inside onStateChange.
            for (StateListener listener: new ArrayList<>(mStateListeners))
                listener.onStateChange(oldState, newState);
        }
    }

    // Reads the LOW_LATENCY_AUDIO_ENABLED preference and defaults to false when it is unset or the
    // context is gone.
    private boolean useLowLatencyAudio() {
        boolean useLowLatency = false;
        Context context;
        if (mWeakContext != null && (context = mWeakContext.get()) != null)
            useLowLatency = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOW_LATENCY_AUDIO_ENABLED", false);

        return useLowLatency;
    }

    // Nothing happens while the bot connection is closed. Otherwise the state check is left to
    // _startRecording.
    public static void startRecording() {
        if (sInst != null) {
            if (!Bot.isOpen()) {
                // No-op
            } else {
                sInst._startRecording();
            }
        }
    }

    public static void stopRecording() {
        if (sInst != null)
            sInst._stopRecording();
    }

    public static void stopPlaying() {
        if (sInst != null)
            sInst._stopPlaying();
    }

    // Each stop acts only in its own state, so at most one of them has any effect.
    public static void stopAudioFunctionality() {
        stopPlaying();
        stopRecording();
    }

    // The recorder's onRecordStart callback, not this method, moves the state to RECORDING.
    private synchronized void _startRecording() {
        if (isState(VRState.IDLE)) {
            AudioRecorder.startRecording();
        } else {
            Timber.tag(TAG).d("Current state is: %s. Can't start new recording.", stateToString(mState));
        }
    }

    // Only asks the recorder to stop. The move to IDLE happens in onRecordStop.
    private synchronized void _stopRecording() {
        if (isState(VRState.RECORDING)) {
            Timber.tag(TAG).d("Detected we are actually recording. Stopping that...");
            AudioRecorder.stopRecording();
        } else {
            Timber.tag(TAG).d("Current state is: %s. Can't stop recording.", stateToString(mState));
        }
    }

    // Unlike recording, playback is stopped and set to IDLE here directly.
    private synchronized void _stopPlaying() {
        if (isState(VRState.PLAYING)) {
            AudioPlayer.StreamPlayer.stopStreaming();
            setState(VRState.IDLE);
        } else {
            Timber.tag(TAG).d("Current state is: %s. Can't stop playing", stateToString(mState));
        }
    }

    private boolean isState(VRState state) {
        return mState == state;
    }

    // Used only for log text. The default branch is never reached for the three declared states.
    private String stateToString(VRState state) {
        switch (state) {
            case IDLE:
                return "IDLE";
            case PLAYING:
                return "PLAYING";
            case RECORDING:
                return "RECORDING";
            default:
                return null;
        }
    }

    public enum VRState { IDLE, PLAYING, RECORDING }

    // Called while sStateListenerLock is held, on whichever thread changed the state.
    public interface StateListener {
        void onStateChange(VRState oldState, VRState newState);
    }
}
