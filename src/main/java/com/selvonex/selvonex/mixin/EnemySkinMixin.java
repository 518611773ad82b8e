/*
 * Makes the client show the default skin for any profile that EnemyHud knows. It answers getSkin
 * before the vanilla lookup of the profile's own skin, and DefaultPlayerSkin.get picks the skin
 * from the profile, so a given profile keeps the same skin.
 */
package com.selvonex.selvonex.mixin;

import com.mojang.authlib.GameProfile;
import com.selvonex.selvonex.client.EnemyHud;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerInfo.class)
public abstract class EnemySkinMixin {
    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void powers$localSkin(CallbackInfoReturnable<PlayerSkin> ci) {
        GameProfile profile = ((PlayerInfo) (Object) this).getProfile();
        if (EnemyHud.known(profile.id())) {
            ci.setReturnValue(DefaultPlayerSkin.get(profile));
        }
    }
}
