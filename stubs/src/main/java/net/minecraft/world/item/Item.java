// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** A kind of item. One instance per kind; stacks (ItemStack) hold a count of it. */
public class Item {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    private final ResourceKey<Item> key;
    private final int maxStackSize;
    private final int maxDamage;
    private final boolean fireResistant;
    private final Map<DataComponentType<?>, Object> components;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.key = properties.id;
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.fireResistant;
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    /** The item's id: from its properties, else from the item registry. */
    public Identifier id() {
        if (key != null) return key.identifier();
        return BuiltInRegistries.ITEM.getKey(this);
    }

    public ResourceKey<Item> key() { return key; }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public int getMaxDamage() { return maxDamage; }

    public boolean isFireResistant() { return fireResistant; }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        Identifier id = id();
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return getName(); }

    /** Right-click with the item in hand. Items that are not used pass. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Right-click on a block with the item. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** How many ticks the item can be held in use; 0 means it is not a held-use item. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

    /** Called each tick while held in use, with the ticks remaining. */
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    }

    /** Called when use runs its full duration; returns what the hand holds afterwards. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    /** Called when use is let go early. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) { return false; }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public boolean isFoil(ItemStack stack) { return false; }

    /** Adds lines below the name in the item's tooltip. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
    }

    @Override public String toString() {
        Identifier id = id();
        return id == null ? super.toString() : id.toString();
    }

    /** What tooltips can look at while they are built. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(Level level) {
            return new TooltipContext() {
                @Override public Level level() { return level; }
            };
        }

        default Level level() { return null; }

        default float tickRate() { return 20.0F; }
    }

    /** How a new item kind is set up. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        private int maxDamage;
        private boolean fireResistant;
        private Item craftingRemainingItem;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            if (size < 1 || size > ABSOLUTE_MAX_STACK_SIZE) throw new IllegalArgumentException("Stack size out of range: " + size);
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
