/*
 * Exposes message playback and transcription to the React Native JavaScript layer. Play, pause,
 * resume and replay log the call and forward it unchanged to the static MessagePlayer.
 * transcribeMessage hands its promise on to MessagePlayer.createTranscription, which is left to
 * settle it. The two permission queries answer at once with fixed values and touch no other state.
 */
package com.mitador.spectre.bridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mitador.spectre.virtual.MessagePlayer;

import javax.annotation.Nonnull;

import timber.log.Timber;

public class MessageController extends ReactContextBaseJavaModule {

    private static final String NAME = "MessageController";

    public MessageController(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript finds this module by the returned name, so renaming it breaks every caller on
        // that side.
        return NAME;
    }

    @SuppressWarnings("UnusedDeclaration")
    @ReactMethod
    public void play(String conversationId, String messageId, String tag) {
        Timber.tag(NAME).d("GOT PLAY");
        MessagePlayer.play(conversationId, messageId, tag);
    }

    @ReactMethod
    public void pause() {
        Timber.tag(NAME).d("GOT PAUSE");
        MessagePlayer.pause();
    }

    @ReactMethod
    public void resume() {
        Timber.tag(NAME).d("GOT RESUME");
        MessagePlayer.resume();
    }

    @ReactMethod
    public void replay() {
        Timber.tag(NAME).d("GOT REPLAY");
        MessagePlayer.replay();
    }

    @ReactMethod
    public void transcribeMessage(String conversationId, String messageId, Promise promise) {
        Timber.tag(NAME).d("transcribeMessage; Conversation ID: %s, Message ID: %s",
                conversationId, messageId);

        MessagePlayer.createTranscription(conversationId, messageId, promise);
    }

    @ReactMethod
    public void hasTranscribePermission(Promise promise) {
        // Always resolves true; no permission is actually checked.
        promise.resolve(true);
    }


    @ReactMethod
    public void transcriptionAuthorizationStatus(Promise promise) {
        // Always resolves the fixed string authorized, with no status lookup.
        promise.resolve("authorized");
    }
}
