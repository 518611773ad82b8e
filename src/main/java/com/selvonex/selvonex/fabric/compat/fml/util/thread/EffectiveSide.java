/*
 * get builds a new Side on every call, and its isClient asks FabricEvents.isClientThread each
 * time, so no answer is cached.
 */
package com.selvonex.selvonex.fabric.compat.fml.util.thread;

import com.selvonex.selvonex.fabric.FabricEvents;

public final class EffectiveSide {
    public static Side get() {
        return new Side();
    }

    public static final class Side {
        public boolean isClient() {
            return FabricEvents.isClientThread();
        }
    }
}
