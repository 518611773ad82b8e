// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
