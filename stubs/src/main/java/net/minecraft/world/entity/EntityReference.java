// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A reference to an entity by UUID, keeping the entity itself while it is known. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <T extends Entity> EntityReference<T> of(T entity) { return new EntityReference<>(entity); }

    public UUID getUUID() { return uuid; }

    public boolean matches(Entity other) { return other != null && uuid.equals(other.getUUID()); }

    /** The entity, looked up by UUID in the level when it is not held or was removed. */
    public T getEntity(Level level, Class<? extends T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        if (level instanceof ServerLevel server) {
            Entity found = server.getEntity(uuid);
            if (type.isInstance(found)) {
                entity = type.cast(found);
                return entity;
            }
        }
        return null;
    }
}
