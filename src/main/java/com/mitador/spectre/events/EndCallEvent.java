/*
 * Wraps one CallEndReason, stored by the constructor without a null check and returned by
 * getReason.
 */
package com.mitador.spectre.events;

import com.mitador.spectre.calling.sdk.CallEndReason;

public class EndCallEvent {
    private CallEndReason reason;

    public EndCallEvent(CallEndReason reason) {
        this.reason = reason;
    }

    public CallEndReason getReason() {
        return reason;
    }
}
