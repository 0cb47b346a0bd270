/*
 * Checks how the MessageController bridge fetches transcriptions and caches them per message.
 * transcribe() runs the bridge call with a fresh promise and hands the settled promise back, so
 * the test can read either the resolved value or the reject code. asked() counts the server's
 * transcription requests, which shows that a second call for msg-1 is answered from the cache. A
 * message with no transcription and an unknown message reject with different codes, and both
 * permission queries resolve as granted.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableArray;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.bridge.MessageController;
import com.mitador.spectre.ibotserver.IbotServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D2: JS asks for a message's transcription; the replacement's answer is cached per message. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    /**
     * Returns the promise itself, not its value, because rejections leave value unset and carry
     * their code instead.
     */
    private static JsPromise transcribe(String messageId) {
        JsPromise promise = new JsPromise();
        module(MessageController.class).transcribeMessage("conv-1", messageId, promise);
        promise.await();
        return promise;
    }

    /**
     * Counts every request whose path contains "/transcription", whether it succeeded or not.
     */
    private static long asked(IbotServer server) {
        return server.requests().stream().filter(r -> r.getPath().contains("/transcription")).count();
    }

    @Test
    public void transcriptionFromServerThenCacheAndRejectCodes() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        // One byte of audio is enough: only the transcription is asked for, not the sound.
        server.addMessage("conv-1", "msg-1", new byte[1]);
        server.setTranscription("conv-1", "msg-1", "call me back");
        server.addMessage("conv-1", "msg-2", new byte[1]);

        // The resolved value is an array whose first element is the transcription text.
        assertEquals("call me back", ((ReadableArray) transcribe("msg-1").value).getString(0));
        assertEquals(1, asked(server));
        assertEquals("call me back", ((ReadableArray) transcribe("msg-1").value).getString(0));
        assertEquals("the second answer comes from the cache file", 1, asked(server));

        JsPromise missing = transcribe("msg-2");
        assertEquals("transcription_missing", missing.code);
        assertEquals("nothing cached for it", "transcription_missing", transcribe("msg-2").code);
        assertNull("rejected, never resolved", missing.value);
        // A message the server doesn't know rejects with a different code from one that merely
        // lacks a transcription.
        assertEquals("failed_to_retreive", transcribe("no-such-message").code);

        JsPromise permission = new JsPromise(), status = new JsPromise();
        // Both queries settle as soon as they are called, so their values are read without
        // awaiting.
        module(MessageController.class).hasTranscribePermission(permission);
        module(MessageController.class).transcriptionAuthorizationStatus(status);
        assertEquals(true, permission.value);
        assertEquals("authorized", status.value);
    }
}
