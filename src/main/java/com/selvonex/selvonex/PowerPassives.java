/*
 * Re-syncs a player's power passives. Stale receipts of owned power sources are cleared through
 * PowerEffects, and each held power's handler then re-grants its permanent buffs. Space flight is
 * revoked when not allowed, and other subsystems then refresh their own resistance and gravity
 * state.
 */
package com.selvonex.selvonex;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Keeps passive effects aligned with currently owned powers. */
public final class PowerPassives {
    /** Grants or removes Assembly's permanent Resistance passive. */
    static void refreshAssembly(ServerPlayer player) {
        if (AssemblyRuntime.owns(player) && PowerSettings.b("assembly.general.passives_enabled")) {
            // Infinite Resistance II with no particles but a visible icon; a repeat call finds its
            // own matching receipt and replaces the grant in place.
            PowerEffects.add(player, "assembly", new MobEffectInstance(MobEffects.RESISTANCE, -1, 1, false, false, true));
        } else PowerEffects.remove(player, "assembly", MobEffects.RESISTANCE);
    }

    public static void refresh(ServerPlayer player) {
        refreshAssembly(player);
        // Union of effect types the held powers may grant; duplicates are harmless because a
        // second remove finds no receipt.
        java.util.List<Holder<MobEffect>> owned = new java.util.ArrayList<>();
        if (ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get())) owned.add(MobEffects.RESISTANCE);
        if (ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get())) {
            owned.addAll(java.util.List.of(MobEffects.STRENGTH, MobEffects.RESISTANCE, MobEffects.SPEED,
                    MobEffects.HASTE, MobEffects.REGENERATION));
        }
        if (ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get())) owned.add(MobEffects.RESISTANCE);
        if (ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())
                || ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get())) {
            owned.addAll(java.util.List.of(MobEffects.RESISTANCE, MobEffects.STRENGTH));
        }
        for (String power : java.util.List.of("time", "spider", "punch", "frostfire", "earth")) {
            if (PowerActivity.owns(player, power + ".general")) {
                // Each owned power source gives up every listed effect, restoring anything its
                // grants displaced, before the handlers below re-grant.
                for (Holder<MobEffect> effect : owned) PowerEffects.remove(player, power, effect);
            }
        }
        if (ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get())) TimeAbilityHandler.applyPermanentTimeBuffs(player);
        if (ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get())) SpiderAbilityHandler.applyPermanentSpiderBuffs(player);
        if (ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get())) PunchAbilityHandler.applyPermanentPunchBuffs(player);
        if (ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())) FrostfireAbilityHandler.applyPermanentFrostfireBuffs(player);
        if (ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get())) EarthAbilityHandler.applyPermanentEarthBuffs(player);
        // Flight is taken away only outside creative and spectator, when self gravity is not
        // reversed, and when either Space passives or Space flight is disabled.
        if (ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get()) && !player.isCreative() && !player.isSpectator()
                && !SpaceAbilityHandler.isSelfGravityReversed(player.getUUID())
                && (!PowerSettings.b("space.general.passives_enabled") || !PowerSettings.b("space.flight.enabled"))) {
            player.getAbilities().mayfly = false; player.getAbilities().flying = false; player.onUpdateAbilities();
        }
        JudgeRuntime.refreshResistance(player);
        TheftPlatform.refreshResistance(player);
        SpaceAbilityHandler.syncGravityState(player);
    }
}
