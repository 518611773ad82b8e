package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.still;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.client.GroundShockwaveVisuals;
import com.selvonex.selvonex.client.PowerBoostVisuals;
import com.selvonex.selvonex.client.SeriousPunchVisuals;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import host.launch.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Punch power from the start: each key acts on the world as the issue describes (the super jump is in ServerBridgesTest). */
class PunchPowerTest {

    private static int falling(Game game) {
        return game.onServer(() -> game.level().getEntitiesOfClass(FallingBlockEntity.class,
                game.player().getBoundingBox().inflate(48), e -> true).size());
    }

    private static boolean air(Game game, int x, int y, int z) {
        return game.onServer(() -> game.level().getBlockState(new BlockPos(x, y, z)).isAir());
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("punch", "Punch Artifact")) {
            assertTrue(ClientPunchState.hasPunchPower());
            assertTrue(game.player().hasEffect(MobEffects.RESISTANCE));

            // Z looking north along +z: the wave runs 50 blocks and strikes each golem in its path once.
            LivingEntity near = still(game, "spawn minecraft:iron_golem 0 0 8");
            LivingEntity far = still(game, "spawn minecraft:iron_golem 0 0 20");
            LivingEntity aside = still(game, "spawn minecraft:iron_golem 12 0 8");
            game.run("look 0 0");
            assertTrue(game.run("key Z").contains("SERIOUS PUNCH!"));
            assertEquals(1, SeriousPunchVisuals.activeCount());
            game.run("tick 12");
            for (LivingEntity hit : new LivingEntity[] {near, far}) {
                assertEquals(70.0F, hit.getHealth());
                assertEquals(new Vec3(0, 1, 3), hit.getDeltaMovement());
            }
            assertEquals(100.0F, aside.getHealth());
            // The wave carved the ground along its path and spared the ground behind the player.
            assertTrue(air(game, 0, 64, 12));
            assertFalse(air(game, 0, 64, -4));

            // Shift+Z: the shockwave hurts and throws back what stands within 20 blocks, and the ring of ground rises.
            LivingEntity east = still(game, "spawn minecraft:iron_golem 5 0 0");
            LivingEntity out = still(game, "spawn minecraft:iron_golem -30 0 0");
            assertTrue(game.run("key shift+Z").contains("Serious Shockwave unleashed!"));
            assertEquals(1, GroundShockwaveVisuals.count());
            assertEquals(90.0F, east.getHealth());
            assertEquals(new Vec3(2, 0.8, 0), east.getDeltaMovement());
            assertEquals(100.0F, out.getHealth());
            assertTrue(falling(game) > 0);
            game.run("tick 60");

            // X raises Strength and Speed a tier (again once the cooldown has passed); Shift+X lowers them.
            assertTrue(game.run("key X").contains("Strength: +1 | Speed: +1"));
            assertEquals(1, PowerBoostVisuals.count());
            game.run("tick 40");
            assertTrue(game.run("key X").contains("Strength: +2 | Speed: +2"));
            assertEquals(1, game.player().getEffect(MobEffects.STRENGTH).getAmplifier());
            assertEquals(1, game.player().getEffect(MobEffects.SPEED).getAmplifier());
            assertTrue(game.run("key shift+X").contains("Strength: +1 | Speed: +1"));
            assertEquals(0, game.player().getEffect(MobEffects.STRENGTH).getAmplifier());
            assertTrue(game.run("key shift+X").contains("Strength: +0 | Speed: +0"));
            assertNull(game.player().getEffect(MobEffects.STRENGTH));
            assertNull(game.player().getEffect(MobEffects.SPEED));

            // C: the table flip lifts blocks, which later fall and burst; their owner stays unhurt.
            String flip = game.run("key C");
            int lifted = Integer.parseInt(flip.replaceAll("(?s).*Levitated (\\d+) blocks.*", "$1"));
            assertTrue(lifted > 0, flip);
            // They hang for the 30 seconds the message names (590-609 ticks).
            game.run("tick 585");
            assertTrue(game.onServer(() -> PowerWorldData.get(game.level()).hasTables(game.player().getUUID())));
            game.run("tick 60");
            assertFalse(game.onServer(() -> PowerWorldData.get(game.level()).hasTables(game.player().getUUID())));
            assertEquals(0, falling(game));
            assertEquals(20.0F, game.player().getHealth());
        }
    }

    @Test
    void tableFlipDoesNothingWithItsModifyBlocksSettingOff() {
        try (Game game = withPower("punch", "Punch Artifact")) {
            // Turned off in the settings screen, as an operator does.
            game.run("key O");
            game.run("press Search all settings");
            game.run("type table flip modify");
            game.run("press On");
            game.run("tick 10");
            assertTrue(game.run("press Save changes").contains("Settings saved."));
            game.run("esc");
            int changed = game.onServer(() -> game.level().changedBlocks().size());
            assertEquals("", game.run("key C").trim());
            game.run("tick 5");
            assertEquals(changed, game.onServer(() -> game.level().changedBlocks().size()));
            assertFalse(game.onServer(() -> PowerWorldData.get(game.level()).hasTables(game.player().getUUID())));
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
        }
    }

    @Test
    void ownAndFallingBlockDamageIsCancelled() {
        try (Game game = withPower("punch", "Punch Artifact")) {
            LivingEntity zombie = still(game, "spawn minecraft:zombie 8 0 0");
            float health = game.onServer(() -> {
                var player = game.player();
                var level = game.level();
                BlockPos ground = player.blockPosition().offset(-3, -1, 0);
                FallingBlockEntity block = FallingBlockEntity.fall(level, ground, level.getBlockState(ground));
                player.hurtServer(level, level.damageSources().fallingBlock(block), 6.0F);
                player.hurtServer(level, level.damageSources().playerAttack(player), 6.0F);
                block.discard();
                return player.getHealth();
            });
            assertEquals(20.0F, health);
            // Damage from anything else still lands.
            assertTrue(game.onServer(() -> {
                game.player().hurtServer(game.level(), game.level().damageSources().mobAttack(zombie), 6.0F);
                return game.player().getHealth();
            }) < 20.0F);
        }
    }

    @Test
    void aSuperJumpRequestWithoutACrouchChargeIsRefused() {
        try (Game game = withPower("punch", "Punch Artifact")) {
            double ground = game.onServer(() -> game.player().getY());
            // A client asking for a full launch while standing: the server holds no charge for it.
            PacketDistributor.sendToServer(new SuperJumpPacket(1.0F));
            game.run("tick 3");
            assertEquals(ground, game.onServer(() -> game.player().getY()));
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
        }
    }
}
