/*
 * A falling icicle that moves itself straight down each tick, stops at the first block it clips,
 * and on the server looks for living targets near it other than its owner. It detonates on a
 * target, a surface, a solid block or after a configured tick limit. Detonating damages, freezes
 * and slows every target found, sends nearby clients the barrage visual, plays a sound and removes
 * the icicle. The owner UUID is its only extra state and is kept in saved data.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class IcicleEntity extends Entity {
    /**
     * Null means no owner: every living entity can be hit, and the damage falls back to a freeze
     * source.
     */
    private UUID ownerId = null;

    public IcicleEntity(EntityType<? extends IcicleEntity> type, Level level) {
        super(type, level);
        // Movement is done by hand in tick, so engine physics are turned off.
        this.noPhysics = true;
    }

    public void setOwner(UUID ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 previous = position();
        // The fall distance per tick comes from settings, and no velocity is kept.
        Vec3 next = previous.add(0, -PowerSettings.d("frostfire.icicles.tick_getY"), 0);
        boolean surface = false;
        if (level() instanceof ServerLevel server) {
            // Only the server clips against blocks; a client just keeps moving down.
            BlockHitResult contact = server.clip(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            surface = contact.getType() != HitResult.Type.MISS;
            if (surface) next = contact.getLocation();
        }
        setPos(next.x, next.y, next.z);
        if (level() instanceof ServerLevel level) {
            BlockPos bpos = this.blockPosition();
            AABB hitBox = this.getBoundingBox().inflate(PowerSettings.d("frostfire.icicles.tick_hit_radius"), 1.0, PowerSettings.d("frostfire.icicles.tick_hit_radius_2"));
            // Excludes the owner and dead entities; the sweep below reuses the same filter.
            List<LivingEntity> hits = PowerSettings.entities("frostfire", ownerId, level, LivingEntity.class, hitBox, e -> (this.ownerId == null || !e.getUUID().equals(this.ownerId)) && e.isAlive());
            if (hits.isEmpty()) {
                // Sweep back along this tick's fall so fast icicles still find targets they passed through
                AABB swept = hitBox.expandTowards(previous.subtract(position()));
                List<LivingEntity> candidates = PowerSettings.entities("frostfire", ownerId, level, LivingEntity.class, swept, e -> (this.ownerId == null || !e.getUUID().equals(this.ownerId)) && e.isAlive());
                Vec3 end = position();
                Vec3 closest = null;
                // Starting from the full segment length and comparing with <= keeps the entry
                // point nearest the start of the fall, so the first target passed through wins.
                double distance = previous.distanceToSqr(end);
                for (LivingEntity candidate : candidates) {
                    AABB box = candidate.getBoundingBox().inflate(PowerSettings.d("frostfire.icicles.tick_hit_radius"), 1.0, PowerSettings.d("frostfire.icicles.tick_hit_radius_2"));
                    // A box that already holds the start point counts as a hit at distance 0.
                    Optional<Vec3> intersection = box.contains(previous) ? Optional.of(previous) : box.clip(previous, end);
                    if (intersection.isEmpty()) continue;
                    double candidateDistance = previous.distanceToSqr(intersection.get());
                    if (candidateDistance <= distance) {
                        distance = candidateDistance;
                        closest = intersection.get();
                    }
                }
                if (closest != null) {
                    setPos(closest.x, closest.y, closest.z);
                    // After snapping back to the entry point, the hit box moves by the same offset
                    // and grows by 0.001, so a target touched only at its edge still counts.
                    hitBox = hitBox.move(closest.subtract(end));
                    hits = PowerSettings.entities("frostfire", ownerId, level, LivingEntity.class, hitBox.inflate(0.001), e -> (this.ownerId == null || !e.getUUID().equals(this.ownerId)) && e.isAlive());
                }
            }
            // bpos was taken after the fall but before any snap-back. The icicle detonates on a
            // hit, a surface, a solid block there or after the configured tick limit, and is then
            // discarded at once.
            if (!hits.isEmpty() || surface || level.getBlockState(bpos).isSolid() || this.tickCount > PowerSettings.i("frostfire.icicles.tick_blocksMotion")) {
                detonate(level, hits, surface);
                this.discard();
            }
        }
    }

    private void detonate(ServerLevel level, List<LivingEntity> hits, boolean surface) {
        // If the owner is not a player in this level, the damage falls back to the freeze source.
        Player owner = ownerId != null ? level.getPlayerByUUID(ownerId) : null;
        DamageSource ds = owner != null ? level.damageSources().indirectMagic(this, owner) : level.damageSources().freeze();
        for (LivingEntity hit : hits) {
            FrostfireAbilityHandler.hurtWithAbility(hit, ds, PowerSettings.f("frostfire.icicles.detonate_damage"));
            // Frozen ticks are set past the freeze threshold by the configured amount, so the
            // target is fully frozen at once.
            hit.setTicksFrozen(hit.getTicksRequiredToFreeze() + PowerSettings.i("frostfire.icicles.detonate_freeze_duration"));
            PowerEffects.add(hit, "frostfire", new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("frostfire.icicles.detonate_movement_slowdown_duration"), PowerSettings.i("frostfire.icicles.detonate_movement_slowdown_amplifier"), false, true, true));
            if (hit instanceof ServerPlayer sp) sp.syncVelocity = true;
        }
        // Chooses the visual phase: 1 for contact, and 2 when the icicle timed out in open air.
        boolean visualContact = surface || !hits.isEmpty() || level.getBlockState(blockPosition()).isSolid();
        PacketDistributor.sendToPlayersNear(level, null, getX(), getY(), getZ(), PowerSettings.i("frostfire.icicles.detonate_getZ"), new IcicleBarrageVisualPacket(getUUID(), ownerId != null ? ownerId : new UUID(0, 0), position(), level.getGameTime(), visualContact ? 1 : 2));
        PowerAudio.sound("frostfire.icicles", 2, level, getX(), getY(), getZ(), 2.5f, 1.1f);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Renders at any distance.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = input.read("selvonex", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        // A missing owner leaves ownerId unchanged.
        if (tag.read("Owner", UUIDUtil.CODEC).isPresent()) ownerId = tag.read("Owner", UUIDUtil.CODEC).orElseThrow();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // With no owner, an empty tag is still stored.
        if (ownerId != null) tag.store("Owner", UUIDUtil.CODEC, ownerId);
        output.store("selvonex", CompoundTag.CODEC, tag);
    }
}
