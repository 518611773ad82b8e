// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where an entity goes when it changes place (possibly to another level). */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public TeleportTransition(ServerLevel newLevel, Vec3 position) { this(newLevel, position, Vec3.ZERO, 0.0F, 0.0F); }
}
