/*
 * A web shot that flies, sticks to a creature or a block, and then acts as a trap until it decays.
 * All of its behaviour runs in the server branch of tick. While flying, each tick sweeps the
 * segment from the current to the next position, first against blocks and then against slightly
 * enlarged boxes of nearby living entities other than the owner. The nearest entity hit gets
 * trapped and slowed. Otherwise a block hit pins the web to that face, and cluster shots call
 * detonateCluster to snare everything around the impact. Once landed, the web either follows its
 * trapped entity or falls, rests and traps the first eligible creature that walks in. Synced data
 * carries the trapped id, flags, owner, times and face to clients, and a "selvonex" compound saves
 * the state.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public class SpiderWebEntity extends Entity {

    /**
     * Near-white dust at scale 1.2, shared by the flight trail, both kinds of impact burst and the
     * cluster ring.
     */
    private static final DustParticleOptions WEB_WHITE = new DustParticleOptions(new Vector3f(0.95f, 0.95f, 0.95f), 1.2f);
    /**
     * Spans plus and minus one million blocks on every axis; together with
     * shouldRenderAtSqrDistance returning true, this keeps the web from being skipped by distance
     * or view-box checks.
     */
    private static final AABB CULLING_BOX = new AABB(-1e6, -1e6, -1e6, 1e6, 1e6, 1e6);

    /**
     * Network id of the trapped entity, or -1 for none. Both hasTrappedEntity and visualTarget
     * read this, so they also work on the client, where trappedEntity stays null.
     */
    private static final EntityDataAccessor<Integer> TRAPPED_ENTITY_ID =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> IS_FLYING =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * When set, both landing branches in tick call detonateCluster instead of playing the plain
     * impact effects.
     */
    private static final EntityDataAccessor<Boolean> IS_CLUSTER =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The owner is left out of the flight hit test, the resting trigger and the cluster blast.
     */
    private static final EntityDataAccessor<java.util.Optional<java.util.UUID>> OWNER_UUID =
            SynchedEntityData.defineId(SpiderWebEntity.class, FabricEntityData.OPTIONAL_UUID);
    /** Game times of the shot and of the moment it stopped flying (-1 until then), and the face it sits on. */
    private static final EntityDataAccessor<Long> VISUAL_BORN =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> VISUAL_DEPLOYED =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.LONG);
    /**
     * Holds a Direction 3D data value, default UP, written from the block face hit during flight
     * or while falling.
     */
    private static final EntityDataAccessor<Integer> VISUAL_NORMAL =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.INT);

    /**
     * Counts server ticks only. It drives particle timing, the 160-tick flight cap and removal at
     * MAX_DURATION, and it is saved as "Age".
     */
    public int age = 0;
    public static final int MAX_DURATION = 20 * 12; // 12 seconds
    /**
     * Server-side reference that is never written to the save. A reloaded web therefore starts
     * with nothing trapped and runs the resting trap check again.
     */
    private net.minecraft.world.entity.LivingEntity trappedEntity = null;

    public SpiderWebEntity(EntityType<? extends SpiderWebEntity> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
        // Only the server stamps the birth time; a client copy keeps the default -1 here and
        // receives the server value through synced data.
        if (level instanceof net.minecraft.server.level.ServerLevel server) this.entityData.set(VISUAL_BORN, server.getGameTime());
    }

    public void setOwner(Player player) {
        this.entityData.set(OWNER_UUID, java.util.Optional.of(player.getUUID()));
    }

    public java.util.Optional<java.util.UUID> getOwnerUUID() {
        return this.entityData.get(OWNER_UUID);
    }

    /**
     * Passing true never clears VISUAL_DEPLOYED, so the deploy time is stamped at most once per
     * web.
     */
    public void setIsFlying(boolean flying) {
        this.entityData.set(IS_FLYING, flying);
        // The first stop on the server is when the web deploys.
        if (!flying && this.visualDeployed() < 0 && this.level() instanceof net.minecraft.server.level.ServerLevel level) {
            this.entityData.set(VISUAL_DEPLOYED, level.getGameTime());
        }
    }

    public boolean isFlying() {
        return this.entityData.get(IS_FLYING);
    }

    public void setIsCluster(boolean cluster) {
        this.entityData.set(IS_CLUSTER, cluster);
    }

    public boolean isCluster() {
        return this.entityData.get(IS_CLUSTER);
    }

    /**
     * Null only clears the field and leaves the synced id and the flight flag untouched. A
     * non-null target also ends flight, which stamps the deploy time the first time.
     */
    public void setTrappedEntity(net.minecraft.world.entity.LivingEntity entity) {
        this.trappedEntity = entity;
        if (entity != null) {
            this.entityData.set(TRAPPED_ENTITY_ID, entity.getId());
            this.setIsFlying(false);
        }
    }

    public boolean hasTrappedEntity() {
        return this.entityData.get(TRAPPED_ENTITY_ID) != -1;
    }

    public long visualBorn() {
        return this.entityData.get(VISUAL_BORN);
    }

    public long visualDeployed() {
        return this.entityData.get(VISUAL_DEPLOYED);
    }

    /** The trapped entity as this side knows it, or null. */
    public Entity visualTarget() {
        // Any negative id means none. getEntity can still return null when the entity is not
        // loaded on this side.
        int id = this.entityData.get(TRAPPED_ENTITY_ID);
        return id < 0 ? null : this.level().getEntity(id);
    }

    public Direction visualNormal() {
        return Direction.from3DDataValue(this.entityData.get(VISUAL_NORMAL));
    }

    @Override
    public void tick() {
        super.tick();

        // Client instances do nothing beyond super.tick; all movement, trapping and removal
        // happens here.
        if (this.level() instanceof net.minecraft.server.level.ServerLevel level) {
            this.age++;

            // 1. Flight / Precise Collision logic
            if (this.isFlying()) {
                net.minecraft.world.phys.Vec3 currentPos = this.position();
                net.minecraft.world.phys.Vec3 vel = this.getDeltaMovement();
                // nextPos is where one tick of the current velocity would carry the web, before
                // any collision.
                net.minecraft.world.phys.Vec3 nextPos = currentPos.add(vel);

                // Clip to nearest block
                net.minecraft.world.phys.HitResult blockHit = level.clip(new net.minecraft.world.level.ClipContext(
                        currentPos, nextPos, 
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, 
                        net.minecraft.world.level.ClipContext.Fluid.NONE, 
                        this));

                // Shortening the segment to the block hit means an entity behind a wall is never
                // tested against the part of the path past that wall.
                net.minecraft.world.phys.Vec3 endPoint = blockHit.getType() != net.minecraft.world.phys.HitResult.Type.MISS ? 
                        blockHit.getLocation() : nextPos;

                // Clip trajectory against expanded bounding boxes of nearby entities
                net.minecraft.world.phys.AABB searchBox = this.getBoundingBox().expandTowards(vel).inflate(0.8);
                net.minecraft.world.entity.LivingEntity hitTarget = null;
                double closestDist = Double.MAX_VALUE;

                java.util.UUID owner = this.getOwnerUUID().orElse(null);
                for (net.minecraft.world.entity.LivingEntity target : level.getEntitiesOfClass(
                        net.minecraft.world.entity.LivingEntity.class, searchBox,
                        e -> e.isAlive() && (owner == null || !e.getUUID().equals(owner)))) {

                    // The extra 0.35 on each side makes hits forgiving; for example, a box 0.6
                    // wide is tested as 1.3 wide.
                    net.minecraft.world.phys.AABB targetBox = target.getBoundingBox().inflate(0.35);
                    java.util.Optional<net.minecraft.world.phys.Vec3> intercept = targetBox.clip(currentPos, endPoint);
                    if (intercept.isPresent()) {
                        double d = currentPos.distanceToSqr(intercept.get());
                        // Each closer intercept also pulls endPoint in, so the nearest target
                        // along the path wins and becomes the impact point.
                        if (d < closestDist) {
                            closestDist = d;
                            hitTarget = target;
                            endPoint = intercept.get();
                        }
                    }
                }

                if (hitTarget != null) {
                    // Attach to the hit entity
                    this.setPos(hitTarget.getX(), hitTarget.getY(), hitTarget.getZ());
                    this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                    this.setIsFlying(false);
                    // setTrappedEntity calls setIsFlying(false) again, which changes nothing
                    // because the deploy time is already stamped.
                    this.setTrappedEntity(hitTarget);

                    // Apply web slow effects
                    hitTarget.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 200, 255, false, false, true));
                    hitTarget.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WEAKNESS, 200, 2, false, false, true));
                    hitTarget.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);

                    // Landing detonation if it was a cluster shot
                    if (this.isCluster()) {
                        // The blast centres on the intercept point on the enlarged box, not on the
                        // target's position where the web now sits.
                        detonateCluster(level, endPoint);
                    } else {
                        FX.burst(level, ParticleTypes.POOF, endPoint.x, endPoint.y + 0.5, endPoint.z, 35, 0.35);
                        FX.burst(level, WEB_WHITE, endPoint.x, endPoint.y + 0.5, endPoint.z, 16, 0.2);
                        FX.sound(level, endPoint.x, endPoint.y, endPoint.z, SoundEvents.HONEY_BLOCK_FALL, 2.0f, 0.8f);
                        FX.sound(level, endPoint.x, endPoint.y, endPoint.z, SoundEvents.WOOL_PLACE, 1.5f, 1.6f);
                    }
                    // Returning early skips the periodic silk refresh and the decay check until
                    // the next tick.
                    return;
                }

                // Entities are resolved first, so an entity in front of a wall wins over the wall
                // on the same tick.
                if (blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    // Impact block
                    if (blockHit instanceof net.minecraft.world.phys.BlockHitResult face) this.entityData.set(VISUAL_NORMAL, face.getDirection().get3DDataValue());
                    this.setPos(endPoint.x, endPoint.y, endPoint.z);
                    this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                    this.setIsFlying(false);

                    if (this.isCluster()) {
                        detonateCluster(level, endPoint);
                    } else {
                        FX.burst(level, ParticleTypes.POOF, endPoint.x, endPoint.y + 0.3, endPoint.z, 25, 0.3);
                        FX.burst(level, WEB_WHITE, endPoint.x, endPoint.y + 0.3, endPoint.z, 14, 0.2);
                        FX.sound(level, endPoint.x, endPoint.y, endPoint.z, SoundEvents.HONEY_BLOCK_PLACE, 1.8f, 1.2f);
                        FX.sound(level, endPoint.x, endPoint.y, endPoint.z, SoundEvents.WOOL_PLACE, 1.5f, 1.6f);
                    }
                    return;
                }

                // Keep advancing
                this.setPos(nextPos.x, nextPos.y, nextPos.z);
                // Each tick keeps 99% of the velocity and subtracts 0.05 from y; for example, (1,
                // 0, 0) becomes (0.99, -0.05, 0).
                this.setDeltaMovement(vel.scale(0.99).add(0.0, -0.05, 0.0)); // slight gravity
                // Marks the velocity change so the new motion is sent to clients.
                this.hasImpulse = true;

                // Motion trail particles
                FX.particles(level, ParticleTypes.POOF, nextPos.x, nextPos.y, nextPos.z, 2, 0.05, 0.05, 0.05, 0.01);
                FX.particles(level, WEB_WHITE, nextPos.x, nextPos.y, nextPos.z, 1, 0.0, 0.0, 0.0, 0.0);
                VolleyPresentation.silk(this, false, false);

                // Prevent flying forever
                if (this.age > 160) {
                    this.setIsFlying(false); // falls and lands
                }
                return;
            }

            // 2. Attached to entity
            if (this.trappedEntity != null) {
                if (!this.trappedEntity.isAlive()) {
                    this.trappedEntity = null;
                    // Clearing the synced id as well lets the next tick run the resting branch, so
                    // the same web can trap again.
                    this.entityData.set(TRAPPED_ENTITY_ID, -1);
                } else {
                    this.setPos(this.trappedEntity.getX(), this.trappedEntity.getY(), this.trappedEntity.getZ());
                    // Horizontal motion is zeroed and upward motion is clamped to zero while
                    // falling is kept. The victim can drop but cannot walk or jump.
                    this.trappedEntity.setDeltaMovement(0.0, Math.min(this.trappedEntity.getDeltaMovement().y, 0.0), 0.0); // prevent jumping
                    this.trappedEntity.hasImpulse = true;

                    // Sticky trap particles
                    if (this.age % 12 == 0) {
                        // Runs every 12th tick, at the victim's mid-height.
                        FX.particles(level, ParticleTypes.POOF, this.getX(), this.getY() + trappedEntity.getBbHeight() * 0.5, this.getZ(),
                                4, 0.3, 0.3, 0.3, 0.02);
                    }
                }
            } else {
                // 3. Resting on ground trap check
                boolean isTouchingSolid = level.getBlockCollisions(this, this.getBoundingBox().inflate(0.12)).iterator().hasNext();
                if (!isTouchingSolid) {
                    // Free fall adds 0.065 downward to the current motion each tick.
                    net.minecraft.world.phys.Vec3 fallMove = this.getDeltaMovement().add(0.0, -0.065, 0.0);
                    net.minecraft.world.phys.Vec3 from = this.position();
                    net.minecraft.world.phys.Vec3 to = from.add(fallMove);

                    net.minecraft.world.phys.HitResult fallHit = level.clip(new net.minecraft.world.level.ClipContext(
                            from, to,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE,
                            this));

                    // On landing, the web records the face, snaps to the hit point and stops; a
                    // later tick then sees solid contact and keeps it still.
                    if (fallHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        if (fallHit instanceof net.minecraft.world.phys.BlockHitResult face) this.entityData.set(VISUAL_NORMAL, face.getDirection().get3DDataValue());
                        this.setPos(fallHit.getLocation().x, fallHit.getLocation().y, fallHit.getLocation().z);
                        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                        FX.sound(level, this.getX(), this.getY(), this.getZ(), SoundEvents.HONEY_BLOCK_PLACE, 1.2f, 1.0f);
                    } else {
                        this.setPos(to.x, to.y, to.z);
                        // With no block in the way, the web takes the full step and keeps 98% of
                        // its motion.
                        this.setDeltaMovement(fallMove.scale(0.98));
                    }
                } else {
                    this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                }

                // Trigger check: living entity walks within bounding box of web
                net.minecraft.world.phys.AABB triggerBox = this.getBoundingBox().inflate(0.5);
                java.util.UUID owner = this.getOwnerUUID().orElse(null);
                java.util.List<net.minecraft.world.entity.LivingEntity> walkedIn = level.getEntitiesOfClass(
                        net.minecraft.world.entity.LivingEntity.class, triggerBox,
                        e -> e.isAlive() && (owner == null || !e.getUUID().equals(owner)) &&
                                !(e instanceof Player p && ModAttachments.get(p, ModAttachments.HAS_SPIDER_POWER.get())));

                if (!walkedIn.isEmpty()) {
                    // Only the first entity in the list is trapped; any others in the box are left
                    // alone this tick.
                    net.minecraft.world.entity.LivingEntity victim = walkedIn.get(0);
                    this.setTrappedEntity(victim);
                    // Effects last for the web's remaining life, with a floor of 40 ticks. At age
                    // 100 that is 240 - 100 = 140 ticks; at age 220, 20 is raised to 40.
                    int remaining = Math.max(40, MAX_DURATION - age);
                    victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, remaining, 255, false, false, true));
                    victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WEAKNESS, remaining, 2, false, false, true));

                    FX.sound(level, this.getX(), this.getY(), this.getZ(), SoundEvents.HONEY_BLOCK_FALL, 1.5f, 0.8f);
                    FX.burst(level, ParticleTypes.POOF, this.getX(), this.getY() + 0.5, this.getZ(), 20, 0.2);
                }
            }

            // A settled cluster keeps its snapshot fresh for the volley visuals.
            if (this.age % 5 == 0) VolleyPresentation.silk(this, false, false);

            // 4. Web decay over max lifetime
            if (this.age >= MAX_DURATION) {
                // At age 240, this final silk call passes true as its last argument, then the
                // burst and sound play and the entity is removed.
                VolleyPresentation.silk(this, false, true);
                FX.burst(level, ParticleTypes.POOF, this.getX(), this.getY() + 0.5, this.getZ(), 16, 0.2);
                FX.sound(level, this.getX(), this.getY(), this.getZ(), SoundEvents.WOOL_BREAK, 1.2f, 1.2f);
                this.discard();
            }
        }
    }

    /**
     * Covers a box 14 wide, 8 tall and 14 deep around the impact. Every living non-owner inside
     * gets the same 200-tick effects and a fresh web that stays pinned to it through the trapped
     * branch. The fresh webs get no owner and no cluster flag; their constructor stamps the birth
     * time, and setIsFlying(false) stamps the deploy time.
     */
    private void detonateCluster(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 center) {
        // Affect entities within 7 blocks horizontally and 4 blocks vertically of the impact point
        net.minecraft.world.phys.AABB blastBox = new net.minecraft.world.phys.AABB(
                center.x - 7.0, center.y - 4.0, center.z - 7.0,
                center.x + 7.0, center.y + 4.0, center.z + 7.0);

        java.util.UUID owner = this.getOwnerUUID().orElse(null);
        java.util.List<net.minecraft.world.entity.LivingEntity> targets = level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, blastBox,
                e -> e.isAlive() && (owner == null || !e.getUUID().equals(owner)));

        for (net.minecraft.world.entity.LivingEntity victim : targets) {
            // Apply effects directly
            victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOWNESS, 200, 255, false, false, true));
            victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS, 200, 2, false, false, true));
            victim.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);

            // Spawn a web entity trapping each victim
            SpiderWebEntity snare = new SpiderWebEntity(ModEntities.SPIDER_WEB.get(), level);
            snare.setPos(victim.getX(), victim.getY(), victim.getZ());
            snare.setIsFlying(false);
            snare.setTrappedEntity(victim);
            level.addFreshEntity(snare);
        }
        // Called after every snare has spawned, with the blast centre and the full victim list.
        VolleyPresentation.bloom(this, center, targets);

        // Burst effect
        FX.ring(level, WEB_WHITE, center.x, center.y + 0.2, center.z, 6.0, 64, 1.2, 0.1);
        FX.burst(level, ParticleTypes.POOF, center.x, center.y + 0.8, center.z, 50, 0.45);
        FX.sound(level, center.x, center.y, center.z, SoundEvents.HONEY_BLOCK_FALL, 2.5f, 0.8f);
        FX.sound(level, center.x, center.y, center.z, SoundEvents.WOOL_BREAK, 2.0f, 1.2f);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // Always true, so render distance never hides the web.
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return CULLING_BOX;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: id -1 for no trapped entity, -1 for both unset times, and the UP face.
        builder.define(TRAPPED_ENTITY_ID, -1);
        builder.define(IS_FLYING, false);
        builder.define(IS_CLUSTER, false);
        builder.define(OWNER_UUID, java.util.Optional.empty());
        builder.define(VISUAL_BORN, -1L);
        builder.define(VISUAL_DEPLOYED, -1L);
        builder.define(VISUAL_NORMAL, Direction.UP.get3DDataValue());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing compound becomes an empty tag, so each getter below falls back to the value
        // the entity already holds.
        CompoundTag tag = input.read("selvonex", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        this.age = tag.getIntOr("Age", this.age);
        // Deployed is read before IsFlying, so setIsFlying(false) sees the saved time and does not
        // restamp it with the load time.
        this.entityData.set(VISUAL_DEPLOYED, tag.getLongOr("Deployed", this.visualDeployed()));
        this.entityData.set(VISUAL_NORMAL, tag.getIntOr("Normal", this.entityData.get(VISUAL_NORMAL)));
        this.setIsFlying(tag.getBooleanOr("IsFlying", this.isFlying()));
        this.setIsCluster(tag.getBooleanOr("IsCluster", this.isCluster()));
        // Owner is only written when present; otherwise the current owner value is left unchanged.
        if (tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).isPresent()) {
            this.entityData.set(OWNER_UUID, java.util.Optional.of(tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElseThrow()));
        }
        // The shot is dated back by its age, so a loaded web does not replay its cast.
        if (this.level() instanceof net.minecraft.server.level.ServerLevel server) this.entityData.set(VISUAL_BORN, server.getGameTime() - this.age);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The trapped entity id and the birth time are not written; the birth time is rebuilt from
        // Age on load.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Age", this.age);
        tag.putBoolean("IsFlying", this.isFlying());
        tag.putBoolean("IsCluster", this.isCluster());
        tag.putLong("Deployed", this.visualDeployed());
        tag.putInt("Normal", this.entityData.get(VISUAL_NORMAL));
        this.getOwnerUUID().ifPresent(uuid -> tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, uuid));
        output.store("selvonex", CompoundTag.CODEC, tag);
    }
}
