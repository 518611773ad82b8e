/*
 * Plays a real game session to check that theft traits work. After the theft artifact is used, a
 * trait is borrowed with Z, from an aimed-at mob or block or, with Shift, from the player, and
 * given with X to a cow; each test then checks the trait acting on the cow and missing from its
 * source. Each test opens its own game in try-with-resources and checks first that the mod's main
 * entrypoint loaded. The helpers must run in a fixed order: unlockTheft, then borrow, then give,
 * then given. Every read of world or loan state goes through onServer.
 */
package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Theft traits acting once given, each taken and given through the launcher's handle as a user does. */
class TheftTraitsTest {
    private static void assertModLoaded() {
        // Checking the entrypoints first makes a mod that never loaded fail here, with the load
        // report as the message, and not later at an unrelated assertion.
        assertTrue(!Game.entrypoints("main").isEmpty(), "main entrypoint not loaded: " + Game.loadReport());
    }

    private static void unlockTheft(Game game) {
        game.run("give selvonex:theft_artifact");
        // The reply to the use command must contain "Theft:", which is taken as the unlock; on
        // failure the whole reply becomes the message.
        String unlocked = game.run("use 40");
        assertTrue(unlocked.contains("Theft:"), unlocked);
    }

    /**
     * Holds Z (Shift+Z for yourself) until the offers show, scrolls to the trait and lets go; the
     * borrow then completes.
     */
    private static void borrow(Game game, boolean self, TheftTrait trait) {
        game.hold(self ? "shift+Z" : "Z");
        // Seven held ticks are waited before the offers are read, by which point the hold is
        // expected to have opened them.
        game.tick(7);
        // Only Shift is let go here; Z stays held through the scroll, and letting go of Z below is
        // what ends the choice.
        if (self) game.release("shift");
        // The offers are read on the server with the same self flag as the key, and a trait's
        // index is the number of scroll steps it lies from the first offer.
        List<TheftTrait> offers = game.onServer(() -> PropertyTheft.offers(game.player(), self).stream().map(PropertyTheft.Offer::trait).toList());
        int index = offers.indexOf(trait);
        assertTrue(index >= 0, trait + " not offered: " + offers);
        // For example, a trait at index 2 gives scroll(-2); the first offer needs no scroll.
        if (index > 0) game.scroll(-index);
        game.tick(1);
        game.release("Z");
        // After 39 ticks the borrow must have finished: a loan for the trait exists and has no
        // recipient yet, so it is borrowed but not given.
        game.tick(39);
        assertTrue(game.onServer(() -> PropertyTheft.loans().stream().anyMatch(loan -> loan.trait == trait && !loan.assigned())),
                trait + " was not borrowed");
    }

    /** Spawns a mob of the type at the offset from the player and finds it. */
    private static LivingEntity spawn(Game game, EntityType<?> type, String offset) {
        game.run("spawn " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " " + offset);
        return game.onServer(() -> {
            // The first entity of the type in the level is returned, or null if none exists; the
            // cast assumes the type is a living mob.
            for (Entity e : game.level().getAllEntities()) if (e.getType() == type) return (LivingEntity) e;
            return null;
        });
    }

    /** Spawns a cow three blocks to the player's west. */
    private static LivingEntity spawnCow(Game game) {
        return spawn(game, EntityTypes.COW, "-3 0 0");
    }

    /** Turns the player to face the middle of the entity (it may have wandered). */
    private static void lookAt(Game game, Entity target) {
        // The target's middle is read on the server at call time, so a mob that has wandered is
        // still hit.
        lookAt(game, game.onServer(() -> target.position().add(0, target.getBbHeight() / 2, 0)));
    }

    private static void lookAt(Game game, Vec3 at) {
        String angles = game.onServer(() -> {
            // The yaw comes from atan2(-dx, dz), so a target due +z gives 0 and one due west (dx
            // -3, dz 0) gives 90; the pitch is the negative elevation, so a target at eye height
            // gives 0 and one above gives a negative pitch.
            double dx = at.x - game.player().getX(), dz = at.z - game.player().getZ();
            double dy = at.y - game.player().getEyeY();
            // Locale.ROOT keeps a dot as the decimal mark whatever the machine's locale, so the
            // look command can parse the angles.
            return String.format(java.util.Locale.ROOT, "%.2f %.2f", Math.toDegrees(Math.atan2(-dx, dz)),
                    -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        });
        game.run("look " + angles);
    }

    /** Looks at the cow and gives it the borrowed trait with X. */
    private static void give(Game game, LivingEntity cow) {
        lookAt(game, cow);
        game.run("key X 3");
        // Five ticks pass after X so the loan can record the cow as its recipient before given is
        // checked.
        game.tick(5);
    }

    private static boolean given(Game game, LivingEntity cow, TheftTrait trait) {
        // A trait counts as given when some loan for it names this cow's UUID as recipient.
        return game.onServer(() -> PropertyTheft.loans().stream().anyMatch(loan -> loan.trait == trait && cow.getUUID().equals(loan.recipient)));
    }

    @Test
    void bounceTakenFromASlimeKeepsTheCowBouncing() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            lookAt(game, spawn(game, EntityTypes.SLIME, "0 0 3"));
            borrow(game, false, TheftTrait.BOUNCE);
            LivingEntity cow = spawnCow(game);
            give(game, cow);
            assertTrue(given(game, cow, TheftTrait.BOUNCE), "BOUNCE was not given to the cow");
            // A punch lifts the cow a little; a plain cow lands once and stays down.
            double ground = game.onServer(cow::getY);
            lookAt(game, cow);
            game.run("click left");
            StringBuilder trace = new StringBuilder();
            int bounces = 0;
            // down starts false, so the punch's first lift is not counted; a bounce is any rise
            // above ground + 0.1 after a landing within 0.01. A trace of 0.00 0.40 0.00 0.30 0.00
            // 0.20 counts two.
            boolean down = false;
            for (int i = 0; i < 60; i++) {
                game.tick(1);
                double y = game.onServer(cow::getY);
                trace.append(String.format(java.util.Locale.ROOT, "%.2f ", y));
                if (y <= ground + 0.01) down = true;
                else if (down && y > ground + 0.1) {
                    bounces++;
                    down = false;
                }
            }
            // Two rebounds are needed because a plain cow lands once and stays down; the height
            // trace goes into the message.
            assertTrue(bounces >= 2, "the cow bounced " + bounces + " time(s): " + trace);
        }
    }

    @Test
    void fallsOnHoneyAndSlimeWhoseTraitsWereTakenHurtInFull() {
        // Ten blocks onto plain ground take 7 of a cow's 10 health; honey would soften it to 2 and
        // slime to none.
        for (int side : new int[] {-3, 3}) try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            BlockPos block = game.onServer(() -> {
                // The block goes one below the player's feet level, so it sits flush with the
                // ground the cow lands on.
                BlockPos at = game.player().blockPosition().offset(side, -1, 0);
                game.level().setBlock(at, (side < 0 ? Blocks.HONEY_BLOCK : Blocks.SLIME_BLOCK).defaultBlockState(), Block.UPDATE_ALL);
                return at;
            });
            // The aim is half a block above the block's centre, on its top face, so the borrow
            // takes its trait from the block.
            lookAt(game, Vec3.atCenterOf(block).add(0, 0.5, 0));
            borrow(game, false, side < 0 ? TheftTrait.STICK : TheftTrait.BOUNCE);
            // The cow is spawned ten blocks above the block and falls straight onto it; 40 ticks
            // are enough for it to land.
            LivingEntity cow = spawn(game, EntityTypes.COW, side + " 10 0");
            game.tick(40);
            // 3 health left means it took the full 7 of plain ground, so the block's softening
            // went with the taken trait.
            assertEquals(3.0F, game.onServer(cow::getHealth), 0.01F, "the cow's health after the fall at " + side);
        }
    }

    @Test
    void speedTakenFromYourselfGoesToTheCowsMovementSpeed() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            // The player's speed is recorded first, so the drop after a self-borrow can be
            // measured.
            double before = game.onServer(() -> game.player().getAttributeValue(Attributes.MOVEMENT_SPEED));
            borrow(game, true, TheftTrait.SPEED);
            assertTrue(game.onServer(() -> game.player().getAttributeValue(Attributes.MOVEMENT_SPEED)) < before, "the source keeps its speed");
            LivingEntity cow = spawnCow(game);
            // The cow's own speed is read before the gift, so the rise can be measured against it.
            double cowBefore = game.onServer(() -> cow.getAttributeValue(Attributes.MOVEMENT_SPEED));
            give(game, cow);
            assertTrue(given(game, cow, TheftTrait.SPEED), "SPEED was not given to the cow");
            assertTrue(game.onServer(() -> cow.getAttributeValue(Attributes.MOVEMENT_SPEED)) > cowBefore, "the cow's speed did not rise");
        }
    }

    @Test
    void aBreakSoundTakenFromYourselfIsSilencedThenReplayedAtTheCow() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            String sound = "minecraft:block.grass.break";
            // Yaw 0 and pitch 60 aim down at the ground in front, the block whose break sound is
            // taken.
            game.run("look 0 60");
            breakAimedBlock(game);
            // Sounds are drained on each read, so this list holds only what the break made.
            assertTrue(sounds(game).stream().anyMatch(s -> s.sound().location().toString().equals(sound)), "breaking made no sound");
            borrow(game, true, TheftTrait.LAST_SOUND);
            assertEquals(sound, game.onServer(() -> PropertyTheft.loans().stream().filter(loan -> loan.trait == TheftTrait.LAST_SOUND)
                    .map(loan -> loan.sound).findFirst().orElse("")), "the borrowed sound");
            // While the sound is held, the same sound near its source is not heard.
            game.run("look 180 60");
            breakAimedBlock(game);
            assertFalse(sounds(game).stream().anyMatch(s -> s.sound().location().toString().equals(sound)), "the taken sound was still heard");
            LivingEntity cow = spawnCow(game);
            // This read only empties the sound list, so the list after the gift holds only the
            // sounds it made.
            sounds(game);
            Vec3 at = game.onServer(cow::position);
            give(game, cow);
            List<Level.SoundRecord> heard = sounds(game);
            // The cow may have stepped a little since it was given the sound.
            long replayed = heard.stream().filter(s -> s.sound().location().toString().equals(sound)
                    && at.distanceTo(new Vec3(s.x(), s.y(), s.z())) < 1.5).count();
            assertEquals(1, replayed, "the sound was not replayed once at the cow, near " + at + ": "
                    + heard.stream().map(s -> s.sound().location() + " at " + s.x() + " " + s.y() + " " + s.z()).toList());
        }
    }

    /** Breaks the block the player looks at with a left click. */
    private static void breakAimedBlock(Game game) {
        // The pick reaches 5 blocks and ignores fluids; the cast assumes it hits a block.
        BlockPos aimed = game.onServer(() -> ((BlockHitResult) game.player().pick(5.0, 0.0F, false)).getBlockPos());
        game.run("click left");
        assertTrue(game.onServer(() -> game.level().getBlockState(aimed).isAir()), "the block at " + aimed + " was not broken");
    }

    private static List<Level.SoundRecord> sounds(Game game) {
        return game.onServer(() -> game.level().drainSounds());
    }
}
