package com.selvonex.selvonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import host.launch.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Steps the job tests share: a game with one power, mobs held still, aiming, and what a verb showed. */
final class Jobs {
    private Jobs() {
    }

    /**
     * Puts malformed text in the world's data file after stop has let it go: load must refuse it,
     * and a later stop must leave the file as it was written.
     */
    static void assertMalformedDataKept(String name, String malformed, Consumer<MinecraftServer> load,
            Consumer<MinecraftServer> stop) throws Exception {
        try (Game game = Game.start()) {
            MinecraftServer server = game.onServer(() -> game.player().level().getServer());
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/" + name);
            game.onServer(() -> {
                stop.accept(server);
                Files.createDirectories(file.getParent());
                return Files.writeString(file, malformed);
            });
            assertThrows(IllegalStateException.class, () -> game.onServer(() -> { load.accept(server); return null; }));
            game.onServer(() -> { stop.accept(server); return null; });
            assertEquals(malformed, Files.readString(file));
        }
    }

    /** Starts the game and unlocks the power with its artifact; what the unlock shows must hold the hint. */
    static Game withPower(String power, String hint) {
        Game game = Game.start();
        game.run("esc");
        game.run("give selvonex:" + power + "_artifact");
        assertTrue(shown(game, "use 40").contains(hint), power + " was not unlocked");
        game.run("esc");
        return game;
    }

    /** What the game showed for one verb line, including what reached the screen a tick later. */
    static String shown(Game game, String line) {
        return game.run(line) + "\n" + game.run("tick 1");
    }

    /** Runs the line and checks that what the game showed for it (and a tick later) contains the text. */
    static void shows(Game game, String line, String text) {
        String out = shown(game, line);
        assertTrue(out.contains(text), line + " showed: " + out);
    }

    /** The mob that the output of a spawn line names. */
    static Mob spawned(Game game, String output) {
        int id = Integer.parseInt(output.replaceAll("(?s).*#(\\d+).*", "$1"));
        return (Mob) game.onServer(() -> game.level().getEntity(id));
    }

    /** The mob a spawn line makes, its AI frozen so it stays where it is aimed at. */
    static Mob still(Game game, String spawn) {
        Mob mob = spawned(game, game.run(spawn));
        game.onServer(() -> {
            mob.setNoAi(true);
            return null;
        });
        return mob;
    }

    static <T extends Entity> List<T> near(Game game, Class<T> type) {
        return game.onServer(() -> game.level().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(64), e -> true));
    }

    /** Changes one power setting on the server, as a saved edit in the settings screen would. */
    static void setting(Game game, String key, double value) {
        JsonObject change = new JsonObject();
        change.add(key, new JsonPrimitive(value));
        game.onServer(() -> {
            PowerSettings.apply(PowerSettings.revision(), change);
            return null;
        });
    }

    /** Empties the exhaustion bar, so the next ability is not refused for the ones cast before it. */
    static void rested(Game game) {
        game.onServer(() -> {
            ModAttachments.set(game.player(), ModAttachments.EXHAUSTION.get(), 0.0);
            return null;
        });
    }

    /** Turns the player's look to the entity's centre. */
    static void aim(Game game, Entity entity) {
        game.run(game.onServer(() -> {
            Vec3 to = entity.getBoundingBox().getCenter().subtract(game.player().getEyePosition());
            double yaw = Math.toDegrees(Math.atan2(-to.x, to.z));
            double pitch = Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
            return String.format(Locale.ROOT, "look %.1f %.1f", yaw, pitch);
        }));
    }
}
