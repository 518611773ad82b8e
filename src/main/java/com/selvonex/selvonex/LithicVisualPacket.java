/*
 * Carries a group of members that share a center, extent and velocity as a custom payload
 * registered under TYPE. The encoder writes the header fields in a fixed order, then a member
 * count, then for each member its entity id, UUID, position relative to the center and velocity,
 * both as floats. The decoder reads the same order and adds the center back to each offset. The
 * compact constructor copies the member list and caps it at MAX_MEMBERS, and the decoder checks
 * the count before it allocates anything.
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

public record LithicVisualPacket(UUID id, UUID caster, Vec3 center, Vec3 extent, Vec3 velocity,
                                 long born, long sampled, int kind, int phase, boolean announce,
                                 List<Member> members) implements CustomPacketPayload {
    public static final int MAX_MEMBERS = 257;
    public static final Type<LithicVisualPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "lithic_visual")
    );

    /**
     * Positions travel as float offsets from center, so rounding depends on the offset's size
     * rather than world coordinates; a member at x=1000.25 with center x=1000 is sent as 0.25.
     * Member velocity is narrowed to float as well, while the header vectors keep Vec3's own
     * encoding.
     */
    public static final StreamCodec<FriendlyByteBuf, LithicVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.id());
        b.writeUUID(p.caster());
        Vec3.STREAM_CODEC.encode(b, p.center());
        Vec3.STREAM_CODEC.encode(b, p.extent());
        Vec3.STREAM_CODEC.encode(b, p.velocity());
        b.writeLong(p.born());
        b.writeLong(p.sampled());
        b.writeVarInt(p.kind());
        b.writeVarInt(p.phase());
        b.writeBoolean(p.announce());
        b.writeVarInt(p.members().size());
        for (Member member : p.members()) {
            b.writeVarInt(member.entityId());
            b.writeUUID(member.uuid());
            Vec3 relative = member.position().subtract(p.center());
            b.writeFloat((float) relative.x);
            b.writeFloat((float) relative.y);
            b.writeFloat((float) relative.z);
            b.writeFloat((float) member.velocity().x);
            b.writeFloat((float) member.velocity().y);
            b.writeFloat((float) member.velocity().z);
        }
    }, b -> {
        UUID id = b.readUUID();
        UUID owner = b.readUUID();
        Vec3 center = Vec3.STREAM_CODEC.decode(b);
        Vec3 extent = Vec3.STREAM_CODEC.decode(b);
        Vec3 velocity = Vec3.STREAM_CODEC.decode(b);
        long born = b.readLong();
        long sampled = b.readLong();
        int kind = b.readVarInt();
        int phase = b.readVarInt();
        boolean announce = b.readBoolean();
        int n = b.readVarInt();
        // The count is checked before the ArrayList is sized, so a bad length fails here instead
        // of reserving a huge list; the bound is the same one the constructor enforces.
        if (n < 0 || n > MAX_MEMBERS) throw new IllegalArgumentException("Invalid lithic member count");
        ArrayList<Member> members = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int entityId = b.readVarInt();
            UUID uuid = b.readUUID();
            // The three readFloat calls sit in one argument list, and Java evaluates arguments
            // left to right, so x, y and z come back in the order they were written.
            Vec3 position = center.add(b.readFloat(), b.readFloat(), b.readFloat());
            Vec3 motion = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
            members.add(new Member(entityId, uuid, position, motion));
        }
        return new LithicVisualPacket(id, owner, center, extent, velocity, born, sampled, kind, phase, announce, members);
    });

    public LithicVisualPacket {
        // List.copyOf stores an unmodifiable copy and throws NullPointerException for a null list
        // or a null member.
        members = List.copyOf(members);
        if (members.size() > MAX_MEMBERS) throw new IllegalArgumentException("Too many lithic members");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Member(int entityId, UUID uuid, Vec3 position, Vec3 velocity) {
        /**
         * A member built this way has zero position and velocity; on the wire the position becomes
         * the float offset -center, and it decodes back to roughly zero.
         */
        public Member(int entityId, UUID uuid) {
            this(entityId, uuid, Vec3.ZERO, Vec3.ZERO);
        }
    }
}
