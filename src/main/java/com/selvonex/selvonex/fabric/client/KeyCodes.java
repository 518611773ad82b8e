/*
 * Holds GLFW key and action codes as plain ints so keyboard checks can compare against them. The
 * private constructor prevents instantiation.
 */
package com.selvonex.selvonex.fabric.client;

/** Key code constants used by keyboard checks. */
public final class KeyCodes {
    public static final int GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_X = 88;
    public static final int GLFW_KEY_C = 67;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_PRESS = 1;

    private KeyCodes() {
    }
}
