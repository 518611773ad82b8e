package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.near;
import static com.selvonex.selvonex.Jobs.rested;
import static com.selvonex.selvonex.Jobs.shown;
import static com.selvonex.selvonex.Jobs.still;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The Earth power from the start: each key acts on the world as the unlock hint promises. */
class EarthPowerTest {

    private static int count(Game game, BlockPos around, int r, Block block) {
        return game.onServer(() -> {
            int n = 0;
            for (BlockPos pos : BlockPos.betweenClosed(around.offset(-r, -r, -r), around.offset(r, r, r)))
                if (game.level().getBlockState(pos).is(block)) n++;
            return n;
        });
    }

    private static double exhaustion(Game game) {
        return game.onServer(() -> Exhaustion.current(game.player()));
    }

    private static int heardSoFar(Game game) {
        return game.client().getSoundManager().played().size();
    }

    /** A sound of the given id started since the count given, within 12 blocks of the player. */
    private static void assertHeardNear(Game game, int since, String id) {
        List<SoundInstance> played = game.client().getSoundManager().played();
        List<SoundInstance> fresh = played.subList(since, played.size());
        assertTrue(fresh.stream().anyMatch(s -> s.getIdentifier().getPath().equals(id)
                && game.player().distanceToSqr(s.getX(), s.getY(), s.getZ()) < 12 * 12),
                id + " not heard at the cast: " + fresh.stream().map(s -> s.getIdentifier() + "@" + (int) s.getX() + "," + (int) s.getY() + "," + (int) s.getZ()).toList());
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("earth", "Earth / Terra Powers Unlocked!")) {
            // Z: pillars rise, one under the caster, and lift them.
            double feet = game.player().getY();
            assertTrue(shown(game, "key Z").contains("Pillars rising beneath all players!"));
            game.run("tick 60");
            assertTrue(game.player().getY() > feet + 2, "not lifted: " + feet + " -> " + game.player().getY());
            rested(game);

            // Shift+Z holding cobblestone: the arena is built of it around the caster.
            game.run("tp 40.5 65 0.5");
            game.run("give minecraft:cobblestone");
            assertTrue(shown(game, "key shift+Z").contains("Constructing Expanding Arena!"));
            game.run("tick 100");
            assertTrue(count(game, new BlockPos(40, 65, 0), 16, Blocks.COBBLESTONE) > 20, "no cobblestone arena");
            rested(game);

            // X at the ground ahead: a chunk is torn out, hovers and is hurled.
            game.run("tp 100.5 65 100.5");
            game.run("look 0 30");
            String carved = shown(game, "key X");
            assertTrue(carved.contains("Carved visible Earth Chunk"), carved);
            List<FallingBlockEntity> chunk = near(game, FallingBlockEntity.class);
            assertFalse(chunk.isEmpty());
            int heard = heardSoFar(game);
            game.run("tick 20");
            // The launch cue (the phase the cast also plays) is heard where the chunk hovers, by a caster far from the world origin.
            assertHeardNear(game, heard, PowerSoundscape.eventId("earth.chunk", 2));
            game.run("tick 20");
            assertTrue(chunk.stream().allMatch(b -> b.isRemoved() || b.getZ() > 104), "chunk not hurled ahead");
            rested(game);

            // Shift+X: ground blocks around the caster rise as a swarm.
            game.run("tp 160.5 65 160.5");
            assertTrue(shown(game, "key shift+X").contains("Levitating solid earth blocks!"));
            assertFalse(near(game, FallingBlockEntity.class).isEmpty());
            heard = heardSoFar(game);
            game.run("tick 80");
            assertHeardNear(game, heard, PowerSoundscape.eventId("earth.swarm", 0));
            rested(game);

            // C at a zombie: it is boxed in cobblestone.
            game.run("tp 220.5 65 220.5");
            game.run("look 0 0");
            Mob trapped = still(game, "spawn minecraft:zombie 0 0 6");
            assertTrue(shown(game, "key C").contains("Mousetrap Activated!"));
            String clamped = game.run("tick 60");
            assertTrue(clamped.contains("Mousetrap Clamped!"), clamped);
            assertTrue(count(game, trapped.blockPosition(), 3, Blocks.COBBLESTONE) > 8, "no cobblestone box");
            trapped.discard();
            rested(game);

            // Shift+C: the slam hurts and throws up what is near.
            Mob slammed = still(game, "spawn minecraft:zombie 3 0 0");
            assertTrue(shown(game, "key shift+C").contains("Ground Slam Shockwave!"));
            assertTrue(slammed.getHealth() < slammed.getMaxHealth());
            assertTrue(slammed.getDeltaMovement().y > 0.3, "not thrown: " + slammed.getDeltaMovement());
            rested(game);

            // V: Earth has no V ability.
            assertEquals("", game.run("key V").strip());
            assertEquals(0.0, exhaustion(game));
        }
    }

    @Test
    void pillarsWithNoSpreadAreRefusedAndCostNothing() {
        try (Game game = withPower("earth", "Earth / Terra Powers Unlocked!")) {
            // With no spread every random spot is the caster's own column: too few for the pillar count.
            game.onServer(() -> {
                com.google.gson.JsonObject changes = new com.google.gson.JsonObject();
                changes.addProperty("earth.pillars.handle_zkey_dist", 0);
                changes.addProperty("earth.pillars.handle_zkey_dist_2", 0);
                PowerSettings.apply(PowerSettings.revision(), changes);
                return null;
            });
            assertTrue(shown(game, "key Z").contains("Not enough unique pillar locations"));
            assertEquals(0.0, exhaustion(game));
            assertFalse(game.onServer(() -> EarthAbilityHandler.activity(game.player(), "pillars")));
        }
    }

    @Test
    void chunkAndMousetrapAtTheOpenSkyAreRefusedAndCostNothing() {
        try (Game game = withPower("earth", "Earth / Terra Powers Unlocked!")) {
            game.run("look 0 -90");
            assertTrue(shown(game, "key X").contains("No solid ground blocks in range!"));
            assertTrue(shown(game, "key C").contains("No target or ground block in range to mousetrap!"));
            assertEquals(0.0, exhaustion(game));
            assertTrue(near(game, FallingBlockEntity.class).isEmpty());
        }
    }
}
