// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput that writes into a compound tag. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueOutput(ProblemReporter problems, DynamicOps<Tag> ops, CompoundTag tag) {
        this.problems = problems;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithoutContext(ProblemReporter problems) {
        return new TagValueOutput(problems, NbtOps.INSTANCE, new CompoundTag());
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, RegistryAccess registries) {
        return new TagValueOutput(problems, RegistryOps.create(NbtOps.INSTANCE, registries), new CompoundTag());
    }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(ops, value).result().ifPresentOrElse(
                encoded -> tag.put(key, encoded),
                () -> problems.forChild(key).report("Failed to encode value: " + value));
    }
    @Override public <T> void storeNullable(String key, Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putByte(String key, byte value) { tag.putByte(key, value); }
    @Override public void putShort(String key, short value) { tag.putShort(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }
    @Override public void discard(String key) { tag.remove(key); }
    @Override public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(problems.forChild(key), ops, child);
    }
    @Override public boolean isEmpty() { return tag.isEmpty(); }

    /** The tag written so far. */
    public CompoundTag buildResult() { return tag; }
}
