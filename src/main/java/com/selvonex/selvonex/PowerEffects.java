/*
 * Keeps a per-entity ledger, under KEY in the entity's saved data, of status effects granted by
 * power sources, with one receipt per source and effect type. Each receipt holds the granted
 * instance and any effect it displaced, each stamped with the game time it was stored. add writes
 * receipts, remove and purge consume them, and owned checks them, while remaining ages a stored
 * instance by the ticks since its stamp and matches decides whether the live effect is still the
 * recorded grant. loaded re-stamps receipts when an entity joins a level, and adoptLegacy writes
 * receipts once per player for permanent buffs that already exist.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;
import com.selvonex.selvonex.fabric.FabricSerialization;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityJoinLevelEvent;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Tracks effects granted by powers so they can be removed without touching effects from other sources. */
@EventBusSubscriber(modid = "selvonex")
public final class PowerEffects {
    /**
     * Compound mapping each key(source, effect) to an entry with "applied" and "appliedAt" and,
     * optionally, "previous" and "previousAt".
     */
    private static final String KEY = "selvonex:effects";
    private PowerEffects() {}

    /** Converts a proven pre-ledger effect to mod-owned storage. */
    public static void adoptLegacy(ServerPlayer player) {
        // Once this flag is set the scan never runs again for the player, even when it adopted
        // nothing.
        String marker = "selvonex:effect_receipts_v1";
        if (FabricEntityData.get(player).getBooleanOr(marker, false)) return;
        for (String power : java.util.List.of("time", "spider", "punch", "frostfire", "earth")) {
            // Only powers whose general activity the player owns are scanned.
            if (!PowerActivity.owns(player, power + ".general")) continue;
            for (Holder<MobEffect> effect : java.util.List.of(MobEffects.RESISTANCE, MobEffects.STRENGTH, MobEffects.SPEED, MobEffects.HASTE, MobEffects.REGENERATION)) {
                // Maps the effect to the stat word used in setting names, so spider with Strength
                // reads spider.general.apply_permanent_spider_buffs_damage_boost_amplifier.
                String stat = effect.equals(MobEffects.RESISTANCE) ? "damage_resistance" : effect.equals(MobEffects.STRENGTH) ? "damage_boost" : effect.equals(MobEffects.SPEED) ? "movement_speed" : effect.equals(MobEffects.HASTE) ? "dig_speed" : "regeneration";
                String setting = power + ".general.apply_permanent_" + power + "_buffs_" + stat + "_amplifier";
                PowerSettings.Definition definition = PowerSettings.DEFINITIONS.get(setting);
                MobEffectInstance current = player.getEffect(effect);
                // Only an infinite effect backed by a known setting can be adopted as a permanent
                // buff.
                if (definition == null || current == null || !current.isInfiniteDuration()) continue;
                // The amplifier must equal the configured value or the setting's default; any
                // other amplifier is left unadopted.
                if (current.getAmplifier() != PowerSettings.i(setting) && current.getAmplifier() != definition.defaultValue().getAsInt()) continue;
                CompoundTag root = FabricEntityData.get(player).getCompoundOrEmpty(KEY);
                String key = key(power, effect);
                // An existing receipt is never overwritten, and adopted entries record no previous
                // effect.
                if (root.contains(key)) continue;
                CompoundTag entry = new CompoundTag();
                entry.put("applied", FabricSerialization.saveEffect(current));
                entry.putLong("appliedAt", player.level().getGameTime());
                root.put(key, entry);
                FabricEntityData.get(player).put(KEY, root);
            }
        }
        FabricEntityData.get(player).putBoolean(marker, true);
    }

    /** One effect slot belongs to one power, even if two subsystems try to grant it. */
    private static String key(String source, Holder<MobEffect> effect) {
        // Example: source time with Resistance gives time/minecraft:resistance.
        return source + "/" + net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
    }

    /** Reconstructs the still-applicable recorded effect, or null once its timer is exhausted. */
    private static MobEffectInstance remaining(CompoundTag entry, String field, long now) {
        if (!entry.contains(field)) return null;
        CompoundTag saved = entry.getCompoundOrEmpty(field).copy();
        MobEffectInstance effect = FabricSerialization.loadEffect(saved);
        // Infinite effects never age, and a failed load stays null.
        if (effect == null || effect.isInfiniteDuration()) return effect;
        // Elapsed ticks count from the stamp in field + "At", floored at zero so a clock that went
        // backwards cannot lengthen the effect; 200 ticks stored at 1000 leave 50 at 1150 and give
        // null at 1200.
        long duration = (long) effect.getDuration() - Math.max(0L, now - entry.getLongOr(field + "At", 0L));
        if (duration <= 0L) return null;
        // saved is a copy, so the stored entry stays untouched; clamp to the int range.
        saved.putInt("duration", (int) Math.min(Integer.MAX_VALUE, duration));
        return FabricSerialization.loadEffect(saved);
    }

    /** Identifies this power's effect, tolerating only countdown and flag normalization. */
    private static boolean matches(MobEffectInstance current, MobEffectInstance expected) {
        // Effect type is not compared, so callers must look the current effect up by the recorded
        // type; finite durations may differ by two ticks, so a recorded 100 matches 98 but not 97.
        return current != null && expected != null
                && current.getAmplifier() == expected.getAmplifier()
                && current.isAmbient() == expected.isAmbient()
                && current.isVisible() == expected.isVisible()
                && (current.isInfiniteDuration() && expected.isInfiniteDuration()
                || !current.isInfiniteDuration() && !expected.isInfiniteDuration()
                && Math.abs(current.getDuration() - expected.getDuration()) <= 2);
    }

    /** Stores the previous state only before the first grant from a power slot. */
    public static void add(LivingEntity entity, String source, MobEffectInstance effect) {
        // Only the server keeps receipts.
        if (entity.level().isClientSide()) return;
        long now = entity.level().getGameTime();
        CompoundTag root = FabricEntityData.get(entity).getCompoundOrEmpty(KEY);
        String key = key(source, effect.getEffect());
        CompoundTag entry = root.getCompoundOrEmpty(key);
        MobEffectInstance current = entity.getEffect(effect.getEffect());
        // True when the live effect is still this slot's earlier grant, aged to now.
        boolean replacing = matches(current, remaining(entry, "applied", now));
        // Removing first makes the new grant replace the old one rather than being merged with it
        // by addEffect, and the existing entry with its previous effect is kept.
        if (replacing) entity.removeEffect(effect.getEffect());
        else {
            // Otherwise a fresh entry records whatever effect the grant displaces, so remove can
            // restore it later.
            entry = new CompoundTag();
            if (current != null) {
                entry.put("previous", FabricSerialization.saveEffect(current));
                entry.putLong("previousAt", now);
            }
        }
        entity.addEffect(effect);
        // If addEffect did not leave exactly this grant in place, for example because a stronger
        // effect stayed active, no receipt is written and the stored ledger is unchanged.
        if (!matches(entity.getEffect(effect.getEffect()), effect)) return;
        entry.put("applied", FabricSerialization.saveEffect(effect));
        entry.putLong("appliedAt", now);
        root.put(key, entry);
        FabricEntityData.get(entity).put(KEY, root);
    }

    /** Removes this source's grant and restores the effect it replaced, if still running. */
    public static void remove(LivingEntity entity, String source, Holder<MobEffect> effect) {
        CompoundTag root = FabricEntityData.get(entity).getCompoundOrEmpty(KEY);
        String key = key(source, effect);
        // Without a receipt for this source the effect is not touched.
        if (!root.contains(key)) return;
        CompoundTag entry = root.getCompoundOrEmpty(key);
        long now = entity.level().getGameTime();
        MobEffectInstance current = entity.getEffect(effect);
        MobEffectInstance expected = remaining(entry, "applied", now);
        // The live effect is still this grant, so it is dropped and the displaced effect comes
        // back with whatever time it has left, if any.
        if (matches(current, expected)) {
            entity.removeEffect(effect);
            MobEffectInstance previous = remaining(entry, "previous", now);
            if (previous != null) entity.addEffect(previous);
        } else if (current != null && expected != null) {
            CompoundTag saved = FabricSerialization.saveEffect(current);
            if (stripHidden(saved, expected)) {
                MobEffectInstance cleaned = FabricSerialization.loadEffect(saved);
                entity.removeEffect(effect);
                if (cleaned != null) entity.addEffect(cleaned);
            }
        }
        // The receipt is dropped in every case, including when the effect had already ended or
        // another source had replaced it.
        root.remove(key);
        FabricEntityData.get(entity).put(KEY, root);
    }

    /** Removes this power's effect from the nested hidden-effect chain, keeping the rest of the chain. */
    private static boolean stripHidden(CompoundTag parent, MobEffectInstance expected) {
        // Walks the hidden_effect chain one level per call and returns true once a matching link
        // was cut and parent rewritten.
        if (!parent.contains("hidden_effect")) return false;
        CompoundTag child = parent.getCompoundOrEmpty("hidden_effect").copy();
        CompoundTag readable = child.copy();
        // The nested compound is loaded as the expected effect type before comparison.
        readable.putString("id", net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(expected.getEffect().value()).toString());
        MobEffectInstance hidden = FabricSerialization.loadEffect(readable);
        if (matches(hidden, expected)) {
            // Splices the matching link out by lifting its own hidden effect into its place.
            if (child.contains("hidden_effect")) parent.put("hidden_effect", child.getCompoundOrEmpty("hidden_effect").copy());
            else parent.remove("hidden_effect");
            return true;
        }
        if (stripHidden(child, expected)) {
            // child is a copy, so a change made deeper in the chain must be written back into
            // parent.
            parent.put("hidden_effect", child);
            return true;
        }
        return false;
    }

    /** Re-bases stored receipts on the effects the entity carries after joining a level. */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) {
        // Only server-side living entities are re-based.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)) return;
        CompoundTag root = FabricEntityData.get(entity).getCompoundOrEmpty(KEY);
        long now = entity.level().getGameTime();
        for (String key : root.keySet()) {
            CompoundTag entry = root.getCompoundOrEmpty(key);
            MobEffectInstance applied = FabricSerialization.loadEffect(entry.getCompoundOrEmpty("applied"));
            if (applied == null) continue;
            MobEffectInstance current = entity.getEffect(applied.getEffect());
            // Skips receipts whose grant is no longer the live effect: amplifier and flags must
            // agree, and a finite grant cannot have become infinite or grown longer.
            if (current == null || current.getAmplifier() != applied.getAmplifier()
                    || current.isAmbient() != applied.isAmbient()
                    || current.isVisible() != applied.isVisible()
                    || !applied.isInfiniteDuration()
                    && (current.isInfiniteDuration() || current.getDuration() > applied.getDuration())) continue;
            // The displaced effect is aged only up to the moment the grant was stamped.
            MobEffectInstance previous = remaining(entry, "previous", entry.getLongOr("appliedAt", 0L));
            // Ticks the grant ran down since it was recorded; applied 600 and current 400 give
            // 200, so a previous effect of 500 is stored as 300.
            int elapsed = applied.isInfiniteDuration() ? 0 : Math.max(0, applied.getDuration() - current.getDuration());
            if (previous != null) {
                CompoundTag tag = FabricSerialization.saveEffect(previous);
                if (!previous.isInfiniteDuration()) tag.putInt("duration", Math.max(0, previous.getDuration() - elapsed));
                entry.put("previous", tag);
                entry.putLong("previousAt", now);
            }
            entry.put("applied", FabricSerialization.saveEffect(current));
            // Stamping with this level's time lets later remaining calls measure elapsed ticks
            // against the current clock.
            entry.putLong("appliedAt", now);
        }
        FabricEntityData.get(entity).put(KEY, root);
    }

    /** Reports whether the entity's current effect corresponds to an unbroken receipt. */
    public static boolean owned(LivingEntity entity, Holder<MobEffect> effect) {
        CompoundTag root = FabricEntityData.get(entity).getCompoundOrEmpty(KEY);
        long now = entity.level().getGameTime();
        for (String key : root.keySet()) {
            MobEffectInstance applied = remaining(root.getCompoundOrEmpty(key), "applied", now);
            // A receipt from any source counts, as long as its aged grant still matches the live
            // effect.
            if (applied != null && applied.getEffect().equals(effect) && matches(entity.getEffect(effect), applied)) return true;
        }
        return false;
    }

    /** Drops every receipt for the effect, from any power, and removes the effect. */
    public static void purge(LivingEntity entity, Holder<MobEffect> effect) {
        CompoundTag root = FabricEntityData.get(entity).getCompoundOrEmpty(KEY);
        // Iterates a copy because receipts are removed during the loop.
        for (String key : java.util.Set.copyOf(root.keySet())) {
            MobEffectInstance applied = FabricSerialization.loadEffect(root.getCompoundOrEmpty(key).getCompoundOrEmpty("applied"));
            // Displaced effects are not restored; the effect itself is removed outright below.
            if (applied != null && applied.getEffect().equals(effect)) root.remove(key);
        }
        FabricEntityData.get(entity).put(KEY, root);
        entity.removeEffect(effect);
    }
}
