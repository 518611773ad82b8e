// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.UUID;

/** Conversions between tags and common game values. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** Writes a block state as its block's id under "Name". */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        tag.putString("Name", String.valueOf(id));
        return tag;
    }

    /** Reads a block state written by writeBlockState; an unknown or missing name reads as air. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Identifier id = tag.getString("Name").map(Identifier::tryParse).orElse(null);
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) block = blocks.getValue(Identifier.withDefaultNamespace("air"));
        return block.defaultBlockState();
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) throw new IllegalArgumentException("Expected a UUID tag, got " + tag);
        int[] a = array.getAsArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
