/*
 * Both hooks work on Level. playSound checks each positioned sound at HEAD against TheftProperties
 * before the host plays it. getBrightness takes the host's computed light at RETURN and passes it
 * through TheftLighting along with the layer and position.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftLighting;
import com.selvonex.selvonex.TheftProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sounds played in a level are remembered for LAST_SOUND, or dropped near a source whose last
 * sound was taken; light values pass through the stolen sun and moon.
 */
@Mixin(Level.class)
public abstract class TheftLevelMixin {
    /**
     * Only the playSound overload with an excluded entity, raw coordinates and a SoundEvent is
     * targeted by this descriptor.
     */
    @Inject(method = "playSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void powers$sound(final Entity except, final double x, final double y, final double z, final SoundEvent sound,
            final SoundSource source, final float volume, final float pitch, final CallbackInfo ci) {
        final Level level = (Level) (Object) this;
        final Vec3 at = new Vec3(x, y, z);
        // The sound is keyed by its full identifier string, namespace included.
        final String id = sound.location().toString();
        // A stolen sound is cancelled before the record step, so it is neither played nor
        // remembered.
        if (TheftProperties.soundStolen(level, at, id)) {
            ci.cancel();
            return;
        }
        // Only sounds that pass the check are stored, with their position, volume and pitch.
        TheftProperties.recordSound(level, at, id, volume, pitch);
    }

    @Inject(method = "getBrightness", at = @At("RETURN"), cancellable = true)
    private void powers$light(final LightLayer layer, final BlockPos pos, final CallbackInfoReturnable<Integer> ci) {
        // Both light layers pass through here; TheftLighting receives the layer so sky light and
        // block light can be treated apart.
        ci.setReturnValue(TheftLighting.light((Level) (Object) this, layer, pos, ci.getReturnValue()));
    }
}
