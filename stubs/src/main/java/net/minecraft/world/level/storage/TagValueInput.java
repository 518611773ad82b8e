// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A ValueInput that reads from a compound tag. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueInput(ProblemReporter problems, DynamicOps<Tag> ops, CompoundTag tag) {
        this.problems = problems;
        this.ops = ops;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter problems, RegistryAccess registries, CompoundTag tag) {
        return new TagValueInput(problems, RegistryOps.create(NbtOps.INSTANCE, registries), tag);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        Optional<T> out = codec.parse(ops, value).result();
        if (out.isEmpty()) problems.forChild(key).report("Failed to decode value: " + value);
        return out;
    }
    @Override public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(problems.forChild(key), ops, c));
    }
    @Override public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(problems.forChild(key), ops, new CompoundTag()));
    }
    /**
     * These getters pass straight to the tag, so a stored value of the wrong type quietly gives
     * the fallback; the game's TagValueInput also reports such a mismatch to its problem reporter.
     */
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public int getShortOr(String key, short fallback) { return tag.getShortOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }
    @Override public Set<String> keySet() { return tag.keySet(); }
}
