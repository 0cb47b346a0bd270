// Stand-in for WebRTC's DtmfSender (the real one injects tones into the native audio stream, which
// can't run on a JVM). Valid tones are accepted and logged; there is no audio to put them in.
package org.webrtc;

import android.util.Log;

public class DtmfSender {
    DtmfSender() {
    }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (tones == null || !tones.matches("[0-9A-Da-d*#,]*") || duration < 40 || interToneGap < 30) {
            return false;
        }
        Log.d("DtmfSender", "DTMF '" + tones + "' duration " + duration + " ms, gap " + interToneGap + " ms");
        return true;
    }
}
