/*
 * Three hooks share one static map from render state to entity UUID. The extract hook records the
 * owner when a state is filled. Later, the tint argument of submitModel and getRenderType look
 * that owner up and ask TheftClient for the tint, pattern and translucency. When a state has no
 * entry, the lookup gives null and the host's values stand. Every read and write of the map holds
 * a lock on it.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.TheftAppearance;
import com.selvonex.selvonex.client.TheftClient;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws living entities with their Theft looks: the copied or greyed colour and TRANSPARENT alpha
 * as the model tint, a copied PATTERN as the texture, and a translucent render type for
 * TRANSPARENT recipients. The render state carries no entity, so each frame's state is mapped to
 * the entity it was extracted from.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class TheftEntityLookMixin {
    /**
     * Weak keys let an entry go once nothing else refers to its render state, so the map does not
     * grow with every state created. WeakHashMap is not thread-safe on its own, which is why each
     * access takes the lock.
     */
    @Unique
    private static final Map<LivingEntityRenderState, UUID> POWERS$OWNERS = new WeakHashMap<>();

    /**
     * The host's model; it supplies the non-translucent render type when a copied pattern replaces
     * the texture.
     */
    @Shadow protected EntityModel<?> model;

    /**
     * Calls the renderer's own texture lookup, so each subclass's texture is kept when only
     * translucency changes.
     */
    @Shadow public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    /**
     * Runs at RETURN, so the state is fully filled before it is tagged.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("RETURN"))
    private void powers$owner(final LivingEntity entity, final LivingEntityRenderState state, final float partialTicks,
            final CallbackInfo ci) {
        synchronized (POWERS$OWNERS) {
            // A state reused for a different entity has its previous entry overwritten by put.
            POWERS$OWNERS.put(state, entity.getUUID());
        }
    }

    /**
     * index = 6 picks the seventh argument of submitModel, the int tint after light and overlay;
     * only that value is replaced.
     */
    @ModifyArg(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;I)V"),
            index = 6)
    private int powers$tint(final Model<?> drawn, final Object state, final PoseStack pose, final RenderType type,
            final int light, final int overlay, final int tint, final TextureAtlasSprite sprite, final int outline) {
        // The state reaches submitModel as a plain Object argument, which is why the lookup
        // accepts Object.
        final UUID id = powers$owner(state);
        // With no recorded owner the host tint passes through unchanged; otherwise
        // TheftClient.tint receives the host tint and its result is drawn.
        return id == null ? tint : TheftClient.tint(id, tint);
    }

    /**
     * Runs at HEAD: returning without setting a value lets the host pick the render type, and
     * setting one skips the host's choice.
     */
    @Inject(method = "getRenderType(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/client/renderer/rendertype/RenderType;",
            at = @At("HEAD"), cancellable = true)
    private void powers$look(final LivingEntityRenderState state, final CallbackInfoReturnable<RenderType> ci) {
        final UUID id = powers$owner(state);
        if (id == null) return;
        // An empty pattern counts as no copied pattern.
        final String pattern = TheftClient.pattern(id);
        final boolean translucent = TheftClient.translucent(id);
        // Entities with neither look keep the renderer's own render type.
        if (pattern.isEmpty() && !translucent) return;
        // A copied pattern replaces the texture, while translucency alone keeps the entity's
        // normal texture. For example, an empty pattern with translucent set gives
        // entityTranslucent over the usual texture, and a set pattern without translucency gives
        // the model's own render type over the pattern texture.
        final Identifier texture = pattern.isEmpty() ? getTextureLocation(state) : TheftAppearance.texture(pattern);
        ci.setReturnValue(translucent ? RenderTypes.entityTranslucent(texture) : model.renderType(texture));
    }

    /**
     * Used by both the tint hook and the render-type hook; it locks the same map object as the
     * extract hook.
     */
    @Unique
    private static UUID powers$owner(final Object state) {
        synchronized (POWERS$OWNERS) {
            return POWERS$OWNERS.get(state);
        }
    }
}
