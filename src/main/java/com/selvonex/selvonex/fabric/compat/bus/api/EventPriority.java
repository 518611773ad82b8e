/*
 * Five priority constants, declared in order from highest to lowest.
 */
package com.selvonex.selvonex.fabric.compat.bus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
