// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray cast result against an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this(entity, entity.position()); }
    public EntityHitResult(Entity entity, Vec3 location) { super(location); this.entity = entity; }

    public Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
