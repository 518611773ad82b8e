// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** A collision context for one entity (or none). */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    @Override public boolean isDescending() { return entity != null && entity.isShiftKeyDown(); }
}
