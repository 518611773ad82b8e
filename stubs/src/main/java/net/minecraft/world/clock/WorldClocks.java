// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the clocks; their values are registered when this class loads. */
public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<WorldClock> THE_END = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("the_end"));

    static {
        Registry<WorldClock> clocks = BuiltInRegistries.lookup(Registries.WORLD_CLOCK);
        Registry.register(clocks, OVERWORLD, new WorldClock(24000L));
        Registry.register(clocks, THE_END, new WorldClock(24000L));
    }

    private WorldClocks() {}
}
