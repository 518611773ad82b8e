// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block.state.properties;

/** The shared block state properties. */
public final class BlockStateProperties {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final IntegerProperty AGE_15 = IntegerProperty.create("age", 0, 15);

    private BlockStateProperties() {}
}
