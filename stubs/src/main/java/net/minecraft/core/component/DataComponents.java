// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;

/** The item component types the mod and the stand-in use. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable");
    /** Value type left open: the mod only asks whether a stack has it. */
    public static final DataComponentType<Object> EQUIPPABLE = register("equippable");
    /** Value type left open: the mod only asks whether a stack has it. */
    public static final DataComponentType<Object> FOOD = register("food");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles");

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<T>(name));
    }
}
