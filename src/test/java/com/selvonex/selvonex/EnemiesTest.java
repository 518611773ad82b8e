/*
 * Each test starts a game through the launcher's handle, drives it with the same commands and
 * ticks a user would, and reads server state back through onServer. The first test follows one
 * enemy from the spawn command through targeting, a paid cast and its HUD card to removal by the
 * clear command. The others check that a malformed index survives a server stop, that a player
 * without operator rights cannot spawn, and that an empty power pool blocks both random and named
 * spawns.
 */
package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import host.launch.Game;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Awakened enemies from the start: the operator command spawns them, they fight with their power, the HUD card follows them. */
class EnemiesTest {

    /** One HUD frame as text, drawn the way the game draws it each client tick. */
    private static String hud(Game game) {
        // The frame takes the window's GUI-scaled size so elements lay out as on screen; its text
        // lines are joined with newlines so one string can be searched.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(game.client().getWindow().getGuiScaledWidth(), game.client().getWindow().getGuiScaledHeight());
        HudElementRegistry.renderAll(frame, game.client().getDeltaTracker());
        return String.join("\n", frame.lines());
    }

    private static List<PoweredEnemy> enemies(Game game) {
        // Read through onServer because the enemy list is server state.
        return game.onServer(EnemyActors::enemies);
    }

    @Test
    void spawnedEnemyFightsWithItsPowerAndClearRemovesIt() {
        try (Game game = Game.start()) {
            game.run("esc");
            assertTrue(game.run("/powers enemy spawn reality").contains("Spawned Awakened reality."));
            PoweredEnemy enemy = enemies(game).get(0);
            assertEquals("reality", enemy.power);
            assertTrue(game.onServer(() -> ModAttachments.get(enemy, ModAttachments.HAS_REALITY_POWER.get())));

            // It turns on the player and casts its power's abilities, paying for them as a player does.
            for (int i = 0; i < 20 && enemy.lastAbility.isEmpty(); i++) game.run("tick 10");
            // The loop above polls at most 20 times 10 ticks, 200 ticks in all, and stops as soon
            // as lastAbility is set; an empty value here means nothing was cast in that time.
            assertTrue(enemy.lastAbility.startsWith("reality."), "no cast in 200 ticks");
            assertTrue(game.onServer(() -> Exhaustion.current(enemy)) > 0, "the cast " + enemy.lastAbility + " cost nothing");
            // The brain's target must be this player's UUID, the only player connected.
            assertEquals(game.player().getUUID(), enemy.brain.targetId());

            // The card above the hotbar names it, its power, its state and its health.
            game.run("tick 5");
            String card = hud(game);
            assertTrue(card.contains(enemy.getName().getString() + " \u00b7 Reality"), card);
            // Health is rounded up, so an enemy at 17.5 shows "Health 18 / 20".
            assertTrue(card.contains("Health " + (int) Math.ceil(enemy.getHealth()) + " / 20"), card);
            assertTrue(card.contains("Exh. "), card);
            // (?s) lets .* cross newlines, so the state word may sit on any line of the card; \b
            // makes it match only as a whole word.
            assertTrue(card.matches("(?s).*\\b(Hostile|Recovering|Flying|Charging|Phasing|Frozen)\\b.*"), card);

            assertTrue(game.run("/powers enemy spawn random").contains("Spawned Awakened "));
            assertEquals(2, enemies(game).size());
            // Two removed: the reality enemy and the random one spawned just above.
            assertTrue(game.run("/powers enemy clear").contains("Removed 2 powered enemies."));
            assertTrue(enemies(game).isEmpty());
            // Removal is checked both by entity id lookup and in the level's player list.
            assertTrue(game.level().getEntity(enemy.getId()) == null && !game.level().players().contains(enemy));
            game.run("tick 5");
            // After 5 ticks with no enemy left, no frame may still show a health line.
            assertTrue(!hud(game).contains("Health "), "the card outlived the enemy");
        }
    }

    @Test
    void aMalformedIndexIsLeftAsItWasWhenTheServerStops() throws Exception {
        // The index holds one empty enemy entry and is handed over with the manager's tick and
        // stop methods.
        Jobs.assertMalformedDataKept("selvonex-enemies.json", "{\"enemies\": [{}]}", EnemyManager::tick, EnemyManager::stop);
    }

    @Test
    void aNonOperatorIsRefused() {
        try (Game game = Game.start()) {
            // The launcher connects its one player, the world's owner; a second, plain player
            // stands in the world without a client and types the command.
            ServerPlayer guest = game.onServer(() -> {
                // nameUUIDFromBytes gives the same UUID for "Guest" on every run.
                ServerPlayer p = new ServerPlayer(game.server(), game.level(),
                        new GameProfile(UUID.nameUUIDFromBytes("Guest".getBytes()), "Guest"), ClientInformation.createDefault());
                game.level().addNewPlayer(p);
                // The command runs with the guest's own command source, so the permission check
                // applies to the guest.
                game.server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), "powers enemy spawn reality");
                return p;
            });
            assertTrue(enemies(game).isEmpty());
            assertTrue(guest.systemMessages().stream().map(Component::getString).noneMatch(m -> m.startsWith("Spawned")), String.valueOf(guest.systemMessages()));
            // No "Spawned" reply but at least one message means the guest was shown a refusal.
            assertTrue(!guest.systemMessages().isEmpty(), "no refusal was shown");
        }
    }

    @Test
    void aDisabledPowerPoolCannotSpawn() {
        try (Game game = Game.start()) {
            JsonObject off = new JsonObject();
            // Every power in POWERS is disallowed, so neither a random pick nor a named power has
            // any pool to spawn from.
            for (String power : PowerTransfer.POWERS) off.add("global.enemies.allow_" + power, new JsonPrimitive(false));
            game.onServer(() -> {
                PowerSettings.apply(PowerSettings.revision(), off);
                return null;
            });
            try {
                assertTrue(game.run("/powers enemy spawn random").contains("Could not spawn: check the enemy limit and enabled power pool."));
                assertTrue(game.run("/powers enemy spawn time").contains("Could not spawn: "));
                assertTrue(enemies(game).isEmpty());
            } finally {
                JsonObject on = new JsonObject();
                for (String power : PowerTransfer.POWERS) on.add("global.enemies.allow_" + power, new JsonPrimitive(true));
                game.onServer(() -> {
                    PowerSettings.apply(PowerSettings.revision(), on);
                    return null;
                });
            }
        }
    }
}
