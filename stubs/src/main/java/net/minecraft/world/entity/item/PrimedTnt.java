// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Lit TNT: it falls and explodes when its fuse runs out. */
public class PrimedTnt extends Entity {
    public static final int DEFAULT_FUSE_TIME = 80;
    private int fuse = DEFAULT_FUSE_TIME;
    private float explosionPower = 4.0f;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityTypes.TNT, level);
        setPos(x, y, z);
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        setOldPosAndRot();
        this.owner = owner;
    }

    public int getFuse() { return fuse; }
    public void setFuse(int fuse) { this.fuse = fuse; }
    public LivingEntity getOwner() { return owner; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        int left = getFuse() - 1;
        setFuse(left);
        // Unlike the game, which pushes burning TNT along with fluids and shows smoke while the
        // fuse runs, this stub does nothing until the fuse reaches zero.
        if (left <= 0) {
            discard();
            if (!level().isClientSide()) explode();
        }
    }

    protected void explode() {
        level().explode(this, getX(), getY(0.0625), getZ(), explosionPower, Level.ExplosionInteraction.TNT);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("fuse", fuse);
        tag.putFloat("explosion_power", explosionPower);
        output.store("Tnt", CompoundTag.CODEC, tag);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("Tnt", CompoundTag.CODEC).ifPresent(tag -> {
            fuse = tag.getIntOr("fuse", DEFAULT_FUSE_TIME);
            explosionPower = tag.getFloatOr("explosion_power", 4.0f);
        });
    }
}
