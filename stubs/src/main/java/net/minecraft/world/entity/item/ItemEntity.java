// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** A dropped item stack: it falls, slides, can be picked up by touching players and despawns. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private java.util.UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
        setOldPosAndRot();
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = 32767; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setTarget(java.util.UUID target) { this.target = target; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        applyGravity();
        // Merging with nearby stacks and floating in water are not done in this stub, unlike
        // Minecraft.
        move(MoverType.SELF, getDeltaMovement());
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        if (onGround() && motion.y < 0) setDeltaMovement(getDeltaMovement().x, motion.y * -0.5, getDeltaMovement().z);
        if (age != -32768) age++;
        if (!level().isClientSide()) {
            for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (isRemoved()) break;
                playerTouch(player);
            }
            if (age >= LIFETIME) discard();
        }
    }

    /** A touching player takes the stack when the delay is over and its inventory has room. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || item.isEmpty()) return;
        if (target != null && !target.equals(player.getUUID())) return;
        int before = item.getCount();
        if (player.getInventory().add(item)) {
            if (item.isEmpty()) discard();
        } else if (item.getCount() < before && item.isEmpty()) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return false;
        // Any damage it is not immune to removes it at once here; Minecraft's item has 5 health
        // and is only removed when that runs out.
        discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        // Age and pickup delay sit in a nested ItemEntity tag in this stub; Minecraft writes them,
        // with health and owner, as top-level fields.
        output.store("ItemEntity", CompoundTag.CODEC, tag);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("ItemEntity", CompoundTag.CODEC).ifPresent(tag -> {
            age = tag.getIntOr("Age", 0);
            pickupDelay = tag.getIntOr("PickupDelay", 0);
        });
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }
}
