// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A player in a level: a living entity with a game profile, an inventory, abilities (flying,
 * instant building), hunger, stats and the messages the game shows it (kept in lists).
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Set when the server must send this player's motion to its client. */
    public boolean syncVelocity;
    private boolean permanentlyInvulnerable;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int attackStrengthTicker;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);
    private final java.util.Map<Stat<?>, Integer> stats = new java.util.HashMap<>();
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        this(EntityTypes.PLAYER, level, profile);
    }

    protected Player(EntityType<? extends Player> type, Level level) {
        this(type, level, new GameProfile(java.util.UUID.randomUUID(), "Player"));
    }

    protected Player(EntityType<? extends Player> type, Level level, GameProfile profile) {
        super(type, level);
        this.gameProfile = profile;
        if (profile != null && profile.id() != null) setUUID(profile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    /** The living attributes plus attack damage/speed, luck and interaction ranges; 0.1 walk speed. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED);
    }

    // ---- identity and messages ---------------------------------------------------------------

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile == null ? "Player" : gameProfile.name()); }

    @Override
    public String getScoreboardName() { return gameProfile == null ? super.getScoreboardName() : gameProfile.name(); }

    /**
     * The game sends chat and overlay messages to the player's client; this stub only appends them
     * to the lists returned below.
     */
    @Override
    public void sendSystemMessage(Component message) { systemMessages.add(message); }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    /** Messages shown in chat so far (oldest first). */
    public List<Component> systemMessages() { return systemMessages; }

    /** Messages shown above the hotbar so far (oldest first). */
    public List<Component> overlayMessages() { return overlayMessages; }

    public boolean isLocalPlayer() { return false; }

    public boolean isModelPartShown(PlayerModelPart part) { return shownParts.contains(part); }

    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        if (shown) shownParts.add(part);
        else shownParts.remove(part);
    }

    // ---- state -------------------------------------------------------------------------------

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    /** Called after abilities change; the server sends them to the client. */
    public void onUpdateAbilities() {
    }

    /**
     * In the game creative mode comes from the player's game mode; this stub reads it from the
     * instant-build ability.
     */
    public boolean isCreative() { return abilities.instabuild; }

    /**
     * This stub is never a spectator, so the spectator checks in tick and elsewhere never apply;
     * the game answers from the player's game mode.
     */
    @Override
    public boolean isSpectator() { return false; }

    @Override
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { this.mainArm = arm; }

    /** Equipment slots map to the inventory: the selected hotbar slot is the main hand. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        return getEquipmentItem(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else setEquipmentItem(slot, stack);
    }

    /** Raw equipment storage (armour and offhand) shared with the inventory. */
    public ItemStack getEquipmentItem(EquipmentSlot slot) { return super.getItemBySlot(slot); }

    public void setEquipmentItem(EquipmentSlot slot, ItemStack stack) { super.setItemSlot(slot, stack); }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && level() != null && !level().isClientSide()) foodData.addExhaustion(amount);
    }

    /** Throws the selected hotbar stack (or one item of it) in front of the player. */
    public boolean drop(boolean fullStack) {
        ItemStack selected = inventory.getSelectedItem();
        if (selected.isEmpty()) return false;
        ItemStack thrown = inventory.removeItem(inventory.getSelectedSlot(), fullStack ? selected.getCount() : 1);
        return drop(thrown, false) != null;
    }

    /** Throws a stack from the player's eyes along its look (or scattered when randomly). */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty() || level() == null || level().isClientSide()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            float speed = random.nextFloat() * 0.5f;
            float angle = random.nextFloat() * (float) Math.PI * 2;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            // The game adds a small random spread to this throw; this stub sends it straight along
            // the look.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        level().addFreshEntity(item);
        return item;
    }

    // ---- combat ------------------------------------------------------------------------------

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    /** 0..1: how recharged the attack is (1 right after the delay has passed). */
    public float getAttackStrengthScale(float partialTick) {
        return Math.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0f, 1.0f);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee attack on the target, scaled by the recharge. */
    public void attack(Entity target) {
        // Of the game's melee attack this stub keeps only the charge-scaled damage, a knockback
        // and the exhaustion; critical hits, sweeping and enchantment bonuses are left out.
        if (!target.isAttackable() || !(level() instanceof ServerLevel server)) return;
        float scale = getAttackStrengthScale(0.5f);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2f + scale * scale * 0.8f);
        resetAttackStrengthTicker();
        if (target.hurtServer(server, damageSources().playerAttack(this), damage)) {
            if (target instanceof LivingEntity living) {
                float yaw = getYRot() * ((float) Math.PI / 180f);
                living.knockback(0.4 * scale, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(target);
            causeFoodExhaustion(0.1f);
        }
    }

    /** A permanently invulnerable player takes no damage except from falling out of the world. */
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.permanentlyInvulnerable = invulnerable; }

    public boolean isPermanentlyInvulnerable() { return permanentlyInvulnerable; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The game lets through every damage type tagged as bypassing invulnerability and scales
        // mob damage by difficulty; this stub exempts only falling out of the world and scales
        // nothing.
        if (permanentlyInvulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return false;
        if (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }

    /** A dead player stays in the level (the server respawns it); only the death timer runs. */
    @Override
    protected void tickDeath() {
        deathTime = Math.min(deathTime + 1, 20);
    }

    // ---- ticking -----------------------------------------------------------------------------

    @Override
    public void tick() {
        noPhysics = isSpectator();
        attackStrengthTicker++;
        super.tick();
        cooldowns.tick();
        if (level() instanceof ServerLevel server && !isCreative() && !isSpectator()) foodData.tick(server, this);
        if (abilities.flying && !abilities.mayfly) abilities.flying = false;
        updatePlayerPose();
    }

    protected void updatePlayerPose() {
        // The game also chooses swimming and spin-attack poses and checks whether a pose fits the
        // space; this stub only switches between crouching and standing.
        if (isFallFlying() || isSleeping() || isDeadOrDying()) return;
        setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }

    /** Flying players move freely (no gravity, light drag); others use the living travel. */
    @Override
    public void travel(Vec3 input) {
        // The game flies through the living travel code and then keeps only 0.6 of the vertical
        // motion it had before; this stub uses its own speed, move and drag.
        if (abilities.flying && !isPassenger()) {
            float speed = abilities.getFlyingSpeed() * (isSprinting() ? 2.0f : 1.0f);
            moveRelative(speed, input);
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x * 0.91, motion.y * 0.6, motion.z * 0.91);
            resetFallDistance();
            return;
        }
        super.travel(input);
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("flying", abilities.flying);
        tag.putBoolean("mayfly", abilities.mayfly);
        tag.putBoolean("instabuild", abilities.instabuild);
        tag.putBoolean("invulnerable", abilities.invulnerable);
        tag.putFloat("flySpeed", abilities.getFlyingSpeed());
        tag.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        tag.putInt("XpLevel", experienceLevel);
        output.store("Player", CompoundTag.CODEC, tag);
        foodData.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Player", CompoundTag.CODEC).ifPresent(tag -> {
            abilities.flying = tag.getBooleanOr("flying", false);
            abilities.mayfly = tag.getBooleanOr("mayfly", false);
            abilities.instabuild = tag.getBooleanOr("instabuild", false);
            abilities.invulnerable = tag.getBooleanOr("invulnerable", false);
            abilities.setFlyingSpeed(tag.getFloatOr("flySpeed", 0.05f));
            inventory.setSelectedSlot(Math.clamp(tag.getIntOr("SelectedItemSlot", 0), 0, 8));
            experienceLevel = tag.getIntOr("XpLevel", 0);
        });
        foodData.readAdditionalSaveData(input);
    }
}
