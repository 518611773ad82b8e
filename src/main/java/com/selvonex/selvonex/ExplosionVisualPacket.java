/*
 * Builds and checks cosmetic explosion effect packets. The server stamps each packet with the
 * world's game time and clamps its scale, then sends it to the caster and to everyone tracking
 * them. A receiver calls valid with its own time and dimension before using a packet.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Cosmetic explosion effect sent to the caster and the players tracking them. The
 * sample time lets receivers reject stale or out-of-range packets.
 */
public record ExplosionVisualPacket(UUID id, UUID caster, int kind, String dimension, Vec3 origin, Vec3 motion,
		float scale, int flags, long sampled) implements CustomPacketPayload {
	/**
	 * The kinds are numbered 0 to 10 without gaps, which valid checks as a single range.
	 */
	public static final int PUNCH=0, PROJECTILE=1, BARRAGE_HIT=2, NOVA_HIT=3, DASH_WAKE=4, DASH_HIT=5;
	public static final int LIFT=6, BOOST=7, LAST_SPARK=8, EMITTER=9, REMOVE=10;
	/**
	 * The flags are bit values. Their sum is 31, the highest value valid accepts.
	 */
	public static final int FLYING=1, FAST=2, FIRING=4, NOVA=8, DASH=16;
	public static final Type<ExplosionVisualPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "explosion_visual"));
	/**
	 * The dimension string is limited to 128 characters on both the write and read side.
	 */
	public static final StreamCodec<FriendlyByteBuf, ExplosionVisualPacket> CODEC = StreamCodec.of((b,p)->{b.writeUUID(p.id);b.writeUUID(p.caster);b.writeVarInt(p.kind);b.writeUtf(p.dimension,128);Vec3.STREAM_CODEC.encode(b,p.origin);Vec3.STREAM_CODEC.encode(b,p.motion);b.writeFloat(p.scale);b.writeVarInt(p.flags);b.writeLong(p.sampled);},
	b->new ExplosionVisualPacket(b.readUUID(),b.readUUID(),b.readVarInt(),b.readUtf(128),Vec3.STREAM_CODEC.decode(b),Vec3.STREAM_CODEC.decode(b),b.readFloat(),b.readVarInt(),b.readLong()));

	/**
	 * With now at 1000, sampled times from 960 to 1004 pass. Motion length is capped at 64, and
	 * the origin must lie within 1e8 blocks.
	 */
	public boolean valid(long now,String world){return kind>=PUNCH&&kind<=REMOVE&&dimension.equals(world)&&origin.lengthSqr()<1.0e16&&Double.isFinite(origin.lengthSqr())&&Double.isFinite(motion.lengthSqr())&&motion.lengthSqr()<=4096&&Float.isFinite(scale)&&scale>=.01F&&scale<=48&&flags>=0&&flags<=31&&sampled<=now+4L&&now-sampled<=40L;}
	public static void send(ServerPlayer p,UUID id,int kind,Vec3 at,Vec3 motion,float scale,int flags){
		// When animations are disabled, no packet is sent at all.
		if(!PowerSettings.b("global.gameplay.animations_enabled"))return;
		// Scale is clamped to [0.01, 48], the same range valid accepts.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,new ExplosionVisualPacket(id,p.getUUID(),kind,p.level().dimension().identifier().toString(),at,motion,Math.max(.01F,Math.min(48F,scale)),flags,p.level().getGameTime()));
	}
	/**
	 * A burst gets a fresh random id and no flags.
	 */
	public static void burst(ServerPlayer p,int kind,Vec3 at,Vec3 dir,float scale){send(p,UUID.randomUUID(),kind,at,dir,scale,0);}
@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}
}
