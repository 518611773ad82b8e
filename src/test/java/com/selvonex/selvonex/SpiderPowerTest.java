package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Spider power from the start: each key acts on the world as the unlock hint promises. */
class SpiderPowerTest {

    /** What the game showed for one verb line, including what reached the screen a tick later. */
    private static String shown(Game game, String line) {
        return game.run(line) + "\n" + game.run("tick 1");
    }

    private static <T extends Entity> List<T> near(Game game, Class<T> type) {
        return game.onServer(() -> game.level().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(64), e -> true));
    }

    private static LivingEntity spawned(Game game, String line) {
        int id = Integer.parseInt(line.replaceAll("(?s).*#(\\d+).*", "$1"));
        return (LivingEntity) game.onServer(() -> game.level().getEntity(id));
    }

    /** Gives the artifact, holds it in hand (the first-join handbook may have the selected slot) and attunes. */
    private static Game spider() {
        Game game = Game.start();
        game.run("esc");
        game.run("give selvonex:spider_artifact");
        game.onServer(() -> {
            var inventory = game.player().getInventory();
            for (int i = 0; i < 9; i++) if (inventory.getItem(i).getItem() == ExampleMod.SPIDER_ARTIFACT.get()) inventory.setSelectedSlot(i);
            return null;
        });
        assertTrue(shown(game, "use 40").contains("Spider powers unlocked"));
        game.run("esc");
        return game;
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = spider()) {
            assertTrue(ClientSpiderState.hasSpiderPower());

            // Z with open sky ahead: a silk line to an anchor above, then Z again lets go.
            game.run("look 0 -30");
            assertTrue(shown(game, "key Z").contains("Web Swing"));
            assertTrue(ClientSpiderState.isSwinging());
            assertTrue(ClientSpiderState.getSwingAnchor().y > game.player().getEyeY());
            assertEquals(1, near(game, WebStrandEntity.class).size());
            shown(game, "key Z");
            assertFalse(ClientSpiderState.isSwinging());
            assertTrue(near(game, WebStrandEntity.class).isEmpty());

            // X at the ground ahead: one web flies and settles on the grass, facing up.
            game.run("look 0 25");
            assertTrue(shown(game, "key X").contains("3D Web Trap"));
            game.run("tick 20");
            List<SpiderWebEntity> webs = near(game, SpiderWebEntity.class);
            assertEquals(1, webs.size());
            SpiderWebEntity web = webs.get(0);
            assertFalse(web.isCluster() || web.isFlying());
            assertTrue(web.visualDeployed() >= web.visualBorn());
            assertEquals(Direction.UP, web.visualNormal());

            // Shift+X at a zombie ahead: the cluster bursts on it and snares it.
            LivingEntity zombie = spawned(game, game.run("spawn minecraft:zombie 0 0 6"));
            game.run("look 0 0");
            assertTrue(shown(game, "key shift+X").contains("Web Cluster"));
            game.run("tick 10");
            assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
            assertTrue(near(game, SpiderWebEntity.class).stream().anyMatch(w -> w.visualTarget() == zombie));

            // C: Spider-Sense marks what is around and reaches the client.
            assertTrue(shown(game, "key C").contains("Spider-Sense"));
            assertTrue(zombie.hasEffect(MobEffects.GLOWING));
            assertTrue(ClientSpiderState.isSpiderSenseActive());

            // V at the ground ahead: the player is carried along the line to it.
            game.run("look 180 30");
            double before = game.player().getZ();
            assertTrue(shown(game, "key V").contains("Point Zip"));
            game.run("tick 20");
            assertTrue(before - game.player().getZ() > 2, "zipped from z " + before + " to " + game.player().getZ());

            // Shift+V at a cow ahead: the cow is reeled in.
            LivingEntity cow = spawned(game, game.run("spawn minecraft:cow 0 0 -12"));
            game.run("look 180 3");
            double far = cow.distanceTo(game.player());
            assertTrue(shown(game, "key shift+V").contains("Pull"));
            game.run("tick 20");
            assertTrue(cow.distanceTo(game.player()) < far - 4, "cow from " + far + " to " + cow.distanceTo(game.player()));
        }
    }

    @Test
    void zipAndPullAtNothingCostNothing() {
        try (Game game = spider()) {
            game.run("look 0 -60");
            assertTrue(shown(game, "key V").contains("No surface in reach"));
            assertTrue(shown(game, "key shift+V").contains("No target in reach"));
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
            assertTrue(near(game, WebStrandEntity.class).isEmpty());
        }
    }
}
