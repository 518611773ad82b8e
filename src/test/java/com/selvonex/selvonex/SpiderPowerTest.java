package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.near;
import static com.selvonex.selvonex.Jobs.shown;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Spider power from the start: each key acts on the world as the unlock hint promises. */
class SpiderPowerTest {

    private static LivingEntity spawned(Game game, String line) {
        int id = Integer.parseInt(line.replaceAll("(?s).*#(\\d+).*", "$1"));
        return (LivingEntity) game.onServer(() -> game.level().getEntity(id));
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("spider", "Spider powers unlocked")) {
            assertTrue(ClientSpiderState.hasSpiderPower());

            // Z with open sky ahead: a silk line to an anchor above, then Z again lets go.
            game.run("look 0 -30");
            assertTrue(shown(game, "key Z").contains("Web Swing"));
            assertTrue(ClientSpiderState.isSwinging());
            assertTrue(ClientSpiderState.getSwingAnchor().y > game.player().getEyeY());
            assertEquals(1, near(game, WebStrandEntity.class).size());
            // The swing carries the player along the rope, up and forward.
            game.run("tick 10");
            assertTrue(game.player().getY() > 66 && game.player().getZ() > 1.5, "the swing did not move the player: " + game.player().position());
            assertTrue(shown(game, "key Z").contains("Speed Dart"));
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
        try (Game game = withPower("spider", "Spider powers unlocked")) {
            game.run("look 0 -60");
            assertTrue(shown(game, "key V").contains("No surface in reach"));
            assertTrue(shown(game, "key shift+V").contains("No target in reach"));
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
            assertTrue(near(game, WebStrandEntity.class).isEmpty());
        }
    }
}
