/*
 * Checks the message playback that JS drives: play, pause, resume, replay, run to the end, and an
 * unknown message. The test server holds a 20-packet Ogg Opus message, and MessageAudio makes
 * MediaPlayer play the file the app caches for its real length of 800 ms. playback() reads the
 * latest message-playback-event without waiting, so the checks right after pause, resume and
 * replay expect the event to be recorded before those calls return.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.last;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.bridge.MessageController;
import com.mitador.spectre.ibotserver.IbotServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: JS plays a message of the history from the iBot replacement and drives its playback. */
@RunWith(RobolectricTestRunner.class)
public class MessagePlaybackTest {
    /**
     * Unlike awaitEvent, last() returns the latest recorded event of that name straight away.
     */
    private static ReadableMap playback() {
        return (ReadableMap) last("message-playback-event").data;
    }

    @Test
    public void playPauseResumeReplayFinishAndUnknownMessage() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        // 20 packets of 40 ms give an 800 ms message.
        server.addMessage("conv-1", "msg-1", MessageAudio.ogg(20));
        // The app caches fetched messages in this directory, which is where the provider looks for
        // a matching file.
        MessageAudio.playOggOpusFrom(ApplicationProvider.getApplicationContext().getCacheDir());
        MessageController messages = module(MessageController.class);

        messages.play("conv-1", "msg-1", "tag-1");
        ReadableMap playing = (ReadableMap) awaitEvent("message-playback-event").data;
        assertEquals("playing", playing.getString("playback_state"));
        assertEquals("tag-1", playing.getString("tag"));
        assertEquals("msg-1", playing.getString("message_id"));
        assertEquals("conv-1", playing.getString("conversation_id"));
        // The position only moves once looper time passes, which playUntil() supplies in 50 ms
        // steps.
        MessageAudio.playUntil("a position update", () -> playback().getDouble("seek_position") > 0);

        messages.pause();
        assertEquals("paused", playback().getString("playback_state"));
        messages.resume();
        assertEquals("playing", playback().getString("playback_state"));
        messages.pause();
        // Replay is called from the paused state and must bring the state back to playing.
        messages.replay();
        assertEquals("playing", playback().getString("playback_state"));

        MessageAudio.playUntil("finished", () -> "finished".equals(playback().getString("playback_state")));
        // At the end the reported position is exactly 1.0.
        assertEquals(1.0, playback().getDouble("seek_position"), 0);

        // An id the server doesn't have produces message-error-event instead of a playback event.
        messages.play("conv-1", "no-such-message", "tag-2");
        ReadableMap error = (ReadableMap) awaitEvent("message-error-event").data;
        assertEquals("Error fetching message!", error.getString("reason"));
        assertEquals("no-such-message", error.getString("message_id"));
    }
}
