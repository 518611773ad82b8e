/*
 * Payload for one boost visual: its own id, the caster, an origin, a started value and a strength.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record PowerBoostVisualPacket(UUID id,UUID caster,Vec3 origin,long started,int strength)implements CustomPacketPayload{
 public static final Type<PowerBoostVisualPacket>TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","power_boost_visual"));
 /**
  * Decoding reads the fields in exactly the order encoding writes them, with strength as a VarInt,
  * so changing the order on one side alone corrupts every later field.
  */
 public static final StreamCodec<FriendlyByteBuf,PowerBoostVisualPacket>STREAM_CODEC=StreamCodec.of((buffer,packet)->{buffer.writeUUID(packet.id());buffer.writeUUID(packet.caster());Vec3.STREAM_CODEC.encode(buffer,packet.origin());buffer.writeLong(packet.started());buffer.writeVarInt(packet.strength());},buffer->new PowerBoostVisualPacket(buffer.readUUID(),buffer.readUUID(),Vec3.STREAM_CODEC.decode(buffer),buffer.readLong(),buffer.readVarInt()));
 @Override public Type<? extends CustomPacketPayload>type(){return TYPE;}
}
