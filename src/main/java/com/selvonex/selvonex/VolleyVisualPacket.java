/*
 * Network payload describing one volley visual event, registered under the selvonex volley_visual
 * id. The stream codec writes the fields in a fixed order and reads them back in that same order,
 * with the target list written last, led by its count. The target count is bounded at 24 both when
 * a packet is built and when one is decoded.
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

public record VolleyVisualPacket(UUID id, UUID caster, Vec3 center, Vec3 velocity, long born, long sampled,
                                 int age, int kind, int phase, boolean announce, int anchor,
                                 UUID anchorUuid, Vec3 offset, int normal, List<Target> targets)
        implements CustomPacketPayload {
    public static final Type<VolleyVisualPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "volley_visual"));
    /**
     * The write order here must match the read order in the decoder field for field, or every
     * later value is read from the wrong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, VolleyVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.id()); b.writeUUID(p.caster());
        Vec3.STREAM_CODEC.encode(b, p.center()); Vec3.STREAM_CODEC.encode(b, p.velocity());
        b.writeLong(p.born()); b.writeLong(p.sampled()); b.writeVarInt(p.age());
        b.writeVarInt(p.kind()); b.writeVarInt(p.phase()); b.writeBoolean(p.announce());
        b.writeVarInt(p.anchor()); b.writeUUID(p.anchorUuid()); Vec3.STREAM_CODEC.encode(b, p.offset());
        b.writeVarInt(p.normal()); b.writeVarInt(p.targets().size());
        for (Target t : p.targets()) { b.writeVarInt(t.entity()); b.writeUUID(t.uuid()); }
    }, b -> {
        // The name owner here fills the caster component.
        UUID id = b.readUUID(); UUID owner = b.readUUID(); Vec3 c = Vec3.STREAM_CODEC.decode(b); Vec3 v = Vec3.STREAM_CODEC.decode(b);
        long born = b.readLong(); long sampled = b.readLong(); int age = b.readVarInt(); int kind = b.readVarInt(); int phase = b.readVarInt();
        boolean announce = b.readBoolean(); int anchor = b.readVarInt(); UUID uuid = b.readUUID(); Vec3 offset = Vec3.STREAM_CODEC.decode(b); int normal = b.readVarInt();
        // The count is checked before the list is sized, so a negative or oversized count throws
        // instead of allocating.
        int n = b.readVarInt(); if (n < 0 || n > 24) throw new IllegalArgumentException("Invalid connection count");
        ArrayList<Target> targets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) targets.add(new Target(b.readVarInt(), b.readUUID()));
        return new VolleyVisualPacket(id, owner, c, v, born, sampled, age, kind, phase, announce, anchor, uuid, offset, normal, targets);
    });
    /**
     * Copies targets into an unmodifiable list, which throws on null elements, and rejects more
     * than 24, so the encoder never writes more than the decoder accepts.
     */
    public VolleyVisualPacket { targets = List.copyOf(targets); if (targets.size() > 24) throw new IllegalArgumentException("Too many silk connections"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Carries both the entity network id and the UUID of each target.
     */
    public record Target(int entity, UUID uuid) {}
}
