package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;

import org.junit.jupiter.api.Test;

/** Getting powers from the start: artifacts, the power extractor, the handbook and the creative tab. */
class GettingPowersTest {

    /** Runs the line and checks that what the game showed for it contains the text. */
    private static String shows(Game game, String line, String text) {
        String out = game.run(line);
        assertTrue(out.contains(text), line + " showed: " + out);
        return out;
    }

    /** A started game with the first-join handbook put away (it holds the selected hotbar slot). */
    private static Game started() {
        Game game = Game.start();
        game.onServer(() -> game.player().getInventory().removeItem(0, 1));
        return game;
    }

    @Test
    void handbookArtifactsAndExtractorFromTheStart() {
        try (Game game = Game.start()) {
            // The joining player holds the handbook; using it opens its index, and an entry reads back.
            assertTrue(game.run("status").contains("held 1 selvonex:awakeners_handbook"));
            String index = shows(game, "use 1", "[screen] Awakener's Handbook");
            assertTrue(index.contains("Index") && index.contains("Extractor") && index.contains("Theft  Time"), index);
            String page = shows(game, "press Time", "Resistance. Z raises speed");
            assertTrue(page.contains("Recipe"), page);
            game.run("esc");

            shows(game, "key Z", "Consume an Artifact to gain powers!");

            // The Time artifact is used up after its 32 ticks and its passive applies.
            game.run("give selvonex:time_artifact");
            shows(game, "use 32", "Time powers unlocked");
            String status = game.run("status");
            assertTrue(status.contains("minecraft:resistance 2 (infinite)") && !status.contains("time_artifact"), status);

            // Right after an unlock every artifact waits out its cooldown: a second one used at once does nothing.
            game.run("give selvonex:space_artifact");
            String refused = game.run("use 32") + game.run("status");
            assertTrue(!refused.contains("unlocked") && refused.contains("held 1 selvonex:space_artifact") && refused.contains("has_time_power"), refused);
            game.run("tick " + PowerSettings.i("global.artifacts.cooldown_ticks"));

            // After it, a second power hands the first artifact back into the hand and strips the first power.
            shows(game, "use 32", "Space powers unlocked");
            status = game.run("status");
            assertTrue(status.contains("held 1 selvonex:time_artifact") && !status.contains("space_artifact"), status);
            assertTrue(status.contains("has_space_power = true") && !status.contains("has_time_power") && !status.contains("resistance"), status);

            // The extractor, held for its ticks, turns the power back into its artifact.
            game.run("give selvonex:power_extractor");
            shows(game, "use " + PowerSettings.i("global.artifacts.extractor_use_ticks"), "Your powers were returned to their artifacts.");
            status = game.run("status");
            assertTrue(status.contains("selvonex:space_artifact") && !status.contains("has_space_power") && !status.contains("power_extractor"), status);
        }
    }

    @Test
    void anOwnedPowerOrAFullInventoryRefusesTheArtifact() {
        try (Game game = started()) {
            game.run("give selvonex:time_artifact");
            game.run("use 32");
            game.run("tick " + PowerSettings.i("global.artifacts.cooldown_ticks"));
            game.run("give selvonex:time_artifact");
            shows(game, "use 32", "You already have this power.");
            assertTrue(game.run("status").contains("held 1 selvonex:time_artifact"));

            // Owning two powers, only one artifact can take the used one's place: the other needs a free slot.
            game.onServer(() -> {
                ModAttachments.set(game.player(), ModAttachments.HAS_SPACE_POWER.get(), true);
                return null;
            });
            game.run("give selvonex:spider_artifact");
            while (game.onServer(() -> game.player().getInventory().getFreeSlot()) >= 0) game.run("give minecraft:stone 64");
            game.run("slot 2");
            shows(game, "use 32", "Make room in your inventory");
            String status = game.run("status");
            assertTrue(status.contains("held 1 selvonex:spider_artifact") && !status.contains("has_spider_power"), status);
        }
    }

    @Test
    void theExtractorNeedsAPowerAndRoomForItsArtifact() {
        try (Game game = started()) {
            game.run("give selvonex:power_extractor");
            shows(game, "use 5", "You have no power to extract.");
            game.run("give selvonex:space_artifact");
            game.run("use 32");
            while (game.onServer(() -> game.player().getInventory().getFreeSlot()) >= 0) game.run("give minecraft:stone 64");
            game.run("slot 1");
            shows(game, "use 5", "Make room in your inventory");
            String status = game.run("status");
            assertTrue(status.contains("held 1 selvonex:power_extractor") && status.contains("has_space_power = true"), status);
        }
    }

    @Test
    void deathDuringAttunementCancelsIt() {
        try (Game game = started()) {
            // Some 26 blocks up: the fall ends, lethally, before the 32 ticks are over.
            game.run("give selvonex:time_artifact");
            game.run("tp 0.5 91 0.5");
            game.run("use 40");
            String status = game.run("status");
            assertTrue(status.contains("health 0.0") && status.contains("held 1 selvonex:time_artifact"), status);
            assertFalse(status.contains("has_time_power"), status);
        }
    }

    @Test
    void aTimeFreezeDuringAttunementCancelsIt() {
        try (Game game = started()) {
            game.run("give selvonex:punch_artifact");
            // An Awakened of Time five blocks ahead freezes the player a few ticks after it sees them.
            shows(game, "/powers enemy spawn time", "Spawned Awakened time");
            assertFalse(game.onServer(() -> TimeAbilityHandler.isPlayerFrozen(game.player())));
            game.run("use 40");
            assertTrue(game.onServer(() -> TimeAbilityHandler.isPlayerFrozen(game.player())));
            String status = game.run("status");
            assertTrue(status.contains("held 1 selvonex:punch_artifact") && !status.contains("has_punch_power"), status);
        }
    }

    @Test
    void theHandbookIsGivenOnce() {
        try (Game game = started()) {
            game.run("tick 40");
            assertFalse(game.run("status").contains("awakeners_handbook"));
        }
    }

    @Test
    void theCreativeTabListsTheItemsInItsOrder() {
        try (Game game = Game.start()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath("selvonex", "example_tab"));
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
            List<String> ids = tab.getDisplayItems().stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
            assertEquals(List.of("time_artifact", "space_artifact", "spider_artifact", "punch_artifact", "status_artifact",
                    "reality_artifact", "frostfire_artifact", "earth_artifact", "theft_artifact", "judge_artifact",
                    "explosion_artifact", "assembly_artifact", "power_extractor", "awakeners_handbook"), ids);
            assertEquals("Powers", tab.getDisplayName().getString());
        }
    }
}
