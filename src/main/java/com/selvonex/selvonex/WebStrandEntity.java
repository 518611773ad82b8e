/*
 * A silk strand entity that holds its owner, an anchor point and a zip flag in synced entity data,
 * so clients receive the values. It does not collide or fall, cannot be damaged, picked or
 * attacked, and is always drawn whatever its distance or culling. On the server, each tick
 * discards the strand once it has no owner or is older than the configured tick limit. Save and
 * load keep the same values under one nested selvonex compound.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The visual silk strand attached to an anchor position.
 */
public class WebStrandEntity extends Entity {

    /**
     * Empty until setOwner is called; an empty owner makes the next server tick discard the
     * strand.
     */
    private static final EntityDataAccessor<java.util.Optional<java.util.UUID>> OWNER_UUID =
        SynchedEntityData.defineId(WebStrandEntity.class, FabricEntityData.OPTIONAL_UUID);
    /**
     * The anchor is synced as three floats, so far coordinates lose precision compared with the
     * doubles passed in.
     */
    private static final EntityDataAccessor<Float> ANCHOR_X =
        SynchedEntityData.defineId(WebStrandEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANCHOR_Y =
        SynchedEntityData.defineId(WebStrandEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANCHOR_Z =
        SynchedEntityData.defineId(WebStrandEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> IS_ZIP =
        SynchedEntityData.defineId(WebStrandEntity.class, EntityDataSerializers.BOOLEAN);

    public WebStrandEntity(EntityType<? extends WebStrandEntity> type, Level level) {
        super(type, level);
        // Strands should not collide with anything and not fall
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwner(Player player) {
        this.entityData.set(OWNER_UUID, java.util.Optional.of(player.getUUID()));
    }

    public java.util.Optional<java.util.UUID> getOwnerUUID() {
        return this.entityData.get(OWNER_UUID);
    }

    /**
     * Besides storing the anchor, this moves the entity onto it, so the entity position and the
     * anchor start out equal.
     */
    public void setAnchorPos(Vec3 pos) {
        this.entityData.set(ANCHOR_X, (float) pos.x);
        this.entityData.set(ANCHOR_Y, (float) pos.y);
        this.entityData.set(ANCHOR_Z, (float) pos.z);
        this.setPos(pos.x, pos.y, pos.z);
    }

    /**
     * Builds a new Vec3 from the synced floats on each call, so the result carries float
     * precision.
     */
    public Vec3 getAnchorPos() {
        return new Vec3(entityData.get(ANCHOR_X), entityData.get(ANCHOR_Y), entityData.get(ANCHOR_Z));
    }

    public void setIsZip(boolean zip) {
        this.entityData.set(IS_ZIP, zip);
    }

    public boolean isZip() {
        return this.entityData.get(IS_ZIP);
    }

    /**
     * Always returns false, so no damage source affects the strand.
     */
    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource adapter, float v) { return false; }

    @Override
    public void tick() {
        super.tick();
        // Strands without an owner, or past their configured lifetime, are removed
        if (!this.level().isClientSide()) {
            // setOwner must run before the first server tick, or the strand is discarded at once;
            // tickCount is compared strictly against the setting read from PowerSettings on each
            // tick.
            if (this.getOwnerUUID().isEmpty() || this.tickCount > PowerSettings.i("spider.general.tick_isEmpty")) {
                this.discard();
            }
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Returns true at any squared distance, so view range never hides the strand.
        return true;
    }

    // Huge culling box so frustum culling never hides the strand.
    private static final net.minecraft.world.phys.AABB CULLING_BOX = new net.minecraft.world.phys.AABB(
        -1_000_000, -1_000_000, -1_000_000,
        1_000_000, 1_000_000, 1_000_000
    );

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        return CULLING_BOX;
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults give no owner, an anchor at the origin and zip off until the setters run.
        builder.define(OWNER_UUID, java.util.Optional.empty());
        builder.define(ANCHOR_X, 0f);
        builder.define(ANCHOR_Y, 0f);
        builder.define(ANCHOR_Z, 0f);
        builder.define(IS_ZIP, false);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing selvonex compound reads as an empty tag, so every value below falls back to
        // its default.
        CompoundTag tag = input.read("selvonex", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        // Owner is set only when present; otherwise the synced value stays empty, and the first
        // server tick discards the loaded strand.
        if (tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).isPresent()) this.entityData.set(OWNER_UUID, java.util.Optional.of(tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElseThrow()));
        // Missing anchor keys read as 0 and a missing IsZip reads as false.
        this.entityData.set(ANCHOR_X, tag.getFloatOr("AnchorX", 0f));
        this.entityData.set(ANCHOR_Y, tag.getFloatOr("AnchorY", 0f));
        this.entityData.set(ANCHOR_Z, tag.getFloatOr("AnchorZ", 0f));
        this.entityData.set(IS_ZIP, tag.getBooleanOr("IsZip", false));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Everything is nested under one selvonex compound. Key names must match
        // readAdditionalSaveData.
        CompoundTag tag = new CompoundTag();
        // An absent owner writes no Owner key, which loading treats as no owner.
        if (this.getOwnerUUID().isPresent()) tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, this.getOwnerUUID().get());
        tag.putFloat("AnchorX", entityData.get(ANCHOR_X));
        tag.putFloat("AnchorY", entityData.get(ANCHOR_Y));
        tag.putFloat("AnchorZ", entityData.get(ANCHOR_Z));
        tag.putBoolean("IsZip", entityData.get(IS_ZIP));
        // Stored under the same selvonex key that readAdditionalSaveData reads.
        output.store("selvonex", CompoundTag.CODEC, tag);
    }
}
