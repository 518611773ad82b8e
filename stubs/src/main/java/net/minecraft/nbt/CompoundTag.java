// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/** A map from names to tags. Keys keep insertion order. */
public final class CompoundTag implements Tag {
    /** Any format's map value converted to a compound tag and back. */
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Encoder<CompoundTag>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }
    }, new Codec.Decoder<CompoundTag>() {
        @Override public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(compound)
                    : DataResult.error("Not a compound tag: " + tag);
        }
    });

    private final Map<String, Tag> tags;

    /**
     * Backed by a LinkedHashMap where the game uses a plain hash map, so iteration, copy and
     * toString here follow insertion order, which game code cannot rely on.
     */
    public CompoundTag() { this.tags = new LinkedHashMap<>(); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Set<String> keySet() { return Collections.unmodifiableSet(tags.keySet()); }

    public Set<Map.Entry<String, Tag>> entrySet() { return Collections.unmodifiableSet(tags.entrySet()); }

    public void forEach(BiConsumer<String, Tag> action) { tags.forEach(action); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Tag get(String key) { return tags.get(key); }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void remove(String key) { tags.remove(key); }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }

    private Optional<Tag> tag(String key) { return Optional.ofNullable(tags.get(key)); }

    public Optional<Byte> getByte(String key) { return tag(key).flatMap(Tag::asNumber).map(Number::byteValue); }

    public Optional<Short> getShort(String key) { return tag(key).flatMap(Tag::asNumber).map(Number::shortValue); }

    public Optional<Integer> getInt(String key) { return tag(key).flatMap(Tag::asInt); }

    public Optional<Long> getLong(String key) { return tag(key).flatMap(Tag::asLong); }

    public Optional<Float> getFloat(String key) { return tag(key).flatMap(Tag::asFloat); }

    public Optional<Double> getDouble(String key) { return tag(key).flatMap(Tag::asDouble); }

    public Optional<Boolean> getBoolean(String key) { return tag(key).flatMap(Tag::asBoolean); }

    public Optional<String> getString(String key) { return tag(key).flatMap(Tag::asString); }

    public Optional<CompoundTag> getCompound(String key) { return tag(key).flatMap(Tag::asCompound); }

    public Optional<ListTag> getList(String key) { return tag(key).flatMap(Tag::asList); }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) { return getByte(key).orElse(fallback); }

    public short getShortOr(String key, short fallback) { return getShort(key).orElse(fallback); }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }

    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }

    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }

    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }

    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /** Reads a key with a codec; empty when absent or not parseable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        // On a parse error this gives empty and drops any partial result, whereas the game logs
        // the error and keeps whatever partial result the codec produced.
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    /** Writes a value under a key with a codec; nothing is written when it cannot be encoded. */
    public <T> void store(String key, Codec<T> codec, T value) {
        // An encode failure writes nothing and reports nothing, whereas the game's store throws.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(tag -> tags.put(key, tag));
    }

    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    /** Reads a UUID stored as four ints. */
    public Optional<UUID> readUUID(String key) {
        return getIntArray(key).filter(a -> a.length == 4)
                .map(a -> new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
    }

    /** Deep merge: compounds merge key by key, anything else is replaced by a copy. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag mine = tags.get(e.getKey());
            if (e.getValue() instanceof CompoundTag theirs && mine instanceof CompoundTag own) own.merge(theirs);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            // Keys are written bare, while the game quotes keys that hold characters such as
            // spaces, so text built here may not parse back in the game.
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
