/*
 * Plays the Theft power through the launcher: after the artifact is used, Z is held while aiming
 * until offers show, the wheel picks one and releasing Z stores it as a loan in a slot. The loan
 * object is then followed through giving (X, Shift+X), recalling (V), selecting (C), returning
 * (Shift+C) and clearing (Shift+V). Helpers read the player's theft state on the server, and most
 * steps wait two ticks before checking it.
 */
package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Game;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Theft power's controls, run through the launcher's handle as a user plays them. */
class TheftPowerTest {
    private static void assertModLoaded() {
        assertTrue(!Game.entrypoints("main").isEmpty(), "main entrypoint not loaded: " + Game.loadReport());
    }

    private static void unlockTheft(Game game) {
        game.run("give selvonex:theft_artifact");
        String unlocked = game.run("use 40");
        assertTrue(unlocked.contains("Theft:"), unlocked);
    }

    /**
     * Holds Z while aiming (aim runs once a tick) until the offers show, turns the wheel down to
     * the chosen offer and lets go. Returns the offer chosen.
     */
    private static PropertyTheft.Offer steal(Game game, Runnable aim, ToIntFunction<List<PropertyTheft.Offer>> choose) {
        // Z stays held across the ticks, and aim runs eight times (one tick each in the first
        // test) before the offers are read, so they are in place by then.
        game.hold("Z");
        for (int i = 0; i < 8; i++) aim.run();
        List<PropertyTheft.Offer> offers = game.onServer(() -> PropertyTheft.offers(game.player()));
        int index = choose.applyAsInt(offers);
        assertTrue(index >= 0 && index < offers.size(), "no such offer: " + offers);
        // Scrolling by -index moves the highlight down index offers; offer 0 is already
        // highlighted and needs no scroll.
        if (index > 0) game.scroll(-index);
        // One more aim step after scrolling, so the highlight change is taken in before Z is
        // released.
        aim.run();
        game.release("Z");
        // Two ticks let the release be handled before the caller checks the slot.
        game.tick(2);
        return offers.get(index);
    }

    private static TheftLoan slot(Game game, int index) {
        // Returns the slot's loan, or null for an empty slot.
        return game.onServer(() -> PropertyTheft.state(game.player()).slots[index]);
    }

    @Test
    void zScrollReleaseStealsTheHighlightedOfferThenXAndShiftXGiveIt() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            game.run("spawn minecraft:cow 0 0 3");
            game.run("spawn minecraft:cow -3 0 0");
            // Still cows, so what they offer does not change while Z is held.
            List<Mob> cows = game.onServer(() -> {
                List<Mob> out = new ArrayList<>();
                // Turns off AI for every cow in the level and collects them, so the offers and
                // positions stay fixed while Z is held.
                for (Entity e : game.level().getAllEntities()) if (e.getType() == EntityTypes.COW) { ((Mob) e).setNoAi(true); out.add((Mob) e); }
                return out;
            });
            // The other cow is the one spawned at x -3, the only one more than a block west of the
            // player.
            Mob other = cows.stream().filter(cow -> cow.getX() < game.player().getX() - 1).findFirst().orElseThrow();
            // The selected hotbar slot is recorded, so the test can show the wheel scroll chose an
            // offer and did not move the hotbar.
            int hotbar = game.client().player.getInventory().getSelectedSlot();
            game.run("look 0 10");
            PropertyTheft.Offer second = steal(game, () -> game.tick(1), offers -> 1);
            assertEquals(hotbar, game.client().player.getInventory().getSelectedSlot(), "the wheel moved the hotbar while inspecting");
            TheftLoan loan = slot(game, 0);
            // The loan reference is kept, and later assertions read its recipient field directly,
            // so they see every change made to this same object.
            assertTrue(loan != null && loan.trait == second.trait(), "slot 1 holds " + (loan == null ? "nothing" : loan.trait) + ", not " + second.trait());

            // Yaw 90 faces west, toward the other cow at x -3.
            game.run("look 90 10");
            game.run("key X 3");
            game.tick(2);
            assertEquals(other.getUUID(), loan.recipient, "X did not give the loan to the other cow");
            game.run("key V");
            game.tick(2);
            assertNull(loan.recipient, "V did not recall the loan");
            // Giving has a cooldown of half a second.
            game.tick(10);
            // Both outputs are joined only for the failure message.
            String shown = game.run("key shift+X 3") + game.run("tick 2");
            assertEquals(game.player().getUUID(), loan.recipient, "Shift+X did not give the loan to the player: " + shown);

            game.run("key C");
            game.tick(2);
            // selected is zero-based, so 1 is the second slot.
            assertEquals(1, (int) game.onServer(() -> PropertyTheft.state(game.player()).selected), "C did not select the second slot");
            game.run("key shift+V");
            game.tick(2);
            assertNull(slot(game, 0), "Shift+V left the first slot's loan");
        }
    }

    @Test
    void anItemTakenFromAnEnemysHandGoesBackToItOnReturn() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            String spawned = game.run("/powers enemy spawn status");
            assertTrue(spawned.contains("Spawned Awakened status"), spawned);
            // The enemy just spawned is taken as the first entry in EnemyActors' list.
            PoweredEnemy enemy = game.onServer(() -> EnemyActors.enemies().getFirst());
            assertTrue(game.onServer(() -> enemy.getMainHandItem().is(Items.IRON_SWORD)), "the enemy holds no sword");
            // The enemy walks; the player keeps it in view.
            Runnable face = () -> {
                // Recomputes yaw and pitch from the eye-to-eye vector on each call, because the
                // enemy keeps walking while Z is held.
                Vec3 to = game.onServer(() -> enemy.getEyePosition().subtract(game.player().getEyePosition()));
                game.look((float) Math.toDegrees(Math.atan2(-to.x, to.z)), (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())));
            };
            // Chooses the first ITEM offer; if none exists, indexOf(null) gives -1 and the index
            // check in steal fails with the offer list.
            PropertyTheft.Offer item = steal(game, face, offers -> offers.indexOf(offers.stream()
                    .filter(offer -> offer.trait() == TheftTrait.ITEM).findFirst().orElse(null)));
            assertEquals("mainhand", item.ability());
            TheftLoan loan = slot(game, 0);
            assertTrue(loan != null && loan.item.is(Items.IRON_SWORD), "the sword is not in the loan");
            assertTrue(game.onServer(() -> enemy.getMainHandItem().isEmpty()), "the enemy still holds the sword");

            game.run("key shift+C");
            game.tick(2);
            assertNull(slot(game, 0), "Shift+C did not return the loan");
            // The returned sword must be back in the enemy's main hand as a single item.
            assertTrue(game.onServer(() -> enemy.getMainHandItem().is(Items.IRON_SWORD) && enemy.getMainHandItem().getCount() == 1),
                    "the sword did not go back to the enemy's hand");
        }
    }

    @Test
    void aStealWithNothingAimedAtSaysWhatToAimAt() {
        try (Game game = Game.start()) {
            assertModLoaded();
            unlockTheft(game);
            game.run("look 0 -30");
            // Aiming 30 degrees up at open sky gives nothing to steal, so the reply names the
            // kinds of target and slot 0 stays empty.
            String shown = game.run("key Z 2") + "\n" + game.run("tick 2");
            assertTrue(shown.contains("Aim at a property, held item, power user, sun or moon."), shown);
            assertNull(slot(game, 0));
        }
    }

    @Test
    void aMalformedEscrowIsLeftAsItWasWhenTheServerStops() throws Exception {
        // Hands Jobs a malformed escrow file, an items array holding one empty object, together
        // with TheftEscrow's start and stop, to check the file is left unchanged.
        Jobs.assertMalformedDataKept("selvonex-theft-escrow.json", "{\"items\": [{}]}", TheftEscrow::start, TheftEscrow::stop);
    }
}
