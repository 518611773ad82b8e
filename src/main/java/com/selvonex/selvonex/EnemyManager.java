/*
 * Runs the lifecycle of powered enemies for one server at a time: a JSON index in the world's data
 * folder records each known enemy's power, dimension, position, name and refuge site, and active
 * enemies live in EnemyActors.ACTORS. spawn and tick call start whenever the owning server has
 * changed, which reloads that index. tick removes enemies that died, are disabled or have no real
 * player near, reactivates stored ones when a player comes within range, and saves periodically.
 * Clients learn about enemies through tab-list packets plus EnemyStatePacket snapshots.
 */
package com.selvonex.selvonex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;
import com.selvonex.selvonex.mixin.EnemyPlayerListAccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/** Owns enemy lifecycle, save restoration, tab packets, artifacts and cleanup. */
public final class EnemyManager {
    /**
     * Persisted form of one enemy; refuge is the empty string for enemies not tied to a refuge
     * site.
     */
    private record Stored(UUID id, String power, String dimension, Vec3 position, String name, String refuge) {}
    private static final Map<UUID, Stored> STORED = new LinkedHashMap<>();
    /**
     * Refuge sites that have already received a resident, so each site spawns one only once.
     */
    private static final Set<String> REFUGES = new HashSet<>();
    /**
     * Server whose data STORED and REFUGES currently describe; a mismatch makes callers reload
     * through start.
     */
    private static MinecraftServer owner;
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private EnemyManager() {}

    public static void start(MinecraftServer server) {
        owner = server;
        STORED.clear();
        REFUGES.clear();
        EnemyActors.ACTORS.clear();
        // All state is cleared before reading, so a missing file leaves an empty index instead of
        // data from an earlier server.
        Path path = file(server);
        if (!Files.exists(path)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            if (root.has("refuges")) {
                for (JsonElement site : root.getAsJsonArray("refuges")) REFUGES.add(site.getAsString());
            }
            // A first pass reserves every valid saved name, so restoring one entry cannot hand out
            // a name that a later entry already holds.
            HashSet<String> reserved = new HashSet<>();
            for (JsonElement value : root.getAsJsonArray("enemies")) {
                JsonObject entry = value.getAsJsonObject();
                if (entry.has("name") && entry.get("name").isJsonPrimitive() && entry.get("name").getAsJsonPrimitive().isString()
                        && AwakenedNames.valid(entry.get("name").getAsString())) reserved.add(entry.get("name").getAsString());
            }
            for (JsonElement e : root.getAsJsonArray("enemies")) {
                JsonObject n = e.getAsJsonObject();
                String power = n.get("power").getAsString();
                // Entries with an unknown power are dropped here and are left out of the file on
                // the next save.
                if (!PowerTransfer.POWERS.contains(power)) continue;
                UUID id = UUID.fromString(n.get("id").getAsString());
                Vec3 pos = new Vec3(n.get("x").getAsDouble(), n.get("y").getAsDouble(), n.get("z").getAsDouble());
                // Rejects NaN or infinite coordinates and positions farther than 1e8 blocks from
                // the origin, since 1e16 is that distance squared.
                if (!Double.isFinite(pos.lengthSqr()) || pos.lengthSqr() > 1e16) continue;
                String name = AwakenedNames.restore(id, n.get("name"), reserved);
                reserved.add(name);
                STORED.put(id, new Stored(id, power, n.get("dimension").getAsString(), pos, name,
                        n.has("refuge") ? n.get("refuge").getAsString() : ""));
            }
        } catch (Exception exception) {
            STORED.clear();
            REFUGES.clear();
            owner = null;
            throw new IllegalStateException("Cannot read powered-enemy index; original file preserved: " + path, exception);
        }
    }

    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data/selvonex-enemies.json");
    }

    /** Saves each active enemy and writes the identity index atomically where possible. */
    private static void save(MinecraftServer server) {
        // Each active enemy's player data is saved and its index entry refreshed with its current
        // position, while inactive entries keep their last stored values.
        for (PoweredEnemy enemy : EnemyActors.enemies()) {
            ((EnemyPlayerListAccess) server.getPlayerList()).powers$saveEnemy(enemy);
            STORED.put(enemy.getUUID(), new Stored(enemy.getUUID(), enemy.power,
                    enemy.level().dimension().identifier().toString(), enemy.position(), enemy.awakenedName, enemy.refuge));
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 3);
        JsonArray sites = new JsonArray();
        // Sites are sorted so the file content does not depend on HashSet iteration order.
        REFUGES.stream().sorted().forEach(sites::add);
        root.add("refuges", sites);
        JsonArray array = new JsonArray();
        for (Stored n : STORED.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", n.id.toString());
            j.addProperty("power", n.power);
            j.addProperty("name", n.name);
            if (!n.refuge.isEmpty()) j.addProperty("refuge", n.refuge);
            j.addProperty("dimension", n.dimension);
            j.addProperty("x", n.position.x);
            j.addProperty("y", n.position.y);
            j.addProperty("z", n.position.z);
            array.add(j);
        }
        root.add("enemies", array);
        Path path = file(server);
        try {
            Files.createDirectories(path.getParent());
            // Writing a temp file in the same folder and moving it over the target means the file
            // holds either the old or the complete new content; when atomic moves are unsupported,
            // a plain replacing move is used instead.
            Path temp = Files.createTempFile(path.getParent(), "enemies-", ".tmp");
            Files.writeString(temp, JSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ex) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save powered enemies", exception);
        }
    }

    public static String randomPower(RandomSource random) {
        // Picks uniformly among the powers whose allow setting is on; with three allowed,
        // nextInt(3) selects index 0 to 2, and with none allowed the result is null.
        List<String> allowed = PowerTransfer.POWERS.stream().filter(p -> PowerSettings.b("global.enemies.allow_" + p)).toList();
        return allowed.isEmpty() ? null : allowed.get(random.nextInt(allowed.size()));
    }

    public static PoweredEnemy spawn(ServerLevel level, Vec3 position, String requested) {
        return spawn(level, position, requested, "");
    }

    /** Spawns a random resident for a refuge site that has not had one yet. */
    static PoweredEnemy spawnRefuge(ServerLevel level, Vec3 position, String site) {
        if (owner != level.getServer()) start(level.getServer());
        // A site that already had a resident never spawns another, even after that resident is
        // gone.
        if (REFUGES.contains(site) || level.getDifficulty() == Difficulty.PEACEFUL
                || !PowerSettings.b("global.enemies.structure_spawning")) return null;
        return spawn(level, position, null, site);
    }

    private static PoweredEnemy spawn(ServerLevel level, Vec3 position, String requested, String site) {
        if (owner != level.getServer()) start(level.getServer());
        if (!PowerSettings.b("global.enemies.enabled")) return null;
        String power = requested == null ? randomPower(level.getRandom()) : requested;
        // Returns null when the power is unknown or disallowed, or when the active count has
        // reached max_active.
        if (power == null || !PowerTransfer.POWERS.contains(power) || !PowerSettings.b("global.enemies.allow_" + power)
                || EnemyActors.ACTORS.size() >= PowerSettings.i("global.enemies.max_active")) return null;
        // Hashes a fresh random UUID behind a fixed prefix to produce a name-based UUID for the
        // enemy.
        UUID id = UUID.nameUUIDFromBytes(("selvonex:enemy:" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        Stored stored = new Stored(id, power, level.dimension().identifier().toString(), position,
                AwakenedNames.choose(id, STORED.values().stream().map(Stored::name).toList()), site);
        STORED.put(id, stored);
        PoweredEnemy p = activate(level, stored, false);
        // The site is marked only after activation, and the index is saved at once so a new enemy
        // is on disk immediately.
        if (!site.isEmpty()) REFUGES.add(site);
        save(level.getServer());
        return p;
    }

    private static PoweredEnemy activate(ServerLevel level, Stored stored, boolean restore) {
        PoweredEnemy p = new PoweredEnemy(level.getServer(), level, stored.id, stored.power, stored.name);
        p.refuge = stored.refuge;
        EnemyActors.ACTORS.put(p.getUUID(), p);
        // Restored enemies reload their saved player data; the steps after it set game mode,
        // invulnerability, instant building and position, so the loaded data cannot change those.
        if (restore) level.getServer().getPlayerList().loadPlayerData(new NameAndId(p.getGameProfile()))
                .ifPresent(tag -> p.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag)));
        p.setGameMode(GameType.SURVIVAL);
        p.getAbilities().invulnerable = false;
        p.getAbilities().instabuild = false;
        p.setPos(stored.position.x, stored.position.y, stored.position.z);
        // Only new enemies get full health, eight cooked beef in inventory slot 9 and starting
        // equipment; restored ones keep what was loaded.
        if (!restore) {
            p.setHealth(p.getMaxHealth());
            p.getInventory().setItem(9, new ItemStack(Items.COOKED_BEEF, 8));
            EnemyEquipment.equip(p);
        }
        PowerTransfer.complete(p, new PowerTransfer.Plan(stored.power, List.of()));
        p.brain = new EnemyBrain(p);
        // Every online player receives the enemy's state and its player-info entry before it is
        // added to the level, so clients already have the tab entry when the entity appears.
        for (ServerPlayer observer : level.getServer().getPlayerList().getPlayers()) introduce(observer, p);
        level.addNewPlayer(p);
        return p;
    }

    public static void introduce(ServerPlayer observer, PoweredEnemy actor) {
        PacketDistributor.sendToPlayer(observer, snapshot(actor, observer, true));
        observer.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(actor)));
    }

    public static void login(ServerPlayer observer) {
        if (owner == null) start(observer.level().getServer());
        for (PoweredEnemy actor : EnemyActors.enemies()) introduce(observer, actor);
    }

    /**
     * Packs status bits: 1 flying, 2 frozen, 4 recovering, 8 charging cataclysm, 16 phasing, 32
     * targeting this observer; with all set the value is 63, the highest that
     * EnemyStatePacket.valid accepts.
     */
    private static EnemyStatePacket snapshot(PoweredEnemy p, ServerPlayer observer, boolean active) {
        int flags = 0;
        if (p.getAbilities().flying) flags |= 1;
        if (TimeAbilityHandler.isPlayerFrozen(p)) flags |= 2;
        if (p.brain != null && p.brain.recovering) flags |= 4;
        if (FrostfireAbilityHandler.isChargingCataclysm(p.getUUID())) flags |= 8;
        if (SpaceAbilityHandler.isPhasing(p)) flags |= 16;
        if (p.brain != null && p.brain.targetId().equals(observer.getUUID())) flags |= 32;
        // The last ability is reported for 80 game ticks after its cast and as an empty string
        // after that.
        String ability = p.level().getGameTime() - p.lastCast < 80 ? p.lastAbility : "";
        return new EnemyStatePacket(p.getUUID(), p.getId(), p.power, Math.max(0, p.getHealth()), p.getMaxHealth(),
                (float) Exhaustion.current(p), PowerSettings.f("global.exhaustion.maximum"), ability, flags, active);
    }

    public static void castStarted(ServerPlayer p, String ability) {
        if (p instanceof PoweredEnemy enemy) { enemy.lastAbility = ability; enemy.lastCast = p.level().getGameTime(); }
    }

    public static void tick(MinecraftServer server) {
        if (owner != server) start(server);
        boolean enabled = PowerSettings.b("global.enemies.enabled");
        for (PoweredEnemy p : EnemyActors.enemies()) {
            // && binds before ||, so this removes every enemy when enemies are disabled, and
            // refuge residents when structure spawning is off; both cases keep the stored entry.
            if (!enabled || !p.refuge.isEmpty() && !PowerSettings.b("global.enemies.structure_spawning")) { remove(p, true, false); continue; }
            // Dead enemies lose their stored entry and get the artifact drop roll.
            if (!p.isAlive()) { remove(p, false, true); continue; }
            // On peaceful, and below when no real player is within 128 blocks, only refuge
            // residents stay in the index; other enemies are discarded.
            if (p.level().getDifficulty() == Difficulty.PEACEFUL) { remove(p, !p.refuge.isEmpty(), false); continue; }
            boolean nearby = server.getPlayerList().getPlayers().stream().anyMatch(real -> real.level() == p.level() && real.distanceToSqr(p) < 128 * 128);
            // Game test servers skip the distance check, so enemies stay active without real
            // players.
            if (!nearby && !(server instanceof GameTestServer)) {
                remove(p, !p.refuge.isEmpty(), false);
                continue;
            }
            p.brain.tick();
            // Every fifth game tick, observers in the same level within 96 blocks receive a fresh
            // snapshot.
            if (p.level().getGameTime() % 5 == 0) for (ServerPlayer observer : server.getPlayerList().getPlayers())
                if (observer.level() == p.level() && observer.distanceToSqr(p) < 96 * 96) PacketDistributor.sendToPlayer(observer, snapshot(p, observer, true));
        }
        if (enabled) {
            for (Stored n : List.copyOf(STORED.values())) {
                // Stored entries that are already active are skipped, and so is every entry once
                // the active count reaches max_active.
                if (EnemyActors.ACTORS.containsKey(n.id) || EnemyActors.ACTORS.size() >= PowerSettings.i("global.enemies.max_active")) continue;
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(n.dimension)));
                // A stored enemy returns only when a real player in its dimension is within 96
                // blocks of its saved position; that is closer than the 128-block removal range,
                // so an enemy near one boundary does not switch on and off each tick.
                if (level != null && level.getDifficulty() != Difficulty.PEACEFUL
                        && (n.refuge.isEmpty() || PowerSettings.b("global.enemies.structure_spawning"))
                        && server.getPlayerList().getPlayers().stream().anyMatch(real -> real.level() == level && real.position().distanceToSqr(n.position) < 96 * 96))
                    activate(level, n, true);
            }
            AwakenedRefuges.tick(server);
        }
        // The index is saved every 200 overworld ticks, as long as it has any entries.
        if (server.overworld().getGameTime() % 200L == 0L && !STORED.isEmpty()) save(server);
    }

    private static void remove(PoweredEnemy p, boolean preserve, boolean died) {
        MinecraftServer server = p.level().getServer();
        String power = p.power;
        // Preserving stores the enemy's current position as its entry; otherwise the entry is
        // dropped and the enemy never returns.
        if (preserve) STORED.put(p.getUUID(), new Stored(p.getUUID(), power, p.level().dimension().identifier().toString(), p.position(), p.awakenedName, p.refuge));
        else STORED.remove(p.getUUID());
        // Every online player receives an inactive snapshot and a tab-list removal.
        for (ServerPlayer real : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(real, snapshot(p, real, false));
            real.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(p.getUUID())));
        }
        PowerTransfer.strip(p);
        if (preserve) STORED.put(p.getUUID(), new Stored(p.getUUID(), power, p.level().dimension().identifier().toString(), p.position(), p.awakenedName, p.refuge));
        // After the enemy leaves the player list, the stats and advancements cached for it on the
        // list accessor are dropped too.
        server.getPlayerList().remove(p);
        EnemyPlayerListAccess cache = (EnemyPlayerListAccess) server.getPlayerList();
        cache.powers$enemyStats().remove(p.getUUID());
        cache.powers$enemyAdvancements().remove(p.getUUID());
        EnemyActors.ACTORS.remove(p.getUUID());
        p.closeWire();
        // An artifact for the enemy's power drops only on death, with the mob drops rule on and a
        // random roll below drop_power_chance.
        if (died && p.level().getGameRules().get(GameRules.MOB_DROPS) && p.getRandom().nextDouble() < PowerSettings.d("global.enemies.drop_power_chance"))
            p.spawnAtLocation(p.level(), new ItemStack(PowerTransfer.artifact(power)));
        save(server);
    }

    public static int clear(MinecraftServer server) {
        // The count covers every stored entry, active or not, taken before any removal.
        int count = STORED.size();
        // enemies() returns a copy, so remove can change ACTORS while this loop runs.
        for (PoweredEnemy p : EnemyActors.enemies()) remove(p, false, false);
        // Refuge sites are kept, so cleared refuges do not receive new residents.
        STORED.clear();
        save(server);
        return count;
    }

    public static void stop(MinecraftServer server) {
        if (owner != server) return;
        // Saving first captures each enemy's player data while it is still active; the removals
        // then keep the entries and save again.
        save(server);
        for (PoweredEnemy p : EnemyActors.enemies()) remove(p, true, false);
        // Resetting owner makes the next spawn, tick or login reload the index from disk.
        owner = null;
        STORED.clear();
        REFUGES.clear();
        EnemyActors.ACTORS.clear();
    }
}
