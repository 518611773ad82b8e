// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Access to a set of registries by their keys. */
public interface RegistryAccess {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** The holder for an entry key, looked up in the registry the key names. */
    @SuppressWarnings("unchecked")
    default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        ResourceKey<Registry<T>> registryKey = ResourceKey.createRegistryKey(key.registry());
        Registry<T> registry = this.<T>lookupOrThrow(registryKey);
        return registry.getOrThrow(key);
    }

    /** Registries held as entries of a registry of registries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new RegistryAccess() {
            @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                Object value = ((Registry) root).getValue(key.identifier());
                return Optional.ofNullable((Registry<E>) value);
            }
        };
    }
}
