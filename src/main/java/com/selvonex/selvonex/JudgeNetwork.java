/*
 * Defines a client-to-server Request payload and a server-to-client State payload, and registers
 * both. handle() rejects players without Judge power, dead players and spectators, throttles each
 * player through REQUESTS, then dispatches operations 0-3 into JudgeRuntime. Any RuntimeException
 * becomes a failure message sent back in a State. send() builds a JSON snapshot of ownership,
 * loadout, the player's own active casts and every nearby cast in the same level. changed() pushes
 * that snapshot to a cast's owner and to nearby players.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvonex.selvonex.client.JudgeClient;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;
import com.selvonex.selvonex.fabric.compat.neoforge.network.registration.PayloadRegistrar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class JudgeNetwork {
    /**
     * Maps a player UUID to the game time of their last accepted request. Entries go away only
     * through forget or reset.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    public record Request(int operation, int slot, int revision, String rule) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "judge_request"));
        /**
         * Writes three VarInts, then the rule string, capped at 2048 characters; the decoder must
         * read them in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.operation); b.writeVarInt(p.slot); b.writeVarInt(p.revision); b.writeUtf(p.rule, 2048); }, b -> new Request(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf(2048)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record State(boolean open, String json) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "judge_state"));
        /**
         * The whole snapshot JSON must fit in 65535 characters; writeUtf throws an
         * EncoderException for a longer string.
         */
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of((b, p) -> { b.writeBoolean(p.open); b.writeUtf(p.json, 65535); }, b -> new State(b.readBoolean(), b.readUtf(65535)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static void register(PayloadRegistrar r) {
        // enqueueWork defers handling to the main server thread, and a sender that is not a
        // ServerPlayer is ignored.
        r.playToServer(Request.TYPE, Request.CODEC, (p, c) -> c.enqueueWork(() -> { Player player = c.player(); if (player instanceof ServerPlayer actor) handle(actor, p); }));
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> JudgeClient.receive(p)));
    }
    public static void handle(ServerPlayer p, Request r) {
        // These checks run before the throttle, so rejected requests never touch REQUESTS.
        if (!JudgePlatform.owns(p) || !p.isAlive() || p.isSpectator()) return;
        long now = p.level().getGameTime();
        // Rate limit: at most one request per player every two ticks.
        if (now - REQUESTS.getOrDefault(p.getUUID(), -100L) < 2) return;
        // The tick is stored before the operation runs, so failing requests still count. With the
        // -100 default, a first request at tick 50 passes, one at 51 is dropped, and one at 52
        // passes.
        REQUESTS.put(p.getUUID(), now);
        try {
            switch (r.operation) {
                case 0 -> send(p, true, "");
                // Malformed JSON or a non-object root makes Gson throw a RuntimeException, which
                // the catch below turns into a failure reply.
                case 1 -> JudgeRuntime.save(p, r.slot, r.revision, JudgeRule.parse(JsonParser.parseString(r.rule).getAsJsonObject()));
                case 2 -> JudgeRuntime.toggle(p, r.slot);
                case 3 -> JudgeRuntime.remove(p, r.slot);
                // Unknown codes reach the catch and produce the reply "Could not save: Unknown
                // request."
                default -> throw new IllegalArgumentException("Unknown request.");
            }
        } catch (RuntimeException ex) { send(p, false, "Could not save: " + ex.getMessage()); }
    }
    public static void send(ServerPlayer p, boolean open, String message) {
        JsonObject j = new JsonObject();
        boolean owns = JudgePlatform.owns(p);
        j.addProperty("owns", owns); j.addProperty("message", message); j.addProperty("tick", p.level().getGameTime());
        // A player who has lost the power but still has running casts still receives the loadout
        // and the active list.
        if (owns || !JudgeRuntime.own(p).isEmpty()) {
            j.add("loadout", JudgeRuntime.loadout(p).json());
            JsonArray live = new JsonArray();
            for (JudgeRuntime.Cast c : JudgeRuntime.own(p)) { JsonObject v = visual(c); v.addProperty("slot", c.slot); v.addProperty("remaining", Math.max(0L, c.ends - c.world.getGameTime())); live.add(v); }
            j.add("active", live);
        }
        JsonArray zones = new JsonArray();
        // The limit is radius + 40, compared squared: a radius of 10 shows casts within 50 blocks,
        // that is a squared distance under 2500.
        for (JudgeRuntime.Cast c : JudgeRuntime.casts()) if (c.world == p.level() && c.center.distanceToSqr(p.position()) < Math.pow(c.rule.radius() + 40, 2)) {
            JsonObject v = visual(c); v.addProperty("x", c.center.x); v.addProperty("y", c.center.y); v.addProperty("z", c.center.z); v.addProperty("owner", c.owner.toString()); v.addProperty("affects", JudgeRuntime.applies(c, p)); v.addProperty("remaining", Math.max(0L, c.ends - c.world.getGameTime())); zones.add(v);
        }
        j.add("zones", zones);
        PacketDistributor.sendToPlayer(p, new State(open, j.toString()));
    }
    /**
     * Later addProperty calls replace same-named keys from rule.json(), so the cast's own values
     * win.
     */
    public static JsonObject visual(JudgeRuntime.Cast c) {
        JsonObject j = c.rule.json();
        j.addProperty("cast", c.id.toString()); j.addProperty("born", c.born);
        j.addProperty("origin_x", c.origin.x); j.addProperty("origin_y", c.origin.y); j.addProperty("origin_z", c.origin.z); j.addProperty("yaw", c.yaw);
        j.addProperty("slot", c.slot);
        j.addProperty("x", c.center.x); j.addProperty("y", c.center.y); j.addProperty("z", c.center.z); j.addProperty("owner", c.owner.toString());
        return j;
    }
    public static void changed(JudgeRuntime.Cast c) {
        for (ServerPlayer p : c.world.getServer().getPlayerList().getPlayers()) {
            // The owner is always notified; anyone else only if they are in the same level and
            // strictly within radius + 40 blocks, matching send's zone filter.
            if (!p.getUUID().equals(c.owner) && (p.level() != c.world || !(p.position().distanceToSqr(c.center) < Math.pow(c.rule.radius() + 40, 2)))) continue;
            send(p, false, "");
        }
    }
    public static void forget(UUID id) { REQUESTS.remove(id); }
    public static void reset() { REQUESTS.clear(); }
}
