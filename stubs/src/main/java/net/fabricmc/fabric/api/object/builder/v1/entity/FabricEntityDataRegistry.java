// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;

/** Entity data serializers that mods add, under fixed ids so both sides agree on them. */
public final class FabricEntityDataRegistry {
    private static final Map<Identifier, EntityDataSerializer<?>> BY_ID = Collections.synchronizedMap(new LinkedHashMap<>());

    private FabricEntityDataRegistry() {
    }

    /**
     * @throws IllegalArgumentException if the id or the serializer is already registered
     */
    public static void register(Identifier id, EntityDataSerializer<?> serializer) {
        synchronized (BY_ID) {
            if (BY_ID.containsKey(id)) {
                throw new IllegalArgumentException("Entity data serializer " + id + " is already registered");
            }
            if (BY_ID.containsValue(serializer)) {
                throw new IllegalArgumentException("Entity data serializer is already registered under another id: " + id);
            }
            BY_ID.put(id, serializer);
        }
    }

    public static EntityDataSerializer<?> get(Identifier id) {
        return BY_ID.get(id);
    }

    /** The id a serializer was registered under, or null. */
    public static Identifier getId(EntityDataSerializer<?> serializer) {
        synchronized (BY_ID) {
            for (Map.Entry<Identifier, EntityDataSerializer<?>> entry : BY_ID.entrySet()) {
                if (entry.getValue() == serializer) return entry.getKey();
            }
        }
        return null;
    }
}
