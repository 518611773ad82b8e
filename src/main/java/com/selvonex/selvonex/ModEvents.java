/*
 * Handles server events that filter incoming damage by power target settings, suppress fall damage
 * for players PowerActivity marks as fall-immune, and restore power buffs after a death respawn.
 * hasAnyAbility merges the platform ownership checks with the attachment flags. The handlers are
 * wired through the annotated subscriber for the selvonex mod id.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

@EventBusSubscriber(modid = "selvonex")
public class ModEvents {
    /**
     * Returns true on the first hit, checking the four platform owners before the eight
     * HAS_*_POWER attachment flags.
     */
    public static boolean hasAnyAbility(Player player) {
        if (AssemblyRuntime.owns(player) || ExplosionPlatform.owns(player)
                || TheftPlatform.hasPower(player) || JudgePlatform.owns(player)) return true;
        return ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_STATUS_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_REALITY_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())
            || ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // For a player attacker, each power whose ".general" activity the attacker owns is tested
        // against the target settings. The first power that rejects this victim cancels the whole
        // hit.
        if (event.getSource().getEntity() instanceof Player source) {
            for (String power : PowerTransfer.POWERS) {
                if (PowerActivity.owns(source, power + ".general")
                        && !PowerSettings.target(power, event.getEntity(), source.getUUID())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // Damage from a clone is judged with the "reality" settings on the owner's behalf; a clone
        // with no owner passes null as the owner UUID.
        if (event.getSource().getEntity() instanceof PlayerCloneEntity clone
                && !PowerSettings.target("reality", event.getEntity(), clone.getOwnerUUID().orElse(null))) {
            event.setCanceled(true);
            return;
        }
        // Only fall-tagged damage is cancelled; any other damage to a fall-immune player still
        // applies.
        if (event.getEntity() instanceof ServerPlayer player
                && PowerActivity.fallImmune(player)
                && event.getSource().is(DamageTypeTags.IS_FALL)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Clearing fall distance before every tick keeps it at zero while immunity holds, so
        // nothing builds up to land on the player once immunity ends.
        if (event.getEntity() instanceof ServerPlayer player && PowerActivity.fallImmune(player)) {
            player.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Non-death copies, such as returning from the End, skip everything below.
        if (!event.isWasDeath()) return;

        Player oldPlayer = event.getOriginal();
        Player newPlayer = event.getEntity();
        // refreshAssembly runs for every server-side respawned player, whatever flags they hold.
        if (newPlayer instanceof ServerPlayer fresh) {
            PowerPassives.refreshAssembly(fresh);
            // Reapply the permanent buffs of every power the respawned player holds.
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_TIME_POWER.get()))
                TimeAbilityHandler.applyPermanentTimeBuffs(fresh);
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_FROSTFIRE_POWER.get()))
                FrostfireAbilityHandler.applyPermanentFrostfireBuffs(fresh);
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_SPIDER_POWER.get()))
                SpiderAbilityHandler.applyPermanentSpiderBuffs(fresh);
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_PUNCH_POWER.get()))
                PunchAbilityHandler.applyPermanentPunchBuffs(fresh);
            // For the space power, gravity state is re-synced instead of buffs being applied.
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_SPACE_POWER.get()))
                SpaceAbilityHandler.syncGravityState(fresh);
            if (ModAttachments.get(newPlayer, ModAttachments.HAS_EARTH_POWER.get()))
                EarthAbilityHandler.applyPermanentEarthBuffs(fresh);
        }

        // The flag is read from the old player because the effects are copied from the old player
        // to the new one.
        if (ModAttachments.get(oldPlayer, ModAttachments.HAS_TIME_POWER.get())) {
            // Only infinite-duration effects carry over; timed ones do not.
            MobEffectInstance speed = oldPlayer.getEffect(MobEffects.SPEED);
            MobEffectInstance dig = oldPlayer.getEffect(MobEffects.HASTE);
            if (speed != null && speed.isInfiniteDuration()) {
                // A duration of -1 is infinite; the amplifier is copied, so Speed II comes back as
                // Speed II, with ambient off, particles hidden and the icon shown.
                newPlayer.addEffect(new MobEffectInstance(MobEffects.SPEED, -1, speed.getAmplifier(), false, false, true));
            }
            if (dig != null && dig.isInfiniteDuration()) {
                newPlayer.addEffect(new MobEffectInstance(MobEffects.HASTE, -1, dig.getAmplifier(), false, false, true));
            }
        }
    }
}
