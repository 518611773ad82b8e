/*
 * Client-side hook at the head of the entity shadow renderer that asks TheftClient, by entity
 * UUID, whether the shadow trait is set for that entity.
 */
package com.selvonex.selvonex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.TheftTrait;
import com.selvonex.selvonex.client.TheftClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the shadow render for entities whose shadow trait is set on the client.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class TheftShadowMixin {
    /**
     * The handler is static because the targeted renderShadow method is static.
     */
    @Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
    private static void powers$detachedShadow(final PoseStack pose, final MultiBufferSource buffer,
            final Entity entity, final float weight, final float partial, final LevelReader level,
            final float size, final CallbackInfo ci) {
        // Cancelling at the head skips the whole shadow draw for this entity on this frame, while
        // the entity itself still renders.
        if (TheftClient.entityTrait(entity.getUUID(), TheftTrait.SHADOW, true)) {
            ci.cancel();
        }
    }
}
