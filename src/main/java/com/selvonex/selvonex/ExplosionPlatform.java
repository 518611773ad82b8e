/*
 * Provides static access to a player's explosion-power flag and their remembered flight speed,
 * both kept in attachments.
 */
package com.selvonex.selvonex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ExplosionPlatform {
private ExplosionPlatform(){}

public static boolean owns(Player p){ return ModAttachments.get(p, ModAttachments.HAS_EXPLOSION_POWER.get()); }
/**
 * Revoking the power on the server side also clears that player's explosion runtime state.
 */
public static void grant(Player p,boolean b){ ModAttachments.set(p, ModAttachments.HAS_EXPLOSION_POWER.get(),b); if(!b&&p instanceof ServerPlayer sp)ExplosionRuntime.clear(sp); }

/** Stored flight speed, or vanilla's default flight speed when the stored value is unusable. */
public static float restoreSpeed(Player p){
	double stored = ModAttachments.get(p, ModAttachments.EXPLOSION_FLIGHT_SPEED.get());
	// Only values in (0, Float.MAX_VALUE] are used, so the float cast stays positive and finite.
	if(Double.isFinite(stored) && stored > 0 && stored <= Float.MAX_VALUE) return (float) stored;
	return 0.05F;
}
public static void rememberSpeed(Player p, float speed){ ModAttachments.set(p, ModAttachments.EXPLOSION_FLIGHT_SPEED.get(), (double) speed); }
}
