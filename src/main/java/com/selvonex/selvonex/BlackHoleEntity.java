/*
 * Non-physical, invulnerable, unclickable entity that counts its own age, stores an optional
 * caster UUID, and on the server removes itself once age passes a configured limit. The server
 * copies age into the synced VISUAL_AGE only on even ages. Clients extrapolate from the last
 * received value by the ticks since it arrived, so rendering keeps moving between sparse syncs.
 * Age and caster persist under a "selvonex" compound tag.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BlackHoleEntity extends Entity {

    /**
     * Age as last synced to clients; set on every even server age and on load.
     */
    private static final EntityDataAccessor<Integer> VISUAL_AGE =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> CASTER =
            SynchedEntityData.defineId(BlackHoleEntity.class, FabricEntityData.OPTIONAL_UUID);

    /**
     * Tick counter advanced on both sides, but only the server's value is synced and saved; it is
     * public, so other code can read or set it.
     */
    public int age;
    /**
     * Client tickCount at the moment VISUAL_AGE last changed, used as the base for extrapolation.
     */
    private int ageSyncedAt;

    public void setCaster(UUID caster) {
        entityData.set(CASTER, Optional.of(caster));
    }
    public Optional<UUID> getCaster() {
        return entityData.get(CASTER);
    }
    public float getVisualAge(float partialTick) {
        // On the client this is the last synced age plus the ticks since that sync, capped at 2 to
        // match the every-second-tick sync. For example, synced 10, one tick later with
        // partialTick 0.5, gives 11.5, and a stall never goes past 12.
        return level().isClientSide()
                ? entityData.get(VISUAL_AGE) + Math.clamp(tickCount - ageSyncedAt + partialTick, 0f, 2f)
                : age + partialTick;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Noting when a new age arrives lets getVisualAge restart its extrapolation from zero.
        if (VISUAL_AGE.equals(accessor)) ageSyncedAt = tickCount;
    }

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override public boolean isInvulnerable() { return true; }
    @Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
    @Override
    public void tick() {
        super.tick();
        age++;
        // Syncing only on even ages halves the updates sent; the 2-tick cap in getVisualAge covers
        // the gap.
        if (!level().isClientSide() && age % 2 == 0) entityData.set(VISUAL_AGE, age);
        // Removal is decided only on the server.
        if (!level().isClientSide() && age > PowerSettings.i("reality.singularity.tick_isClientSide")) {
            this.discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Renders while the squared distance is below the product of two configured values.
        return distSqr < PowerSettings.d("reality.singularity.should_render_at_sqr_distance_shouldRenderAtSqrDistance")
                * PowerSettings.d("reality.singularity.should_render_at_sqr_distance_shouldRenderAtSqrDistance_2");
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VISUAL_AGE, 0);
        builder.define(CASTER, Optional.empty());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        CompoundTag ourData = input.read("selvonex", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        // The caster is set only when a UUID decodes; otherwise it stays at the empty default from
        // defineSynchedData.
        if (ourData.read("Caster", UUIDUtil.CODEC).isPresent())
            setCaster(ourData.read("Caster", UUIDUtil.CODEC).orElseThrow());
        if (ourData.contains("Age")) {
            // Loading also pushes the age into VISUAL_AGE, so clients start from the saved value
            // instead of 0.
            this.age = ourData.getIntOr("Age", 0); entityData.set(VISUAL_AGE, age);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag ourData = new CompoundTag();
        ourData.putInt("Age", age);
        // An empty caster writes no key, which readAdditionalSaveData treats as absent.
        getCaster().ifPresent(caster -> ourData.store("Caster", UUIDUtil.CODEC, caster));
        output.store("selvonex", CompoundTag.CODEC, ourData);
    }
}
