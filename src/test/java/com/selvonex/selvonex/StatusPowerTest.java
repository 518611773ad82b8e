package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.still;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.client.AfflictionVisuals;
import com.selvonex.selvonex.client.CleanseVisuals;
import com.selvonex.selvonex.client.LevitationVisuals;
import com.selvonex.selvonex.client.StatusBuffVisuals;

import host.launch.Game;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Status power from the start: afflictions on what stands in range, buffs and a cleanse on the caster. */
class StatusPowerTest {

    private static int amplifier(Game game, LivingEntity entity, Holder<MobEffect> effect) {
        return game.onServer(() -> entity.hasEffect(effect) ? entity.getEffect(effect).getAmplifier() : -1);
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("status", "Status Artifact")) {
            LivingEntity zombie = still(game, "spawn minecraft:zombie 3 0 0");
            LivingEntity cow = still(game, "spawn minecraft:cow -3 0 2");
            LivingEntity away = still(game, "spawn minecraft:cow 20 0 0");

            // Without Shift: each key afflicts the two mobs in range and says so; the cow 20 blocks off is spared.
            List<String> keys = List.of("Z", "X", "C", "V");
            List<String> names = List.of("Weakness", "Slowness", "Nausea", "Levitation");
            List<Holder<MobEffect>> effects = List.of(MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.NAUSEA, MobEffects.LEVITATION);
            for (int i = 0; i < 4; i++) {
                assertTrue(game.run("key " + keys.get(i)).contains("Unleashed " + names.get(i) + "! Afflicted 2 nearby entities for 10.0 seconds."));
                assertEquals(0, amplifier(game, zombie, effects.get(i)));
                assertEquals(0, amplifier(game, cow, effects.get(i)));
            }
            assertTrue(game.onServer(() -> away.getActiveEffects().isEmpty()));
            // The client shows each affliction on both mobs (kinds 0 to 2), and the levitation aura.
            for (int kind = 0; kind < 3; kind++) assertEquals(2, AfflictionVisuals.targetCount(kind));
            assertEquals(2, LevitationVisuals.targetCount());

            // With Shift: Z Strength and Haste, X Regeneration and Resistance, C Speed, all on the caster.
            assertTrue(game.run("key shift+Z").contains("Self Buff: Strength 1 & Haste 1 active for 30.0 seconds!"));
            assertEquals(0, StatusBuffVisuals.kind(game.player().getUUID()));
            assertTrue(game.run("key shift+X").contains("Self Buff: Regeneration 1 & Resistance 1 active for 20.0 seconds!"));
            assertEquals(1, StatusBuffVisuals.kind(game.player().getUUID()));
            assertTrue(game.run("key shift+C").contains("Self Buff: Speed 1 active for 30.0 seconds!"));
            for (Holder<MobEffect> buff : List.of(MobEffects.STRENGTH, MobEffects.HASTE, MobEffects.REGENERATION, MobEffects.RESISTANCE, MobEffects.SPEED)) {
                assertEquals(0, amplifier(game, game.player(), buff));
            }

            // Shift+V cleanses the two harmful effects the caster carries, counts them and keeps the five buffs.
            game.onServer(() -> {
                game.player().addEffect(new MobEffectInstance(MobEffects.POISON, 200));
                game.player().addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
                return null;
            });
            assertTrue(game.run("key shift+V").contains("Purification Cleanse! Removed 2 negative status effects!"));
            assertEquals(2, CleanseVisuals.latestRemoved(game.player().getUUID()));
            assertEquals(5, game.onServer(() -> game.player().getActiveEffects().size()));
        }
    }

    @Test
    void repeatCastsRaiseTheTierUpToTheMaximum() {
        try (Game game = withPower("status", "Status Artifact")) {
            LivingEntity zombie = still(game, "spawn minecraft:zombie 3 0 0");
            // Levels I, II, III, then III again (max amplifier 2); each cast counts the zombie.
            for (int expected : new int[] {0, 1, 2, 2}) {
                assertTrue(game.run("key X").contains("Afflicted 1 nearby entities"));
                assertEquals(expected, amplifier(game, zombie, MobEffects.SLOWNESS));
                game.run("tick 60");
            }
            for (int expected : new int[] {0, 1}) {
                assertTrue(game.run("key shift+Z").contains("Strength " + (expected + 1)));
                assertEquals(expected, amplifier(game, game.player(), MobEffects.HASTE));
                game.run("tick 100");
            }
        }
    }
}
