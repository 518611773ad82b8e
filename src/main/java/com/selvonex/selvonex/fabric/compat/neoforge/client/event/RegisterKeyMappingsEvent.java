/*
 * register passes each key mapping straight to Fabric's KeyMappingHelper at the moment it is
 * called.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

public final class RegisterKeyMappingsEvent {
    public void register(KeyMapping mapping) {
        KeyMappingHelper.registerKeyMapping(mapping);
    }
}
