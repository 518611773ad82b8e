package com.selvonex.selvonex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Custody of the real items that ITEM loans take from their owners' hands. Every record is written
 * to the world's data folder as soon as it changes, so an item whose loan ended while its owner
 * was away, or whose server stopped, goes back at the owner's next login.
 */
public final class TheftEscrow {
    /** The owner's stack and the hand ("mainhand" or "offhand") it came from, keyed by loan id. */
    private record Custody(UUID owner, String hand, JsonElement item) {}
    private static final Map<UUID, Custody> HELD = new LinkedHashMap<>();
    private static MinecraftServer owner;
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private TheftEscrow() {}

    /** Loads the records of this server. Calls for the server already loaded change nothing. */
    public static void start(MinecraftServer server) {
        if (server == owner) return;
        owner = server;
        HELD.clear();
        Path path = file(server);
        if (!Files.exists(path)) return;
        try {
            for (JsonElement value : JsonParser.parseString(Files.readString(path)).getAsJsonObject().getAsJsonArray("items")) {
                JsonObject entry = value.getAsJsonObject();
                HELD.put(UUID.fromString(entry.get("loan").getAsString()), new Custody(UUID.fromString(entry.get("owner").getAsString()),
                        entry.get("hand").getAsString(), entry.get("item")));
            }
        } catch (Exception exception) {
            HELD.clear();
            owner = null;
            throw new IllegalStateException("Cannot read the theft escrow; original file preserved: " + path, exception);
        }
    }

    /** Writes what is still held and forgets it; the next start reads it back. */
    public static void stop(MinecraftServer server) {
        if (server != owner) return;
        save();
        HELD.clear();
        owner = null;
    }

    /**
     * Moves the stack out of the hand the loan names into loan.item. Refused for an empty hand, a
     * stack that already carries a custody marker, or one too large to keep.
     */
    public static boolean take(ServerPlayer source, TheftLoan loan) {
        start(source.level().getServer());
        InteractionHand hand = loan.ability.equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack held = TheftPlatform.rawHand(source, hand);
        ServerLevel level = TheftPlatform.level(source);
        if (held.isEmpty() || !TheftPlatform.marker(held).isEmpty() || !TheftPlatform.canSerialize(held, level)) return false;
        loan.item = held.copy();
        TheftPlatform.rawHand(source, hand, ItemStack.EMPTY);
        HELD.put(loan.id, new Custody(source.getUUID(), loan.ability, TheftPlatform.encode(loan.item, level)));
        // The record and the owner's emptied hand are saved together, so a crash cannot keep both
        // copies.
        save();
        TheftPlatform.savePlayer(source);
        return true;
    }

    /**
     * Takes what the recipient did to the bound copy (count used, components changed) into the
     * held record and loan.item. A copy used up entirely leaves nothing to return and spends the
     * loan; loan.item then keeps its last stack for display.
     */
    public static void update(TheftLoan loan) {
        Custody custody = HELD.get(loan.id);
        // No bound copy was ever made, so the held stack is unchanged.
        if (custody == null || loan.bound == ItemStack.EMPTY) return;
        JsonElement item;
        if (loan.bound.isEmpty()) { item = new JsonObject(); loan.spent = true; }
        else { loan.item = TheftPlatform.unbind(loan.bound, loan.item); item = TheftPlatform.encode(loan.item, registries(loan.dimension)); }
        if (item.equals(custody.item)) return;
        HELD.put(loan.id, new Custody(custody.owner, custody.hand, item));
        save();
    }

    /**
     * Hands the held stack back to its owner, into the hand it came from when that is free. An
     * owner who is offline or dead keeps the record until login finds them.
     */
    public static void giveBack(TheftLoan loan) {
        Custody custody = HELD.get(loan.id);
        if (custody == null) return;
        loan.bound = ItemStack.EMPTY;
        ServerPlayer holder = owner.getPlayerList().getPlayer(custody.owner);
        if (holder == null) holder = EnemyActors.find(custody.owner);
        if (holder == null || !holder.isAlive() || !restore(holder, loan.id, custody)) return;
        save();
    }

    /**
     * Returns every held item of this player whose loan is no longer live. Runs at login, at
     * respawn and every second, so an attempt that failed is retried.
     */
    public static void login(ServerPlayer player) {
        if (!player.isAlive()) return;
        start(player.level().getServer());
        boolean changed = false;
        for (Map.Entry<UUID, Custody> entry : List.copyOf(HELD.entrySet())) {
            if (!player.getUUID().equals(entry.getValue().owner) || PropertyTheft.liveItem(entry.getKey())) continue;
            changed |= restore(player, entry.getKey(), entry.getValue());
        }
        if (changed) save();
    }

    /** False when the held item no longer decodes; it then stays in the record rather than being lost. */
    private static boolean restore(ServerPlayer holder, UUID loan, Custody custody) {
        ItemStack item;
        try { item = custody.item.isJsonObject() && custody.item.getAsJsonObject().isEmpty() ? ItemStack.EMPTY : TheftPlatform.decode(custody.item, TheftPlatform.level(holder)); }
        catch (RuntimeException exception) { ExampleMod.LOGGER.warn("Cannot decode the item held for {}; it stays in escrow", holder.getUUID()); return false; }
        deliver(holder, custody.hand, item);
        HELD.remove(loan);
        return true;
    }

    private static void deliver(ServerPlayer holder, String hand, ItemStack item) {
        if (!item.isEmpty()) {
            InteractionHand slot = hand.equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            // An occupied hand sends the item to the inventory, and what does not fit drops at the
            // owner's feet.
            if (TheftPlatform.rawHand(holder, slot).isEmpty()) TheftPlatform.rawHand(holder, slot, item);
            else holder.getInventory().placeItemBackInInventory(item);
        }
        TheftPlatform.savePlayer(holder);
    }

    private static ServerLevel registries(String dimension) {
        ServerLevel level = PropertyTheft.level(dimension);
        return level != null ? level : owner.overworld();
    }

    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data/selvonex-theft-escrow.json");
    }

    private static void save() {
        if (owner == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray items = new JsonArray();
        for (Map.Entry<UUID, Custody> entry : HELD.entrySet()) {
            JsonObject j = new JsonObject();
            j.addProperty("loan", entry.getKey().toString());
            j.addProperty("owner", entry.getValue().owner.toString());
            j.addProperty("hand", entry.getValue().hand);
            j.add("item", entry.getValue().item);
            items.add(j);
        }
        root.add("items", items);
        Path path = file(owner);
        try {
            Files.createDirectories(path.getParent());
            // Written beside the target and moved over it, atomically where supported.
            Path temp = Files.createTempFile(path.getParent(), "theft-escrow-", ".tmp");
            Files.writeString(temp, JSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ex) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save the theft escrow", exception);
        }
    }
}
