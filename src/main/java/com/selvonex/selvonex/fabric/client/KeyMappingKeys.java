/*
 * Returns the key currently bound to a KeyMapping by delegating to Fabric's KeyMappingHelper.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

public final class KeyMappingKeys {
    public static InputConstants.Key powers$key(KeyMapping key) {
        return KeyMappingHelper.getBoundKeyOf(key);
    }
}
