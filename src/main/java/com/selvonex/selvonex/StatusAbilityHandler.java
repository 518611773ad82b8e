/*
 * Turns an ability packet into a Status power: sneaking casts a self-buff on the caster, and
 * standing casts an area debuff on nearby living entities. Every ability first calls
 * Exhaustion.start with its own key and does nothing when that returns false. It then computes a
 * tiered amplifier that climbs while the effect is still active and applies the effects through
 * PowerEffects under the "status" tag. Last come the visuals, a sound and a chat summary. Visuals
 * go to the caster and their trackers as StatusBuffVisualPacket or CleanseVisualPacket, or through
 * the two presentation classes.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class StatusAbilityHandler {
    /**
     * The sneaking flag picks the family. Ability types outside 1 to 4 match no case, so the
     * packet is ignored.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        if (payload.sneaking()) {
            switch (payload.abilityType()) {
                case 1: // Strength Buff
                    applyTieredStrengthHaste(player);
                    break;
                case 2: // Regen Buff
                    applyTieredRegenResistance(player);
                    break;
                case 3: // Speed Buff
                    applyTieredSelfBuff(player, MobEffects.SPEED, "Speed");
                    break;
                case 4: // Cleanse Buff
                    cleanseNegativeEffects(player);
                    break;
            }
        } else {
            switch (payload.abilityType()) {
                case 1: // Weakness Debuff
                    applyTieredDebuff(player, MobEffects.WEAKNESS, "Weakness", "weakness");
                    break;
                case 2: // Slowness Debuff
                    applyTieredDebuff(player, MobEffects.SLOWNESS, "Slowness", "slowness");
                    break;
                case 3: // Nausea Debuff
                    applyTieredDebuff(player, MobEffects.NAUSEA, "Nausea", "nausea");
                    break;
                case 4: // Levitation Debuff
                    applyTieredDebuff(player, MobEffects.LEVITATION, "Levitation", "levitation");
                    break;
            }
        }
    }

    /**
     * Removes exactly the five effects that the sneaking abilities put on the caster under the
     * "status" tag.
     */
    public static void revokeStatusPower(ServerPlayer player) {
        PowerEffects.remove(player, "status", MobEffects.STRENGTH);
        PowerEffects.remove(player, "status", MobEffects.HASTE);
        PowerEffects.remove(player, "status", MobEffects.REGENERATION);
        PowerEffects.remove(player, "status", MobEffects.RESISTANCE);
        PowerEffects.remove(player, "status", MobEffects.SPEED);
    }

    /**
     * All four standing casts share this method. ability forms the settings and exhaustion keys,
     * and effectName appears only in the chat message.
     */
    private static void applyTieredDebuff(ServerPlayer player, Holder<MobEffect> effectHolder, String effectName, String ability) {
        if (!Exhaustion.start(player, "status." + ability)) return;

        ServerLevel level = player.level();
        // Target entities within the configured range
        AABB area = player.getBoundingBox().inflate(PowerSettings.d("status." + ability + ".range_range"));
        // The filter leaves out the caster and dead entities, so a caster never debuffs
        // themselves.
        List<LivingEntity> targets = PowerSettings.entities("status", player.getUUID(), level, LivingEntity.class, area,
            e -> e != player && e.isAlive());

        int count = 0;
        for (LivingEntity target : targets) {
            MobEffectInstance existing = target.getEffect(effectHolder);
            // A target without the effect gets the initial amplifier, capped at max. A target that
            // already has it gets its current amplifier plus tier_step, also capped at max. For
            // example, with initial 0, step 1 and max 2, repeated casts give 0, 1, 2, 2. The tier
            // is worked out per target, so targets at different tiers advance independently.
            int newAmp = Math.min(PowerSettings.i("status." + ability + ".initial_amplifier"), PowerSettings.i("status." + ability + ".max_amplifier"));
            if (existing != null) {
                newAmp = Math.min(PowerSettings.i("status." + ability + ".max_amplifier"), existing.getAmplifier() + PowerSettings.i("status." + ability + ".tier_step"));
            }
            // The three flags are, in MobEffectInstance order, ambient false, particles visible
            // and icon shown.
            PowerEffects.add(target, "status", new MobEffectInstance(
                effectHolder,
                PowerSettings.i("status." + ability + ".duration_ticks"),
                newAmp,
                false,
                true,
                true
            ));
            count++;
        }

        double px = player.getX(), py = player.getY() + 1.0, pz = player.getZ();
        // Levitation goes to its own presentation. Weakness, Slowness and Nausea map to affliction
        // kinds 0, 1 and 2. Those kinds must match effect(kind) in StatusAfflictionPresentation,
        // because cast keeps only targets that hold that kind's effect.
        if (effectHolder.equals(MobEffects.LEVITATION)) {
            StatusLevitationPresentation.cast(player, targets);
        } else if (effectHolder.equals(MobEffects.WEAKNESS)
            || effectHolder.equals(MobEffects.SLOWNESS)
            || effectHolder.equals(MobEffects.NAUSEA)) {
            StatusAfflictionPresentation.cast(player, targets,
                effectHolder.equals(MobEffects.WEAKNESS) ? 0
                    : (effectHolder.equals(MobEffects.SLOWNESS) ? 1 : 2));
        } else {
            FX.ring(level, ParticleTypes.WITCH, px, py - 0.5, pz,
                4.0, 48, 0.4, 0.0);
            FX.burst(level, ParticleTypes.PORTAL, px, py, pz,
                30, 0.8);
        }
        // The sound plays at the caster's position raised by 1.0, even when no entity was hit.
        PowerAudio.sound("status." + ability, 2, level, px, py, pz,
                1.5f, 0.8f);

        player.sendSystemMessage(Component.literal("§5§lUnleashed " + effectName + "! §dAfflicted " + count + " nearby entities for " + durationText(PowerSettings.i("status." + ability + ".duration_ticks")) + "."));
    }

    /**
     * Strength and Haste share one tier. The amplifier comes from the current Strength effect
     * only, and Haste gets the same amplifier and duration. If Strength has lapsed while Haste
     * remains, the chain restarts at the initial amplifier.
     */
    private static void applyTieredStrengthHaste(ServerPlayer player) {
        if (!Exhaustion.start(player, "status.strength")) return;

        MobEffectInstance existing = player.getEffect(MobEffects.STRENGTH);
        int newAmp = Math.min(PowerSettings.i("status.strength.initial_amplifier"), PowerSettings.i("status.strength.max_amplifier"));
        if (existing != null) {
            newAmp = Math.min(PowerSettings.i("status.strength.max_amplifier"), existing.getAmplifier() + PowerSettings.i("status.strength.tier_step"));
        }

        PowerEffects.add(player, "status", new MobEffectInstance(
            MobEffects.STRENGTH,
            PowerSettings.i("status.strength.duration_ticks"),
            newAmp,
            false,
            true,
            true
        ));
        PowerEffects.add(player, "status", new MobEffectInstance(
            MobEffects.HASTE,
            PowerSettings.i("status.strength.duration_ticks"),
            newAmp,
            false,
            true,
            true
        ));
        ServerLevel level = player.level();
        // Kind 0 marks Strength/Haste. The tier is sent 1-based, so amplifier 0 becomes tier 1,
        // which is the 1 to 256 range that StatusBuffShape.valid accepts. The game time records
        // when the visual started.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new StatusBuffVisualPacket(UUID.randomUUID(), player.getUUID(),
                player.position(), level.getGameTime(), 0, newAmp + 1));
        // The last argument rises by 0.2 per amplifier step: 1.2 at amplifier 0 and 1.6 at
        // amplifier 2.
        PowerAudio.sound("status.strength", 0, level, player.getX(), player.getY(), player.getZ(), 1.2f, 1.2f + newAmp * 0.2f);

        player.sendSystemMessage(Component.literal("§a§lSelf Buff: §eStrength " + (newAmp + 1) + " & Haste " + (newAmp + 1) + " §aactive for " + durationText(PowerSettings.i("status.strength.duration_ticks")) + "!"));
    }

    /**
     * Mirrors the Strength ability with Regeneration and Resistance. Regeneration alone sets the
     * shared amplifier, the visual uses kind 1, and the last sound argument starts at 1.4.
     */
    private static void applyTieredRegenResistance(ServerPlayer player) {
        if (!Exhaustion.start(player, "status.regeneration")) return;

        MobEffectInstance existing = player.getEffect(MobEffects.REGENERATION);
        int newAmp = Math.min(PowerSettings.i("status.regeneration.initial_amplifier"), PowerSettings.i("status.regeneration.max_amplifier"));
        if (existing != null) {
            newAmp = Math.min(PowerSettings.i("status.regeneration.max_amplifier"), existing.getAmplifier() + PowerSettings.i("status.regeneration.tier_step"));
        }

        PowerEffects.add(player, "status", new MobEffectInstance(
            MobEffects.REGENERATION,
            PowerSettings.i("status.regeneration.duration_ticks"),
            newAmp,
            false,
            true,
            true
        ));
        PowerEffects.add(player, "status", new MobEffectInstance(
            MobEffects.RESISTANCE,
            PowerSettings.i("status.regeneration.duration_ticks"),
            newAmp,
            false,
            true,
            true
        ));
        ServerLevel level = player.level();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new StatusBuffVisualPacket(UUID.randomUUID(), player.getUUID(),
                player.position(), level.getGameTime(), 1, newAmp + 1));
        PowerAudio.sound("status.regeneration", 0, level, player.getX(), player.getY(), player.getZ(), 1.2f, 1.4f + newAmp * 0.2f);

        player.sendSystemMessage(Component.literal("§a§lSelf Buff: §eRegeneration " + (newAmp + 1) + " & Resistance " + (newAmp + 1) + " §aactive for " + durationText(PowerSettings.i("status.regeneration.duration_ticks")) + "!"));
    }

    /**
     * effectHolder is a parameter, but the exhaustion and settings keys are always those under
     * "status.speed".
     */
    private static void applyTieredSelfBuff(ServerPlayer player, Holder<MobEffect> effectHolder, String effectName) {
        if (!Exhaustion.start(player, "status.speed")) return;

        MobEffectInstance existing = player.getEffect(effectHolder);
        int newAmp = Math.min(PowerSettings.i("status.speed.initial_amplifier"), PowerSettings.i("status.speed.max_amplifier"));
        if (existing != null) {
            newAmp = Math.min(PowerSettings.i("status.speed.max_amplifier"), existing.getAmplifier() + PowerSettings.i("status.speed.tier_step"));
        }

        PowerEffects.add(player, "status", new MobEffectInstance(
            effectHolder,
            PowerSettings.i("status.speed.duration_ticks"),
            newAmp,
            false,
            true,
            true
        ));
        ServerLevel level = player.level();
        // The caster is the only target, at affliction kind 3 (Speed). cast keeps only targets
        // that hold Speed, so this call comes after the effect is added.
        StatusAfflictionPresentation.cast(player, java.util.List.of(player), 3);
        PowerAudio.sound("status.speed", 0, level, player.getX(), player.getY(), player.getZ(), 1.0f, 1.2f + newAmp * 0.2f);

        player.sendSystemMessage(Component.literal("§a§lSelf Buff: §e" + effectName + " " + (newAmp + 1) + " §aactive for " + durationText(PowerSettings.i("status.speed.duration_ticks")) + "!"));
    }

    /**
     * Divides ticks by 20 and keeps one decimal, so 100 ticks gives "5.0 seconds" and 30 gives
     * "1.5 seconds". Locale.ROOT keeps the decimal separator a dot whatever the server locale.
     */
    private static String durationText(int ticks) {
        return String.format(Locale.ROOT, "%.1f seconds", ticks / 20.0);
    }

    private static void cleanseNegativeEffects(ServerPlayer player) {
        if (!Exhaustion.start(player, "status.cleanse")) return;

        // Effects are collected first and purged afterwards, because purging inside the loop could
        // change getActiveEffects() while it is being iterated.
        List<Holder<MobEffect>> toRemove = new ArrayList<>();
        for (MobEffectInstance inst : player.getActiveEffects()) {
            // Beneficial effects are only removed when the setting allows it.
            if (PowerSettings.b("status.cleanse.remove_beneficial")
                || !inst.getEffect().value().isBeneficial()) {
                toRemove.add(inst.getEffect());
            }
        }

        for (Holder<MobEffect> eff : toRemove) {
            PowerEffects.purge(player, eff);
        }

        ServerLevel level = player.level();
        // The packet carries the number of removed effects, which may be zero. The visual and
        // sound play in that case too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new CleanseVisualPacket(UUID.randomUUID(), player.getUUID(),
                player.position(), level.getGameTime(), toRemove.size()));
        PowerAudio.sound("status.cleanse", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.8f);

        player.sendSystemMessage(Component.literal("§b§lPurification Cleanse! §aRemoved " + toRemove.size() + " negative status effects!"));
    }
}
