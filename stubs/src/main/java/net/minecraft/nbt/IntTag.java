// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }

    @Override public IntTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return String.valueOf(value); }
}
