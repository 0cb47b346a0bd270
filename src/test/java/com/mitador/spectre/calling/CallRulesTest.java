/*
 * Checks two pure rules of the calling SDK without the app running. SdpEditor is built from an SDP
 * string, its edits are chained, and build() returns the edited text, which the expected strings
 * pin down exactly. CallEndReason.fromString maps nack reason strings to end reasons.
 */
package com.mitador.spectre.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitador.spectre.calling.sdk.CallEndReason;
import com.mitador.spectre.calling.sdk.SdpEditor;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

/** The SDP editing every local and remote description goes through, and the end reasons of nacks. */
public class CallRulesTest {
    /**
     * A LinkedHashMap so its order is fixed: stereo, then sprop-stereo, then maxaveragebitrate, as
     * the expected fmtp line needs; the one-entry Map.of only seeds it and the static block adds
     * the rest.
     */
    private static final Map<String, String> OPUS = new LinkedHashMap<>(Map.of("stereo", "0"));

    static {
        OPUS.put("sprop-stereo", "0");
        OPUS.put("maxaveragebitrate", "16000");
    }

    @Test
    public void sdpKeepsOpusAndTelephoneEventsWithTheOpusParameters() {
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 103 126\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;sprop-stereo=1\r\na=rtpmap:103 ISAC/16000\r\n"
                + "a=rtcp-fb:103 nack\r\na=fmtp:103 x=1\r\na=rtpmap:126 telephone-event/8000";
        // Traced: sprop-stereo=1 is overwritten in place and stereo and maxaveragebitrate are
        // appended in map order; ISAC 103 leaves the m-line along with its rtpmap, rtcp-fb and
        // fmtp lines; sendrecv becomes inactive, the transport becomes RTP/SAVPF, and every line,
        // the last too, ends in CRLF.
        String edited = new SdpEditor(null, sdp).setCodecParameters(OPUS).setAudioEnabled(false).build();
        assertEquals("v=0\r\nm=audio 9 RTP/SAVPF 111 126\r\na=inactive\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;sprop-stereo=0;stereo=0;maxaveragebitrate=16000\r\n"
                + "a=rtpmap:126 telephone-event/8000\r\n", edited);
        // Without codec parameters build() gives back the input byte for byte, with ISAC, the
        // original transport and no final CRLF.
        assertEquals(sdp, new SdpEditor(null, sdp.replace("inactive", "sendrecv")).setAudioEnabled(true).build());

        // The iSwitch form keeps the codec edits made after its line filtering.
        String iswitch = new SdpEditor(null, sdp + "\r\na=ssrc:1 cname:x").formatForIswitch().build();
        assertTrue(iswitch, iswitch.contains("sprop-stereo=0;stereo=0") && !iswitch.contains("a=ssrc:"));

        // A port that is not a number makes the editor leave the SDP untouched even when codec
        // parameters are asked for.
        String badPort = sdp.replace("audio 9", "audio x");
        assertEquals("left as it was", badPort, new SdpEditor(null, badPort).setCodecParameters(OPUS).build());
    }

    @Test
    public void nackReasonsMapToEndReasonsIgnoringCase() {
        // Matching ignores case, and an unknown reason or null gives null rather than an
        // exception.
        assertEquals(CallEndReason.NO_ANSWER, CallEndReason.fromString("No_Answer"));
        assertEquals(CallEndReason.EMERGENCY_SOS, CallEndReason.fromString("emergency_sos"));
        assertNull(CallEndReason.fromString("hung_up"));
        assertNull(CallEndReason.fromString(null));
    }
}
