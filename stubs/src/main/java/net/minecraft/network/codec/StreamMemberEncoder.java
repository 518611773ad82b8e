// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
