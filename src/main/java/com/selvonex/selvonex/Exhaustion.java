/*
 * Keeps a server-side exhaustion bar for each player. Starting an ability runs the gate checks,
 * adds the activation cost, stores a cooldown end time and records the ability in ACTIVE. Each
 * server tick recovers the bar and charges per-second upkeep for every recorded ability, stopping
 * any ability that no longer fits. ACTIVE lives only in memory and is emptied by the logout,
 * transfer and server-stopped handlers. Each change reaches the client through sync as an
 * ExhaustionStatePacket.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppingEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Tracks exhaustion costs, cooldowns and sustained abilities of players. */
@EventBusSubscriber(modid = "selvonex")
public final class Exhaustion {
/**
 * The scaled variants pass their cost through this thread-local so canStart and start keep their
 * signatures. It is removed in finally, so later unscaled calls read the configured cost again.
 */
private static final ThreadLocal<Double> OVERRIDE_COST = new ThreadLocal<>();
public static boolean canStartScaled(ServerPlayer p, String ability, double multiplier) {
// With an activation cost of 10 and a multiplier of 0.5, the override is 5. canStart then
// multiplies it again by JudgeRuntime.costMultiplier.
OVERRIDE_COST.set(PowerSettings.d(ability + ".activation_exhaustion") * multiplier);
try { return canStart(p, ability); } finally { OVERRIDE_COST.remove(); }
}

public static boolean startScaled(ServerPlayer p, String ability, double multiplier) {
OVERRIDE_COST.set(PowerSettings.d(ability + ".activation_exhaustion") * multiplier);
// start calls canStart while the override is still set, so the check and the charge both use the
// scaled cost.
try { return start(p, ability); } finally { OVERRIDE_COST.remove(); }
}
	private static final String COOLDOWNS = "selvonex:cooldowns";
	private static final Map<UUID, Set<String>> ACTIVE = new HashMap<>();
	/**
	 * Because && binds tighter than ||, a player is exempt when exhaustion is off globally, or
	 * when they are in creative and creative_exempt is on.
	 */
	private static boolean exempt(ServerPlayer p) { return !PowerSettings.b("global.exhaustion.enabled") || p.isCreative() && PowerSettings.b("global.exhaustion.creative_exempt"); }
	/**
	 * A NaN or infinite stored value reads as 0. Any other value is clamped to [0, maximum].
	 */
	public static double current(ServerPlayer p) { double v = ModAttachments.get(p, ModAttachments.EXHAUSTION.get()); return Double.isFinite(v) ? Math.clamp(v, 0, PowerSettings.d("global.exhaustion.maximum")) : 0; }
	/**
	 * Recovery is given per second and applied per tick. For example, current 50 with recovery 10
	 * gives 50 - 0.5 = 49.5.
	 */
	public static double recovered(double current, double recovery, double max) { return Math.clamp(current - recovery / 20, 0, max); }
	/**
	 * The 1e-8 tolerance lets floating-point sums that land on the maximum still fit. With a
	 * maximum of 100 and a value of 95, a cost of 5 fits and 5.1 does not. Negative or non-finite
	 * costs never fit.
	 */
	public static boolean fits(double value, double cost, double maximum) { return Double.isFinite(cost) && cost >= 0 && value + cost <= maximum + 1.0e-8; }
	public static boolean canStart(ServerPlayer p, String ability) {
		if (!JudgeRuntime.canAbility(p, ability) || PropertyTheft.blocked(p, ability) || !p.isAlive() || TimeAbilityHandler.isPlayerFrozen(p) || !PowerSettings.b(ability + ".enabled")) return false;
		// Cooldowns are stored as absolute game-time end ticks, and a missing entry reads as 0,
		// meaning ready. Abilities starting with "assembly." never wait on a cooldown.
		long now = p.level().getGameTime(); if (!ability.startsWith("assembly.") && FabricEntityData.get(p).getCompoundOrEmpty(COOLDOWNS).getLongOr(ability, 0L) > now) return false;
double cost=(OVERRIDE_COST.get()!=null?OVERRIDE_COST.get():PowerSettings.d(ability + ".activation_exhaustion"))*JudgeRuntime.costMultiplier(p);

		// Only an exhaustion failure shows a message and syncs. The earlier gates fail silently.
		if (!exempt(p) && !fits(current(p), cost, PowerSettings.d("global.exhaustion.maximum"))) { p.sendSystemMessage(Component.literal("Too exhausted — recover before using this ability."), true); sync(p); return false; }
		return true;
	}

/** Charges an assembly hit to the exhaustion bar; fails once the bar is already full. */
static boolean absorbAssemblyHit(ServerPlayer p, double cost) {
// A full bar refuses the hit. Below the maximum, the charge is capped, so with max 100, before 95
// and cost 10 the bar ends at 100.
if (exempt(p)) return true;
double max = PowerSettings.d("global.exhaustion.maximum"), before = current(p);
if (before >= max) return false;
ModAttachments.set(p, ModAttachments.EXHAUSTION.get(), Math.min(max, before + cost * JudgeRuntime.costMultiplier(p)));
sync(p); return true;
}
	public static boolean start(ServerPlayer p, String ability) { return start(p, ability, true); }
	/**
	 * canStart is rerun here, so every gate still applies even if the caller already checked. The
	 * charge cannot pass the maximum by more than the fits tolerance.
	 */
	static boolean start(ServerPlayer p, String ability, boolean castSound) {
		if (!canStart(p, ability)) return false;
double cost=(OVERRIDE_COST.get()!=null?OVERRIDE_COST.get():PowerSettings.d(ability + ".activation_exhaustion"))*JudgeRuntime.costMultiplier(p); long now = p.level().getGameTime();
		if (!exempt(p)) ModAttachments.set(p, ModAttachments.EXHAUSTION.get(), current(p) + cost);
		// The tag is put back after writing, so the new entry is stored even when no cooldowns tag
		// existed before.
		if (!ability.startsWith("assembly.")) { CompoundTag cooldowns = FabricEntityData.get(p).getCompoundOrEmpty(COOLDOWNS); cooldowns.putLong(ability, now + PowerSettings.i(ability + ".cooldown_ticks")); FabricEntityData.get(p).put(COOLDOWNS, cooldowns); }
		// Other systems are notified only after the charge and cooldown are written.
		ACTIVE.computeIfAbsent(p.getUUID(), k -> new HashSet<>()).add(ability); PowerActivity.started(p, ability);
JudgeRuntime.committed(p,ability); EnemyManager.castStarted(p,ability); PropertyTheft.committed(p,ability,TheftPlatform.cooldown(p,ability));
		if (castSound) PowerAudio.started(p,ability); sync(p); return true;
	}
public static void stopForTransfer(ServerPlayer p){
// The abilities to stop are those in ACTIVE plus any ability that PowerActivity reports as owned.
// Both the ACTIVE entry and the PowerActivity record are then forgotten.
HashSet<String>keys=new HashSet<>(ACTIVE.getOrDefault(p.getUUID(),java.util.Set.of()));
// The ability name is the setting key without its suffix: "frostfire.jet.activation_exhaustion"
// becomes "frostfire.jet".
for(String setting:PowerSettings.DEFINITIONS.keySet()){if(setting.endsWith(".activation_exhaustion")){String ability=setting.substring(0,setting.length()-".activation_exhaustion".length());if(PowerActivity.owns(p,ability))keys.add(ability);}}
for(String key:keys)PowerActivity.stop(p,key);ACTIVE.remove(p.getUUID());PowerActivity.forget(p.getUUID());}
	public static void sync(ServerPlayer p) { PacketDistributor.sendToPlayer(p, new ExhaustionStatePacket((float)current(p), PowerSettings.f("global.exhaustion.maximum"), ModEvents.hasAnyAbility(p), AssemblyRuntime.owns(p))); }

	@SubscribeEvent public static void tick(ServerTickEvent.Post e) {
		// Other runtimes tick first, then handbook delivery, then each player's exhaustion, and
		// audio last so it sees this tick's ACTIVE changes.
		AssemblyRuntime.tick(e.getServer());
JudgeRuntime.tick(e.getServer()); ExplosionRuntime.tick(e.getServer()); PropertyTheft.tick(e.getServer());
EnemyManager.tick(e.getServer());
// Once per second, make sure every online player has received their handbook copy.
MinecraftServer server=e.getServer(); if(server.overworld().getGameTime()%20==0) for(ServerPlayer all:server.getPlayerList().getPlayers()) AwakenersHandbookItem.giveFirstCopy(all);
// Recovery and sustained-ability upkeep for every acting player.
for(ServerPlayer entity:EnemyActors.all(server)){
ServerPlayer p=entity;
// A space-power player who is flying without an active space.flight (and whose own gravity is not
// reversed) has it started. If it cannot start, their flight is switched off.
if(ModAttachments.get(p,ModAttachments.HAS_SPACE_POWER.get())&&!p.isCreative()&&!p.isSpectator()&&p.getAbilities().flying&&!SpaceAbilityHandler.isSelfGravityReversed(p.getUUID())&&!ACTIVE.getOrDefault(p.getUUID(), java.util.Set.of()).contains("space.flight")&&!start(p,"space.flight")){p.getAbilities().flying=false;p.onUpdateAbilities();}
            if (ModAttachments.get(p, ModAttachments.HAS_SPIDER_POWER.get()) && PowerSettings.b("spider.wall_crawl.enabled")
                    && SpiderAbilityHandler.climbing(p) && !ACTIVE.getOrDefault(p.getUUID(), java.util.Set.of()).contains("spider.wall_crawl")) start(p, "spider.wall_crawl");
		// Recovery pauses while a tracked frostfire jet is running (when that setting is on) or
		// while assembly forms exist. With exhaustion disabled, the bar is forced to 0.
		double before = current(p); boolean jetHeld = PowerSettings.b("frostfire.jet.pause_recovery") && ACTIVE.getOrDefault(p.getUUID(), java.util.Set.of()).contains("frostfire.jet") && PowerActivity.active(p,"frostfire.jet"); double value = PowerSettings.b("global.exhaustion.enabled") ? recovered(before, jetHeld || AssemblyRuntime.hasForms(p)?0:PowerSettings.d("global.exhaustion.recovery_per_second"), PowerSettings.d("global.exhaustion.maximum")) : 0;
		Set<String> active = ACTIVE.get(p.getUUID());
		// The loop iterates over a copy so that keys can be removed from ACTIVE inside it.
		if (active != null) for (String key : List.copyOf(active)) {
			// An ability already ended elsewhere is only dropped from the record, without calling
			// stop again.
			if (!PowerActivity.active(p,key)) { active.remove(key); continue; }
            // Assembly form upkeep keys stay active without ownership. Death or a disabled setting
            // ends any ability.
            if (!p.isAlive() || !(AssemblyRuntime.formUpkeep(key) || PowerActivity.owns(p,key)) || !PowerSettings.b(key + ".enabled")) { PowerActivity.stop(p, key); active.remove(key); continue; }
// Upkeep is charged per tick: 4 per second with all multipliers at 1 costs 0.2 each tick.
double cost = PowerSettings.d(key + ".exhaustion_per_second") / 20 * ExplosionRuntime.upkeep(p,key) * JudgeRuntime.upkeep(p,key)*JudgeRuntime.costMultiplier(p);
			// The check uses the running value, which already includes this tick's recovery and
			// the upkeep of keys handled earlier in the loop.
			if (!exempt(p) && !fits(value, cost, PowerSettings.d("global.exhaustion.maximum"))) { PowerActivity.stop(p, key); active.remove(key); p.sendSystemMessage(Component.literal("Exhausted — sustained ability ended."), true); continue; }
			if (!exempt(p)) value += cost;
		}
		// The client is synced every fifth player tick, or at once when the value moved by more
		// than 5.
		ModAttachments.set(p, ModAttachments.EXHAUSTION.get(), value); if (p.tickCount % 5 == 0 || Math.abs(value - before) > 5) sync(p);
		}
PowerAudio.tick(e.getServer());
	}
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
if (e.getEntity() instanceof ServerPlayer p) {
			AwakenersHandbookItem.giveFirstCopy(p);
			EnemyManager.login(p);
TheftEscrow.login(p); PropertyTheft.sync(p);
// Removed power data marks leftover infinite effects from the old power system; clear them once.
if(((AttachmentTarget)p).hasAttached(ModAttachments.REMOVED_POWER_DATA.get())){if(ModAttachments.get(p,ModAttachments.REMOVED_POWER_DATA.get())){for(Holder<MobEffect> effect:List.of(MobEffects.FIRE_RESISTANCE,MobEffects.STRENGTH)){MobEffectInstance old=p.getEffect(effect);int amplifier=effect.equals(MobEffects.FIRE_RESISTANCE)?0:1;if(old!=null&&old.isInfiniteDuration()&&old.getAmplifier()==amplifier)p.removeEffect(effect);}}((AttachmentTarget)p).removeAttached(ModAttachments.REMOVED_POWER_DATA.get());}
// Settings and the exhaustion state are sent last, after the other login adjustments.
PowerEffects.adoptLegacy(p); PowerPassives.refresh(p); PowerSettingsNetwork.send(p,false,""); sync(p); } }
/**
 * Respawn repeats the enemy and theft login steps and can reset the bar to 0, depending on a
 * setting.
 */
@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p){EnemyManager.login(p);TheftEscrow.login(p);PropertyTheft.sync(p);if(PowerSettings.b("global.exhaustion.reset_on_death")){ModAttachments.set(p,ModAttachments.EXHAUSTION.get(),0.0);}sync(p);}}
	/**
	 * Active abilities are stopped before the ACTIVE entry is removed, so nothing keeps running
	 * for the absent player.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { AssemblyRuntime.clear(p); ExplosionRuntime.clear(p); JudgeRuntime.clear(p); JudgeNetwork.forget(p.getUUID()); PropertyTheft.logout(p); for(String key:List.copyOf(ACTIVE.getOrDefault(p.getUUID(),Set.of()))) PowerActivity.stop(p,key); ACTIVE.remove(p.getUUID()); PowerAudio.logout(p); } }
@SubscribeEvent public static void stopping(ServerStoppingEvent e){JudgeRuntime.stop(e.getServer());}
	/**
	 * All static state is reset, so a later server in the same JVM starts empty.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent e) { ExplosionRuntime.reset(); JudgeRuntime.stop(e.getServer()); JudgeNetwork.reset(); ACTIVE.clear(); PowerAudio.clear(); PowerActivity.clear(); SuperJumpController.clear(); }

}
