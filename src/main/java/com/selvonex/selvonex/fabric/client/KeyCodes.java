package com.selvonex.selvonex.fabric.client;

/** Key code constants used by keyboard checks. */
public final class KeyCodes {
    /**
     * Constants only; the private constructor blocks instantiation.
     */
    public static final int GLFW_KEY_Z = 29;
    public static final int GLFW_KEY_X = 27;
    public static final int GLFW_KEY_C = 6;
    public static final int GLFW_KEY_V = 25;
    public static final int GLFW_KEY_O = 18;
    public static final int GLFW_PRESS = 1;

    private KeyCodes() {
    }
}
