// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes, mob effects, equipment and walking physics: each tick it
 * runs its effects, then moves by its input and motion with gravity and friction. Damage and
 * death on the server fire the loader's living-entity events (allow/after damage and death).
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    /** Ticks during which further damage only counts above the last amount taken. */
    public int damageCooldownTime;
    public float lastHurt;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    public boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    protected int noJumpDelay;
    private boolean dead;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private int useItemDuration;
    private int autoSpinAttackTicks;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(defaults);
        this.health = getMaxHealth();
        this.yBodyRot = this.yHeadRot = (float) (Math.random() * 360.0);
    }

    /** The attributes every living entity has, with their default values. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.SCALE);
    }

    // ---- attributes --------------------------------------------------------------------------

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    // ---- health and damage -------------------------------------------------------------------

    public float getHealth() { return health; }

    public void setHealth(float health) {
        // Raising health above zero also clears death and the dying pose in this stub; the game's
        // setHealth only stores the clamped value.
        this.health = Math.clamp(health, 0.0f, getMaxHealth());
        if (this.health > 0.0f && dead) {
            // Brought back (respawn in place): alive again.
            dead = false;
            deathTime = 0;
            if (getPose() == Pose.DYING) setPose(Pose.STANDING);
        }
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0f) setHealth(current + amount);
    }

    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0f, amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public boolean canBeCollidedWith(Entity other) { return false; }

    /** Sets the remaining damage cooldown (0 lets the next hit count in full). */
    public void setInvulnerableTime(int ticks) { this.damageCooldownTime = ticks; }

    public int getInvulnerableTime() { return damageCooldownTime; }

    public DamageSource getLastDamageSource() {
        if (level() != null && level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    /**
     * Applies damage on the server: invulnerability, the damage cooldown (only the part above
     * the last hit counts while it runs), fire resistance, armour and the resistance effect,
     * absorption, then health; death when health reaches zero.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || !isAlive()) return false;
        if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.LAVA)) {
            // Fire resistance blocks only these three damage types here; the game blocks every
            // type tagged as fire, such as hot floors and fireballs.
            if (hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        }
        if (amount < 0.0f) amount = 0.0f;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        boolean fullHit = true;
        float dealt = amount;
        // The cooldown applies to every damage type here; the game lets types tagged to bypass the
        // cooldown through in full.
        if (damageCooldownTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        float healthBefore = getHealth() + getAbsorptionAmount();
        actuallyHurt(level, source, dealt);
        float taken = Math.max(0.0f, healthBefore - getHealth() - getAbsorptionAmount());
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        if (fullHit) {
            Entity direct = source.getDirectEntity();
            // Only explosion damage skips knockback here; the game skips every type tagged as
            // dealing no knockback.
            if (direct != null && !source.is(DamageTypes.EXPLOSION)) {
                double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
                knockback(0.4, dx, dz);
            }
            needsSync = true;
        }
        if (isDeadOrDying() && !ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, dealt)) {
            // A listener kept the entity alive; it stays at (at least) a sliver of health.
            if (getHealth() <= 0.0f) setHealth(Math.min(1.0f, getMaxHealth()));
        }
        // The blocked flag is always false here; the game passes true when a shield stopped the
        // hit.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, dealt, taken, false);
        if (isDeadOrDying()) {
            die(source);
        } else if (fullHit) {
            SoundEvent sound = getHurtSound(source);
            if (sound != null) playSound(sound, 1.0f, 1.0f);
        }
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float absorbed = Math.min(absorption, amount);
        setAbsorptionAmount(absorption - absorbed);
        amount -= absorbed;
        if (amount != 0.0f) setHealth(getHealth() - amount);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) return amount;
        float armor = getArmorValue();
        // Armour toughness is ignored here: the game divides the damage by 2 plus a quarter of the
        // toughness, which equals this only at zero toughness.
        float reduction = Math.clamp(armor - amount / 2.0f, armor * 0.2f, 20.0f) / 25.0f;
        return amount * (1.0f - reduction);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) return amount;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null) {
            int level = resistance.getAmplifier() + 1;
            amount = Math.max(amount * (25 - level * 5) / 25.0f, 0.0f);
        }
        // Protection enchantments are not applied here; in the game they reduce the damage further
        // after the resistance effect.
        return amount;
    }

    /** Death: marks the entity dead; the server removes it after the dying animation. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        lastDamageSource = source;
        if (level() instanceof ServerLevel) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Nothing is dropped on death here, unlike the game, which drops loot, equipment and
        // experience.
        SoundEvent sound = getDeathSound();
        if (sound != null) playSound(sound, 1.0f, 1.0f);
        setPose(Pose.DYING);
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved() && level() != null && !level().isClientSide()) remove(RemovalReason.KILLED);
    }

    /** Below the world a living entity takes out-of-world damage instead of vanishing. */
    @Override
    protected void onBelowWorld() {
        if (level() instanceof ServerLevel server) hurtServer(server, damageSources().fellOutOfWorld(), 4.0f);
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Pushes away from (x, z) relative to this entity, less with knockback resistance. */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        double len = Math.sqrt(x * x + z * z);
        // A push with no horizontal direction is dropped here; the game picks a tiny random
        // direction instead.
        if (len < 1.0E-5) return;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x / len, 0, z / len).scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    /** Knockback caused by a damage source; the last value is extra knockback strength. */
    public void knockback(double strength, double x, double z, DamageSource source, float extra) {
        knockback(strength + extra, x, z);
    }

    protected SoundEvent getHurtSound(DamageSource damageSource) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected SoundEvent getSwimSound() { return null; }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }

    /** A melee hit on the target with this entity's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    private Entity lastHurtMob;
    public Entity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity entity) { this.lastHurtMob = entity; }

    // ---- mob effects -------------------------------------------------------------------------

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(new ArrayList<>(activeEffects.values()));
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    /**
     * Every effect is accepted here; the game refuses some effects for some entity types.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /**
     * Adds an effect, or merges it into the active one of the same kind (a higher amplifier or
     * a longer duration wins).
     */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            MobEffectInstance added = new MobEffectInstance(instance);
            activeEffects.put(instance.getEffect(), added);
            onEffectAdded(added, source);
            return true;
        }
        if (current.update(instance)) {
            onEffectUpdated(current, true, source);
            return true;
        }
        return false;
    }

    /** Puts the effect in place whatever is there now. */
    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = activeEffects.put(instance.getEffect(), new MobEffectInstance(instance));
        if (old != null) onEffectRemoved(old);
        onEffectAdded(activeEffects.get(instance.getEffect()), source);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) removeEffect(instance.getEffect());
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        instance.getEffect().value().removeAttributeModifiers(attributes);
    }

    /** Ticks every effect; expired ones are removed. */
    protected void tickEffects() {
        if (level() == null || level().isClientSide()) return;
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        java.util.List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next().getValue();
            if (!instance.tick(this)) {
                it.remove();
                expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) onEffectRemoved(instance);
    }

    // ---- equipment and item use --------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Always the right arm in this stub; in the game players choose their main arm and mobs can be
     * left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        int duration = stack.getUseDuration(this);
        // A use duration of zero or less becomes 72000 ticks here; the game keeps the item's own
        // duration.
        useItemDuration = duration > 0 ? duration : 72000;
        useItemRemaining = useItemDuration;
    }

    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItemDuration - useItemRemaining : 0; }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Letting go early: the item learns how many ticks were left. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** The item's per-tick use, and its finish when the use time runs out. */
    protected void updateUsingItem() {
        ItemStack stack = useItem;
        stack.onUseTick(level(), this, useItemRemaining);
        if (useItem != stack || !isUsingItem()) return;
        if (--useItemRemaining <= 0) {
            InteractionHand hand = usedHand;
            ItemStack result = stack.finishUsingItem(level(), this);
            stopUsingItem();
            if (result != stack) setItemInHand(hand, result);
        }
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * The broadcast flag is ignored and a running swing always restarts here; the game sends the
     * swing to watching clients and does not restart a swing still in its first half.
     */
    public void swing(InteractionHand hand, boolean broadcast) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean broadcast) { swing(hand, broadcast); }

    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }
    public void startAutoSpinAttack(int ticks) { autoSpinAttackTicks = ticks; }

    // ---- movement ----------------------------------------------------------------------------

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    private static final net.minecraft.resources.Identifier SPRINTING_MODIFIER =
            net.minecraft.resources.Identifier.withDefaultNamespace("sprinting");

    /** Sprinting adds 30% movement speed (only when the sprint flag really changed to on). */
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SPRINTING_MODIFIER);
        if (isSprinting()) {
            speed.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    SPRINTING_MODIFIER, 0.3, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }
    public float getSwimAmount(float partialTick) { return isSwimming() ? 1.0f : 0.0f; }
    public boolean isBaby() { return false; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** How high one step may go without jumping. */
    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    public float getJumpPower() {
        return getJumpPower(1.0f);
    }

    /** The jump power for a jump charged to the given fraction (1 for an ordinary jump). */
    protected float getJumpPower(float multiplier) {
        // Block jump factors such as honey are not applied here; the game multiplies the jump
        // strength by the block's jump factor.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH) * multiplier + getJumpBoostPower();
    }

    public float getJumpBoostPower() {
        MobEffectInstance boost = getEffect(MobEffects.JUMP_BOOST);
        return boost == null ? 0.0f : 0.1f * (boost.getAmplifier() + 1.0f);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5f) return;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(power, motion.y), motion.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180f);
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
        hasImpulse = true;
    }

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    /** Moves by the given walking input (strafe, up, forward), with gravity and friction. */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            setDeltaMovement(motion.x, motion.y - getGravity() / 4.0, motion.z);
            return;
        }
        // Ground friction here is always that of an ordinary block, 0.6 × 0.91 = 0.546; the game
        // reads the block below, so ice and slime change sliding.
        float friction = onGround() ? 0.546f : 0.91f;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002f / (friction * friction * friction)) : 0.02f;
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double y = motion.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) y += (0.05 * (levitation.getAmplifier() + 1) - y) * 0.2;
        else y -= getGravity();
        setDeltaMovement(motion.x * friction, y * 0.98, motion.z * friction);
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        if (level() instanceof ServerLevel server) {
            double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
            MobEffectInstance boost = getEffect(MobEffects.JUMP_BOOST);
            if (boost != null) safe += boost.getAmplifier() + 1;
            int damage = (int) Math.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
            if (damage > 0) return hurtServer(server, source, damage);
        }
        return false;
    }

    /** AI step: jumping, then travel by the current input with this entity's speed. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98f;
        zza *= 0.98f;
        if (isEffectiveAi() || this instanceof net.minecraft.world.entity.player.Player) {
            travel(new Vec3(xxa, yya, zza));
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && level() instanceof ServerLevel server) {
            if (isUnderWater()) {
                setAirSupply(getAirSupply() - 1);
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurtServer(server, damageSources().drown(), 2.0f);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
            }
            if (isOnFire() && tickCount % 20 == 0) hurtServer(server, damageSources().onFire(), 1.0f);
            // Freeze damage is always 1 here; the game deals 5 to types tagged as hurt extra by
            // freezing and skips entities that cannot freeze.
            if (isFullyFrozen() && tickCount % 40 == 0) hurtServer(server, damageSources().freeze(), 1.0f);
        }
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (isUsingItem()) updateUsingItem();
        if (autoSpinAttackTicks > 0) autoSpinAttackTicks--;
        // Each swing lasts six ticks here; in the game Haste shortens it and Mining Fatigue
        // lengthens it.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (!isRemoved() && !isDeadOrDying()) aiStep();
        // The body yaw snaps to the entity's yaw each tick here; the game turns the body
        // gradually.
        yBodyRot = getYRot();
    }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        // These values sit in a "Living" compound here, while the game writes them as top-level
        // fields; attributes are not saved at all, unlike the game.
        output.store("Living", CompoundTag.CODEC, tag);
        java.util.List<MobEffectInstance> effects = new ArrayList<>(activeEffects.values());
        if (!effects.isEmpty()) output.store("active_effects", MobEffectInstance.CODEC.listOf(), effects);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("Living", CompoundTag.CODEC).ifPresent(tag -> {
            // Health is assigned without the clamp to zero and maximum that setHealth applies, so
            // a saved value above the current maximum stays.
            health = tag.getFloatOr("Health", getMaxHealth());
            absorption = tag.getFloatOr("AbsorptionAmount", 0.0f);
            hurtTime = tag.getIntOr("HurtTime", 0);
            deathTime = tag.getIntOr("DeathTime", 0);
        });
        input.read("active_effects", MobEffectInstance.CODEC.listOf()).ifPresent(list -> {
            activeEffects.clear();
            for (MobEffectInstance instance : list) {
                activeEffects.put(instance.getEffect(), instance);
                // Attribute modifiers of loaded effects are rebuilt here by running the
                // effect-added hook, since attributes are not saved.
                onEffectAdded(instance, null);
            }
        });
    }
}
