/*
 * Boots the game through the launcher to check the mod's start. One test unlocks Time with its
 * artifact and casts Z; the other connects a client without the mod and expects it to be refused
 * with the mod's own message. Each test first asserts that the main entrypoint loaded, so a load
 * failure shows the launcher's load report.
 */
package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.fabric.PowerProtocol;
import host.launch.Game;
import org.junit.jupiter.api.Test;

/** The start, run through the launcher's handle as a user runs it. */
class StartTest {
    /** Fails when the mod's main entrypoint did not load. */
    private static void assertModLoaded() {
        assertTrue(!Game.entrypoints("main").isEmpty(), "main entrypoint not loaded: " + Game.loadReport());
    }

    @Test
    void timeArtifactUnlocksTimeAndZCastsSpeed() {
        try (Game game = Game.start()) {
            assertModLoaded();
            game.run("give selvonex:time_artifact");
            String unlocked = game.run("use 40");
            assertTrue(unlocked.contains("Time powers unlocked"), unlocked);
            // The key output and five ticks of output are joined, so the cast message passes
            // whether it appears on the key press or during the ticks.
            String cast = game.run("key Z") + "\n" + game.run("tick 5");
            assertTrue(cast.contains("Time Speed: Level 1"), cast);
            String status = game.run("status");
            assertTrue(status.lines().anyMatch(line -> line.strip().startsWith("effects") && line.toLowerCase(java.util.Locale.ROOT).contains("speed")), status);
        }
    }

    @Test
    void clientWithoutTheModIsRefusedWithTheModsMessage() {
        try (Game game = Game.start(Game.ClientMods.WITHOUT_MOD)) {
            assertModLoaded();
            // A refused client has no player, and the disconnect reason must match the text of
            // PowerProtocol's missing-mod message.
            assertNull(game.player());
            assertEquals(PowerProtocol.missingModMessage().getString(), game.disconnectReason());
        }
    }
}
