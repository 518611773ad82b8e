package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.aim;
import static com.selvonex.selvonex.Jobs.still;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;


import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/**
 * The Explosion power from the start: barrage, flight and overdrive, dash and Last Spark.
 * (The punch and nova are run in ServerBridgesTest.)
 */
class ExplosionPowerTest {

    private static float health(Game game, LivingEntity entity) {
        return game.onServer(entity::getHealth);
    }

    private static boolean active(Game game, String ability) {
        return game.onServer(() -> ExplosionRuntime.active(game.player(), ability));
    }

    private static void doubleTapJump(Game game) {
        game.run("key SPACE");
        game.run("tick 1");
        game.run("key SPACE");
        game.run("tick 2");
    }

    @Test
    void barrageFlightOverdriveAndDashFromTheStart() {
        try (Game game = withPower("explosion", "Explosion: Z explosive punch")) {
            // X held: the barrage fires while the client's heartbeats keep it alive, and stops on release.
            LivingEntity cow = still(game, "spawn minecraft:cow 0 0 10");
            aim(game, cow);
            assertTrue(game.run("hold X").contains("Blast Barrage"));
            game.run("tick 19");
            assertTrue(active(game, "barrage"), "held past the 12-tick window");
            assertTrue(health(game, cow) < 10.0F, "bullets hit the cow");
            assertTrue(game.client().levelExtractor.stageVerticesLastFrame() > 0, "the client draws the bullets");
            game.run("release X");
            assertFalse(active(game, "barrage"));
            game.run("tick 30");
            assertEquals(0, ExplosionRuntime.projectiles());

            // C asks for flight first; a double tap of jump begins it, then C toggles overdrive.
            assertTrue(game.run("key C").contains("to begin explosion flight first"));
            assertFalse(active(game, "boost"));
            doubleTapJump(game);
            assertTrue(active(game, "flight"));
            game.run("look 0 -30");
            double ground = game.onServer(() -> game.player().getY());
            game.run("tick 10");
            assertTrue(game.onServer(() -> game.player().getY()) - ground > 1, "flew up along the look");
            assertTrue(game.run("key C").contains("Overdrive flight"));
            assertTrue(active(game, "boost"));
            assertTrue(game.run("key C").contains("Cruise flight"));
            doubleTapJump(game);
            assertFalse(active(game, "flight"));
            game.run("tick 60");

            // V: a collision dash along the look that blasts the first thing it hits.
            game.run("tp 0.5 65 0.5");
            LivingEntity zombie = still(game, "spawn minecraft:zombie 0 0 -12");
            aim(game, zombie);
            game.run("key V");
            assertTrue(active(game, "dash"));
            game.run("tick 10");
            assertFalse(active(game, "dash"));
            assertTrue(game.onServer(() -> game.player().getZ()) < -8, "dashed to " + game.onServer(() -> game.player().position()));
            assertTrue(health(game, zombie) < 20.0F, "the dash blasted the zombie");
        }
    }

    @Test
    void aSecondVCancelsTheDash() {
        try (Game game = withPower("explosion", "Explosion: Z explosive punch")) {
            game.run("look 90 0");
            game.run("key V");
            assertTrue(active(game, "dash"));
            game.run("tick 1");
            game.run("key V");
            assertFalse(active(game, "dash"));
            double x = game.onServer(() -> game.player().getX());
            game.run("tick 5");
            // A dash goes on at 1.5 blocks a tick; a cancelled one keeps a fifth of that and slows.
            assertTrue(Math.abs(game.onServer(() -> game.player().getX()) - x) < 2.0, "the dash stopped");
        }
    }

    private static String atHealth(Game game, float health, int ticks) {
        game.onServer(() -> {
            game.player().setHealth(health);
            return null;
        });
        return game.run("tick " + ticks);
    }

    @Test
    void lastSparkFiresOnceAtFourHealthAndRearmsAfterRecovering() {
        try (Game game = withPower("explosion", "Explosion: Z explosive punch")) {
            assertFalse(atHealth(game, 5.0F, 2).contains("Last Spark"));
            assertTrue(atHealth(game, 4.0F, 2).contains("Last Spark!"));
            // Still low past the cooldown (1200 ticks, hungry so nothing heals): no second spark
            // until health climbs above four hearts (8).
            game.onServer(() -> {
                game.player().getFoodData().setFoodLevel(10);
                return null;
            });
            assertFalse(atHealth(game, 3.0F, 1200).contains("Last Spark"));
            assertFalse(atHealth(game, 3.0F, 10).contains("Last Spark"), "it fires once until health recovers");
            atHealth(game, 8.0F, 2);
            assertFalse(atHealth(game, 4.0F, 2).contains("Last Spark"), "rearmed at four hearts");
            atHealth(game, 9.0F, 2);
            assertTrue(atHealth(game, 4.0F, 2).contains("Last Spark!"));
        }
    }
}
