package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public class ServerLevelPowerMixin {
    /**
     * Pre runs before the server level ticks the entity; a cancelled Pre skips that tick and its
     * Post.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void tickPre(Entity entity, CallbackInfo ci) {
        if (FabricEvents.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            ci.cancel();
        }
    }

    /**
     * Post runs after the tick, so handlers see where the entity moved this tick.
     */
    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void tickPost(Entity entity, CallbackInfo ci) {
        FabricEvents.post(new EntityTickEvent.Post(entity));
    }
}
