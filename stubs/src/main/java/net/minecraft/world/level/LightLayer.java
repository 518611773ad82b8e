// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

/** Sky light and block light. */
public enum LightLayer { SKY, BLOCK }
