/*
 * Exposes PlayerList's save method and its stats and advancements maps, both keyed by player UUID.
 * Other code uses them to save an enemy player and to reach its per-player stats and advancement
 * records.
 */
package com.selvonex.selvonex.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface EnemyPlayerListAccess {
    @Invoker("save")
    void powers$saveEnemy(ServerPlayer enemy);

    @Accessor("stats")
    Map<UUID, ServerStatsCounter> powers$enemyStats();

    @Accessor("advancements")
    Map<UUID, PlayerAdvancements> powers$enemyAdvancements();
}
