package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.near;
import static com.selvonex.selvonex.Jobs.shown;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.selvonex.selvonex.client.CloneArrivalVisuals;
import com.selvonex.selvonex.client.RealitySwapVisuals;
import com.selvonex.selvonex.client.SingularityVisuals;
import com.selvonex.selvonex.client.VectorWeaveVisuals;
import host.launch.Game;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Reality power from the start: each key acts on the world as the unlock lines promise. */
class RealityPowerTest {

    /** Spawns a mob at an offset from the player, with its AI frozen so it stays where it was put. */
    private static Mob still(Game game, String id, double dx, double dz) {
        String line = game.run("spawn " + id + " " + dx + " 0 " + dz);
        int entityId = Integer.parseInt(line.replaceAll("(?s).*#(\\d+).*", "$1"));
        return game.onServer(() -> {
            Mob mob = (Mob) game.level().getEntity(entityId);
            mob.setNoAi(true);
            return mob;
        });
    }

    /** An arrow let loose a few blocks from the player on the +z side, flying at it; one tick later. */
    private static Projectile arrowAtPlayer(Game game, double dz) {
        Projectile arrow = game.onServer(() -> {
            Projectile shot = (Projectile) EntityTypes.ARROW.create(game.level());
            shot.snapTo(game.player().getX(), game.player().getY() + 1, game.player().getZ() + dz, 180, 0);
            shot.setNoGravity(true);
            shot.setDeltaMovement(0, 0, -0.5);
            game.level().addFreshEntity(shot);
            return shot;
        });
        game.run("tick 1");
        return arrow;
    }

    /**
     * A second player standing in the world. The launcher connects one client only, so this one
     * has no connection: it is placed in the level, where the power's searches find players.
     */
    private static ServerPlayer other(Game game, double dx, double dz) {
        return game.onServer(() -> {
            ServerPlayer other = new ServerPlayer(game.server(), game.level(),
                    new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes()), "Other"), ClientInformation.createDefault());
            other.snapTo(game.player().getX() + dx, game.player().getY(), game.player().getZ() + dz, 0, 0);
            game.level().addNewPlayer(other);
            return other;
        });
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("reality", "Reality Bending unlocked")) {
            // Z: swaps places with the cow alongside.
            Mob cow = still(game, "minecraft:cow", 4, 0);
            Vec3 mine = game.player().position(), its = cow.position();
            assertTrue(shown(game, "key Z").contains("Reality Swap!"));
            assertTrue(game.player().position().distanceTo(its) < 0.01 && cow.position().distanceTo(mine) < 0.01);
            assertEquals(1, RealitySwapVisuals.count());

            // Shift+Z: the nearest other player trades places with an entity beside them.
            ServerPlayer other = other(game, 0, -20);
            Mob sheep = still(game, "minecraft:cow", 3, -20);
            Vec3 otherAt = other.position(), sheepAt = sheep.position();
            assertTrue(shown(game, "key shift+Z").contains("Reality Shifted! Swapped Other with"));
            assertTrue(other.position().distanceTo(sheepAt) < 0.01 && sheep.position().distanceTo(otherAt) < 0.01);

            // Shift+X: an inversion zone turns a walking creature around.
            assertTrue(shown(game, "key shift+X").contains("Reality Vector Inversion!"));
            game.run("tick 1");
            Vec3 facing = Vec3.directionFromRotation(0, cow.getYRot());
            Vec3 motion = cow.getDeltaMovement();
            assertTrue(motion.x * facing.x + motion.z * facing.z < -0.15, "cow facing " + facing + " moves " + motion);
            assertTrue(VectorWeaveVisuals.count() > 0, "the zone did not reach the client");
            Projectile arrow = arrowAtPlayer(game, 6);
            assertTrue(arrow.getDeltaMovement().z > 0, "the arrow still flies at " + arrow.getDeltaMovement());
            game.onServer(() -> {
                arrow.discard();
                return null;
            });

            // C: a chaotic gravity field rolls each creature in it a gravity multiplier.
            assertTrue(shown(game, "key C").contains("Chaotic Gravity Field active!"));
            game.run("tick 2");
            assertTrue(cow.getAttribute(Attributes.GRAVITY).getValue() != 0.08, "the cow's gravity did not change");
            game.onServer(() -> {
                other.teleportTo(game.player().getX(), 65, game.player().getZ() - 10);
                return null;
            });
            game.run("tick 2");
            assertTrue(other.overlayMessages().stream().anyMatch(m -> m.getString().contains("Gravity shifted to")));

            // Shift+C: the world turns 90°, for the caster too.
            assertTrue(shown(game, "key shift+C").contains("World Rotated 90°!"));
            assertEquals(1, game.onServer(() -> RealityAbilityHandler.rotationStage(game.player())));

            // X: a singularity ahead eats the ground and a zombie in its core, then collapses.
            game.run("look 0 0");
            LivingEntity zombie = still(game, "minecraft:zombie", 0, 8);
            assertTrue(shown(game, "key X").contains("Singularity Unleashed!"));
            BlackHoleEntity hole = near(game, BlackHoleEntity.class).get(0);
            BlockPos under = BlockPos.containing(hole.getX(), 64, hole.getZ());
            assertTrue(game.client().level.getEntity(hole.getId()) instanceof BlackHoleEntity);
            game.run("tick 10");
            assertTrue(game.level().getBlockState(under).isAir());
            assertTrue(!near(game, FallingBlockEntity.class).isEmpty(), "no block was torn loose");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
            for (int i = 0; i < 170 && !hole.isRemoved(); i++) game.run("tick 1");
            assertTrue(zombie.isDeadOrDying());
            assertTrue(hole.isRemoved() && near(game, BlackHoleEntity.class).isEmpty());
            assertTrue(SingularityVisuals.flashCount() > 0, "the collapse did not reach the client");

            // V: five clones go after a zombie nearby (on flat ground away from the crater); V again is refused at the cap.
            game.run("tp 200.5 65 0.5");
            Mob target = still(game, "minecraft:zombie", 4, 4);
            assertTrue(shown(game, "key V").contains("Summoned 5 Reality Clones!"));
            assertEquals(5, near(game, PlayerCloneEntity.class).size());
            assertEquals(1, CloneArrivalVisuals.count());
            assertTrue(shown(game, "key V").contains("You already have the maximum of 5 Reality Clones active!"));
            for (int i = 0; i < 40 && target.getHealth() == target.getMaxHealth(); i++) game.run("tick 10");
            assertTrue(target.getHealth() < target.getMaxHealth(), "the clones left the zombie alone");
            // The clones and their target leave, so nothing of the fight reaches the vector field below.
            game.onServer(() -> {
                game.level().getEntitiesOfClass(PlayerCloneEntity.class, game.player().getBoundingBox().inflate(64), e -> true).forEach(Entity::discard);
                target.discard();
                return null;
            });
            game.run("tick 1");

            // Shift+V: the vector field turns damage away; a second press names the cooldown.
            assertTrue(shown(game, "key shift+V").contains("Vector Field Activated!"));
            float health = game.player().getHealth();
            game.onServer(() -> game.player().hurtServer(game.level(), game.level().damageSources().generic(), 6));
            assertEquals(health, game.player().getHealth());
            Projectile bolt = arrowAtPlayer(game, 3);
            assertTrue(bolt.getDeltaMovement().z > 0.9 && bolt.getOwner() == game.player(), "the arrow flies at " + bolt.getDeltaMovement());
            assertTrue(shown(game, "key shift+V").contains("Vector Field is on cooldown! (19s remaining)"));
        }
    }

    @Test
    void theWorldTurnsInQuarterStepsAndBack() {
        try (Game game = withPower("reality", "Reality Bending unlocked")) {
            String[] steps = {"World Rotated 90°!", "World Flipped 180°!", "World Rotated 270°!"};
            for (int stage = 1; stage <= 3; stage++) {
                assertTrue(shown(game, "key shift+C").contains(steps[stage - 1]));
                assertEquals(stage * 90.0f, ClientGravityState.getTargetRoll());
                if (stage == 3) break;
                // The next quarter step waits out the rotation's cooldown.
                assertFalse(shown(game, "key shift+C").contains("World"));
                game.run("tick 400");
            }
            // The way back is free and not held by the cooldown.
            assertTrue(shown(game, "key shift+C").contains("World Rotated 360° (0°)! Restored to original orientation."));
            assertEquals(0, game.onServer(() -> RealityAbilityHandler.rotationStage(game.player())));
            assertEquals(0.0f, ClientGravityState.getTargetRoll());
        }
    }

    @Test
    void swapsWithNothingInReachCostNothing() {
        try (Game game = withPower("reality", "Reality Bending unlocked")) {
            assertTrue(shown(game, "key Z").contains("No entities within 5 vertical blocks to reality-swap with!"));
            assertTrue(shown(game, "key shift+Z").contains("No other players within 60 blocks to swap!"));
            // An entity well above the player is out of the swap's vertical reach.
            still(game, "minecraft:cow", 2, 0);
            game.onServer(() -> {
                for (Mob mob : game.level().getEntitiesOfClass(Mob.class, game.player().getBoundingBox().inflate(8), e -> true)) {
                    mob.setNoGravity(true);
                    mob.setPos(mob.getX(), mob.getY() + 10, mob.getZ());
                }
                return null;
            });
            assertTrue(shown(game, "key Z").contains("No entities within 5 vertical blocks"));
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
        }
    }

    @Test
    void noFallDamageWhileOwned() {
        try (Game game = withPower("reality", "Reality Bending unlocked")) {
            game.run("tp 0.5 90 0.5");
            game.run("tick 60");
            assertTrue(game.player().onGround());
            assertEquals(game.player().getMaxHealth(), game.player().getHealth());
        }
    }
}
