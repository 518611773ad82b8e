package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Exhaustion from the start: casts cost and cool down, the meter shows it, it recovers, and sustained abilities end when it is full. */
class ExhaustionTest {

    private static String shown(Game game, String line) {
        return game.run(line) + "\n" + game.run("tick 1");
    }

    private static double exhaustion(Game game) {
        return game.onServer(() -> Exhaustion.current(game.player()));
    }

    private static void setExhaustion(Game game, double value) {
        game.onServer(() -> {
            ModAttachments.set(game.player(), ModAttachments.EXHAUSTION.get(), value);
            return null;
        });
    }

    /** One HUD frame as text, drawn the way the game draws it each client tick. */
    private static String hud(Game game) {
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(game.client().getWindow().getGuiScaledWidth(), game.client().getWindow().getGuiScaledHeight());
        HudElementRegistry.renderAll(frame, game.client().getDeltaTracker());
        return String.join("\n", frame.lines());
    }

    /** Reality unlocked, with a still cow alongside to swap with. */
    private static Game withSwapTarget() {
        Game game = Game.start();
        game.run("esc");
        game.run("give selvonex:reality_artifact");
        game.onServer(() -> {
            var inventory = game.player().getInventory();
            for (int i = 0; i < 9; i++) if (inventory.getItem(i).getItem() == ExampleMod.REALITY_ARTIFACT.get()) inventory.setSelectedSlot(i);
            return null;
        });
        assertTrue(shown(game, "use 40").contains("Reality Bending unlocked"));
        game.run("esc");
        int id = Integer.parseInt(game.run("spawn minecraft:cow 3 0 0").replaceAll("(?s).*#(\\d+).*", "$1"));
        game.onServer(() -> {
            ((Mob) game.level().getEntity(id)).setNoAi(true);
            return null;
        });
        return game;
    }

    @Test
    void aCastCostsCoolsDownShowsOnTheMeterAndRecovers() {
        try (Game game = withSwapTarget()) {
            assertTrue(shown(game, "key Z").contains("Reality Swap!"));
            double after = exhaustion(game);
            // The swap costs 20; one tick of recovery (10 a second) has passed since.
            assertEquals(19.5, after, 0.01);
            // The meter is refreshed every 5 ticks, so within 5 ticks it shows the cost less some recovery.
            game.run("tick 5");
            String meter = hud(game).replaceAll("(?s).*Exhaustion (\\d+) / 999.*", "$1");
            assertTrue(meter.matches("1[6-9]|20"), hud(game));

            // During the 40-tick cooldown the same key does nothing and costs nothing.
            assertFalse(shown(game, "key Z").contains("Reality Swap!"));
            assertTrue(exhaustion(game) < 18);

            game.run("tick 40");
            assertEquals(0.0, exhaustion(game));
            assertTrue(shown(game, "key Z").contains("Reality Swap!"));
        }
    }

    @Test
    void aCastPastTheMaximumIsRefused() {
        try (Game game = withSwapTarget()) {
            setExhaustion(game, 990);
            String shown = shown(game, "key Z");
            assertTrue(shown.contains("Too exhausted — recover before using this ability."), shown);
            assertFalse(shown.contains("Reality Swap!"));
            assertTrue(exhaustion(game) < 990);
        }
    }

    @Test
    void aSustainedAbilityThatCanNoLongerBePaidEnds() {
        try (Game game = withSwapTarget()) {
            // Recovery (10 a second) outpaces the inversion zone's upkeep (3 a second), so it is
            // turned off in the settings for this run.
            setting(game, "global.exhaustion.recovery_per_second", 0);
            try {
                assertTrue(shown(game, "key shift+X").contains("Reality Vector Inversion!"));
                game.run("tick 5");
                assertTrue(game.onServer(() -> RealityAbilityHandler.activity(game.player(), "inversion")));
                setExhaustion(game, 999);
                assertTrue(shown(game, "tick 1").contains("Exhausted — sustained ability ended."));
                game.run("tick 2");
                assertFalse(game.onServer(() -> RealityAbilityHandler.activity(game.player(), "inversion")));
            } finally {
                setting(game, "global.exhaustion.recovery_per_second", 10);
            }
        }
    }
}
