// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The registries of the stand-in. Each one fills itself on first read by loading the classes whose
 * static fields hold the vanilla entries the mod names. The data-driven registries (damage types,
 * dimensions, structures, clocks) are held here too and reached through REGISTRY.
 */
public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(
            ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<? extends Registry<?>> REGISTRY = (Registry) ROOT;

    public static final DefaultedRegistry<Block> BLOCK = add(Registries.BLOCK,
            new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK).bootstrapFrom("net.minecraft.world.level.block.Blocks"));
    public static final DefaultedRegistry<Item> ITEM = add(Registries.ITEM,
            new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM).bootstrapFrom("net.minecraft.world.item.Items"));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE,
            new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE).bootstrapFrom("net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.EntityTypes"));
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT,
            new MappedRegistry<>(Registries.MOB_EFFECT).bootstrapFrom("net.minecraft.world.effect.MobEffects"));
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE,
            new MappedRegistry<>(Registries.ATTRIBUTE).bootstrapFrom("net.minecraft.world.entity.ai.attributes.Attributes"));
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT,
            new MappedRegistry<>(Registries.SOUND_EVENT).bootstrapFrom("net.minecraft.sounds.SoundEvents"));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE,
            new MappedRegistry<>(Registries.PARTICLE_TYPE).bootstrapFrom("net.minecraft.core.particles.ParticleTypes"));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB,
            new MappedRegistry<>(Registries.CREATIVE_MODE_TAB).bootstrapFrom("net.minecraft.world.item.CreativeModeTabs"));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE,
            new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE).bootstrapFrom("net.minecraft.core.component.DataComponents"));

    static {
        add(Registries.DAMAGE_TYPE, new MappedRegistry<DamageType>(Registries.DAMAGE_TYPE)
                .bootstrapFrom("net.minecraft.world.damagesource.DamageTypes"));
        // The dimension and structure registries stay empty because nothing is bootstrapped into
        // them; in the game, structures come from data packs.
        add(Registries.DIMENSION, new MappedRegistry<Level>(Registries.DIMENSION));
        add(Registries.STRUCTURE, new MappedRegistry<Structure>(Registries.STRUCTURE));
        add(Registries.WORLD_CLOCK, new MappedRegistry<WorldClock>(Registries.WORLD_CLOCK)
                .bootstrapFrom("net.minecraft.world.clock.WorldClocks"));
    }

    private BuiltInRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends Registry<T>> R add(ResourceKey<? extends Registry<T>> key, R registry) {
        ((MappedRegistry) ROOT).registerEntry(ResourceKey.create((ResourceKey) ROOT.key(), key.identifier()), registry);
        return registry;
    }

    /** A registry (built-in or data-driven) by its key. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ROOT.getValue(key.identifier());
    }
}
