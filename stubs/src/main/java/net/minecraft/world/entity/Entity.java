// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base of every thing in a level: position, motion, rotation, bounding box, a simple tick that
 * moves by motion with gravity and collides with the level's blocks, fire, freezing, air,
 * flags, names, removal and saving. Entities carry Fabric data attachments (AttachmentTarget).
 */
public class Entity implements net.minecraft.network.syncher.SyncedDataHolder,
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final double DEFAULT_GRAVITY = 0.08;

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.containing(0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hasImpulse;
    /** Set when the server must send this entity's motion to clients again. */
    public boolean needsSync;
    public double fallDistance;
    public boolean firstTick = true;
    private boolean onGround;

    private RemovalReason removalReason;
    private int remainingFireTicks = -1;
    private int ticksFrozen;
    private int airSupply = 300;
    /**
     * These flags, like the custom name fields below, are plain fields in this stub. The game
     * keeps them in synched entity data, so a change reaches clients; here nothing is sent.
     */
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
    private boolean glowing;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean invulnerable;
    private boolean customNameVisible;
    private Component customName;
    private String teamName;
    private boolean wasTouchingWater;
    private boolean wasInLava;

    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new java.util.LinkedHashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6f, 1.8f) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.bb = makeBoundingBox(Vec3.ZERO);
    }

    // ---- identity ---------------------------------------------------------------------------

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Called by the synched data when a value changes (on either side). */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- names and teams --------------------------------------------------------------------

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return uuid.toString(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    /** Name of the team this entity is on, or null. */
    public String getTeam() { return teamName; }
    /**
     * A team is only a bare name here, and allies are entities whose names match. In the game,
     * getTeam returns the team object that the level's scoreboard holds for this entity's
     * scoreboard name.
     */
    public void setTeam(String teamName) { this.teamName = teamName; }
    public boolean isAlliedTo(String team) { return team != null && team.equals(teamName); }
    public boolean isAlliedTo(Entity other) { return other != null && isAlliedTo(other.getTeam()); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public void sendSystemMessage(Component message) {
    }

    // ---- position, rotation, motion ---------------------------------------------------------

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return net.minecraft.world.level.ChunkPos.containing(blockPosition); }

    /** The block this entity stands on (just below its feet). */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, position.y - 0.5, position.z); }
    public BlockState getInBlockState() { return level.getBlockState(blockPosition); }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absMoveTo(double x, double y, double z) { absMoveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Position interpolated between the previous tick and now. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
                zo + (position.z - zo) * partialTick);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0f, -90.0f, 90.0f);
    }

    public void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0f);
        setXRot(xRot % 360.0f);
    }

    /**
     * Head yaw reads the body yaw here, setYHeadRot ignores its argument, and setYBodyRot turns
     * the whole entity. In the game, the base entity reports a head yaw of 0 and ignores body yaw,
     * and living entities keep both separately.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) { }
    public float getVisualRotationYInDegrees() { return yRot; }
    public void setYBodyRot(float rot) { setYRot(rot); }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    /** Unit vector for a pitch and yaw in degrees. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180f);
        float yaw = -yRot * ((float) Math.PI / 180f);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /** The horizontal direction this entity faces. */
    /**
     * What this entity looks at within distance: the first block hit by the ray from its eyes
     * along its view (fluids count when asked), or a miss at the ray's end.
     */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    /** Pushes this entity and another apart when their boxes overlap. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double dist = Math.sqrt(max);
        dx /= dist;
        dz /= dist;
        double scale = Math.min(1.0, 1.0 / dist) * 0.05;
        // The game also leaves alone an entity that is carrying passengers. Here isPushable alone
        // decides which side moves.
        if (isPushable()) push(-dx * scale, 0, -dz * scale);
        if (other.isPushable()) other.push(dx * scale, 0, dz * scale);
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(yRot * Math.PI / 180.0), cos = Math.cos(yRot * Math.PI / 180.0);
        setDeltaMovement(deltaMovement.add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    // ---- distances ---------------------------------------------------------------------------

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- size and bounding box ---------------------------------------------------------------

    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { this.bb = box; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    protected AABB makeBoundingBox() { return makeBoundingBox(position); }
    protected AABB makeBoundingBox(Vec3 pos) { return dimensions.makeBoundingBox(pos); }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(pose);
        if (next != null) dimensions = next;
        setBoundingBox(makeBoundingBox());
    }

    public float getEyeHeight() { return getEyeHeight(pose); }
    /**
     * The pose argument is ignored here, and the eye height of the current dimensions is used. The
     * game reads the eye height of the dimensions for the pose passed in.
     */
    public float getEyeHeight(Pose pose) { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 at = getPosition(partialTick);
        return new Vec3(at.x, at.y + getEyeHeight(), at.z);
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (pose == this.pose) return;
        this.pose = pose;
        refreshDimensions();
    }

    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    // ---- ticking and movement ----------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    /** Keeps the previous position/rotation, then fire, freezing and fluid bookkeeping. */
    public void baseTick() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
        tickCount++;
        updateFluidInteraction();
        if (level != null && !level.isClientSide()) {
            // Burning only counts down here, and lava only sets the entity alight. The game also
            // hurts a burning entity that is not fire immune once every 20 ticks, and deals lava
            // damage while it is in lava.
            if (remainingFireTicks > 0) {
                if (fireImmune()) setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
                else setRemainingFireTicks(remainingFireTicks - 1);
            }
            if (isInLava() && !fireImmune()) igniteForSeconds(15.0f);
            if (isInWater() && remainingFireTicks > 0) clearFire();
        }
        if (level != null && getY() < level.getMinY() - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    /** Recomputes whether this entity touches water or lava; true when that changed. */
    public boolean updateFluidInteraction() {
        boolean water = false, lava = false;
        if (level != null) {
            AABB box = getBoundingBox().deflate(0.001);
            for (BlockPos pos : blocksIn(box)) {
                if (level.getFluidState(pos).isEmpty()) continue;
                if (level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.WATER)) water = true;
                else lava = true;
            }
        }
        boolean changed = water != wasTouchingWater || lava != wasInLava;
        wasTouchingWater = water;
        wasInLava = lava;
        if (water) resetFallDistance();
        return changed;
    }

    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return wasInLava; }
    public boolean isInWaterOrRain() { return isInWater() || isInRain(); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }
    /**
     * Once this entity touches water, any fluid at eye height counts, lava included. The game
     * checks specifically for water at the eyes.
     */
    public boolean isUnderWater() { return isInWater() && level != null && !level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).isEmpty(); }

    /**
     * This is true everywhere in the level while it rains, even under a roof. The game asks
     * whether rain falls at this entity's block or at the block above it.
     */
    public boolean isInRain() {
        return level != null && level.isRaining();
    }

    /** Gravity per tick; zero when this entity has no gravity. */
    public double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    protected double getDefaultGravity() { return 0.0; }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
    }

    /**
     * Moves by the given vector, stopping at solid blocks one axis at a time (Y, then X, then
     * Z), and updates the collision flags, ground state and fall distance.
     */
    public void move(MoverType type, Vec3 movement) {
        if (movement == null) return;
        if (noPhysics || level == null) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        AABB box = getBoundingBox();
        double dy = clipAxis(box, 1, movement.y);
        box = box.move(0, dy, 0);
        double dx = clipAxis(box, 0, movement.x);
        box = box.move(dx, 0, 0);
        double dz = clipAxis(box, 2, movement.z);
        box = box.move(0, 0, dz);
        // A hit is a shortfall beyond rounding, as tiny motions are clipped to zero.
        boolean xHit = !net.minecraft.util.Mth.equal(dx, movement.x), zHit = !net.minecraft.util.Mth.equal(dz, movement.z);
        boolean falling = dy != movement.y && movement.y < 0.0;
        boolean stepped = false;
        float step = maxUpStep();
        if ((xHit || zHit) && step > 0.0f && (onGround() || falling)) {
            // Try the move again lifted by up to the step height, then settle back down.
            AABB start = getBoundingBox();
            double up = clipAxis(start, 1, step);
            AABB lifted = start.move(0, up, 0);
            double sx = clipAxis(lifted, 0, movement.x);
            lifted = lifted.move(sx, 0, 0);
            double sz = clipAxis(lifted, 2, movement.z);
            lifted = lifted.move(0, 0, sz);
            double down = clipAxis(lifted, 1, -up + Math.min(0.0, movement.y));
            lifted = lifted.move(0, down, 0);
            if (sx * sx + sz * sz > dx * dx + dz * dz + 1.0E-7) {
                box = lifted;
                dx = sx;
                dz = sz;
                dy = up + down;
                xHit = !net.minecraft.util.Mth.equal(dx, movement.x);
                zHit = !net.minecraft.util.Mth.equal(dz, movement.z);
                stepped = true;
            }
        }
        horizontalCollision = xHit || zHit;
        verticalCollision = dy != movement.y;
        boolean landed = stepped || verticalCollision && movement.y < 0.0;
        setOnGround(landed);
        setBoundingBox(box);
        Vec3 bottom = new Vec3((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);
        setPosRaw(bottom.x, bottom.y, bottom.z);
        checkFall(dy, landed);
        // Only blocks are collided with; no block speed factor is applied afterwards. In the game,
        // blocks such as soul sand scale horizontal motion at the end of a move, and some
        // entities, such as boats, collide as well.
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(xHit ? 0 : motion.x, motion.y, zHit ? 0 : motion.z);
        if (verticalCollision) {
            // A landing lets the block below decide the vertical motion; a ceiling stops it.
            if (movement.y < 0.0) level.getBlockState(getOnPos()).getBlock().updateEntityMovementAfterFallOn(level, this);
            else setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
        }
    }

    /** The fall of a move down by dy: a landing lands on the block below and hurts, a drop adds to the fall. */
    protected void checkFall(double dy, boolean landed) {
        if (landed) {
            if (fallDistance > 0) {
                BlockPos on = getOnPos();
                BlockState below = level.getBlockState(on);
                below.getBlock().fallOn(level, below, on, this, fallDistance);
            }
            resetFallDistance();
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    /** How high this entity steps up onto blocks while walking (none for plain entities). */
    public float maxUpStep() { return 0.0f; }

    /** Hurts this entity for a fall of the given distance, scaled; true if it was hurt. Plain entities are not. */
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        // The game's base method passes the fall on to each passenger before it returns false.
        return false;
    }

    /**
     * Each blocking block counts as a full cube here, whatever its shape. So a slab or a fence
     * stops movement at its cell's edges, where the game uses the block's actual collision shape.
     */
    private double clipAxis(AABB box, int axis, double delta) {
        if (delta == 0.0) return 0.0;
        AABB swept = switch (axis) {
            case 0 -> box.expandTowards(delta, 0, 0);
            case 1 -> box.expandTowards(0, delta, 0);
            default -> box.expandTowards(0, 0, delta);
        };
        double result = delta;
        for (BlockPos pos : blocksIn(swept)) {
            if (!blocksMovement(pos)) continue;
            double min = axis == 0 ? pos.getX() : axis == 1 ? pos.getY() : pos.getZ();
            double max = min + 1.0;
            boolean overlapsOthers = switch (axis) {
                case 0 -> box.maxY > pos.getY() && box.minY < pos.getY() + 1 && box.maxZ > pos.getZ() && box.minZ < pos.getZ() + 1;
                case 1 -> box.maxX > pos.getX() && box.minX < pos.getX() + 1 && box.maxZ > pos.getZ() && box.minZ < pos.getZ() + 1;
                default -> box.maxX > pos.getX() && box.minX < pos.getX() + 1 && box.maxY > pos.getY() && box.minY < pos.getY() + 1;
            };
            if (!overlapsOthers) continue;
            double boxMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double boxMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (result > 0 && boxMax <= min + 1.0E-7) result = Math.min(result, min - boxMax);
            else if (result < 0 && boxMin >= max - 1.0E-7) result = Math.max(result, max - boxMin);
        }
        return Math.abs(result) < 1.0E-7 ? 0.0 : result;
    }

    /** True when the block at pos stops entities: it has a collision shape and holds no fluid. */
    protected boolean blocksMovement(BlockPos pos) {
        // A block holding any fluid never blocks here, so waterlogged blocks can be passed
        // through. The game collides with such a block's shape whatever fluid it holds.
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && level.getFluidState(pos).isEmpty()
                && !state.getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.of(this)).isEmpty();
    }

    private static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> result = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    result.add(new BlockPos(x, y, z));
        return result;
    }

    // ---- flags -------------------------------------------------------------------------------

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * The player argument is ignored here. In the game, a spectator, or a teammate on a team that
     * sees friendly invisibles, can still see this entity.
     */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return isInvisible(); }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isDescending() { return isShiftKeyDown(); }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isSpectator() { return false; }
    public boolean isSleeping() { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public float getPickRadius() { return 0.0f; }
    public boolean isAttackable() { return true; }
    public boolean isPushable() { return false; }
    public boolean isPushedByFluid() { return true; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public boolean isEffectiveAi() { return level != null && !level.isClientSide(); }

    public boolean shouldRenderAtSqrDistance(double distSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distSqr < size * size;
    }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Here only damage that fell out of the world gets past invulnerability. The game also
        // lets through damage tagged to bypass invulnerability and damage from creative players,
        // and it makes fire-immune entities immune to fire damage.
        return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD);
    }

    // ---- fire, freezing, air -----------------------------------------------------------------

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public void clearFire() { setRemainingFireTicks(Math.min(0, getRemainingFireTicks())); }

    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0f)); }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public float getPercentFrozen() { return Math.min(ticksFrozen, getTicksRequiredToFreeze()) / (float) getTicksRequiredToFreeze(); }
    public boolean isFullyFrozen() { return ticksFrozen >= getTicksRequiredToFreeze(); }
    public boolean canFreeze() { return true; }

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // ---- damage ------------------------------------------------------------------------------

    /** Server-side damage; plain entities take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean hurtClient(DamageSource source) { return false; }

    /** Damages on the server side; false on a client level. */
    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    // ---- removal -----------------------------------------------------------------------------

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        // This entity always drops its passengers and leaves its vehicle here. In the game, it
        // stops riding only for reasons that destroy it, and the level is also told of the
        // removal.
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    /** Brings back a removed entity (used when it is re-added after a dimension change). */
    public void unsetRemoved() { removalReason = null; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    // ---- riding ------------------------------------------------------------------------------

    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean startRiding(Entity target) {
        // The game also refuses a target that is already riding this entity through any chain of
        // vehicles, and a target that cannot take this passenger. Without those checks, two
        // entities can end up riding each other here.
        if (target == this || target == null || vehicle == target) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        // Only entities on the very same vehicle match here. The game compares root vehicles, so
        // it also matches an entity with its own passengers and riders further up the same stack.
        return vehicle != null && vehicle == other.vehicle;
    }

    // ---- teleporting -------------------------------------------------------------------------

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
    }

    /**
     * Moves to a position in the given level. Coordinates named in relatives are offsets from
     * the current ones; the DELTA_* entries keep the current motion, otherwise it is cleared.
     * A different level gets a copy of this entity and this one is removed.
     */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float nyRot = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nxRot = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        Vec3 motion = getDeltaMovement();
        Vec3 kept = new Vec3(relatives.contains(Relative.DELTA_X) ? motion.x : 0,
                relatives.contains(Relative.DELTA_Y) ? motion.y : 0,
                relatives.contains(Relative.DELTA_Z) ? motion.z : 0);
        Entity moved = changeLevel(target, new Vec3(nx, ny, nz), kept, nyRot, nxRot);
        return moved != null;
    }

    /** Moves this entity to the transition's level and place; returns the entity now there. */
    public Entity teleport(TeleportTransition transition) {
        return changeLevel(transition.newLevel(), transition.position(), getDeltaMovement(), getYRot(), getXRot());
    }

    /**
     * Places this entity at the given place; for another level it leaves the old level's entity
     * list and joins the new one (the same object moves, keeping all its state).
     */
    protected Entity changeLevel(ServerLevel target, Vec3 pos, Vec3 motion, float yRot, float xRot) {
        // In the game, a non-player entity that changes level is recreated as a new entity of its
        // type, filled by restoreFrom, and the old one is removed. Here the same object moves, so
        // the Fabric event gets it as both the old and the new entity.
        if (target != null && target != level && level instanceof ServerLevel origin) {
            if (this instanceof net.minecraft.server.level.ServerPlayer player) {
                origin.removePlayerImmediately(player, RemovalReason.CHANGED_DIMENSION);
            } else {
                origin.removeEntityFromWorld(this);
            }
            setLevel(target);
            snapTo(pos.x, pos.y, pos.z, yRot, xRot);
            setDeltaMovement(motion);
            resetFallDistance();
            target.addDuringTeleport(this);
            needsSync = true;
            if (this instanceof net.minecraft.server.level.ServerPlayer player) {
                net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker()
                        .afterChangeLevel(player, origin, target);
            } else {
                net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_ENTITY_CHANGE_LEVEL.invoker()
                        .afterChangeLevel(this, this, origin, target);
            }
            return this;
        } else {
            snapTo(pos.x, pos.y, pos.z, yRot, xRot);
            setDeltaMovement(motion);
            resetFallDistance();
        }
        needsSync = true;
        return this;
    }

    /** Copies the common state of another entity into this one (dimension changes). */
    public void restoreFrom(Entity other) {
        // This copies only the fields listed. The game's restoreFrom saves the other entity and
        // loads that data into this one, so motion, fall distance and subclass data come across as
        // well.
        this.uuid = other.uuid;
        this.customName = other.customName;
        this.customNameVisible = other.customNameVisible;
        this.noGravity = other.noGravity;
        this.invisible = other.invisible;
        this.silent = other.silent;
        this.glowing = other.glowing;
        this.invulnerable = other.invulnerable;
        this.remainingFireTicks = other.remainingFireTicks;
        this.ticksFrozen = other.ticksFrozen;
        this.airSupply = other.airSupply;
        this.teamName = other.teamName;
        this.tags.addAll(other.tags);
        setPos(other.position());
        setRot(other.getYRot(), other.getXRot());
    }

    // ---- items, sounds -----------------------------------------------------------------------

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0f);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) {
        return spawnAtLocation(level, new ItemStack(item.asItem()));
    }

    public ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.Item item) {
        return spawnAtLocation(level, new ItemStack(item));
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    // ---- saving ------------------------------------------------------------------------------

    /** Writes the common state (under "Entity"), then the subclass's additional data. */
    public void saveWithoutId(ValueOutput output) {
        // This layout differs from the game's. The game writes Pos, Motion and Rotation as lists
        // and the other fields at the top level, with no Entity wrapper, so data saved by one
        // cannot be read by the other.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putDouble("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        tag.putInt("TicksFrozen", ticksFrozen);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Silent", silent);
        tag.putBoolean("Invisible", invisible);
        tag.store("UUID", net.minecraft.core.UUIDUtil.CODEC, uuid);
        output.store("Entity", CompoundTag.CODEC, tag);
        CompoundTag attached = saveAttachments();
        if (!attached.isEmpty()) output.store("fabric:attachments", CompoundTag.CODEC, attached);
        addAdditionalSaveData(output);
    }

    /** The persistent Fabric attachments, each saved with its type's codec under its id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag saveAttachments() {
        CompoundTag attached = new CompoundTag();
        for (Map.Entry<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> entry
                : net.fabricmc.fabric.impl.attachment.AttachmentStorage.persistentEntries(this).entrySet()) {
            com.mojang.serialization.Codec codec = entry.getKey().persistenceCodec();
            if (codec != null && entry.getValue() != null) {
                try {
                    attached.store(entry.getKey().identifier().toString(), codec, entry.getValue());
                } catch (RuntimeException e) {
                    // A value its codec cannot write is left out of the save.
                }
            }
        }
        return attached;
    }

    /** Reads back the attachments saveAttachments wrote (types known by id in the registry). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadAttachments(CompoundTag attached) {
        for (String key : attached.keySet()) {
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(key);
            net.fabricmc.fabric.api.attachment.v1.AttachmentType type = id == null ? null
                    : net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.getAttachmentType(id);
            if (type == null || type.persistenceCodec() == null) continue;
            attached.read(key, type.persistenceCodec()).ifPresent(value -> setAttached(type, value));
        }
    }

    public boolean save(ValueOutput output) {
        // No entity type id is written. The game's save also writes the id, and it returns false
        // both for a passenger, which is saved with its vehicle, and for a type that cannot be
        // saved.
        if (removalReason != null && !removalReason.shouldSave()) return false;
        saveWithoutId(output);
        return true;
    }

    /** Reads the common state, then the subclass's additional data. */
    public void load(ValueInput input) {
        input.read("Entity", CompoundTag.CODEC).ifPresent(tag -> {
            setPos(tag.getDoubleOr("X", 0.0), tag.getDoubleOr("Y", 0.0), tag.getDoubleOr("Z", 0.0));
            setDeltaMovement(tag.getDoubleOr("MotionX", 0.0), tag.getDoubleOr("MotionY", 0.0), tag.getDoubleOr("MotionZ", 0.0));
            setYRot(tag.getFloatOr("YRot", 0f));
            setXRot(tag.getFloatOr("XRot", 0f));
            fallDistance = tag.getDoubleOr("FallDistance", 0.0);
            remainingFireTicks = tag.getIntOr("Fire", -1);
            airSupply = tag.getIntOr("Air", getMaxAirSupply());
            ticksFrozen = tag.getIntOr("TicksFrozen", 0);
            onGround = tag.getBooleanOr("OnGround", false);
            invulnerable = tag.getBooleanOr("Invulnerable", false);
            noGravity = tag.getBooleanOr("NoGravity", false);
            silent = tag.getBooleanOr("Silent", false);
            invisible = tag.getBooleanOr("Invisible", false);
            tag.read("UUID", net.minecraft.core.UUIDUtil.CODEC).ifPresent(this::setUUID);
        });
        input.read("fabric:attachments", CompoundTag.CODEC).ifPresent(this::loadAttachments);
        setOldPosAndRot();
        readAdditionalSaveData(input);
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (type == null ? "?" : type.toShortString()) + " #" + id
                + " @ " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }
}
