// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;

/** A chunk column position (16x16 blocks). */
public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
    public static ChunkPos containing(Position p) { return containing(BlockPos.containing(p)); }
    public static ChunkPos containing(net.minecraft.world.phys.Vec3 v) { return containing(BlockPos.containing(v)); }
    public static long pack(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }

    public long pack() { return pack(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
