package com.mitador.spectre.calling.sdk;

/**
 * CallEndReason describes possible scenarios for call completion
 *
 */
public enum CallEndReason {
    /**
     * Offline: this state is sent if:
     *      1) user was not registered with the server at the moment of call initiation
     *      or
     *      2) server had closed the connection before user was able to get call state other than
     *      'offline'
     */
    OFFLINE("offline"),
    /**
     * Ended: call had been successfully ended by any of two participants.
     */
    ENDED("ended"),
    /**
     * Ignored: call was rejected by callee.
     */
    IGNORED("ignored"),
    /**
     * No answer: timeout is up and callee hadn't answered yet.
     */
    NO_ANSWER("no_answer"),
    /**
     * Failed: basically, internal error: API call failure, call initiation failure, etc.
     */
    FAILED("failed"),
    /**
     * Cancelled: call has been cancelled by caller.
     */
    CANCELLED("cancelled"),
    /**
     * Busy: call has been initiated, but callee was not available, as it served another call.
     */
    BUSY("busy"),
    /**
     * Not supported: call has been initiated, but callee's device doesn't support appropriate
     * SDP capabilities required to establish negotiation.
     */
    NOT_SUPPORTED("not_supported"),

    /**
     * DND: "Do not disturb" mode is activated. Call attempts are automatically rejected.
     */
    DND("dnd"),
    /**
     * Call emergency SOS
     */
    EMERGENCY_SOS("emergency_sos"),

    /**
     * Call ended due to idle watchdog timeout
     */
    WATCHDOG("watchdog");

    /**
     * Token as it appears on the wire. fromString compares against it ignoring case, so tokens
     * must stay distinct ignoring case.
     */
    private String reason;

    CallEndReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Returns the constant whose token equals text ignoring case: "No_Answer" gives NO_ANSWER.
     * Unknown text or null gives null rather than an exception, so callers must check the result.
     */
    public static CallEndReason fromString(String text) {
        for (CallEndReason callEndReason: CallEndReason.values()) {
            if (callEndReason.reason.equalsIgnoreCase(text)) {
                return callEndReason;
            }
        }
        return null;
    }
}
