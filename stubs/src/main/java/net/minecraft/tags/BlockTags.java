// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.tags;

import java.util.Arrays;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tags the mod checks, with the stand-in's blocks that belong to them. */
public final class BlockTags {
    /**
     * Tags created here without members are bound empty, so no block belongs to leaves through
     * logs, whereas the game fills these tags from data packs.
     */
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> ICE = create("ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    public static final TagKey<Block> DIRT = create("dirt", "dirt", "grass_block", "mud", "coarse_dirt", "podzol", "rooted_dirt", "moss_block", "mycelium");

    private BlockTags() {}

    private static TagKey<Block> create(String name, String... members) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.BLOCK.bindTag(tag, Arrays.stream(members).map(Identifier::withDefaultNamespace).toList());
        return tag;
    }
}
