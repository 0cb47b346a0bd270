package com.mitador.spectre.logging;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitador.spectre.companion.BuildConfig;
import com.mitador.spectre.util.RelayConfig;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Timber tree that sends messages at or above the given priority to Crashlytics as breadcrumbs,
 * and also records ERROR and ASSERT as non-fatal exceptions.
 */
public class CrashlyticsErrorReportingTree extends Timber.Tree {

    private final static String TAG = "CrashlyticsErrorReportingTree";

    private int mLowestLogPriority;
    /**
     * Number of top frames dropped from a Throwable built here, so the recorded trace starts at
     * the caller of Timber instead of inside Timber or this class.
     */
    private final static int CALL_STACK_INDEX = 6;

    // to attach metadata to current session
    private String mUserIdentifier;

    public CrashlyticsErrorReportingTree(Context context, int lowestLogPriority) {
        mLowestLogPriority = lowestLogPriority;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= mLowestLogPriority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A null tag becomes empty, so the breadcrumb reads "INFO/: msg" rather than "INFO/null:
        // msg".
        if (tag == null) tag = "";

        try {
            // User id and custom keys are pushed at most once per value, on the next logged
            // message, because the field is cleared right after.
            if (mUserIdentifier != null) {
                FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();

                crashlyticsInstance.setUserId(mUserIdentifier);
                crashlyticsInstance.setCustomKey("environment", RelayConfig.env("ENV"));
                crashlyticsInstance.setCustomKey("git", BuildConfig.GIT_HASH);

                mUserIdentifier = null;
            }

            // Below ERROR only a breadcrumb is written; ERROR and ASSERT also record an exception.
            if (priority < Log.ERROR) {
                logMessage(priority, tag, message);
            } else {
                logError(priority, tag, message, t);
            }
        } catch (IllegalStateException e) {
            // just ignore. If Crashlytics is unable to record stuff, `logError` already
            // makes a log message for it.
        }
    }

    private void logError(int priority, String tag, String message, Throwable t)
            throws IllegalStateException {
        try {
            // log the message so we see it in the breadcrumbs
            logMessage(priority, tag, message);

            // With no throwable, one is built here so Crashlytics still gets a trace; if the stack
            // is not deeper than CALL_STACK_INDEX only the breadcrumb is kept.
            if (t == null) {
                Throwable throwable = new Throwable(message);
                StackTraceElement[] exceptionTrace = throwable.getStackTrace();

                // have to adjust the stack trace, when we're not logging a throwable:
                // - throwable is constructed at the call-site of Timber, so the top elements of the stack trace are from Timber's own functions (error, wtf, etc.)
                // - we also need to remove the top element because that is where the error was created
                if(exceptionTrace.length > CALL_STACK_INDEX) {
                    throwable.setStackTrace(Arrays.copyOfRange(exceptionTrace, CALL_STACK_INDEX, exceptionTrace.length));

                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }
            } else {
                // if there was a throwable, we expect that there was a real error, so just record
                // that error and ignore the last messages stack trace
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        } catch (IllegalStateException e) {
            // Crashlytics not ready: fall back to logcat so the exception does not reach the
            // caller.
            Log.e(TAG, "Crashlytics is not ready for error: " + message, t);
        }
    }

    private void logMessage(int priority, String tag, String message) throws IllegalStateException {
        // A null message adds no breadcrumb at all.
        if (message != null) {
            String formattedMessage;

            switch (priority) {
                case Log.INFO:
                    formattedMessage = "INFO/";
                    break;

                case Log.WARN:
                    formattedMessage = "WARN/";
                    break;

                case Log.ERROR:
                    formattedMessage = "ERROR/";
                    break;

                case Log.ASSERT:
                    formattedMessage = "ASSERT/";
                    break;

                case Log.VERBOSE:
                    formattedMessage = "VERBOSE/";
                    break;

                case Log.DEBUG:
                default:
                    formattedMessage = "DEBUG/";
                    break;
            }

            // For example, WARN with tag "Net" and message "timeout" gives "WARN/Net: timeout";
            // unknown priorities fall into DEBUG.
            formattedMessage += tag + ": " + message;

            FirebaseCrashlytics.getInstance().log(formattedMessage);
        }
    }
}
