// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A count of one item, with the components changed from the item's defaults. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Component types a stack can write into saved data, with how each value is encoded. */
    private static final Map<DataComponentType<?>, Codec<?>> COMPONENT_CODECS = new ConcurrentHashMap<>();
    /** Marks a default component that this stack removed. */
    private static final Object REMOVED = new Object();
    private static volatile boolean defaultCodecsAdded;

    /** {"id": "ns:path", "count": n, "components": {"ns:type": value, ...}}; components whose codec is unknown are skipped. */
    public static final Codec<ItemStack> CODEC = Codec.of(new Codec.Encoder<ItemStack>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, ItemStack stack) { return stack.encode(ops); }
    }, new Codec.Decoder<ItemStack>() {
        @Override public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) { return ItemStack.decode(ops, input); }
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
    private int popTime;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Lets other parts of the stand-in declare how a component type is saved. */
    public static <T> void registerComponentCodec(DataComponentType<T> type, Codec<T> codec) { COMPONENT_CODECS.put(type, codec); }

    private static void ensureComponentCodecs() {
        if (!defaultCodecsAdded) {
            defaultCodecsAdded = true;
            COMPONENT_CODECS.putIfAbsent(DataComponents.CUSTOM_DATA, CustomData.CODEC);
            COMPONENT_CODECS.putIfAbsent(DataComponents.UNBREAKABLE, Unit.CODEC);
        }
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public int getPopTime() { return popTime; }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    /** Splits off up to amount items into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        // The damage field is not carried over, so a copy or a part split off starts undamaged; in
        // the game damage is a component and travels with the rest.
        copy.popTime = popTime;
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(java.util.function.Predicate<Item> predicate) { return predicate.test(getItem()); }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    // Components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = patch.get(type);
        if (value == REMOVED) return null;
        if (value != null) return (T) value;
        return isEmpty() ? null : (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component and returns the value it replaces. A null value removes it. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) return remove(type);
        T old = get(type);
        patch.put(type, value);
        return old;
    }

    /** Removes a component (also one the item gives by default) and returns its value. */
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (!isEmpty() && item.components().containsKey(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    /** The components that differ from the item's defaults (removed ones map to null). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        patch.forEach((k, v) -> out.put(k, v == REMOVED ? null : v));
        return out;
    }

    /** Every component this stack has, defaults included. */
    public Map<DataComponentType<?>, Object> getComponents() {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        if (!isEmpty()) out.putAll(item.components());
        patch.forEach((k, v) -> {
            if (v == REMOVED) out.remove(k);
            else out.put(k, v);
        });
        return out;
    }

    // Damage

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int value) { this.damage = Math.max(0, Math.min(value, getMaxDamage())); }

    /**
     * Damage is held in this field, outside the component maps, where the game stores it as a
     * damage component; so getComponents and getComponentsPatch never show it.
     */
    private int damage;

    /** Damages the item; it breaks (count to 0) when damage reaches its maximum. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        // The entity and hand are not used, so there is no creative-mode exemption and no
        // enchantment effect on the damage taken, both of which the game applies.
        if (!isDamageableItem() || amount <= 0) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }

    // Use

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }

    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public boolean releaseUsing(Level level, LivingEntity entity, int remaining) { return getItem().releaseUsing(this, level, entity, remaining); }

    public boolean hasFoil() { return getItem().isFoil(this); }

    // Names and tooltips

    public Component getItemName() { return getItem().getName(this); }

    /** The custom name when one is set, else the item's name. */
    public Component getHoverName() {
        Component custom = customName();
        return custom != null ? custom : getItem().getName(this);
    }

    private Component customName() {
        // The custom name is read from a display_name string in custom data; the game takes it
        // from its own custom-name component instead.
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        String name = data.copyTag().getStringOr("display_name", "");
        return name.isEmpty() ? null : Component.literal(name);
    }

    public Component getDisplayName() {
        // Only the brackets are added; the game also colours the name by rarity, italicises custom
        // names and attaches a hover event showing the item.
        MutableComponent name = Component.literal("[").append(getHoverName()).append("]");
        return name;
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        if (flag.isAdvanced()) {
            // Written as fixed English text, where the game uses a translated durability line.
            if (isDamaged()) lines.add(Component.literal("Durability: " + (getMaxDamage() - getDamageValue()) + " / " + getMaxDamage()));
            lines.add(Component.literal(String.valueOf(getItem().id())).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    // Comparison

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().equals(b.getComponents()) && a.damage == b.damage;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // Saving

    private <T> DataResult<T> encode(DynamicOps<T> ops) {
        if (isEmpty()) return DataResult.error("Empty stack cannot be encoded");
        ensureComponentCodecs();
        Map<String, T> map = new LinkedHashMap<>();
        map.put("id", ops.createString(String.valueOf(getItem().id())));
        map.put("count", ops.createInt(count));
        // Damage is saved as a top-level damage key; the game saves it as a damage entry inside
        // components, so saved stacks differ in shape.
        if (damage > 0) map.put("damage", ops.createInt(damage));
        Map<String, T> components = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            Identifier typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (typeId == null) continue;
            if (e.getValue() == REMOVED) {
                components.put("!" + typeId, ops.createMap(new LinkedHashMap<>()));
                continue;
            }
            Codec<?> codec = COMPONENT_CODECS.get(e.getKey());
            // Components with no codec registered here are left out of saved data; the game writes
            // each non-transient component through the codec its type carries.
            if (codec == null) continue;
            DataResult<T> value = encodeValue(codec, ops, e.getValue());
            value.result().ifPresent(v -> components.put(typeId.toString(), v));
        }
        if (!components.isEmpty()) map.put("components", ops.createMap(components));
        return DataResult.success(ops.createMap(map));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(Codec<V> codec, DynamicOps<T> ops, Object value) {
        return codec.encodeStart(ops, (V) value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
        ensureComponentCodecs();
        return ops.getMap(input).flatMap(map -> {
            T rawId = map.get("id");
            if (rawId == null) return DataResult.error("Item stack without id");
            DataResult<String> idText = ops.getStringValue(rawId);
            if (idText.isError()) return DataResult.error("Item id is not a string");
            Identifier id = Identifier.tryParse(idText.getOrThrow());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error("Unknown item: " + idText.getOrThrow());
            Item item = BuiltInRegistries.ITEM.getValue(id);
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(item, count);
            if (map.containsKey("damage")) stack.damage = ops.getNumberValue(map.get("damage")).map(Number::intValue).orElse(0);
            T components = map.get("components");
            if (components != null) {
                Map<String, T> entries = ops.getMap(components).result().orElse(Map.of());
                for (Map.Entry<String, T> e : entries.entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    Identifier typeId = Identifier.tryParse(removed ? e.getKey().substring(1) : e.getKey());
                    if (typeId == null) continue;
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                    if (type == null) continue;
                    if (removed) {
                        stack.remove(type);
                        continue;
                    }
                    Codec codec = COMPONENT_CODECS.get(type);
                    if (codec == null) continue;
                    DataResult<Object> value = codec.parse(ops, e.getValue());
                    value.result().ifPresent(v -> stack.patch.put(type, v));
                }
            }
            return DataResult.success(stack);
        });
    }

    public Set<DataComponentType<?>> patchedTypes() { return patch.keySet(); }

    @Override public boolean equals(Object o) { return this == o; }

    @Override public int hashCode() { return System.identityHashCode(this); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
