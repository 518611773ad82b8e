/*
 * Server-to-client payload for one audio event: caster, ability, origin, mode, phase, volume and
 * pitch. The codec writes the fields in declaration order and reads them back the same way, and
 * valid() lets the receiver reject out-of-range values.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record PowerAudioPacket(UUID caster,String ability,Vec3 origin,int mode,int phase,float volume,float pitch)implements CustomPacketPayload{
 public static final Type<PowerAudioPacket> TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","power_audio"));
 public static final StreamCodec<FriendlyByteBuf,PowerAudioPacket> CODEC=StreamCodec.of((buf,packet)->{
  buf.writeUUID(packet.caster());
  // The ability string is capped at 80 on both sides, and mode and phase are single bytes decoded
  // unsigned as 0..255.
  buf.writeUtf(packet.ability(),80);Vec3.STREAM_CODEC.encode(buf,packet.origin());buf.writeByte(packet.mode());buf.writeByte(packet.phase());buf.writeFloat(packet.volume());buf.writeFloat(packet.pitch());
 },buf->new PowerAudioPacket(buf.readUUID(),buf.readUtf(80),Vec3.STREAM_CODEC.decode(buf),buf.readUnsignedByte(),buf.readUnsignedByte(),buf.readFloat(),buf.readFloat()));
 /**
  * Origins must lie within 1e8 blocks (lengthSqr below 1e16), and modes 1 and 2 are allowed only
  * for phase 4 of looping abilities.
  */
 public boolean valid(){return PowerSoundscape.validAbility(ability)&&mode>=0&&mode<=2&&phase>=0&&phase<5&&Double.isFinite(origin.lengthSqr())&&origin.lengthSqr()<1.0E16&&Float.isFinite(volume)&&volume>=0&&volume<=2&&Float.isFinite(pitch)&&pitch>=.5f&&pitch<=2&&(mode==0||phase==4&&PowerSoundscape.loops(ability));}
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
