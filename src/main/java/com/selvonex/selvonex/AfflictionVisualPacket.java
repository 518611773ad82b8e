/*
 * Network payload describing one affliction cast for client-side visuals, together with a bounded
 * list of affected targets. The hand-written codec writes the fields in a fixed order and the
 * decoder reads them back in exactly that order, so both lambdas must change together. The
 * MAX_TARGETS limit is checked on decode before any list is allocated, and again in the compact
 * constructor, which also covers packets built on the sending side.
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

public record AfflictionVisualPacket(UUID cast, UUID caster, Vec3 origin, long sampled, boolean announce,
                              int kind, List<Target> targets)
    implements CustomPacketPayload {
    /**
     * Each entry sends both the network entity id and the UUID; the id, remaining and tier go as
     * var-ints.
     */
    public record Target(int entityId, UUID uuid, int remaining, int tier) {}

    public static final int MAX_TARGETS = 64;
    public static final CustomPacketPayload.Type<AfflictionVisualPacket> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
            "selvonex", "affliction_visual"));
    public static final StreamCodec<FriendlyByteBuf, AfflictionVisualPacket> STREAM_CODEC =
        StreamCodec.of((b, p) -> {
            b.writeUUID(p.cast());
            b.writeUUID(p.caster());
            Vec3.STREAM_CODEC.encode(b, p.origin());
            b.writeLong(p.sampled());
            b.writeBoolean(p.announce());
            b.writeVarInt(p.kind());
            b.writeVarInt(p.targets().size());
            for (Target t : p.targets()) {
                b.writeVarInt(t.entityId());
                b.writeUUID(t.uuid());
                b.writeVarInt(t.remaining());
                b.writeVarInt(t.tier());
            }
        }, b -> {
            UUID cast = b.readUUID();
            UUID caster = b.readUUID();
            Vec3 origin = Vec3.STREAM_CODEC.decode(b);
            long sampled = b.readLong();
            boolean announce = b.readBoolean();
            int kind = b.readVarInt();
            int count = b.readVarInt();
            // Rejecting the count here stops a negative or oversized value from the buffer before
            // a list is sized or any target is read.
            if (count < 0 || count > MAX_TARGETS) {
                throw new IllegalArgumentException("Invalid visual target count");
            }
            List<Target> targets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                targets.add(new Target(b.readVarInt(), b.readUUID(), b.readVarInt(),
                    b.readVarInt()));
            }
            return new AfflictionVisualPacket(cast, caster, origin, sampled, announce, kind,
                targets);
        });

    public AfflictionVisualPacket {
        // List.copyOf leaves the record holding an unmodifiable copy that later changes to the
        // caller's list cannot affect, and it throws on null elements.
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many visual targets");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
