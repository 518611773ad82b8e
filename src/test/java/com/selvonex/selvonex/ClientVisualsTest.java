package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The client's visuals, hands and controls, run through the launcher's handle as a user runs them. */
class ClientVisualsTest {
    private static void assertClientLoaded() {
        assertTrue(!Game.entrypoints("client").isEmpty(), "client entrypoint not loaded: " + Game.loadReport());
    }

    private static void unlock(Game game, String power) {
        game.run("give selvonex:" + power + "_artifact");
        String unlocked = game.run("use 40");
        assertTrue(unlocked.toLowerCase(java.util.Locale.ROOT).contains("unlocked"), unlocked);
    }

    @Test
    void timeSpeedCastDrawsItsVisualsAndTakesOverTheHands() {
        try (Game game = Game.start()) {
            assertClientLoaded();
            unlock(game, "time");
            Minecraft client = game.client();
            game.run("tick 1");
            assertTrue(client.gameRenderer.handsDrawn(), "the host draws the hands before a cast");
            assertEquals(0, client.levelExtractor.stageVerticesLastFrame());

            game.run("key Z");
            game.run("tick 1");
            // In first person the cast's first-person class draws the hands in place of the host's.
            assertFalse(client.gameRenderer.handsDrawn());
            assertTrue(client.gameRenderer.handVerticesLastFrame() > 0);
            // Seen from behind, the visuals class draws the cast in the level's render stage.
            game.run("key F5");
            game.run("tick 1");
            assertTrue(client.levelExtractor.stageVerticesLastFrame() > 0);
        }
    }

    @Test
    void frostfireDoubleTapSpaceStartsFlight() {
        try (Game game = Game.start()) {
            assertClientLoaded();
            unlock(game, "frostfire");
            // Two presses with a tick between, inside the double-tap window.
            game.run("key SPACE");
            game.run("tick 1");
            game.run("key SPACE");
            game.run("tick 1");
            assertTrue(ClientFrostfireState.isFlying());
            assertTrue(game.onServer(() -> game.player().getAbilities().mayfly), "the server granted the flight");
            // A second double tap lands again (the client's flight state outlives the game).
            game.run("key SPACE");
            game.run("tick 1");
            game.run("key SPACE");
            game.run("tick 1");
            assertFalse(ClientFrostfireState.isFlying());
        }
    }

    /** A looping world sound, as the host plays block sounds. */
    private static final class BlockLoop extends AbstractSoundInstance {
        BlockLoop() {
            super(Identifier.withDefaultNamespace("block.grass.step"), SoundSource.BLOCKS, RandomSource.create());
            looping = true;
            volume = 0.8F;
        }
    }

    @Test
    void worldSoundsPlayQuieterAndSlowerInsideATimeFreeze() {
        try (Game game = Game.start()) {
            assertClientLoaded();
            unlock(game, "time");
            SoundManager sounds = game.client().getSoundManager();
            BlockLoop sound = new BlockLoop();
            sounds.play(sound);
            game.run("tick 1");
            assertEquals(0.8F, sounds.gain(sound), 1e-4F);
            assertEquals(1.0F, sounds.pitch(sound), 1e-4F);
            game.run("key X");
            game.run("tick 20");
            assertTrue(sounds.gain(sound) < 0.8F, "gain " + sounds.gain(sound));
            assertTrue(sounds.pitch(sound) < 1.0F, "pitch " + sounds.pitch(sound));
        }
    }

    @Test
    void reversedPersonalGravityRollsTheCameraAndMirrorsStrafing() {
        try (Game game = Game.start()) {
            assertClientLoaded();
            unlock(game, "space");
            game.run("key shift+V");
            game.run("tick 40");
            Vector3f up = new Vector3f(0, 1, 0).rotate(game.client().gameRenderer.cameraRenderState().orientation);
            assertTrue(up.y < -0.9F, "camera up " + up);
            // Upside down with the Space power's normal controls, A moves toward the screen's left,
            // which is the player's right.
            game.run("key A");
            assertTrue(game.client().player.input.getMoveVector().x < 0, "move " + game.client().player.input.getMoveVector());
        }
    }
}
