// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

/** An entity with an owner. */
public interface OwnableEntity {
    LivingEntity getOwner();
}
