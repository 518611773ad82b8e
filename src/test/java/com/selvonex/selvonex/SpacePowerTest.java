/*
 * Drives the Space power through a launched game using the shared Jobs helpers: each test starts
 * with withPower, sends launcher commands such as "key", "look", "tick" and "tp", and reads the
 * results back through game.onServer or the client-side state classes. The first test runs every
 * key in one sequence, so each step starts from the position, cooldowns and entities the earlier
 * steps left behind. The other tests cover a meteor with no room above, a recall made from inside
 * the Void, exhaustion while flying, and a personal-gravity timer shortened by a setting.
 */
package com.selvonex.selvonex;

import static com.selvonex.selvonex.Jobs.setting;
import static com.selvonex.selvonex.Jobs.shows;
import static com.selvonex.selvonex.Jobs.spawned;
import static com.selvonex.selvonex.Jobs.withPower;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonex.selvonex.client.MeteorVisuals;

import host.launch.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Space power from the start: each key acts on the world as the unlock hint promises. */
class SpacePowerTest {

    /**
     * Counts non-air blocks in a square centred on x 0, z 0, from -radius to radius on both axes
     * and fromY to toY inclusive, reading the world through onServer; for radius 30 and y 50 to 66
     * that is 61 * 61 * 17 = 63257 positions.
     */
    private static int solidBlocks(Game game, int radius, int fromY, int toY) {
        return game.onServer(() -> {
            int n = 0;
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) for (int y = fromY; y <= toY; y++) {
                if (!game.level().getBlockState(new BlockPos(x, y, z)).isAir()) n++;
            }
            return n;
        });
    }

    @Test
    void eachKeyActsFromTheStart() {
        try (Game game = withPower("space", "Space powers unlocked")) {
            // Z at the caster's own feet: the meteor falls, craters the ground and spares its caster.
            game.run("look 0 90");
            // Pitch 90 aims straight down at the caster's own feet, and MeteorVisuals is read on
            // the client right after the key, so exactly one meteor must be active by then.
            shows(game, "key Z", "Summoned a catastrophic meteor from space!");
            assertEquals(1, MeteorVisuals.activeCount());
            // Advances time in steps of 10 ticks, at most 20 steps (200 ticks), and stops early
            // once the block at 0,64,0 under the player, who stands at y 65, has turned to air,
            // which means the meteor has struck.
            for (int i = 0; i < 20 && !game.onServer(() -> game.level().getBlockState(new BlockPos(0, 64, 0)).isAir()); i++) game.run("tick 10");
            // The crater must reach y 62, two blocks below the top block at 64; if it is
            // shallower, the assertion fails with the crater message.
            assertTrue(game.onServer(() -> game.level().getBlockState(new BlockPos(0, 62, 0)).isAir()), "no crater under the impact");
            // The caster keeps the full 20 health despite standing at the impact point, and holds
            // fire resistance afterwards.
            assertEquals(20.0F, game.onServer(() -> game.player().getHealth()));
            assertTrue(game.onServer(() -> game.player().hasEffect(MobEffects.FIRE_RESISTANCE)));

            // Shift+Z: the barrage of small meteors blasts the ground ahead.
            game.run("look 0 30");
            // The baseline is taken before the storm, so only blocks removed inside this 61 by 61
            // area can make the later count lower.
            int solid = solidBlocks(game, 30, 50, 66);
            shows(game, "key shift+Z", "Summoning a widespread diagonal meteor storm!");
            // Gives the barrage 100 ticks to land before the recount.
            game.run("tick 100");
            assertTrue(solidBlocks(game, 30, 50, 66) < solid, "the barrage left the ground whole");

            // X phases (spectator) through the ground; X again ends it at a free spot.
            shows(game, "key X", "Spatial Phasing active!");
            // Phasing is the spectator game mode on the server player, and ending it puts the
            // player back in survival.
            assertEquals(GameType.SPECTATOR, game.onServer(() -> game.player().gameMode.getGameModeForPlayer()));
            // y 60 is below the ground the player stands on at 65, so ending the phase here must
            // move the player to a spot whose bounding box collides with nothing, as the check
            // after it proves.
            game.run("tp 20.5 60 20.5");
            shows(game, "key X", "Spatial Phasing deactivated.");
            assertEquals(GameType.SURVIVAL, game.onServer(() -> game.player().gameMode.getGameModeForPlayer()));
            assertTrue(game.onServer(() -> game.level().noCollision(game.player(), game.player().getBoundingBox())), "ended inside the ground");

            // Shift+C goes to the Spatial Void and back.
            game.run("tp 40.5 65 0.5");
            // The player is first moved to 40.5 65 0.5, so the return from the Void can be
            // compared with that exact position.
            shows(game, "key shift+C", "Teleported to Spatial Void!");
            assertEquals(SpaceAbilityHandler.SPATIAL_VOID_KEY, game.onServer(() -> game.level().dimension()));
            shows(game, "key shift+C", "You returned from the Spatial Void.");
            assertEquals(new Vec3(40.5, 65, 0.5), game.onServer(() -> game.player().position()));
            assertEquals(Level.OVERWORLD, game.onServer(() -> game.level().dimension()));

            // C banishes the cow nearby to the Void; C again brings it back where it stood.
            Mob cow = spawned(game, game.run("spawn minecraft:cow 0 0 3"));
            // onServer takes a value-returning call, so the lambda returns null; with AI off the
            // cow cannot wander, so its recalled position can be compared exactly with the one it
            // stood at.
            game.onServer(() -> { cow.setNoAi(true); return null; });
            Vec3 stood = game.onServer(cow::position);
            // Lets 100 ticks pass between the return from the Void and the banish.
            game.run("tick 100");
            shows(game, "key C", "Banished 1 entities to the Spatial Void!");
            assertEquals(SpaceAbilityHandler.SPATIAL_VOID_KEY, game.onServer(() -> cow.level().dimension()));
            shows(game, "key C", "Recalled 1 entities from the Spatial Void");
            // The recalled cow is looked up again by UUID in the current level rather than through
            // the old cow reference.
            Entity back = game.onServer(() -> game.level().getEntity(cow.getUUID()));
            assertEquals(stood, game.onServer(back::position));

            // V: gravity turns over for the other entities (a cow rises), not for the caster; V restores it.
            game.onServer(() -> { back.discard(); return null; });
            Mob riser = spawned(game, game.run("spawn minecraft:cow 0 0 3"));
            double ground = game.onServer(riser::getY);
            shows(game, "key V", "Gravity reversed for all other entities!");
            game.run("tick 20");
            // A rise of more than 5 blocks within 20 ticks shows the reversed gravity moving the
            // cow.
            assertTrue(game.onServer(riser::getY) > ground + 5, "the cow did not rise: " + game.onServer(riser::getY));
            // The caster stays at exactly y 65 (within 1e-6), because world gravity reversal
            // leaves the caster out.
            assertEquals(65.0, game.onServer(() -> game.player().getY()), 1.0E-6);
            // The flip is checked on the client, looking the cow up in the client level by its
            // network id.
            assertTrue(ClientGravityState.isEntityFlipped(game.client().level.getEntity(riser.getId())));
            shows(game, "key V", "World gravity restored.");

            // Shift+V: personal gravity with flight; the caster rises. Shift+V again restores it.
            shows(game, "key shift+V", "Personal gravity reversed! Flight & compensated controls enabled.");
            // ClientGravityState must report flight as allowed on the client once personal gravity
            // is reversed.
            assertTrue(ClientGravityState.canFly());
            game.run("tick 10");
            // After 10 ticks the caster must be more than a block above the starting height of 65.
            assertTrue(game.onServer(() -> game.player().getY()) > 66, "the caster did not rise");
            shows(game, "key shift+V", "Personal gravity restored.");
        }
    }

    @Test
    void meteorWithNoRoomAboveSaysSoAndCostsNothing() {
        try (Game game = withPower("space", "Space powers unlocked")) {
            game.run("look 0 90");
            // The meteor forms 60 blocks above the aimed block: fill all of that space with stone.
            game.onServer(() -> {
                // With the player aiming down at the block at y 64, the meteor would form at 64 +
                // 60 = 124, inside this 13 by 13 by 13 stone fill from y 119 to 131; flag 2 sends
                // the change to clients without neighbour updates.
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-6, 119, -6), new BlockPos(6, 131, 6))) game.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                return null;
            });
            shows(game, "key Z", "No room to summon a meteor there!");
            // Exhaustion stays at 0, so a failed summon costs nothing, and no falling block spawns
            // within 128 blocks.
            assertEquals(0.0, game.onServer(() -> Exhaustion.current(game.player())));
            assertTrue(game.onServer(() -> game.level().getEntitiesOfClass(FallingBlockEntity.class, game.player().getBoundingBox().inflate(128), e -> true)).isEmpty());
        }
    }

    @Test
    void banishedEntitiesComeBackWhenRecalledFromInsideTheVoid() {
        try (Game game = withPower("space", "Space powers unlocked")) {
            // With nothing in range and nothing banished, C reports both facts in one message.
            shows(game, "key C", "No nearby entities to banish, and no banished entities in the Spatial Void.");
            Mob cow = spawned(game, game.run("spawn minecraft:cow 3 0 0"));
            game.onServer(() -> { cow.setNoAi(true); return null; });
            Vec3 stood = game.onServer(cow::position);
            shows(game, "key C", "Banished 1 entities");
            // Going there too waits out the Void's cooldown.
            game.run("tick 100");
            shows(game, "key shift+C", "Teleported to Spatial Void!");
            // C pressed while inside the Void recalls the banished cow to the overworld rather
            // than banishing again.
            shows(game, "key C", "Returned 1 entities from Spatial Void to their original positions!");
            // The overworld is searched directly, because the player is still in the Void at this
            // point.
            Entity back = game.onServer(() -> game.server().overworld().getEntity(cow.getUUID()));
            assertEquals(stood, game.onServer(back::position));
            shows(game, "key shift+C", "You returned from the Spatial Void.");
        }
    }

    @Test
    void flyingCostsExhaustionWhileAirborne() {
        try (Game game = withPower("space", "Space powers unlocked")) {
            // The message is shown only on failure: Space must grant mayfly.
            assertTrue(game.onServer(() -> game.player().getAbilities().mayfly), "Space grants no flight");
            // The launcher has no double-tap of jump, so flight is switched on as that toggle would.
            game.onServer(() -> { ModAttachments.set(game.player(), ModAttachments.EXHAUSTION.get(), 100.0); game.player().getAbilities().flying = true; return null; });
            game.run("tick 40");
            // flying and landed are the amounts exhaustion fell over 40 ticks; for example,
            // readings of 98 while flying and 95 while landed give 2 and 5, and 2 < 5 - 1 passes.
            double flying = 100.0 - game.onServer(() -> Exhaustion.current(game.player()));
            game.onServer(() -> { ModAttachments.set(game.player(), ModAttachments.EXHAUSTION.get(), 100.0); game.player().getAbilities().flying = false; return null; });
            game.run("tick 40");
            double landed = 100.0 - game.onServer(() -> Exhaustion.current(game.player()));
            assertTrue(flying < landed - 1, "recovered " + flying + " flying and " + landed + " landed");
        }
    }

    @Test
    void personalGravityEndsOnTheClientWhenItsTimeRunsOut() {
        try (Game game = withPower("space", "Space powers unlocked")) {
            // Shortening the personal gravity to 20 ticks lets it expire within the 30 ticks
            // waited below, so the client must have dropped the reversed state by then.
            setting(game, "space.gravity.gravity_ticks_gravity_ticks", 20);
            shows(game, "key shift+V", "Personal gravity reversed!");
            assertTrue(ClientGravityState.isReversed());
            game.run("tick 30");
            assertFalse(ClientGravityState.isReversed(), "the client's view stays upside down");
        }
    }
}
