/*
 * Bundles an entity id, a flying flag, a roll angle and a velocity vector into one payload. The
 * three-argument constructor fills velocity with zero for updates that carry only the pose.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Per-player wing/roll frame and velocity for flight poses. */
public record FlightVisualPacket(int entityId, boolean flying, float roll, Vec3 velocity) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FlightVisualPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "flight_visual"));

    public static final StreamCodec<FriendlyByteBuf, FlightVisualPacket> CODEC =
            StreamCodec.of((buf, packet) -> {
                        buf.writeVarInt(packet.entityId);
                        buf.writeBoolean(packet.flying);
                        buf.writeFloat(packet.roll);
                        // Velocity goes out as three raw doubles rather than through Vec3's own
                        // codec. The decoder rebuilds it with new Vec3(x, y, z), which works
                        // because Java evaluates constructor arguments left to right, matching
                        // this write order.
                        buf.writeDouble(packet.velocity.x);
                        buf.writeDouble(packet.velocity.y);
                        buf.writeDouble(packet.velocity.z);
                    },
                    buf -> new FlightVisualPacket(buf.readVarInt(), buf.readBoolean(), buf.readFloat(),
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /** Pose-only overload with zero velocity. */
    public FlightVisualPacket(int entityId, boolean flying, float roll) {
        this(entityId, flying, roll, Vec3.ZERO);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
