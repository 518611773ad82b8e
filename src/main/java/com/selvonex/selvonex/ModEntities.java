/*
 * Registers the mod's entity types in the built-in entity registry under the selvonex namespace
 * and exposes each one as a Supplier. Static field initialisers run in textual order when the
 * class is first loaded, so the types are registered in declaration order. Calling initialize()
 * reads PLAYER_CLONE, which forces that load, and then attaches the clone's default attributes
 * through Fabric.
 */
package com.selvonex.selvonex;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ModEntities {
    /**
     * The factory runs right away and the registered instance is captured, so the returned
     * supplier always yields that same object and never builds or registers another.
     */
    private static <T extends Entity> Supplier<EntityType<T>> register(String name, Supplier<EntityType<T>> factory) {
        EntityType<T> value = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("selvonex", name),
                factory.get()
        );
        return () -> value;
    }

    /**
     * This loads the class, which runs every register call below, and then gives player_clone the
     * attribute set built by PlayerCloneEntity.createAttributes.
     */
    public static void initialize() {
        FabricDefaultAttributeRegistry.register(PLAYER_CLONE.get(), PlayerCloneEntity.createAttributes().build());
    }

    /**
     * With an update interval of Integer.MAX_VALUE, the tracker sends no periodic position updates
     * after spawn. noSummon keeps the type out of the summon command.
     */
    public static final Supplier<EntityType<BlackHoleEntity>> BLACK_HOLE = register("black_hole", () -> EntityType.Builder
            .of(BlackHoleEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.5f)
            .clientTrackingRange(64)
            .updateInterval(Integer.MAX_VALUE)
            .noSummon()
            .fireImmune()
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("selvonex", "black_hole")))
    );

    /**
     * Uses default update settings and a shorter tracking range (32 chunks) than the other types.
     */
    public static final Supplier<EntityType<PlayerCloneEntity>> PLAYER_CLONE = register("player_clone", () -> EntityType.Builder
            .of(PlayerCloneEntity::new, MobCategory.MISC)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(32)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("selvonex", "player_clone")))
    );

    public static final Supplier<EntityType<IcicleEntity>> ICICLE = register("icicle", () -> EntityType.Builder
            .of(IcicleEntity::new, MobCategory.MISC)
            .sized(1.2f, 3.2f)
            .clientTrackingRange(64)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("selvonex", "icicle")))
    );

    /**
     * An update interval of 1 sends tracking updates every tick, unlike the black hole.
     */
    public static final Supplier<EntityType<SpiderWebEntity>> SPIDER_WEB = register("spider_web", () -> EntityType.Builder
            .of(SpiderWebEntity::new, MobCategory.MISC)
            .sized(1.8f, 1.8f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("selvonex", "spider_web")))
    );

    public static final Supplier<EntityType<WebStrandEntity>> WEB_STRAND = register("web_strand", () -> EntityType.Builder
            .of(WebStrandEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.5f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("selvonex", "web_strand")))
    );

    /**
     * Has a small hitbox, tracking range of 8 chunks and updates every tick.
     */
    public static final Supplier<EntityType<AssemblyEnergyBall>> ASSEMBLY_ENERGY_BALL = register(
            "assembly_energy_ball", () -> EntityType.Builder.of(AssemblyEnergyBall::new, MobCategory.MISC)
                    .sized(0.28f, 0.28f).clientTrackingRange(8).updateInterval(1)
                    .noSave().noSummon() // never saved or summoned
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("selvonex", "assembly_energy_ball")))
    );
}
