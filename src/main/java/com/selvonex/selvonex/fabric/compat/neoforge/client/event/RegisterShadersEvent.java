/*
 * The resource provider is the client's current resource manager, and registerShader loads nothing
 * itself: it hands the given shader to the callback at once.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import com.selvonex.selvonex.fabric.client.ShaderInstance;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class RegisterShadersEvent {
    public Object getResourceProvider() {
        return Minecraft.getInstance().getResourceManager();
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> callback) {
        callback.accept(shader);
    }
}
