// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks the mod names (and the ones the flat terrain is made of), under their ids. */
public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, p().air().replaceable().noCollision());
    public static final Block VOID_AIR = register("void_air", AirBlock::new, p().air().replaceable().noCollision());
    public static final Block STONE = register("stone", Block::new, p().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Grass is a plain block here, so it neither spreads nor turns to dirt when covered, as it
     * does in Minecraft.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, p().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, p().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block FARMLAND = register("farmland", FarmBlock::new, p().mapColor(MapColor.DIRT).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, p().mapColor(MapColor.STONE).strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block BEDROCK = register("bedrock", Block::new, p().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(FluidState.WATER_SOURCE, p), p().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).liquid());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(FluidState.LAVA_SOURCE, p), p().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100.0F).liquid().lightLevel(s -> 15));
    /**
     * Gravel is a plain block here and never falls, unlike Minecraft, where it drops when nothing
     * holds it up.
     */
    public static final Block GRAVEL = register("gravel", Block::new, p().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block SANDSTONE = register("sandstone", Block::new, p().mapColor(MapColor.SAND).strength(0.8F).requiresCorrectToolForDrops());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, p().mapColor(MapColor.GOLD).strength(3.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final Block OBSIDIAN = register("obsidian", Block::new, p().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, p().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).lightLevel(s -> 10).requiresCorrectToolForDrops());
    public static final Block FIRE = register("fire", FireBlock::new, p().mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, p().mapColor(MapColor.SNOW).strength(0.1F).sound(SoundType.SNOW).noOcclusion());
    public static final Block ICE = register("ice", IceBlock::new, p().mapColor(MapColor.ICE).friction(0.98F).strength(0.5F).sound(SoundType.GLASS).noOcclusion());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, p().mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW).requiresCorrectToolForDrops());
    public static final Block CLAY = register("clay", Block::new, p().mapColor(MapColor.CLAY).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block NETHERRACK = register("netherrack", Block::new, p().mapColor(MapColor.NETHER).strength(0.4F).sound(SoundType.NETHERRACK).requiresCorrectToolForDrops());
    public static final Block BASALT = register("basalt", Block::new, p().mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F).sound(SoundType.BASALT).requiresCorrectToolForDrops());
    /**
     * The glass pane uses the stained pane class here, unlike Minecraft, which builds it from the
     * iron bars class.
     */
    public static final Block GLASS_PANE = register("glass_pane", StainedGlassPaneBlock::new, p().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, p().mapColor(MapColor.QUARTZ).strength(0.8F).requiresCorrectToolForDrops());
    public static final Block BARRIER = register("barrier", Block::new, p().strength(-1.0F, 3600000.8F).noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, p().mapColor(MapColor.ICE).friction(0.98F).strength(0.5F).sound(SoundType.GLASS));
    public static final Block SLIME_BLOCK = register("slime_block", SlimeBlock::new, p().mapColor(MapColor.GRASS).friction(0.8F).sound(SoundType.SLIME_BLOCK).noOcclusion());
    /**
     * Magma is a plain block here, so it does not hurt entities standing on it as Minecraft's
     * does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, p().mapColor(MapColor.NETHER).strength(0.5F).lightLevel(s -> 3).requiresCorrectToolForDrops());
    public static final Block BLUE_ICE = register("blue_ice", Block::new, p().mapColor(MapColor.ICE).strength(2.8F).friction(0.989F).sound(SoundType.GLASS));
    public static final Block HONEY_BLOCK = register("honey_block", HoneyBlock::new, p().speedFactor(0.4F).jumpFactor(0.5F).noOcclusion().sound(SoundType.HONEY_BLOCK));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, p().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, p().mapColor(MapColor.COLOR_PURPLE).strength(1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops());
    public static final Block TINTED_GLASS = register("tinted_glass", TransparentBlock::new, p().mapColor(MapColor.COLOR_BLACK).strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    public static final Block MUD = register("mud", Block::new, p().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.MUD));
    /**
     * The decorated pot is a plain block here with no block entity, unlike Minecraft's, which
     * keeps a block entity for its sherds and stored item.
     */
    public static final Block DECORATED_POT = register("decorated_pot", Block::new, p().strength(0.0F, 0.0F).sound(SoundType.DECORATED_POT).noOcclusion());

    private Blocks() {}

    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.of(); }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
