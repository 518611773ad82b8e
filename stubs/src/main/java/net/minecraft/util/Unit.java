// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

/** The single value of a type that carries no data. */
public enum Unit {
    INSTANCE;

    public static final com.mojang.serialization.Codec<Unit> CODEC = com.mojang.serialization.Codec.unit(INSTANCE);
}
