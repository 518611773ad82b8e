// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import java.util.Arrays;

/** A fixed array of bytes. */
public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag other && Arrays.equals(data, other.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
