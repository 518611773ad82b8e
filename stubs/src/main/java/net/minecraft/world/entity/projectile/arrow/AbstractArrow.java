// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow-like projectile: flies with gravity and drag, damages the first entity it hits by
 * speed times base damage, sticks in blocks, and can be picked up by players from there.
 */
public abstract class AbstractArrow extends Projectile {
    /** Who may pick the arrow up. */
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setPickupItemStack(ItemStack stack) { this.pickupItemStack = stack.copy(); }

    /** The stack a player gets back when picking this arrow up. */
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public boolean isInGround() { return inGround; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && ++life >= 1200) discard();
            // The game lets a grounded arrow fall once no block collides with its slightly grown
            // box, then gives it a small random motion and restarts its life count; this stub
            // tests only for air here and below and stops it dead.
            if (!level().isClientSide() && level().getBlockState(blockPosition()).isAir()
                    && level().getBlockState(getOnPos()).isAir()) {
                inGround = false;
                setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        inGroundTime = 0;
        if (!level().isClientSide()) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
                if (isRemoved() || inGround) return;
            }
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        double drag = isInWater() ? 0.6 : 0.99;
        setDeltaMovement(motion.scale(drag));
        applyGravity();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (level() instanceof ServerLevel server) {
            Entity owner = getOwner();
            // Unlike the game, there is no piercing or critical bonus here, so any accepted hit
            // removes the arrow.
            if (target.hurtServer(server, damageSources().arrow(this, owner), damage)) {
                if (target instanceof LivingEntity living) {
                    Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize().scale(0.6);
                    if (push.lengthSqr() > 0.0) living.push(push.x, 0.1, push.z);
                }
                discard();
            } else {
                setDeltaMovement(getDeltaMovement().scale(-0.1));
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        Vec3 back = getDeltaMovement().normalize().scale(0.05);
        setPos(at.x - back.x, at.y - back.y, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
    }

    /** A player touching a grounded arrow picks it up when pickup allows. */
    public void playerTouch(Player player) {
        // The game also waits for shakeTime to run down to zero before allowing pickup; this stub
        // skips that check.
        if (level().isClientSide() || !inGround) return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.isCreative();
            case DISALLOWED -> false;
        };
        if (taken) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag tag = new CompoundTag();
        tag.putInt("life", life);
        tag.putBoolean("inGround", inGround);
        tag.putDouble("damage", baseDamage);
        tag.putInt("pickup", pickup.ordinal());
        output.store("Arrow", CompoundTag.CODEC, tag);
        if (!pickupItemStack.isEmpty()) output.store("item", ItemStack.CODEC, pickupItemStack);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Arrow", CompoundTag.CODEC).ifPresent(tag -> {
            life = tag.getIntOr("life", 0);
            inGround = tag.getBooleanOr("inGround", false);
            baseDamage = tag.getDoubleOr("damage", 2.0);
            pickup = Pickup.values()[Math.clamp(tag.getIntOr("pickup", 0), 0, 2)];
        });
        input.read("item", ItemStack.CODEC).ifPresent(this::setPickupItemStack);
    }
}
