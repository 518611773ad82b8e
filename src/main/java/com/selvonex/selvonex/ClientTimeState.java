/*
 * Keeps a global frozen flag and a list of block positions in static fields; setters replace them
 * and reset clears both.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class ClientTimeState {
    private static boolean isFrozen = false;
    private static List<BlockPos> activeZones = new ArrayList<>();

    public static void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    public static boolean isFrozen() {
        return isFrozen;
    }

    public static void setActiveZones(List<BlockPos> zones) {
        // Copies the argument, so later edits to the caller's list leave the stored zones
        // unchanged.
        activeZones = new ArrayList<>(zones);
    }

    public static List<BlockPos> getActiveZones() {
        // Returns the stored list itself, not a copy, so callers see reset's clear.
        return activeZones;
    }

    public static void reset() {
        isFrozen = false;
        activeZones.clear();
    }
}
