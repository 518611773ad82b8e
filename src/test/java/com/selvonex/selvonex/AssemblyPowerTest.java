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
import org.lwjgl.glfw.GLFW;

/** The Assembly power from the start: forms fitted by keys and clicks, and what each one does. */
class AssemblyPowerTest {

    /** Holds a form key ("X", "shift+C") through one click of the button. */
    private static void fit(Game game, String keys, String button) {
        game.run("hold " + keys);
        game.run("click " + button);
        game.run("release " + keys);
    }

    private static boolean active(Game game, String form) {
        return game.onServer(() -> AssemblyRuntime.active(game.player(), "assembly." + form));
    }

    private static float health(Game game, LivingEntity entity) {
        return game.onServer(entity::getHealth);
    }

    private static double y(Game game) {
        return game.onServer(() -> game.player().getY());
    }

    @Test
    void handFormsFitToTheClickedHandAndStrikeWithIt() {
        try (Game game = withPower("assembly", "Assembly: Z Wings")) {
            LivingEntity ahead = still(game, "spawn minecraft:cow 0 0 2.5");
            LivingEntity aside = still(game, "spawn minecraft:cow 2.5 0 0");
            LivingEntity far = still(game, "spawn minecraft:cow -9 0 0");
            // Hold X and left-click: fists on the left hand; hold C and right-click: blades on the right.
            fit(game, "X", "left");
            fit(game, "C", "right");
            assertTrue(active(game, "fists") && active(game, "blades"));
            // The client draws the fitted hands in place of the host's.
            assertFalse(game.client().gameRenderer.handsDrawn());
            assertTrue(game.client().gameRenderer.handVerticesLastFrame() > 0);

            // A left click strikes with the left fist (6 damage and a shove), a right click with the right blade (8).
            aim(game, ahead);
            game.run("click left");
            game.run("tick 5");
            assertEquals(4.0F, health(game, ahead));
            // The still cow keeps the shove as its motion.
            assertTrue(game.onServer(() -> ahead.getDeltaMovement().horizontalDistance()) > 0.5, "knocked " + game.onServer(() -> ahead.getDeltaMovement()));
            aim(game, aside);
            game.run("click right");
            game.run("tick 5");
            assertEquals(2.0F, health(game, aside));

            // Shift+C with a right click: cannons on the right hand fire an energy ball at the far cow.
            fit(game, "shift+C", "right");
            assertTrue(active(game, "cannons") && active(game, "fists") && !active(game, "blades"));
            aim(game, far);
            game.run("click right");
            assertEquals(1, game.onServer(() -> game.level().getEntitiesOfClass(AssemblyEnergyBall.class,
                    game.player().getBoundingBox().inflate(16), ball -> true).size()));
            game.run("tick 12");
            assertEquals(4.0F, health(game, far));

            // V let go without a click fits shields to both hands in place of the others.
            game.run("key V");
            assertTrue(active(game, "shields"));
            assertFalse(active(game, "fists") || active(game, "cannons"));
        }
    }

    @Test
    void movementFormsFlyDriveLeapAndSlamThenDisperse() {
        try (Game game = withPower("assembly", "Assembly: Z Wings")) {
            // Z fits wings; a double tap of jump takes off.
            game.run("key Z");
            assertTrue(active(game, "wings"));
            double ground = y(game);
            game.run("key SPACE");
            game.run("tick 1");
            game.run("key SPACE");
            game.run("key SPACE 10");
            assertTrue(game.onServer(() -> AssemblyRuntime.flying(game.player())));
            assertTrue(y(game) - ground > 2, "rose " + (y(game) - ground));

            // Shift+Z swaps the wings for wheels, which drive along while W is held.
            game.run("key shift+Z");
            assertTrue(active(game, "wheels") && !active(game, "wings"));
            game.run("tick 40");
            double start = game.onServer(() -> game.player().getZ());
            game.run("key W 20");
            assertTrue(game.onServer(() -> game.player().getZ()) - start > 5, "drove " + (game.onServer(() -> game.player().getZ()) - start));

            // Shift+X fits legs: jump leaps high, jump again in the air dives and slams the ground.
            game.run("tick 20");
            LivingEntity cow = still(game, "spawn minecraft:cow 3 0 0");
            game.run("key shift+X");
            assertTrue(active(game, "legs") && !active(game, "wheels"));
            ground = y(game);
            game.run("key SPACE");
            game.run("tick 4");
            assertTrue(y(game) - ground > 2, "leapt " + (y(game) - ground));
            game.run("key SPACE");
            game.run("tick 20");
            assertEquals(2.0F, health(game, cow));

            // Shift+V disperses everything.
            game.run("key shift+V");
            assertFalse(game.onServer(() -> AssemblyRuntime.hasForms(game.player())));
        }
    }

    @Test
    void aRaisedShieldBlocksOnlyFrontalHitsAtAnExhaustionCost() {
        try (Game game = withPower("assembly", "Assembly: Z Wings")) {
            game.run("key V");
            // Blows come from still cows in front and behind (a zombie would strike on its own).
            LivingEntity front = still(game, "spawn minecraft:cow 0 0 2");
            LivingEntity back = still(game, "spawn minecraft:cow 0 0 -2");
            game.run("look 0 0");
            // Holding the right button raises the right-hand shield.
            game.client().mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0, 0);
            game.run("tick 2");
            double exhaustion = game.onServer(() -> Exhaustion.current(game.player()));
            assertFalse(hit(game, front));
            assertEquals(20.0F, health(game, game.player()));
            assertEquals(PowerSettings.d("assembly.shields.hit_exhaustion"),
                    game.onServer(() -> Exhaustion.current(game.player())) - exhaustion, 1.0E-6);
            game.run("tick 20");
            assertTrue(hit(game, back), "one shield leaves the back open");
            // Lowered, the shield stops nothing.
            game.client().mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0, 0);
            game.run("tick 20");
            assertTrue(hit(game, front));
        }
    }

    private static boolean hit(Game game, LivingEntity attacker) {
        return game.onServer(() -> game.player().hurtServer(game.level(), game.player().damageSources().mobAttack(attacker), 4));
    }

    @Test
    void formsDropOnDeath() {
        try (Game game = withPower("assembly", "Assembly: Z Wings")) {
            game.run("key X");
            game.run("key Z");
            assertTrue(active(game, "fists") && active(game, "wings"));
            game.onServer(() -> game.player().hurtServer(game.level(), game.player().damageSources().genericKill(), 1000));
            game.run("tick 2");
            assertFalse(game.onServer(() -> AssemblyRuntime.hasForms(game.player())));
        }
    }
}
