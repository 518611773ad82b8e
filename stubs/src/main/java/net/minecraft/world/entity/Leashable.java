// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

/** An entity that can be tied to another with a lead. */
public interface Leashable {
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    void removeLeash();

    default boolean isLeashed() { return getLeashHolder() != null; }

    default boolean canBeLeashed() { return true; }
}
