/*
 * Wraps the player model's animation setup in two hooks on the same model object. At HEAD,
 * AnimationPoseMixer resets the parts. At TAIL, after the host has posed them for this render
 * state, PlayerPowerAnimator adds the cast pose.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.AnimationPoseMixer;
import com.selvonex.selvonex.client.PlayerPowerAnimator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses the player model for power casts on top of the host's pose. */
@Mixin(PlayerModel.class)
public class PowerPoseMixin {
    /** The parts go back to their remembered base before the host poses them again. */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("HEAD"))
    private void powers$prepare(AvatarRenderState state, CallbackInfo ci) {
        // Runs before the host's own posing, so the host builds its pose on the base rather than
        // on the previous cast pose.
        AnimationPoseMixer.prepare((PlayerModel) (Object) this);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void powers$animate(AvatarRenderState state, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // The render state holds only an entity id, so the player is looked up in the client
        // level; with no level loaded, or an id that is not a Player, the host pose is left as it
        // is.
        if (mc.level == null || !(mc.level.getEntity(state.id) instanceof Player player)) return;
        // Walk position, walk speed, age and head rotations come from the extracted render state,
        // so the animator works from the same frame values the host used.
        PlayerPowerAnimator.animate(player, (PlayerModel) (Object) this, state.walkAnimationPos,
                state.walkAnimationSpeed, state.ageInTicks, state.yRot, state.xRot);
    }
}
