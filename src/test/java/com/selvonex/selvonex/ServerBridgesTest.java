package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The jobs that rest on the server bridges (entity ticks, explosions, damage), run through the
 * launcher's handle as a user runs them.
 */
class ServerBridgesTest {
    private static void unlock(Game game, String power) {
        game.run("give selvonex:" + power + "_artifact");
        String unlocked = game.run("use 40");
        assertTrue(unlocked.toLowerCase(Locale.ROOT).contains(power), unlocked);
    }

    /** The entity the last "spawn" line names ("spawned <id> #<n> at ..."). */
    private static Entity spawned(Game game, String line) {
        int id = Integer.parseInt(line.replaceAll("(?s).*#(\\d+) at.*", "$1"));
        return game.onServer(() -> game.level().getEntity(id));
    }

    private static Vec3 position(Game game, Entity entity) {
        return game.onServer(entity::position);
    }

    private static float health(Game game, LivingEntity entity) {
        return game.onServer(entity::getHealth);
    }

    /** Steps up to the entity (1.5 blocks west of it) and aims at it, as a user does before a punch. */
    private static void approach(Game game, Entity entity) {
        Vec3 at = position(game, entity);
        game.run(String.format(Locale.ROOT, "tp %.2f %.2f %.2f", at.x - 1.5, at.y, at.z));
        aim(game, entity);
    }

    /** Turns the player's view onto the middle of the entity, as a user aims before a click. */
    private static void aim(Game game, Entity entity) {
        String look = game.onServer(() -> {
            Vec3 to = entity.getBoundingBox().getCenter().subtract(game.player().getEyePosition());
            double yaw = Math.toDegrees(Math.atan2(-to.x, to.z));
            double pitch = Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
            return String.format(Locale.ROOT, "look %.1f %.1f", yaw, pitch);
        });
        game.run(look);
    }

    @Test
    void timeFreezePinsMobsAndLocksThePlayer() {
        try (Game game = Game.start()) {
            // An Awakened Time enemy freezes time around itself once it engages the player.
            assertTrue(game.run("/powers enemy spawn time").contains("Spawned Awakened time"));
            Entity zombie = spawned(game, game.run("spawn minecraft:zombie 3 0 3"));
            for (int i = 0; i < 40 && !ClientTimeState.isFrozen(); i++) game.run("tick 10");
            assertTrue(ClientTimeState.isFrozen(), "the player's client got the frozen lock");
            assertTrue(game.onServer(() -> TimeAbilityHandler.isPlayerFrozen(game.player())));
            game.run("tick 2");
            Vec3 pinned = position(game, zombie);
            assertTrue(game.onServer(() -> ((Mob) zombie).isNoAi()), "the frozen mob has no AI");
            // The zombie would otherwise chase the player a few blocks away.
            game.run("tick 40");
            assertEquals(pinned, position(game, zombie));
            assertTrue(ClientTimeState.isFrozen());
        }
    }

    @Test
    void punchPlayerCrouchingThenJumpingGetsTheSuperJump() {
        try (Game game = Game.start()) {
            unlock(game, "punch");
            double ground = game.onServer(() -> game.player().getY());
            // Crouching on the ground charges the jump on both sides; jumping while crouched launches.
            assertTrue(game.run("key LEFT_SHIFT 20").contains("Super Jump"));
            game.run("key shift+SPACE 1");
            game.run("tick 3");
            double height = game.onServer(() -> game.player().getY()) - ground;
            // A plain jump rises about 1.25 blocks at most.
            assertTrue(height > 3, "rose " + height);
        }
    }

    @Test
    void explosionNovaSparesItsCasterAndTheGroundUnderThem() {
        try (Game game = Game.start()) {
            unlock(game, "explosion");
            LivingEntity cow = (LivingEntity) spawned(game, game.run("spawn minecraft:cow 3 0 0"));
            float cowBefore = health(game, cow);
            BlockPos feet = game.onServer(() -> game.player().blockPosition().below());
            game.run("key shift+Z");
            game.run("tick 20");
            // The blasts ring the caster: the cow nearby is hurt, the caster is not.
            assertEquals(20.0F, health(game, game.player()));
            assertTrue(health(game, cow) < cowBefore, "the cow was hurt");
            // The 3x3 ground three deep under the caster stays; the blasts broke ground elsewhere.
            assertTrue(game.onServer(() -> {
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int depth = 0; depth < 3; depth++) {
                    if (game.level().getBlockState(feet.offset(x, -depth, z)).isAir()) return false;
                }
                return true;
            }), "the ground under the caster stays");
            assertTrue(game.onServer(() -> game.level().changedBlocks().values().stream().anyMatch(s -> s.isAir())),
                    "the nova broke blocks around the caster");
        }
    }

    @Test
    void explosionPunchBlastHurtsNoEntityBeyondThePunch() {
        try (Game game = Game.start()) {
            unlock(game, "explosion");
            LivingEntity cow = (LivingEntity) spawned(game, game.run("spawn minecraft:cow 2 0 0"));
            aim(game, cow);
            game.run("key Z");
            game.run("tick 3");
            // The struck cow takes the punch's own damage (8 of its 10 health); the blast that
            // follows spares every entity, so the cow lives on.
            assertEquals(2.0F, health(game, cow), 0.01F);
            assertTrue(game.onServer(cow::isAlive));
            assertEquals(20.0F, health(game, game.player()));
        }
    }

    @Test
    void judgeNoMeleeDamageLawStopsTheDamageAMobTakes() {
        try (Game game = Game.start()) {
            unlock(game, "judge");
            LivingEntity cow = (LivingEntity) spawned(game, game.run("spawn minecraft:cow 2 0 0"));
            game.run("tick 20");
            approach(game, cow);
            game.run("click left");
            float hit = health(game, cow);
            assertTrue(hit < game.onServer(cow::getMaxHealth), "a punch hurts the cow before any law");

            // Write law 21 into the first slot in the Lawbook, then declare it.
            assertTrue(game.run("key V").contains("Lawbook"));
            game.run("press Search all laws");
            game.run("type No Melee");
            game.run("press No Melee Damage");
            String save = Arrays.stream(game.screenText().split("\n")).map(String::strip)
                    .filter(line -> line.startsWith("Save ") && !line.startsWith("Save draft"))
                    .findFirst().orElseThrow().split("  ")[0];
            game.run("press " + save);
            game.run("esc");
            assertTrue(game.run("key Z").contains("Law declared: No Melee Damage"));

            game.run("tick 30");
            approach(game, cow);
            game.run("click left");
            assertEquals(hit, health(game, cow), "the law leaves the cow's health as it was");
        }
    }
}
