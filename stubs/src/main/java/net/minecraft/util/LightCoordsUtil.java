// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Packs block and sky light levels (0..15) into the int the renderer takes. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) { return (block & 0xF) << 4 | (sky & 0xF) << 20; }

    public static int block(int coords) { return coords >> 4 & 0xF; }

    public static int sky(int coords) { return coords >> 20 & 0xF; }

    /** The light at a position. The stand-in has no lighting engine, so everything is fully lit. */
    public static int getLightCoords(Level level, BlockPos pos) { return FULL_BRIGHT; }
}
