/*
 * Hides profiles known to EnemyHud from the tab list by filtering what getPlayerInfos returns
 * after vanilla builds it. The filtered list keeps vanilla's order and is unmodifiable, as
 * Stream.toList makes it.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.EnemyHud;

import java.util.List;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class EnemyTabMixin {
    @Inject(method = "getPlayerInfos", at = @At("RETURN"), cancellable = true)
    private void powers$onlineUsers(CallbackInfoReturnable<List<PlayerInfo>> ci) {
        ci.setReturnValue(ci.getReturnValue().stream()
                .filter(p -> !EnemyHud.known(p.getProfile().id()))
                .toList());
    }
}
