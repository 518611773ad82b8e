// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.nbt.CompoundTag;

/**
 * A living entity run by goals: each server tick its goal selectors pick and run goals, which
 * steer it through its navigation, move control and look control.
 */
public abstract class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected final MoveControl moveControl;
    protected final LookControl lookControl;
    protected final PathNavigation navigation;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean aggressive;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    /** The attributes of every mob: the living ones plus follow range and attack knockback. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 16.0)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_KNOCKBACK);
    }

    /** Adds this mob's goals; called once from the constructor on the server. */
    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }

    private Entity leashHolder;

    @Override
    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }

    @Override
    public void removeLeash() { this.leashHolder = null; }

    /** A leashed mob is pulled toward its holder beyond 6 blocks; beyond 10 the leash breaks. */
    protected void tickLeash() {
        if (leashHolder == null) return;
        if (leashHolder.isRemoved() || leashHolder.level() != level()) {
            removeLeash();
            return;
        }
        double distance = distanceTo(leashHolder);
        if (distance > 10.0) {
            removeLeash();
        } else if (distance > 6.0) {
            net.minecraft.world.phys.Vec3 pull = leashHolder.position().subtract(position()).normalize().scale((distance - 6.0) * 0.1);
            setDeltaMovement(getDeltaMovement().add(pull));
        }
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }

    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }

    @Override
    public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }

    @Override
    public void aiStep() {
        if (level() instanceof ServerLevel) tickLeash();
        if (!noAi && level() instanceof ServerLevel server) serverAiStep(server);
        super.aiStep();
    }

    /** Runs the target and goal selectors, the navigation, and the controls. */
    protected void serverAiStep(ServerLevel level) {
        if (target != null && !target.isAlive()) target = null;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    /**
     * Replaces this mob by a new one of another type at the same place, keeping its name,
     * health share and equipment when asked; null when the type cannot be created.
     */
    public <T extends Mob> T convertTo(EntityType<T> type, boolean keepEquipment) {
        if (isRemoved() || !(level() instanceof ServerLevel server)) return null;
        T converted = type.create(server, EntitySpawnReason.CONVERSION);
        if (converted == null) return null;
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setCustomName(getCustomName());
        converted.setCustomNameVisible(isCustomNameVisible());
        converted.setNoAi(isNoAi());
        if (keepEquipment) {
            for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot).copy());
        }
        if (isPersistenceRequired()) converted.setPersistenceRequired();
        discard();
        server.addFreshEntity(converted);
        return converted;
    }

    /** Melee hit on the target with this mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return super.doHurtTarget(level, target);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("NoAI", noAi);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        output.store("Mob", CompoundTag.CODEC, tag);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Mob", CompoundTag.CODEC).ifPresent(tag -> {
            noAi = tag.getBooleanOr("NoAI", false);
            persistenceRequired = tag.getBooleanOr("PersistenceRequired", false);
        });
    }
}
