// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a collision shape is asked for. */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return entity == null ? empty() : new EntityCollisionContext(entity); }

    boolean isDescending();
}
