// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
