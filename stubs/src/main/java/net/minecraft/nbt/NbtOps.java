// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tags as a data format. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }

    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }

    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }

    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }

    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }

    /**
     * Always builds a ListTag; the game's NbtOps instead stores a list made only of bytes, only of
     * ints or only of longs as a byte, int or long array tag.
     */
    @Override public Tag createList(List<Tag> values) { return new ListTag(values); }

    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + input);
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error("Not a number: " + input);
    }

    @Override public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> out = new ArrayList<>();
        if (input instanceof ListTag list) out.addAll(list);
        else if (input instanceof IntArrayTag a) for (int v : a.getAsArray()) out.add(IntTag.valueOf(v));
        else if (input instanceof LongArrayTag a) for (long v : a.getAsArray()) out.add(LongTag.valueOf(v));
        else if (input instanceof ByteArrayTag a) for (byte v : a.getAsArray()) out.add(ByteTag.valueOf(v));
        else return DataResult.error("Not a list: " + input);
        return DataResult.success(out);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error("Not a compound: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        compound.forEach(out::put);
        return DataResult.success(out);
    }

    @Override public String toString() { return "NBT"; }
}
