/*
 * Empty holder type whose nested LoggingOut class has no fields or methods.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

public final class ClientPlayerNetworkEvent {
    public static final class LoggingOut {
    }
}
