/*
 * Builds StreamCodec constants for primitive values and block positions over the port
 * FriendlyByteBuf, plus a factory that lifts an element codec into a length-prefixed list codec.
 */
package com.selvonex.selvonex.port;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

public final class ByteBufCodecs {
    /**
     * Each constant writes through a lambda on the port buffer and reads with a method reference
     * from the Minecraft base class, which the port class extends.
     */
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(
            (b, v) -> b.writeBoolean(v), net.minecraft.network.FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(
            (b, v) -> b.writeInt(v), net.minecraft.network.FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(
            (b, v) -> b.m_130130_(v), net.minecraft.network.FriendlyByteBuf::m_130242_);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(
            (b, v) -> b.writeFloat(v), net.minecraft.network.FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(
            (b, v) -> b.writeDouble(v), net.minecraft.network.FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, BlockPos> BLOCK_POS = StreamCodec.of(
            (b, v) -> b.m_130064_(v), net.minecraft.network.FriendlyByteBuf::m_130135_);

    /**
     * Returned as a Function so it chains through StreamCodec.apply, for example
     * INT.apply(ByteBufCodecs.list()) gives a codec for lists of integers.
     */
    public static <B extends FriendlyByteBuf, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list() {
        return codec -> StreamCodec.of((b, list) -> {
            // The count is written first so the decoder knows how many elements follow; a list of
            // three writes the count 3 and then three encoded values.
            b.m_130130_(list.size());
            for (T v : list) codec.encode(b, v);
        }, b -> {
            int size = b.m_130242_();
            // Checked before allocating, so a corrupt count such as 70000 or -1 fails with an
            // exception instead of sizing a huge list.
            if (size < 0 || size > 65536) throw new IllegalArgumentException("Invalid list size");
            List<T> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(b));
            return list;
        });
    }
}
