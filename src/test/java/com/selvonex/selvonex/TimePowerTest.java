/*
 * Plays the Time power in a game that Jobs.withPower starts with the power unlocked, pressing keys
 * through Jobs.shows, which expects each key to print a given message. Each assertion then checks
 * what the key did to the player, to mobs, blocks and daytime, and to the client's list of freeze
 * zones. The long test reuses one zombie across its sections, so they depend on order. The freeze
 * is checked with the zombie's AI still on, and later sections turn it off and move the zombie so
 * that its position stays fixed.
 */
package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.shows;
import static com.selvonex.selvonex.Jobs.spawned;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.Locale;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Time power from the start: each key acts on the world as the unlock hint promises. */
class TimePowerTest {

    /** Steps up to the entity (1.5 blocks short of it) and aims at its middle, as a user does before a blow. */
    private static void approach(Game game, LivingEntity entity) {
        // The player is teleported first, 1.5 blocks short of the entity on the z axis, and the
        // aim is worked out afterwards from the new eye position; computing it before the teleport
        // would aim from the old spot.
        Vec3 at = game.onServer(entity::position);
        game.run(String.format(Locale.ROOT, "tp %.2f %.2f %.2f", at.x, at.y, at.z - 1.5));
        game.run(game.onServer(() -> {
            Vec3 to = entity.getBoundingBox().getCenter().subtract(game.player().getEyePosition());
            // Yaw is atan2(-x, z) and pitch is -atan2(y, horizontal distance) in degrees, so a
            // centre straight ahead at eye level gives "look 0.0 0.0".
            return String.format(Locale.ROOT, "look %.1f %.1f", Math.toDegrees(Math.atan2(-to.x, to.z)),
                    Math.toDegrees(-Math.atan2(to.y, to.horizontalDistance())));
        }));
    }

    private static float health(Game game, LivingEntity entity) {
        return game.onServer(entity::getHealth);
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("time", "Time powers unlocked")) {
            // Z raises a tier (cooldown one second); Shift+Z lowers it and at the last tier turns both off.
            shows(game, "key Z", "Time Speed: Level 1");
            // Twenty ticks cover the one-second cooldown, so the second Z press raises the tier
            // again.
            game.run("tick 20");
            shows(game, "key Z", "Time Speed: Level 2 (+1) | Haste: Level 4");
            // Effect amplifiers are one below the shown level: Speed level 2 is amplifier 1 and
            // Haste level 4 is amplifier 3.
            assertEquals(1, (int) game.onServer(() -> game.player().getEffect(MobEffects.SPEED).getAmplifier()));
            assertEquals(3, (int) game.onServer(() -> game.player().getEffect(MobEffects.HASTE).getAmplifier()));
            shows(game, "key shift+Z", "Time Speed: Level 1 | Haste: Level 2");
            // From tier 1, Shift+Z turns Speed and Haste off together, and both effects are
            // removed.
            shows(game, "key shift+Z", "Time Speed & Haste: Off");
            assertFalse(game.onServer(() -> game.player().hasEffect(MobEffects.SPEED) || game.player().hasEffect(MobEffects.HASTE)));

            // X freezes the zone: a zombie stops, blows on it are stored, Shift+X lets them land.
            Mob zombie = spawned(game, game.run("spawn minecraft:zombie 0 0 5"));
            shows(game, "key X", "Time frozen across 50 blocks! (Active Zones: 1)");
            assertEquals(1, ClientTimeState.getActiveZones().size());
            assertTrue(game.onServer(zombie::isNoAi), "the frozen zombie kept its AI");
            approach(game, zombie);
            game.run("click left");
            game.run("tick 10");
            // Two stored blows show 2.0 accumulated, and the full-health zombie keeps 20 until the
            // zone is lifted.
            shows(game, "click left", "FROZEN STRIKE #2 [Accumulated: 2.0 Damage]");
            assertEquals(20.0F, health(game, zombie));
            shows(game, "key shift+X", "All Time Freezes disabled (1 zones removed)");
            assertTrue(health(game, zombie) < 20.0F, "the stored blows did not land");
            assertFalse(game.onServer(zombie::isNoAi), "the zombie did not get its AI back");
            assertTrue(ClientTimeState.getActiveZones().isEmpty());

            // V records an anchor; Shift+V puts the zombie back where and as it was.
            game.onServer(() -> { zombie.setNoAi(true); zombie.teleportTo(3.5, 65.0, 3.5); return null; });
            game.run("tick 20");
            shows(game, "key V", "Timeline Anchor Recorded!");
            Vec3 anchored = game.onServer(zombie::position);
            Vec3 standing = game.onServer(() -> game.player().position());
            float anchoredHealth = health(game, zombie);
            // After the anchor, both the zombie (moved six blocks, health 2) and the player are
            // moved, so the rewind has to restore all three.
            game.onServer(() -> { zombie.teleportTo(zombie.getX() + 6, zombie.getY(), zombie.getZ()); zombie.setHealth(2.0F); return null; });
            game.run("tp 4.5 65 -3.5");
            shows(game, "key shift+V", "Timeline Rewound!");
            assertEquals(anchored, game.onServer(zombie::position));
            assertEquals(anchoredHealth, health(game, zombie));
            // The rewind also puts the player back where they stood when the anchor was taken.
            assertEquals(0.0, standing.distanceTo(game.onServer(() -> game.player().position())), 0.01);

            // Shift+C: the ground around turns to mud and withers the zombie standing on it.
            float before = health(game, zombie);
            shows(game, "key shift+C", "Time Decay unleashed!");
            game.run("tick 20");
            // The block under the zombie must be mud after twenty ticks.
            assertTrue(game.onServer(() -> game.level().getBlockState(zombie.blockPosition().below()).is(Blocks.MUD)));
            assertTrue(health(game, zombie) < before, "the decay did not wither the zombie");

            // C turns fast-forward on (the day runs 150x) and off again.
            shows(game, "key C", "Time flow accelerated");
            game.run("tick 5");
            long day = game.onServer(() -> game.level().getDayTime());
            game.run("tick 1");
            // With fast-forward on, a single tick moves day time by exactly 150.
            assertEquals(150, game.onServer(() -> game.level().getDayTime()) - day, "the day did not run 150x");
            shows(game, "key C", "Time Fast-Forward deactivated.");
            day = game.onServer(() -> game.level().getDayTime());
            game.run("tick 5");
            // Once fast-forward is off, five ticks move day time by fewer than 10; at the normal
            // one per tick that is 5.
            assertTrue(game.onServer(() -> game.level().getDayTime()) - day < 10, "fast-forward did not stop");
        }
    }

    @Test
    void shiftXWithNoZoneAndShiftVWithNoAnchorSayWhyAndCostNothing() {
        try (Game game = withPower("time", "Time powers unlocked")) {
            shows(game, "key shift+X", "No active Time Freeze to disable!");
            shows(game, "key shift+V", "No timeline anchor found! Press V to record one first.");
            // A refused key must cost no exhaustion, so it stays at 0.
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
        }
    }

    @Test
    void blowsStoredInAFreezeLandWhenTheZoneRunsOut() {
        try (Game game = withPower("time", "Time powers unlocked")) {
            Mob zombie = spawned(game, game.run("spawn minecraft:zombie 0 0 5"));
            // AI is turned off so the zombie stays in reach for the blow.
            game.onServer(() -> { zombie.setNoAi(true); return null; });
            shows(game, "key X", "Time frozen");
            approach(game, zombie);
            shows(game, "click left", "FROZEN STRIKE #1");
            // The zone lasts 600 ticks; the blow waits until then.
            game.run("tick 580");
            assertEquals(20.0F, health(game, zombie));
            game.run("tick 30");
            assertTrue(health(game, zombie) < 20.0F, "the stored blow did not land when the zone ended");
            assertTrue(ClientTimeState.getActiveZones().isEmpty());
        }
    }
}
