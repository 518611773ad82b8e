/*
 * Holds one global client-side flag in a static field behind a setter and getter.
 */
package com.selvonex.selvonex;

public class ClientRealityState {
    private static boolean reverseActive = false;

    public static void setReverseActive(boolean active) { reverseActive = active; }
    public static boolean isReverseActive() { return reverseActive; }
}
