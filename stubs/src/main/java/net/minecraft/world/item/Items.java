// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.

package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Vanilla items, each registered in the item registry under its id when this class loads. Block
 * items place their block when the block registry has it, and are plain items otherwise.
 */
public final class Items {
    private static final List<Item> ALL = new ArrayList<>();

    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item STRING = register("string", Item::new, new Item.Properties());
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", Item::new, new Item.Properties());
    public static final Item REDSTONE = register("redstone", Item::new, new Item.Properties());
    public static final Item QUARTZ = register("quartz", Item::new, new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item BOOK = register("book", Item::new, new Item.Properties());
    public static final Item PAPER = register("paper", Item::new, new Item.Properties());
    public static final Item CLOCK = register("clock", Item::new, new Item.Properties());
    public static final Item COMPASS = register("compass", Item::new, new Item.Properties());
    public static final Item BLAZE_ROD = register("blaze_rod", Item::new, new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", Item::new, new Item.Properties());
    public static final Item GHAST_TEAR = register("ghast_tear", Item::new, new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", Item::new, new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", Item::new, new Item.Properties());
    /**
     * The honey bottle gets no craft remainder and no food here, unlike Minecraft, where it is
     * drinkable and leaves a glass bottle after crafting.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().stacksTo(16));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", Item::new, new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", Item::new, new Item.Properties());
    public static final Item GOLDEN_CARROT = register("golden_carrot", Item::new, new Item.Properties());
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", Item::new, new Item.Properties());
    public static final Item SPIDER_EYE = register("spider_eye", Item::new, new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", Item::new, new Item.Properties());
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item LEATHER = register("leather", Item::new, new Item.Properties());
    /**
     * Foods such as this one are plain items in this stub with no food component, so they cannot
     * be eaten, unlike in Minecraft.
     */
    public static final Item APPLE = register("apple", Item::new, new Item.Properties());
    public static final Item BREAD = register("bread", Item::new, new Item.Properties());
    public static final Item BEEF = register("beef", Item::new, new Item.Properties());
    public static final Item COOKED_BEEF = register("cooked_beef", Item::new, new Item.Properties());
    public static final Item PORKCHOP = register("porkchop", Item::new, new Item.Properties());
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", Item::new, new Item.Properties());
    public static final Item CARROT = register("carrot", Item::new, new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties());
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    /**
     * Snowballs, eggs and ender pearls are plain items in this stub and cannot be thrown, unlike
     * in Minecraft.
     */
    public static final Item SNOWBALL = register("snowball", Item::new, new Item.Properties().stacksTo(16));
    public static final Item EGG = register("egg", Item::new, new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new, new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", Item::new, new Item.Properties());
    /**
     * The stub sets no stack limit of 1 on splash and lingering potions and cannot throw them,
     * unlike Minecraft.
     */
    public static final Item SPLASH_POTION = register("splash_potion", Item::new, new Item.Properties());
    public static final Item LINGERING_POTION = register("lingering_potion", Item::new, new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Item.Properties());
    /**
     * The milk bucket has no craft remainder here and cannot be drunk, unlike Minecraft, where
     * crafting leaves an empty bucket.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", Item::new, new Item.Properties().stacksTo(1));
    /**
     * The elytra gets no durability in this stub, unlike Minecraft's 432.
     */
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BUCKET = register("bucket", p -> new BucketItem(null, p), new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Identifier.withDefaultNamespace("water"), p), new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Identifier.withDefaultNamespace("lava"), p), new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item POTION = register("potion", PotionItem::new, new Item.Properties().stacksTo(1));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties().durability(250));
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64));
    /**
     * Swords, pickaxes and axes carry only durability in this stub, with no attack damage or
     * mining behaviour, unlike Minecraft.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", Item::new, new Item.Properties().durability(59));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().durability(250));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().durability(1561));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", Item::new, new Item.Properties().durability(1561));
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().durability(250));
    public static final Item STONE = registerBlock("stone");
    public static final Item DIRT = registerBlock("dirt");
    public static final Item GRASS_BLOCK = registerBlock("grass_block");
    public static final Item COBBLESTONE = registerBlock("cobblestone");
    public static final Item OAK_PLANKS = registerBlock("oak_planks");
    public static final Item OAK_LOG = registerBlock("oak_log");
    public static final Item SAND = registerBlock("sand");
    public static final Item GRAVEL = registerBlock("gravel");
    public static final Item GLASS = registerBlock("glass");
    public static final Item BEDROCK = registerBlock("bedrock");
    public static final Item OBSIDIAN = registerBlock("obsidian");
    public static final Item CRYING_OBSIDIAN = registerBlock("crying_obsidian");
    public static final Item TNT = registerBlock("tnt");
    public static final Item DEEPSLATE = registerBlock("deepslate");
    public static final Item MUD = registerBlock("mud");
    public static final Item COPPER_BLOCK = registerBlock("copper_block");
    public static final Item IRON_BLOCK = registerBlock("iron_block");
    public static final Item GOLD_BLOCK = registerBlock("gold_block");
    public static final Item DIAMOND_BLOCK = registerBlock("diamond_block");
    public static final Item EMERALD_BLOCK = registerBlock("emerald_block");
    public static final Item LAPIS_BLOCK = registerBlock("lapis_block");
    public static final Item REDSTONE_BLOCK = registerBlock("redstone_block");
    public static final Item RED_CONCRETE = registerBlock("red_concrete");
    public static final Item BLUE_ICE = registerBlock("blue_ice");
    public static final Item ICE = registerBlock("ice");
    public static final Item SNOW_BLOCK = registerBlock("snow_block");
    public static final Item COBWEB = registerBlock("cobweb");
    public static final Item BARRIER = registerBlock("barrier");
    public static final Item MAGMA_BLOCK = registerBlock("magma_block");
    public static final Item TORCH = registerBlock("torch");

    private Items() {
    }

    /** Every item this class registered, in order. */
    public static List<Item> all() { return Collections.unmodifiableList(ALL); }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        Item item = factory.apply(properties.setId(key));
        ALL.add(item);
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /**
     * The fallback to a plain item has no counterpart in Minecraft, where every block item places
     * its block.
     */
    private static Item registerBlock(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        if (BuiltInRegistries.BLOCK.containsKey(id)) {
            return register(name, p -> new BlockItem(BuiltInRegistries.BLOCK.getValue(id), p), new Item.Properties());
        }
        return register(name, Item::new, new Item.Properties());
    }
}
