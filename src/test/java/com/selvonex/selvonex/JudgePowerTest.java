package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.client.JudgeVisuals;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import host.launch.Game;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.junit.jupiter.api.Test;

/** The Judge power from the start: Z, X and C declare and revoke laws, V opens the Lawbook. */
class JudgePowerTest {

    private static Game judge() {
        Game game = Game.start();
        game.run("esc");
        game.run("give selvonex:judge_artifact");
        assertTrue(game.run("use 40").contains("Judge: Permanent Resistance II"));
        return game;
    }

    /** The id of the entity a "spawn" line names ("spawned <id> #<n> at ..."). */
    private static int spawned(String line) {
        return Integer.parseInt(line.replaceAll("(?s).*#(\\d+) at.*", "$1"));
    }

    /** The entity with that id in the player's level, or null once it is gone. */
    private static Entity entity(Game game, int id) {
        return game.onServer(() -> game.level().getEntity(id));
    }

    /** The HUD as the player sees it: the frame the last tick drew. */
    private static String hud(Game game) {
        return game.run("hud");
    }

    private static AbstractWidget widget(Game game, String label) {
        return game.client().gui.screen().widgets().stream().filter(w -> w.getMessage().getString().strip().equals(label)).findFirst().orElseThrow();
    }

    /** How far a press of the jump key lifts the player, as its client reports the move to the server. */
    private static double jump(Game game) {
        double at = game.onServer(() -> game.player().getY());
        game.run("key SPACE");
        return game.onServer(() -> game.player().getY()) - at;
    }

    /** Finds the law in the Lawbook by the search text, saves it to X and declares it with X. */
    private static void declareOnX(Game game, String search, String law) {
        game.run("key V");
        game.run("press Search all laws");
        game.run("type " + search);
        game.run("press " + law);
        assertTrue(game.run("press Save X").contains("Saved to X"));
        game.run("esc");
        assertTrue(game.run("key X").contains("Law declared: " + law));
    }

    @Test
    void zxcDeclareAndRevokeTheSavedLawsUpToTwoUntilTheyRunOut() {
        try (Game game = judge()) {
            String hud = hud(game);
            assertTrue(hud.contains("Judge · 0 / 2 laws") && hud.contains("Z · Closed Sky · ready") && hud.contains("X · Grounded · ready")
                    && hud.contains("C · Sanctuary · ready") && hud.contains("V · Lawbook"), hud);

            assertTrue(game.run("key Z").contains("Law declared: Closed Sky · 16 blocks · 20s · Everyone"));
            assertTrue(game.run("key X").contains("Law declared: Grounded · 16 blocks · 20s · Everyone"));
            game.run("tick 1");
            // Both laws share the first one's centre and radius, so one boundary shell is drawn.
            assertEquals(2, JudgeVisuals.count());
            assertEquals(1, JudgeVisuals.boundariesRendered());
            hud = hud(game);
            assertTrue(hud.contains("Judge · 2 / 2 laws") && hud.contains("Z · Closed Sky · 20s") && hud.contains("X · Grounded · 20s"), hud);
            assertTrue(game.run("key C").contains("Two laws are already active. Revoke one before declaring another."));
            assertEquals(2, game.onServer(() -> JudgeRuntime.own(game.player()).size()));

            assertTrue(game.run("key Z").contains("Law revoked: Closed Sky"));
            game.run("tick 1");
            assertTrue(hud(game).contains("Z · Closed Sky · ready"));

            // Grounded was declared for 20 seconds: it ends by itself.
            game.run("tick 380");
            assertTrue(game.onServer(() -> JudgeRuntime.active(game.player(), 1)));
            assertTrue(game.run("tick 25").contains("Law revoked: Grounded"));
            assertTrue(game.onServer(() -> JudgeRuntime.own(game.player()).isEmpty()));
            assertTrue(hud(game).contains("X · Grounded · ready"));
        }
    }

    @Test
    void lawsActOnWhatIsInsideThem() {
        try (Game game = judge()) {
            // Grounded: a jump the client reports is refused, and flight is switched off.
            assertTrue(jump(game) > 0.4, "without a law the jump goes through");
            game.run("tick 20");
            assertTrue(game.run("key X").contains("Law declared: Grounded"));
            assertEquals(0.0, jump(game), 1.0e-6);
            game.onServer(() -> {
                game.player().getAbilities().mayfly = true;
                game.player().getAbilities().flying = true;
                return null;
            });
            game.run("tick 2");
            assertFalse(game.onServer(() -> game.player().getAbilities().flying));

            // Closed Sky: an arrow in the field dissolves; one far outside stays.
            assertTrue(game.run("key Z").contains("Law declared: Closed Sky"));
            int inside = spawned(game.run("spawn minecraft:arrow 5 2 0"));
            int outside = spawned(game.run("spawn minecraft:arrow 40 2 0"));
            game.run("tick 2");
            assertNull(entity(game, inside));
            assertNotNull(entity(game, outside));

            // Sanctuary: TNT in the field leaves the ground whole; TNT outside it does not.
            assertTrue(game.run("key X").contains("Law revoked: Grounded"));
            assertTrue(game.run("key C").contains("Law declared: Sanctuary"));
            Entity near = entity(game, spawned(game.run("spawn minecraft:tnt 10 0 0")));
            Entity far = entity(game, spawned(game.run("spawn minecraft:tnt -30 0 0")));
            BlockPos nearGround = game.onServer(() -> near.blockPosition().below());
            BlockPos farGround = game.onServer(() -> far.blockPosition().below());
            game.run("tick 90");
            assertFalse(game.onServer(() -> game.level().getBlockState(nearGround).isAir()));
            assertTrue(game.onServer(() -> game.level().getBlockState(farGround).isAir()));
        }
    }

    @Test
    void theLawbookFindsShapesAndSavesALaw() {
        try (Game game = judge()) {
            assertTrue(game.run("key V").contains("LAWBOOK"));
            game.run("press All categories  v");
            String screen = game.run("press Projectiles");
            assertTrue(screen.contains("Suspended Fire") && screen.contains("Closed Sky") && !screen.contains("03  Grounded"), screen);
            game.run("press Search all laws");
            screen = game.run("type susp");
            assertTrue(screen.contains("16  Suspended Fire") && screen.contains("1 / 1 · 1") && !screen.contains("11  Closed Sky"), screen);
            game.run("press Suspended Fire");

            // An out-of-range radius is named and no slot can be saved.
            game.run("press Radius · 4–64 blocks");
            game.run("key BACKSPACE");
            game.run("key BACKSPACE");
            assertTrue(game.run("type 99").contains("Radius must be 4–64 blocks"));
            assertFalse(widget(game, "Save X").active);
            game.run("key BACKSPACE");
            game.run("key BACKSPACE");
            game.run("type 64");
            game.run("press Time · 5–120 seconds");
            game.run("key BACKSPACE");
            game.run("key BACKSPACE");
            game.run("type 120");
            assertTrue(widget(game, "Save X").active);
            assertTrue(game.run("press Save X").contains("Saved to X · live laws kept"));
            game.run("esc");
            assertNull(game.client().gui.screen());

            // The saved law conflicts with Closed Sky; with Z revoked, X declares it as saved.
            assertTrue(game.run("key Z").contains("Law declared: Closed Sky"));
            assertTrue(game.run("key X").contains("That law conflicts with an active law."));
            assertTrue(game.run("key Z").contains("Law revoked: Closed Sky"));
            assertTrue(game.run("key X").contains("Law declared: Suspended Fire · 64 blocks · 120s · Everyone"));

            // Its upkeep outgrows recovery: on a full meter it no longer fits and the law ends.
            game.onServer(() -> {
                ModAttachments.set(game.player(), ModAttachments.EXHAUSTION.get(), PowerSettings.d("global.exhaustion.maximum"));
                return null;
            });
            String exhausted = game.run("tick 1");
            assertTrue(exhausted.contains("Exhausted — sustained ability ended."), exhausted);
            assertTrue(game.onServer(() -> JudgeRuntime.own(game.player()).isEmpty()));

            // A draft begun before the loadout changed elsewhere (here a save request for C, as a
            // second Lawbook would send) is refused, and Z keeps its law.
            game.run("key V");
            game.run("press Radius · 4–64 blocks");
            game.run("key BACKSPACE");
            game.run("type 2");
            int revision = game.onServer(() -> JudgeRuntime.loadout(game.player()).revision);
            PacketDistributor.sendToServer(new JudgeNetwork.Request(1, 2, revision, JudgeRule.defaults(54).json().toString()));
            game.run("tick 3");
            String stale = game.run("press Save Z");
            assertTrue(stale.contains("The loadout changed. Reopen the builder before saving."), stale);
            assertEquals(11, game.onServer(() -> JudgeRuntime.loadout(game.player()).slots[0].law()));
        }
    }

    @Test
    void noBuildingSavedInTheLawbookRefusesAPlacedBlock() {
        try (Game game = judge()) {
            game.run("give minecraft:stone 2");
            game.run("look 0 60");
            game.run("use");
            assertTrue(game.run("status").contains("held 1 minecraft:stone"), "a stone is placed on the ground looked at");
            declareOnX(game, "build", "No Building");
            game.run("use");
            assertTrue(game.run("status").contains("held 1 minecraft:stone"), "the law refuses the placing");
        }
    }

    @Test
    void disarmamentReturnsOnlyArrowsThatCouldBePickedUp() {
        try (Game game = judge()) {
            declareOnX(game, "disarm", "Disarmament");
            // A spawned arrow can never be picked up; a shot one can.
            game.run("spawn minecraft:arrow 5 2 0");
            game.run("tick 2");
            assertEquals(0, near(game, ItemEntity.class).size());
            Entity shot = entity(game, spawned(game.run("spawn minecraft:arrow 40 2 0")));
            game.onServer(() -> {
                ((AbstractArrow) shot).pickup = AbstractArrow.Pickup.ALLOWED;
                shot.setPos(game.player().position().add(5, 2, 0));
                return null;
            });
            game.run("tick 2");
            assertEquals(1, near(game, ItemEntity.class).size());
        }
    }
}
