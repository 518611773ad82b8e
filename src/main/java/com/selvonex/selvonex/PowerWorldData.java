package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Subscribes the static tick handler below to the server tick.
 */
@EventBusSubscriber(modid = "selvonex")
public final class PowerWorldData extends SavedData {
    /**
     * One instance per level, saved under "runtime". The codec round-trips through load() and
     * save().
     */
    public static final SavedDataType<PowerWorldData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("selvonex", "runtime"),
        PowerWorldData::new,
        CompoundTag.CODEC.xmap(PowerWorldData::load, d -> d.save(new CompoundTag())),
        DataFixTypes.LEVEL);

    /**
     * BlockJob record.
     *
     * @param pos the world position
     * @param expected the expected state
     * @param original the original state
     * @param due the due
     * @param owner the owner
     * @param falling the falling flag
     */
    private record BlockJob(BlockPos pos, BlockState expected, BlockState original, long due, UUID owner, boolean falling) {}

    /**
     * Keyed by position, so a position holds at most one job. The map keeps insertion order, and
     * tick() walks jobs in that order.
     */
    private final Map<BlockPos, BlockJob> blocks = new LinkedHashMap<>();
    private CompoundTag returns = new CompoundTag();
    private CompoundTag handbookReaders = new CompoundTag();
    private CompoundTag clones = new CompoundTag();

    /**
     * Handles get.
     *
     * @param level the level
     * @return the result
     */
    public static PowerWorldData get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }

    /**
     * Handles load.
     *
     * @param tag the NBT data
     * @return the result
     */
    static PowerWorldData load(CompoundTag tag) {
        PowerWorldData data = new PowerWorldData();
        // Copied so this data never shares tags with the tag it was loaded from.
        data.handbookReaders = tag.getCompoundOrEmpty("handbook_readers").copy();
        data.returns = tag.getCompoundOrEmpty("returns").copy();
        data.clones = tag.getCompoundOrEmpty("clones").copy();
        DefaultedRegistry<Block> blocks = BuiltInRegistries.BLOCK;
        for (Tag raw : tag.getListOrEmpty("blocks")) {
            // Assumes every element of "blocks" is a compound tag.
            CompoundTag item = (CompoundTag) raw;
            // A missing "due" reads as 0, which makes the job due immediately. A missing owner
            // loads as null, matching what save() omits.
            BlockPos pos = BlockPos.of(item.getLongOr("pos", 0));
            data.blocks.put(pos, new BlockJob(pos,
                NbtUtils.readBlockState(blocks, item.getCompoundOrEmpty("expected")),
                NbtUtils.readBlockState(blocks, item.getCompoundOrEmpty("original")),
                item.getLongOr("due", 0), item.read("owner", UUIDUtil.CODEC).isPresent() ? item.read("owner", UUIDUtil.CODEC).orElseThrow() : null,
                item.getBooleanOr("falling", false)));
        }
        return data;
    }

    // Writes the saved state into the given tag and returns it.
    public CompoundTag save(CompoundTag tag) {
        tag.put("handbook_readers", handbookReaders.copy());
        tag.put("returns", returns.copy());
        tag.put("clones", clones.copy());
        ListTag list = new ListTag();
        for (BlockJob job : blocks.values()) {
            CompoundTag item = new CompoundTag();
            item.putLong("pos", job.pos.asLong());
            item.put("expected", NbtUtils.writeBlockState(job.expected));
            item.put("original", NbtUtils.writeBlockState(job.original));
            item.putLong("due", job.due);
            item.putBoolean("falling", job.falling);
            // A null owner is left out, and load() reads the missing field back as null.
            if (job.owner != null) item.store("owner", UUIDUtil.CODEC, job.owner);
            list.add(item);
        }
        tag.put("blocks", list);
        return tag;
    }

    /**
     * Readers are keyed by the UUID string. Only presence matters, not the stored value.
     */
    boolean receivedHandbook(UUID player) { return handbookReaders.contains(player.toString()); }
    void markHandbookReceived(UUID player) { handbookReaders.putBoolean(player.toString(), true); setDirty(); }

    /**
     * Handles returns.
     *
     * @return the result
     */
    public CompoundTag returns() { return returns.copy(); }
    /**
     * Handles returns.
     *
     * @param value the value
     */
    public void returns(CompoundTag value) { returns = value.copy(); setDirty(); }

    /**
     * Handles restore later.
     *
     * @param level the level
     * @param pos the world position
     * @param original the original
     * @param ticks the ticks
     */
    public void restoreLater(ServerLevel level, BlockPos pos, BlockState original, int ticks) {
        // putIfAbsent keeps an existing job, so when restores overlap the first recorded original
        // wins. "expected" is the block as it is now. Restore happens only if the block still
        // matches it. Negative ticks clamp to the current time.
        blocks.putIfAbsent(pos.immutable(), new BlockJob(pos.immutable(), level.getBlockState(pos), original, level.getGameTime() + Math.max(0, ticks), null, false));
        setDirty();
    }

    /**
     * Handles fall later.
     *
     * @param level the level
     * @param pos the world position
     * @param owner the owner
     * @param ticks the ticks
     */
    public void fallLater(ServerLevel level, BlockPos pos, UUID owner, int ticks) {
        BlockState state = level.getBlockState(pos);
        // put replaces any job at this position, including a pending restore. Expected and
        // original are both the current state.
        blocks.put(pos.immutable(), new BlockJob(pos.immutable(), state, state, level.getGameTime() + Math.max(0, ticks), owner, true));
        setDirty();
    }

    /**
     * Handles release tables.
     *
     * @param level the level
     * @param owner the owner
     */
    public void releaseTables(ServerLevel level, UUID owner) {
        // Moves the owner's falling jobs to the current time. tick() then takes them subject to
        // its 256-per-tick limit and loaded chunks.
        blocks.replaceAll((position, job) -> job.falling && owner.equals(job.owner)
            ? new BlockJob(job.pos, job.expected, job.original, level.getGameTime(), job.owner, true) : job);
        setDirty();
    }

    /**
     * Checks a tables condition.
     *
     * @param owner the owner
     * @return true when the check succeeds
     */
    public boolean hasTables(UUID owner) { return blocks.values().stream().anyMatch(job -> job.falling && owner.equals(job.owner)); }

    /**
     * Handles clone.
     *
     * @param id the id
     * @param owner the owner
     * @param expires the expires
     */
    public void clone(UUID id, UUID owner, long expires) {
        // Registering an existing id overwrites its entry, including any cancelled mark.
        CompoundTag item = new CompoundTag();
        item.store("owner", UUIDUtil.CODEC, owner);
        item.putLong("expires", expires);
        clones.put(id.toString(), item);
        setDirty();
    }

    /**
     * Handles forget clone.
     *
     * @param id the id
     */
    public void forgetClone(UUID id) { clones.remove(id.toString()); setDirty(); }
    /**
     * Counts the owner's live clones, dropping expired entries.
     *
     * @param owner the owner
     * @param now the value
     * @return the result
     */
    public long cloneCount(UUID owner, long now) {
        long count = 0;
        // Loops over a copy of the keys because expired entries are removed inside the loop. An
        // entry whose "expires" is at or before now is dropped.
        for (String key : Set.copyOf(clones.keySet())) {
            CompoundTag item = clones.getCompoundOrEmpty(key);
            if (item.getLongOr("expires", 0) <= now) { clones.remove(key); setDirty(); continue; }
            // Cancelled clones stay stored until they expire but are no longer counted.
            if (!item.getBooleanOr("cancelled", false) && item.read("owner", UUIDUtil.CODEC).isPresent() && item.read("owner", UUIDUtil.CODEC).orElseThrow().equals(owner)) count++;
        }
        return count;
    }

    /**
     * Handles expire clones.
     *
     * @param owner the owner
     */
    public void expireClones(UUID owner) {
        // Marks entries instead of removing them, so cloneExpired() reports them until they expire
        // or are forgotten.
        for (String key : clones.keySet()) {
            CompoundTag item = clones.getCompoundOrEmpty(key);
            if (item.read("owner", UUIDUtil.CODEC).isPresent() && item.read("owner", UUIDUtil.CODEC).orElseThrow().equals(owner)) item.putBoolean("cancelled", true);
        }
        setDirty();
    }

    /**
     * Checks a clone condition.
     *
     * @param id the id
     * @return true when the check succeeds
     */
    public boolean cloneExpired(UUID id) { return clones.contains(id.toString()) && clones.getCompoundOrEmpty(id.toString()).getBooleanOr("cancelled", false); }

    /**
     * Ticks the time-driven state.
     *
     * @param level the level
     */
    void tick(ServerLevel level) {
        // At most 256 jobs finish per tick. Jobs that are not yet due or sit in unloaded chunks
        // are skipped without using up the budget.
        int processed = 256;
        Iterator<BlockJob> iterator = blocks.values().iterator();
        while (iterator.hasNext() && processed > 0) {
            BlockJob job = iterator.next();
            if (job.due > level.getGameTime() || !level.hasChunkAt(job.pos)) continue;
            // If the block changed since the job was recorded, the job is dropped without touching
            // the world.
            if (level.getBlockState(job.pos).equals(job.expected)) {
                // While world destruction is prevented, falling jobs are dropped and the block
                // stays put.
                if (job.falling && !PowerSettings.b("global.gameplay.prevent_world_destruction")) {
                    FallingBlockEntity entity = MovingBlocks.extract(level, job.pos, "punch.table_flip.modify_blocks");
                    // The fallback runs only when extract() produced nothing and the block isn't
                    // protected. Block entity data is read before removal so it travels with the
                    // falling entity.
                    if (entity == null && !MovingBlocks.protectedBlock(level, job.pos)) {
                        CompoundTag data = MovingBlocks.data(level, job.pos);
                        if (data != null) level.removeBlockEntity(job.pos);
                        entity = FallingBlockEntity.fall(level, job.pos, job.expected);
                        entity.blockData = data;
                    }
                    if (entity != null) {
                        entity.time = 1;
                        // The block is not dropped as an item if it cannot land.
                        entity.dropItem = false;
                        entity.setDeltaMovement(0, -PowerSettings.d("punch.table_flip.tick_levitating_blocks_setDeltaMovement"), 0);
                        PunchAbilityHandler.trackTable(entity, level, job.owner);
                    }
                }
                else if (!job.falling) level.setBlock(job.pos, job.original, Block.UPDATE_CLIENTS);
            }
            // Every handled job is removed, whether or not it changed the world.
            iterator.remove();
            setDirty();
            processed--;
        }
    }

    /**
     * Handles tick.
     *
     * @param event the event data
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // get() creates the data for a level that has none yet.
        for (ServerLevel level : event.getServer().getAllLevels()) get(level).tick(level);
    }
}
