/*
 * Carries one entropy snapshot from server to client as a custom payload. The constructor copies
 * the three lists and rejects sizes beyond MAX_TILES and MAX_TARGETS. STREAM_CODEC writes the
 * fields in a fixed order, and the decoder reads them back in that same order. Each list count
 * goes through bounded before anything is allocated for it.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record EntropyVisualPacket(UUID id,UUID caster,Vec3 center,long born,long sampled,int age,int kind,boolean announce,boolean ended,List<BlockPos>frontier,List<BlockPos>scars,List<Target>targets)implements CustomPacketPayload{
	public static final int MAX_TILES=48,MAX_TARGETS=16;public static final Type<EntropyVisualPacket>TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","entropy_visual"));
	/**
	 * List.copyOf leaves the record with unmodifiable lists that the caller cannot change
	 * afterwards. The size check stops the sender from building a snapshot that the decoder's
	 * bounded would refuse.
	 */
	public EntropyVisualPacket{frontier=List.copyOf(frontier);scars=List.copyOf(scars);targets=List.copyOf(targets);if(frontier.size()>MAX_TILES||scars.size()>MAX_TILES||targets.size()>MAX_TARGETS)throw new IllegalArgumentException("Oversized entropy snapshot");}
	public record Target(int entityId,UUID uuid,float multiplier){}
	/**
	 * Each list is written as a VarInt count followed by its entries, and each target as a VarInt
	 * id, a UUID, then a float. Changing the write order without changing the read order corrupts
	 * every field that follows.
	 */
	public static final StreamCodec<FriendlyByteBuf,EntropyVisualPacket>STREAM_CODEC=StreamCodec.of((b,p)->{b.writeUUID(p.id());b.writeUUID(p.caster());Vec3.STREAM_CODEC.encode(b,p.center());b.writeLong(p.born());b.writeLong(p.sampled());b.writeVarInt(p.age());b.writeVarInt(p.kind());b.writeBoolean(p.announce());b.writeBoolean(p.ended());b.writeVarInt(p.frontier().size());for(BlockPos pos:p.frontier())b.writeBlockPos(pos);b.writeVarInt(p.scars().size());for(BlockPos pos:p.scars())b.writeBlockPos(pos);b.writeVarInt(p.targets().size());for(Target t:p.targets()){b.writeVarInt(t.entityId());b.writeUUID(t.uuid());b.writeFloat(t.multiplier());}},b->{UUID id=b.readUUID(),caster=b.readUUID();Vec3 center=Vec3.STREAM_CODEC.decode(b);long born=b.readLong(),sampled=b.readLong();int age=b.readVarInt(),kind=b.readVarInt();boolean announce=b.readBoolean(),ended=b.readBoolean();int n=bounded(b,MAX_TILES);ArrayList<BlockPos>front=new ArrayList<>(n);for(int i=0;i<n;i++)front.add(b.readBlockPos());n=bounded(b,MAX_TILES);ArrayList<BlockPos>scars=new ArrayList<>(n);for(int i=0;i<n;i++)scars.add(b.readBlockPos());n=bounded(b,MAX_TARGETS);ArrayList<Target>targets=new ArrayList<>(n);for(int i=0;i<n;i++)targets.add(new Target(b.readVarInt(),b.readUUID(),b.readFloat()));return new EntropyVisualPacket(id,caster,center,born,sampled,age,kind,announce,ended,front,scars,targets);});
	/**
	 * A negative or oversized count throws before the ArrayList is sized, so a bad count cannot
	 * request a large allocation.
	 */
	private static int bounded(FriendlyByteBuf b,int max){int n=b.readVarInt();if(n<0||n>max)throw new IllegalArgumentException("Invalid entropy snapshot count");return n;}
	@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}
}
