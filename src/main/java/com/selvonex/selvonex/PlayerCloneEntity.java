/*
 * A pathfinding mob that stands in for a player: it carries an owner UUID and name in synced
 * entity data, fights hostile mobs and players other than its owner, and refuses to target or be
 * hurt by its owner or other clones. Each server tick first checks expiry against game time and
 * the overworld's PowerWorldData; an expired clone is forgotten there and discarded before the
 * normal tick runs. Once an owner is present, the first server tick registers the clone with
 * RealityAbilityHandler, and loading resets that flag so a reloaded clone registers again. Owner,
 * name and expiry are saved together under one "selvonex" compound.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class PlayerCloneEntity extends PathfinderMob {
    /**
     * Absolute game time at which the clone disappears; 0 means not yet assigned, and tick fills
     * it in.
     */
    private long expiresAt;
    /**
     * Not saved; readAdditionalSaveData resets it so registration happens again after a load.
     */
    private boolean registered;

    public long expiresAt() { return this.expiresAt; }
    public void expiresAt(long value) { this.expiresAt = value; }

    @Override
    public void tick() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // The setting is a lifetime in ticks added to the current game time, e.g. game time
            // 1000 plus 600 expires at 1600; a clone loaded with no saved expiry also gets a fresh
            // lifetime here.
            if (this.expiresAt == 0L) this.expiresAt = serverLevel.getGameTime() + PowerSettings.i("reality.clones.handle_vkey_getUUID");
            // The data is always read from the overworld, whatever dimension the clone is in, so
            // clone records are shared by all dimensions.
            PowerWorldData data = PowerWorldData.get(serverLevel.getServer().overworld());
            // Either a timeout or an expiry marked in the world data ends the clone, and the early
            // return skips super.tick for that tick.
            if (this.expiresAt <= serverLevel.getGameTime() || data.cloneExpired(this.getUUID())) {
                data.forgetClone(this.getUUID());
                this.discard();
                return;
            }
            // Registration waits for setOwner, so a clone spawned without an owner stays
            // unregistered until one is set.
            if (!this.registered && this.getOwnerUUID().isPresent()) {
                RealityAbilityHandler.registerClone(this, serverLevel);
                this.registered = true;
            }
        }
        // Runs on both sides; only the block above is limited to the server.
        super.tick();
    }
    
    /**
     * Synced entity data, so clients also see the owner; empty until setOwner is called.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = 
        SynchedEntityData.defineId(PlayerCloneEntity.class, FabricEntityData.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME = 
        SynchedEntityData.defineId(PlayerCloneEntity.class, EntityDataSerializers.STRING);
    
    /**
     * Base attributes come from the same setting keys as createAttributes, and health is then set
     * to the new maximum so the clone starts full.
     */
    public PlayerCloneEntity(EntityType<? extends PlayerCloneEntity> type, Level level) {
        super(type, level);
        this.setCustomNameVisible(true);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(PowerSettings.d("reality.clones.create_attributes_add"));
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PowerSettings.d("reality.clones.create_attributes_add_2"));
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(PowerSettings.d("reality.clones.create_attributes_add_3"));
        this.setHealth(this.getMaxHealth());
    }
    
    /**
     * Supplies the registered attribute defaults; armor is fixed at 2.0 while the rest are
     * configurable.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, PowerSettings.d("reality.clones.create_attributes_add"))
            .add(Attributes.MOVEMENT_SPEED, PowerSettings.d("reality.clones.create_attributes_add_2"))
            .add(Attributes.ATTACK_DAMAGE, PowerSettings.d("reality.clones.create_attributes_add_3"))
            .add(Attributes.ARMOR, 2.0);
    }
    
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, PowerSettings.d("reality.clones.register_goals_MeleeAttackGoal"), false));
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(PowerSettings.i("reality.clones.register_goals_addGoal"), new LookAtPlayerGoal(this, Player.class, PowerSettings.f("reality.clones.register_goals_LookAtPlayerGoal")));
        this.goalSelector.addGoal(PowerSettings.i("reality.clones.register_goals_addGoal_2"), new RandomLookAroundGoal(this));

        // Retaliation is refused against other clones and against the owner, so friendly hits
        // never make the clone turn on them.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                LivingEntity attacker = PlayerCloneEntity.this.getLastHurtByMob();
                if (attacker instanceof PlayerCloneEntity) return false;
                if (attacker instanceof Player p && p.getUUID().equals(PlayerCloneEntity.this.getOwnerUUID().orElse(null))) return false;
                return super.canUse();
            }
        });
        // Hostile mobs are targeted, except other clones.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
            (e, level) -> (e instanceof Enemy || e instanceof Monster) && !(e instanceof PlayerCloneEntity)));
        // Any player but the owner can be targeted; with no owner the UUID is null and no player
        // is excluded.
        this.targetSelector.addGoal(PowerSettings.i("reality.clones.register_goals_addGoal_3"), new NearestAttackableTargetGoal<>(this, Player.class, true,
            (p, level) -> !p.getUUID().equals(this.getOwnerUUID().orElse(null))));
    }
    

    @Override
    public boolean canAttack(LivingEntity target) {
        // The configured targeting rule is checked first, with the owner UUID, which may be null.
        if (!PowerSettings.target("reality", target, this.getOwnerUUID().orElse(null))) return false;
        if (target instanceof PlayerCloneEntity) return false;
        if (target instanceof Player player && target.getUUID().equals(this.getOwnerUUID().orElse(null))) return false;
        return super.canAttack(target);
    }
    
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // A null target still reaches super, so clearing always works; a refused target is ignored
        // and the current target stays.
        if (target != null && !PowerSettings.target("reality", target, this.getOwnerUUID().orElse(null))) return;
        if (target instanceof PlayerCloneEntity) return;
        if (target instanceof Player player && player.getUUID().equals(this.getOwnerUUID().orElse(null))) return;
        super.setTarget(target);
    }

    /**
     * Allied means the clone itself, a member of its team, any clone, or the owner; a null entity
     * is never allied.
     */
    public boolean isPowerAlliedTo(Entity entity) {
        if (this == entity) return true;
        if (entity != null && this.isAlliedTo(entity.getTeam())) return true;
        if (entity instanceof PlayerCloneEntity) return true;
        return entity instanceof Player player && entity.getUUID().equals(this.getOwnerUUID().orElse(null));
    }
    
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is refused when a clone is either the direct source or the credited attacker,
        // which covers clone projectiles too.
        Entity direct = source.getDirectEntity(), attacker = source.getEntity();
        if (direct instanceof PlayerCloneEntity || attacker instanceof PlayerCloneEntity) return false;
        if (attacker instanceof Player player && player.getUUID().equals(this.getOwnerUUID().orElse(null))) return false;
        return super.hurtServer(level, source, amount);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(OWNER_NAME, "");
    }
    
    public void setOwner(Player player) {
        // The name is stored as a plain string in synced data, so getName can show it on clients.
        this.entityData.set(OWNER_UUID, Optional.of(player.getUUID()));
        this.entityData.set(OWNER_NAME, player.getName().getString());
        this.setCustomName(player.getName());
    }
    
    public Optional<UUID> getOwnerUUID() {
        return this.entityData.get(OWNER_UUID);
    }
    
    public String getOwnerName() {
        return this.entityData.get(OWNER_NAME);
    }
    
    @Override
    public Component getName() {
        String name = getOwnerName();
        // An empty owner name falls back to the entity type's usual name.
        return name.isEmpty() ? super.getName() : Component.literal(name);
    }
    
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) { return SoundEvents.PLAYER_HURT; }
    
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
    
    @Override
    protected SoundEvent getSwimSound() { return SoundEvents.PLAYER_SWIM; }
    
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        // The owner UUID is left out when absent, and everything is nested under one
        // "selvonex" compound.
        this.getOwnerUUID().ifPresent(uuid -> tag.store("OwnerUUID", UUIDUtil.CODEC, uuid));
        // The name is written even when empty.
        tag.putString("OwnerName", this.getOwnerName());
        tag.putLong("ExpiresAt", this.expiresAt);
        output.store("selvonex", CompoundTag.CODEC, tag);
    }
    
    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // A missing compound reads as an empty tag, giving an expiry of 0 and leaving owner data
        // at its defaults.
        CompoundTag tag = input.read("selvonex", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        super.readAdditionalSaveData(input);
        this.expiresAt = tag.getLongOr("ExpiresAt", 0L);
        this.registered = false;
        if (tag.read("OwnerUUID", UUIDUtil.CODEC).isPresent()) {
            this.entityData.set(OWNER_UUID, Optional.of(tag.read("OwnerUUID", UUIDUtil.CODEC).orElseThrow()));
        }
        // The stored name replaces the current one only when the key is present.
        if (tag.contains("OwnerName")) {
            this.entityData.set(OWNER_NAME, tag.getStringOr("OwnerName", ""));
        }
    }
}
