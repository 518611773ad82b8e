// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

import java.util.function.Consumer;

/** Free-form tag data on an item stack. Immutable: changes go through copies. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    /** Wraps a copy of the tag. */
    public static CustomData of(CompoundTag tag) { return tag.isEmpty() ? EMPTY : new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public boolean contains(String key) { return tag.contains(key); }

    public CustomData update(Consumer<CompoundTag> change) {
        CompoundTag copy = tag.copy();
        change.accept(copy);
        return of(copy);
    }

    @Override public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}
