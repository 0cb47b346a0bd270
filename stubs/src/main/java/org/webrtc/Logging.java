// Stand-in for WebRTC's Logging (the real one routes to the native engine's logger, which can't
// run on a JVM). Only the members the app calls: severities, trace levels, enableLogToDebugOutput, e.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_WARNING }

    public enum TraceLevel { TRACE_DEFAULT, TRACE_ALL }

    private static volatile Severity debugOutputSeverity;

    public static void enableLogToDebugOutput(Severity severity) {
        // The severity is only stored here, while WebRTC's turns on native logging at that
        // severity.
        debugOutputSeverity = severity;
    }

    public static void e(String tag, String message) {
        // Errors pass every severity threshold.
        Log.e(tag, message);
    }
}
