package com.selvonex.selvonex.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for the player's spawn invulnerability tick counter. */
@Mixin(ServerPlayer.class)
public interface EnemySpawnAccess {
    /**
     * Only a setter is generated, so callers cannot read the current tick count.
     */
    @Accessor("spawnInvulnerableTime")
    void powers$spawnGuard(int ticks);
}
