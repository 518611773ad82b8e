// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

/** A Netty buffer with the game's value encodings (var-ints, UTF strings, UUIDs, block positions). */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static FriendlyByteBuf create() { return new FriendlyByteBuf(Unpooled.buffer()); }

    public ByteBuf source() { return buf; }

    // ---- variable-length integers (7 bits a byte, high bit = more) ----

    public static int getVarIntSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & (-1 << (i * 7))) == 0) return i;
        return 5;
    }

    public static void writeVarInt(ByteBuf out, int value) {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public static int readVarInt(ByteBuf in) {
        int result = 0;
        int shift = 0;
        byte b;
        do {
            // Stops after five bytes without reading a sixth, while the game reads the sixth byte
            // and then throws, so its reader index ends one byte further on.
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            b = in.readByte();
            result |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    public static void writeVarLong(ByteBuf out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf in) {
        long result = 0;
        int shift = 0;
        byte b;
        do {
            // Stops after ten bytes, while the game reads an eleventh byte before it throws.
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            b = in.readByte();
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(buf, value); return this; }
    public int readVarInt() { return readVarInt(buf); }
    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(buf, value); return this; }
    public long readVarLong() { return readVarLong(buf); }

    // ---- strings ----

    public static void writeUtf(ByteBuf out, String text, int maxLength) {
        if (text.length() > maxLength) {
            // Throws IllegalArgumentException here, where the game throws Netty's
            // EncoderException, so a catch for EncoderException will not see this failure.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf in, int maxLength) {
        int length = readVarInt(in);
        // Each failed check in this method throws IllegalArgumentException, where the game throws
        // Netty's DecoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + length);
        }
        if (length > in.readableBytes()) {
            throw new IllegalArgumentException("Not enough bytes in buffer, expected " + length + ", but got " + in.readableBytes());
        }
        String text = in.toString(in.readerIndex(), length, StandardCharsets.UTF_8);
        in.skipBytes(length);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) { writeUtf(buf, text, maxLength); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(buf, maxLength); }

    // ---- UUIDs, positions, arrays, enums ----

    public FriendlyByteBuf writeUUID(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        buf.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(buf.readLong()); }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() { return readByteArray(buf.readableBytes()); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // Throws IllegalArgumentException, where the game throws Netty's DecoderException.
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T value : values) writer.encode(this, value);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        List<T> list = new ArrayList<>(Math.min(size, 65536));
        for (int i = 0; i < size; i++) list.add(reader.decode(this));
        return list;
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) collection.add(reader.decode(this));
        return collection;
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.encode(this, v));
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
    }

    public <T> void writeNullable(T value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T readNullable(Function<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    // Covariant returns for the chained writes the mod uses.
    @Override public FriendlyByteBuf writeBoolean(boolean value) { buf.writeBoolean(value); return this; }
    @Override public FriendlyByteBuf writeByte(int value) { buf.writeByte(value); return this; }
    @Override public FriendlyByteBuf writeInt(int value) { buf.writeInt(value); return this; }
    @Override public FriendlyByteBuf writeLong(long value) { buf.writeLong(value); return this; }
    @Override public FriendlyByteBuf writeFloat(float value) { buf.writeFloat(value); return this; }
    @Override public FriendlyByteBuf writeDouble(double value) { buf.writeDouble(value); return this; }
}
