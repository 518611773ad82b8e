// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core;

/** Something with a double position. */
public interface Position {
    double x();
    double y();
    double z();
}
