// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;

/**
 * The attribute supplier of each living entity type: the vanilla ones, those a mod registered
 * through the loader, else a plain default.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    private static AttributeSupplier living;

    private DefaultAttributes() {}

    public static synchronized AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = type == null ? null : SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        // Types a mod registered through the loader's attribute registry.
        supplier = type == null ? null : net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.get(type);
        if (supplier != null) return supplier;
        if (living == null) living = Monster.createMonsterAttributes().add(Attributes.ATTACK_SPEED).build();
        return living;
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Sets the supplier of a type (what an attribute registry of the loader calls). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    static AttributeSupplier.Builder mob() { return Mob.createMobAttributes(); }
}
