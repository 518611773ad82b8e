/*
 * Base class with a cancel flag that is false until setCanceled changes it.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
