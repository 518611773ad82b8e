// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A kind of block. Each block owns its states: every combination of its properties' values, made
 * on demand and interned, with a global numeric id for sending a state as a number.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.stateProperties = List.copyOf(createStateProperties());
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) defaults.put(p, p.getPossibleValues().get(0));
        this.defaultState = stateFor(defaults);
    }

    /** The properties this block's states carry; blocks with properties override this. */
    protected List<Property<?>> createStateProperties() { return List.of(); }

    /** The interned state with these property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        synchronized (STATE_IDS) {
            BlockState known = states.get(values);
            if (known != null) return known;
            BlockState state = BlockState.create(this, values, STATE_IDS.size());
            STATE_IDS.add(state);
            states.put(Map.copyOf(values), state);
            return state;
        }
    }

    public static int getId(BlockState state) { return state == null ? 0 : state.globalId(); }

    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public final BlockState defaultBlockState() { return defaultState; }

    /** Called when an entity lands on this block after falling; plain blocks hurt it for the whole fall. */
    public void fallOn(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity entity, double fallDistance) {
        entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
    }
    /** Called after an entity lands on this block; plain blocks stop its vertical motion. */
    public void updateEntityMovementAfterFallOn(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity entity) {
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
    }
    public boolean hasBlockEntity() { return false; }
    public SoundType getSoundType(BlockState state) { return soundType; }

    public Identifier getId() { return BuiltInRegistries.BLOCK.getKey(this); }

    public String getDescriptionId() {
        Identifier id = properties.id() != null ? properties.id().identifier() : getId();
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override public Item asItem() { return BuiltInRegistries.ITEM.getValue(getId()); }

    @Override public String toString() { return "Block{" + getId() + "}"; }
}
