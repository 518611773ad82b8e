/*
 * Network payload announcing clone arrivals: an id, the caster, an origin, a start time and up to
 * five targets, each with an entity id, a UUID and a spawn point. The codec writes fields in a
 * fixed order with the target count as a VarInt. Decoding rejects a count outside 0..5 before
 * allocating. The compact constructor copies the list and enforces the same cap, so both
 * construction paths agree.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CloneArrivalPacket(UUID id, UUID caster, Vec3 origin, long started, List<Target> targets) implements CustomPacketPayload {
    public static final int MAX_TARGETS = 5;
    public record Target(int entityId, UUID uuid, Vec3 spawn) {}
    public static final Type<CloneArrivalPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "clone_arrival"));
    public static final StreamCodec<FriendlyByteBuf, CloneArrivalPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.id()); b.writeUUID(p.caster()); Vec3.STREAM_CODEC.encode(b, p.origin());
        b.writeLong(p.started()); b.writeVarInt(p.targets().size());
        for (Target t : p.targets()) { b.writeVarInt(t.entityId()); b.writeUUID(t.uuid()); Vec3.STREAM_CODEC.encode(b, t.spawn()); }
    }, b -> {
        UUID id = b.readUUID(), caster = b.readUUID();
        Vec3 origin = Vec3.STREAM_CODEC.decode(b);
        long started = b.readLong();
        int count = b.readVarInt();
        // Checking before new ArrayList<>(count) keeps a bogus count from sizing the list or
        // driving the read loop.
        if (count < 0 || count > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid clone arrival count");
        }
        ArrayList<Target> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(new Target(b.readVarInt(), b.readUUID(), Vec3.STREAM_CODEC.decode(b)));
        }
        return new CloneArrivalPacket(id, caster, origin, started, targets);
    });
    public CloneArrivalPacket {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list can't
        // alter the packet, and it rejects null elements.
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many clone arrivals");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
