/*
 * Rewrites an SDP string in place through chained calls: each call replaces mSdp and returns this,
 * and build returns the current text. setCodecParameters narrows the audio section to payload
 * types 111 and 126 and edits parameters on the first qualifying fmtp line for 111.
 * formatForIswitch downgrades the transport profile, strips ssrc, extmap, msid and group lines,
 * then forces stereo and sprop-stereo to 0. setAudioEnabled swaps the sendrecv and inactive
 * attributes.
 */
package com.mitador.spectre.calling.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SdpEditor {
    public static final String SPROP_STEREO_PARAM = "sprop-stereo";
    public static final String STEREO_PARAM = "stereo";
    public static final String USE_DTX_PARAM = "usedtx";
    public static final String BITRATE_PARAM = "maxaveragebitrate";
    private String mSdp;
    private Context mContext;

    public SdpEditor(Context context, String sdp) {
        mContext = context;
        mSdp = sdp;
    }

    public String build() {
        return mSdp;
    }

    public SdpEditor setCodecParameters(Map<String, String> parameters) {
        return setCodecParameters("opus", parameters);
    }

    /**
     * The codec argument appears only in the not-found log message; payload type 111 is hard-coded
     * throughout.
     */
    private SdpEditor setCodecParameters(String codec, Map<String, String> parameters) {
        List<String> sdpLines;
        sdpLines = new ArrayList<>(Arrays.asList(mSdp.split("\r\n")));

        for (ListIterator<String> lineIter = sdpLines.listIterator(); lineIter.hasNext(); ) {
            String line = lineIter.next();
            // Keeps the port but replaces the profile and payload list; for example "m=audio 9
            // UDP/TLS/RTP/SAVPF 111 103 9" becomes "m=audio 9 RTP/SAVPF 111 126". A non-numeric
            // port ends the method early and leaves mSdp unchanged.
            if (line.startsWith("m=audio ")) {
                String[] mediaPorts = line.split(" ");
                if (1 < mediaPorts.length) {
                    try {
                        int port = Integer.parseInt(mediaPorts[1]);
                        String newLine = "m=audio " + port + " RTP/SAVPF 111 126";
                        lineIter.set(newLine);
                    } catch (NumberFormatException e) {
                        Timber.w(e, "unable to parse audio line for sdp:\n%s", mSdp);
                        return this;
                    }
                }
            } else if (line.startsWith("a=rtpmap:")) {
                // Drops rtpmap and fmtp lines for every payload other than 111 and 126, and
                // rtcp-fb lines for every payload but 111, so the attributes match the rewritten
                // m= line.
                if (!(line.startsWith("a=rtpmap:111") || line.startsWith("a=rtpmap:126"))) {
                    lineIter.remove();
                }
            } else if (line.startsWith("a=fmtp:")) {
                if (!(line.startsWith("a=fmtp:111") || line.startsWith("a=fmtp:126"))) {
                    lineIter.remove();
                }
            } else if (line.startsWith("a=rtcp-fb:")) {
                if (!line.startsWith("a=rtcp-fb:111")) {
                    lineIter.remove();
                }
            }
        }

        boolean found = false;
        // Only the first fmtp line for 111 that already carries a key=digits parameter is edited;
        // the optional carriage return lets lines that still end in one match.
        String regex = "^a=fmtp:111" + " \\w+=\\d+.*[\r]?$";
        Pattern p = Pattern.compile(regex);
        ListIterator<String> it = sdpLines.listIterator();
        while (it.hasNext()) {
            String s = it.next();
            Matcher m = p.matcher(s);
            if (m.matches()) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    // Matches the key when it follows a space or semicolon, together with its
                    // value up to the next semicolon. With stereo=0, "a=fmtp:111
                    // minptime=10;stereo=1" becomes "a=fmtp:111 minptime=10;stereo=0", while
                    // "a=fmtp:111 minptime=10" gains ";stereo=0" at the end.
                    Pattern codecParam = Pattern.compile("([ ;]" + parameter.getKey() + "=)[^;]*");
                    String parameterValue = "$1" + parameter.getValue();
                    if (codecParam.matcher(s).find()) {
                        s = codecParam.matcher(s).replaceFirst(parameterValue);
                    } else {
                        s = s + ";" + parameter.getKey() + "=" + parameter.getValue();
                    }
                    it.set(s);
                }
                found = true;
                break;
            }
        }

        if (!found) {
            Timber.d("could not find fmtp line for codec %s", codec);
        }

        // Rejoins the lines with CRLF after every line, so the result always ends in a line break.
        StringBuilder builder = new StringBuilder();
        for (String line : sdpLines) {
            builder.append(line).append("\r\n");
        }
        mSdp = builder.toString();

        return this;
    }

    public SdpEditor formatForIswitch() {
        String fixedSDP = mSdp.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");

        final String[] lines = fixedSDP.split(System.getProperty("line.separator"));
        final StringBuilder lineBuilder = new StringBuilder(fixedSDP.length());
        for (String line : lines) {
            // Strip ssrc, extmap, msid and group attributes.
            if (line.startsWith("a=ssrc:") || line.startsWith("a=extmap:") ||
                    line.startsWith("a=msid") || line.startsWith("a=group:")) {
                continue;
            }
            lineBuilder.append(line).append("\n");
        }
        mSdp = lineBuilder.toString();
        Map<String, String> parameters = new HashMap<>();
        parameters.put(STEREO_PARAM, "0");
        parameters.put(SPROP_STEREO_PARAM, "0");
        setCodecParameters(parameters);
        return this;
    }

    /**
     * Replaces every occurrence, so all media sections change together. Afterwards an error is
     * logged if the target attribute is absent, for example when disabling an SDP that had no
     * a=sendrecv line.
     */
    public SdpEditor setAudioEnabled(boolean enable) {
        String toReplace = "a=sendrecv";
        String replacement = "a=inactive";
        if (enable) {
            mSdp = mSdp.replace(replacement, toReplace);
        } else {
            mSdp = mSdp.replace(toReplace, replacement);
            toReplace = replacement;
        }
        if (!mSdp.contains(toReplace)) {
            Timber.e("unable to set audio to %s in %s", toReplace, mSdp);
        }
        return this;
    }
}
