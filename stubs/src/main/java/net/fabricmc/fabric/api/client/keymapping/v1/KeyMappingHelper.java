// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Adds mod key mappings to the game's controls, and reads what a mapping is bound to. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /**
     * Registers a key mapping so the game lists and saves it.
     *
     * @throws IllegalArgumentException if a mapping with the same name is already registered
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        synchronized (MOD_MAPPINGS) {
            for (KeyMapping existing : MOD_MAPPINGS) {
                if (existing == mapping || existing.getName().equals(mapping.getName())) {
                    throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
                }
            }
            MOD_MAPPINGS.add(mapping);
        }
        return mapping;
    }

    /** The key the mapping is currently bound to. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getKey();
    }

    /** The mappings mods registered, in registration order. */
    public static List<KeyMapping> registered() {
        synchronized (MOD_MAPPINGS) {
            return List.copyOf(MOD_MAPPINGS);
        }
    }
}
