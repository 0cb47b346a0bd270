/*
 * Holds one boolean, fixed at construction and read back through isEnabled.
 */
package com.mitador.spectre.events;

public class HoldEvent {
    private boolean mEnabled;

    public HoldEvent(boolean enabled) {
        this.mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
