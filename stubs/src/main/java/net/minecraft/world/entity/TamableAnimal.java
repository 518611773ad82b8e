// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** An animal a player can tame; it remembers its owner. */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private EntityReference<LivingEntity> owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    @Override
    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public UUID getOwnerUUID() { return owner == null ? null : owner.getUUID(); }

    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : new EntityReference<>(owner);
        // Both owner setters here also set tame to whether an owner was given, while in Minecraft
        // they change only the owner.
        this.tame = owner != null;
    }

    public void setOwnerReference(EntityReference<LivingEntity> owner) {
        this.owner = owner;
        this.tame = owner != null;
    }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame) { this.tame = tame; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { this.orderedToSit = sit; }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.matches(entity); }
}
