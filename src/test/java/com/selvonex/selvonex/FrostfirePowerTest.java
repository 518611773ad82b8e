package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.near;
import static com.selvonex.selvonex.Jobs.rested;
import static com.selvonex.selvonex.Jobs.shown;
import static com.selvonex.selvonex.Jobs.still;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.client.CataclysmVisuals;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import host.launch.Game;


import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The Frostfire power from the start: each key acts on the world as the unlock hint promises. */
class FrostfirePowerTest {

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("frostfire", "Half Ice & Half Fire Powers Unlocked!")) {
            assertTrue(ClientFrostfireState.hasFrostfirePower());
            game.run("look 0 0");

            // Z: the glacier wave runs ahead, raising ice and freezing what stands in it.
            Mob frozen = still(game, "spawn minecraft:zombie 0 0 8");
            assertTrue(shown(game, "key Z").contains("Colossal Glacier Erupting!"));
            game.run("tick 20");
            assertTrue(frozen.getHealth() < frozen.getMaxHealth(), "glacier did not hurt");
            assertTrue(frozen.getTicksFrozen() > 0 && frozen.hasEffect(MobEffects.SLOWNESS));
            // The client's level shows the ice the server raised.
            boolean ice = false;
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-3, 60, 3), new BlockPos(3, 80, 30)))
                ice |= game.client().level.getBlockState(pos).is(Blocks.ICE) || game.client().level.getBlockState(pos).is(Blocks.PACKED_ICE)
                        || game.client().level.getBlockState(pos).is(Blocks.BLUE_ICE);
            assertTrue(ice, "no ice ahead");
            frozen.discard();
            rested(game);

            // Shift+Z held past the 40-tick wind-up: the fire jet opens, burns and pushes what is ahead, and closes on release.
            Mob burnt = still(game, "spawn minecraft:zombie 0 0 5");
            game.hold("shift+Z");
            game.tick(59);
            assertTrue(ClientFireJetState.getRemoteBeams().containsKey(game.player().getUUID()), "no beam on the client");
            assertTrue(burnt.getRemainingFireTicks() > 0, "jet did not burn");
            // A still mob keeps the push it was given (it does not travel), so the push is its motion.
            assertTrue(burnt.getDeltaMovement().z > 0.2, "jet did not push: " + burnt.getDeltaMovement());
            game.release("shift+Z");
            game.run("tick 1");
            assertFalse(game.onServer(() -> FrostfireAbilityHandler.activity(game.player(), "jet")));
            assertFalse(ClientFireJetState.getRemoteBeams().containsKey(game.player().getUUID()));
            burnt.discard();
            rested(game);

            // X: the ice comet flies ahead and freezes what it hits (away from the glacier's random spikes).
            game.run("tp 60.5 65 0.5");
            game.run("look 0 0");
            Mob iced = still(game, "spawn minecraft:zombie 0 0 10");
            assertTrue(shown(game, "key X").contains("Launched Large Ice Comet!"));
            game.run("tick 10");
            assertTrue(iced.getTicksFrozen() > 0 && iced.hasEffect(MobEffects.SLOWNESS), "ice comet did not freeze");
            iced.discard();
            rested(game);

            // Shift+X: the fire comet ignites what it hits.
            game.run("tp 120.5 65 0.5");
            game.run("look 0 0");
            Mob fired = still(game, "spawn minecraft:zombie 0 0 10");
            assertTrue(shown(game, "key shift+X").contains("Launched Large Fire Comet!"));
            game.run("tick 10");
            assertTrue(fired.getRemainingFireTicks() > 0, "fire comet did not ignite");
            fired.discard();
            rested(game);

            // C: twenty icicles fall around the caster and burst on landing.
            assertTrue(shown(game, "key C").contains("Summoned Icicle Barrage!"));
            assertEquals(20, near(game, IcicleEntity.class).size());
            game.run("tick 60");
            assertTrue(near(game, IcicleEntity.class).isEmpty(), "icicles did not burst");
            rested(game);

            // Shift+C: the fire domain ignites what stands in its ring.
            Mob ringed = still(game, "spawn minecraft:zombie 6 0 0");
            assertTrue(shown(game, "key shift+C").contains("Raging Fire Domain summoned!"));
            game.run("tick 30");
            assertTrue(ringed.getRemainingFireTicks() > 0, "domain did not ignite");
            ringed.discard();
            rested(game);

            // V: the cataclysm charges (a second V is refused), dashes and leaves a crater.
            Mob crushed = still(game, "spawn minecraft:zombie 0 0 12");
            assertTrue(shown(game, "key V").contains("FROSTFIRE CATACLYSM"));
            assertEquals(0, CataclysmVisuals.phase(game.player().getUUID()), "no charge shown on the client");
            assertTrue(shown(game, "key V").contains("Ultimate Frostfire Cataclysm is already active!"));
            double castZ = game.player().getZ();
            game.run("tick 200");
            assertFalse(game.onServer(() -> FrostfireAbilityHandler.activity(game.player(), "cataclysm")));
            assertTrue(game.player().getZ() > castZ + 5, "no dash: " + castZ + " -> " + game.player().getZ());
            assertTrue(crushed.getHealth() < crushed.getMaxHealth() || !crushed.isAlive(), "crater did not hurt");
        }
    }

    @Test
    void flightIsRefusedWhileTheCataclysmChargesAndGrantedAfter() {
        try (Game game = withPower("frostfire", "Half Ice & Half Fire Powers Unlocked!")) {
            shown(game, "key V");
            assertTrue(FrostfireAbilityHandler.isChargingCataclysm(game.player().getUUID()));
            // A client that asks for flight during the charge (as one that missed the charge would) is refused.
            // (An empty line lets the server handle it and the client its answer, without a tick:
            // a tick would let the client's own grounding land it again.)
            PacketDistributor.sendToServer(new FrostfireFlightPacket(true));
            game.run("");
            assertFalse(game.onServer(() -> game.player().getAbilities().mayfly), "flight granted during the charge");
            assertFalse(game.onServer(() -> FrostfireAbilityHandler.activity(game.player(), "flight")));
            assertFalse(ClientFrostfireState.isFlying());
            // Once the cataclysm is over the same request is granted.
            game.run("tick 200");
            assertFalse(game.onServer(() -> FrostfireAbilityHandler.activity(game.player(), "cataclysm")));
            PacketDistributor.sendToServer(new FrostfireFlightPacket(true));
            game.run("tick 2");
            assertTrue(game.onServer(() -> game.player().getAbilities().mayfly), "flight refused after the charge");
            assertTrue(ClientFrostfireState.isFlying());
            PacketDistributor.sendToServer(new FrostfireFlightPacket(false));
            game.run("tick 2");
            assertFalse(ClientFrostfireState.isFlying());
        }
    }

    @Test
    void fallAndAmbientFireAndFrostDoNoHarm() {
        try (Game game = withPower("frostfire", "Half Ice & Half Fire Powers Unlocked!")) {
            game.run("tp 0.5 90 0.5");
            game.run("tick 40");
            assertTrue(game.player().onGround());
            game.onServer(() -> {
                game.player().setRemainingFireTicks(100);
                game.player().setTicksFrozen(400);
                return null;
            });
            game.run("tick 81");
            assertEquals(game.player().getMaxHealth(), game.player().getHealth());
        }
    }
}
