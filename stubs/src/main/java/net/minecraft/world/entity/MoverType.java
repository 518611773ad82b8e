// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

/** What caused a call to Entity.move. */
public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
