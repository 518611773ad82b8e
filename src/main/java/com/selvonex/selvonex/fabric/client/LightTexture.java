/*
 * Packs and unpacks block and sky light levels in the packed-int light form.
 */
package com.selvonex.selvonex.fabric.client;

import net.minecraft.util.LightCoordsUtil;

/** Packed light helpers. */
public final class LightTexture {
    /**
     * Block 15 and sky 15 give 15<<4 plus 15<<20, which is 240 + 15728640 = 15728880.
     */
    public static final int FULL_BRIGHT = 15728880;

    public static int pack(int block, int sky) {
        return LightCoordsUtil.pack(block, sky);
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }
}
