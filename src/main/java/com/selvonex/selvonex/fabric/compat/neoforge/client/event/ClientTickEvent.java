/*
 * Empty holder type whose nested Post class has no fields or methods.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

public final class ClientTickEvent {
    public static final class Post {
    }
}
