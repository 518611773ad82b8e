// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

/** Colour and alpha blend factors. */
public record BlendFunction(Factor sourceColor, Factor destColor, Factor sourceAlpha, Factor destAlpha) {
    public enum Factor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_COLOR }

    public static final BlendFunction TRANSLUCENT = new BlendFunction(Factor.SRC_ALPHA, Factor.ONE_MINUS_SRC_ALPHA, Factor.ONE, Factor.ONE_MINUS_SRC_ALPHA);
    public static final BlendFunction ADDITIVE = new BlendFunction(Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE);
    public static final BlendFunction LIGHTNING = new BlendFunction(Factor.SRC_ALPHA, Factor.ONE, Factor.SRC_ALPHA, Factor.ONE);
    public static final BlendFunction MULTIPLY = new BlendFunction(Factor.DST_COLOR, Factor.ZERO, Factor.ONE, Factor.ZERO);

    public BlendFunction(Factor source, Factor dest) {
        this(source, dest, source, dest);
    }
}
