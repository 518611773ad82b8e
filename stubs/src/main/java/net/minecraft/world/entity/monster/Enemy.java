// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.monster;

/** Marks entities that are hostile to players. */
public interface Enemy {
}
