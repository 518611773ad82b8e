// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The type of one item component; its value type is T. Compared by identity. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    /** The registered id, or the name given at creation when unregistered. */
    public Identifier id() {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id != null ? id : Identifier.withDefaultNamespace(name);
    }

    @Override public String toString() { return id().toString(); }
}
