/*
 * Drives a started game through the power settings screen as a player would, then checks the
 * server-side PowerSettings values that each action leaves behind. Each test opens its own Game in
 * try-with-resources, feeds it text commands through run, and reads server state through onServer.
 * The shows helper asserts on command output, and artifacts moves to the page holding the
 * extractor and cooldown fields, so it only works once a settings screen is open. The reload test
 * writes the JSON settings file itself and checks that an out-of-range value is reported while the
 * earlier value stays.
 */
package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.launch.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** The Power Settings screen from the start: edit, validate, save by an operator, and reload from the file. */
class PowerSettingsTest {

    /**
     * Shared by the edit and reload tests, so both read the same setting back through
     * PowerSettings.i.
     */
    private static final String USE_TICKS = "global.artifacts.extractor_use_ticks";

    /** Runs the line and checks that what the game showed for it contains the text. */
    private static String shows(Game game, String line, String text) {
        // The output is returned so callers can check more of it, and a failed check prints the
        // whole output.
        String out = game.run(line);
        assertTrue(out.contains(text), line + " showed: " + out);
        return out;
    }

    /** The Global › Artifacts page of an open settings screen. */
    private static void artifacts(Game game) {
        game.run("press Gameplay  v");
        // The check on the field label confirms the page opened before any field is pressed.
        shows(game, "press Artifacts", "Extractor use ticks");
    }

    @Test
    void editSaveAndReadBackFromTheModMenuEntry() {
        try (Game game = Game.start()) {
            shows(game, "modmenu", "Server-wide");
            artifacts(game);
            game.run("press Extractor use ticks");
            // Two backspaces go before typing, so the typed 40 replaces the field's text rather
            // than adding to it; the count of one unsaved change shows the edit registered.
            for (int i = 0; i < 2; i++) game.run("key BACKSPACE");
            shows(game, "type 40", "1 unsaved change(s)");
            shows(game, "press Save changes", "Settings saved.");

            // Reads the value on the server, proving the save reached it and not just the screen.
            assertEquals(40, game.onServer(() -> PowerSettings.i(USE_TICKS)));
            game.run("esc");
            shows(game, "/powers settings", "[screen] Power Settings");
            artifacts(game);
            // After reopening through the command, the page must show the saved 40 with its ↶
            // mark.
            assertTrue(game.screenText().contains("Extractor use ticks\n  40  ↶"), game.screenText());
        }
    }

    @Test
    void aBadValueShowsItsRangeUntilDiscarded() {
        try (Game game = Game.start()) {
            shows(game, "key O", "Changes apply to the server when saved");
            artifacts(game);
            game.run("press Cooldown ticks");
            shows(game, "type 0000", "Enter 0.0–12000.0 ticks for Cooldown ticks");
            game.run("press Save changes");
            // The rejected draft never reaches the server, which keeps 100.
            assertEquals(100, game.onServer(() -> PowerSettings.i("global.artifacts.cooldown_ticks")));
            String discarded = shows(game, "press Discard", "Draft discarded.");
            assertTrue(discarded.contains("Cooldown ticks\n  100  ↶"), discarded);
        }
    }

    @Test
    void aPresetIsADraftUntilSaved() {
        try (Game game = Game.start()) {
            game.run("key O");
            game.run("press Presets");
            shows(game, "press Survival", "Survival preset loaded · Save to apply");
            // Loading a preset changes only the draft, so the server value is still false here.
            assertFalse(game.onServer(() -> PowerSettings.b("global.gameplay.prevent_world_destruction")));
            // The server takes one settings request per player every 5 ticks (the screen asked on opening).
            game.run("tick 5");
            shows(game, "press Save changes", "Settings saved.");
            assertTrue(game.onServer(() -> PowerSettings.b("global.gameplay.prevent_world_destruction")));
            // The saved value must equal the one in the preset's own table.
            assertEquals(PowerPresets.values("survival").get("time.freeze.cooldown_ticks").getAsInt(),
                    game.onServer(() -> PowerSettings.i("time.freeze.cooldown_ticks")));
        }
    }

    @Test
    void aNonOperatorCannotSaveOrReload() {
        try (Game game = Game.start()) {
            game.run("key O");
            shows(game, "press Off", "1 unsaved change(s)");
            // The player is no longer the owner of the world and holds no operator level.
            game.onServer(() -> {
                game.server().setSingleplayerProfile(new GameProfile(UUID.randomUUID(), "Owner"));
                // onServer expects a value, so the block returns null.
                return null;
            });
            game.run("tick 5");
            shows(game, "press Save changes", "Only server operators can save settings.");
            // The refused save leaves the server value false.
            assertFalse(game.onServer(() -> PowerSettings.b("global.gameplay.prevent_world_destruction")));
            game.run("press Discard");
            game.run("esc");
            // Reopened by a non-operator, the screen opens read-only.
            shows(game, "/powers settings", "View only");
            game.run("esc");
            // Only the absence of the success text is checked.
            assertFalse(game.run("/powers reload").contains("Power settings reloaded."));
        }
    }

    @Test
    void reloadReadsTheSettingsFile() throws Exception {
        try (Game game = Game.start()) {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("selvonex-power-settings.json");
            // The config directory may not exist yet in a fresh run.
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"" + USE_TICKS + "\": 25}");
            shows(game, "/powers reload", "Power settings reloaded.");
            assertEquals(25, game.onServer(() -> PowerSettings.i(USE_TICKS)));

            Files.writeString(file, "{\"" + USE_TICKS + "\": 0}");
            // Zero is below the 1–1200 range, so the reload reports it and the next line proves 25
            // is kept.
            shows(game, "/powers reload", "Enter 1–1200 ticks for Extractor use ticks");
            assertEquals(25, game.onServer(() -> PowerSettings.i(USE_TICKS)));
        }
    }
}
