/*
 * Turns server-side entropy effects into EntropyVisualPacket snapshots and sends them to players.
 * decay samples mud tiles from the frontier and infected sets and sends them as kind 0. gravity
 * sends kind 1 with the nearest entities that accepted picks out. Both send to each player within
 * 128 blocks of the center (16384 is 128 squared) and to the owner wherever they are. An ended
 * call sends empty lists.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EntropyPresentation {
	private static final Identifier GRAVITY = Identifier.fromNamespaceAndPath("selvonex","reality_random_gravity");
	private EntropyPresentation() {}
	// Mud tiles sorted by angle around the center, evenly sampled down to at most MAX_TILES entries.
	private static List<BlockPos> tiles(ServerLevel level,Collection<BlockPos>all,Vec3 center,Set<BlockPos>exclude){
		// When nothing passes the filter, size is 0 and the loop never runs, so it never divides
		// by zero. Ties in angle fall back to asLong, which keeps the order stable. For 96 sorted
		// tiles, size is 48 and index i*96/48 picks every second tile, while 30 tiles are all
		// kept.
		List<BlockPos>sorted=all.stream().filter(p->!exclude.contains(p)&&level.getBlockState(p).is(Blocks.MUD)).distinct().sorted(Comparator.comparingDouble((BlockPos p)->Math.atan2(p.getZ()+.5-center.z,p.getX()+.5-center.x)).thenComparingLong(BlockPos::asLong)).toList();int size=Math.min(EntropyVisualPacket.MAX_TILES,sorted.size());ArrayList<BlockPos>result=new ArrayList<>(size);for(int i=0;i<size;i++)result.add(sorted.get(i*sorted.size()/size).immutable());return result;
	}
	public static void decay(ServerLevel level,UUID id,UUID owner,BlockPos center,long born,int age,Collection<BlockPos>front,Collection<BlockPos>infected,boolean announce,boolean ended){
		// Scars exclude the sampled frontier, so a tile appears in at most one list, as
		// EntropyShape.valid requires. Both lists stay empty once ended.
		Vec3 origin=Vec3.atBottomCenterOf(center);List<BlockPos>f=ended?List.of():tiles(level,front,origin,Set.of());List<BlockPos>s=ended?List.of():tiles(level,infected,origin,new HashSet<>(f));
		for(ServerPlayer observer:level.players())if(observer.position().distanceToSqr(origin)<16384||observer.getUUID().equals(owner))PacketDistributor.sendToPlayer(observer,new EntropyVisualPacket(id,owner,origin,born,level.getGameTime(),age,0,announce,ended,f,s,List.of()));
	}
	/**
	 * The modifier amount must equal the assigned multiplier minus one. An assignment of 1.5 is
	 * accepted only while the GRAVITY modifier reads 0.5 within 1.0E-6. The owner and dead
	 * entities are excluded, and the box reaches 30 blocks each way.
	 */
	public static List<LivingEntity>accepted(ServerLevel level,UUID owner,Vec3 center,Map<UUID,Double>assignments){return level.getEntitiesOfClass(LivingEntity.class,new AABB(center.subtract(30,30,30),center.add(30,30,30)),e->{if(!e.isAlive()||e.getUUID().equals(owner))return false;Double value=assignments.get(e.getUUID());AttributeInstance gravity=e.getAttribute(Attributes.GRAVITY);AttributeModifier modifier=gravity==null?null:gravity.getModifier(GRAVITY);return value!=null&&modifier!=null&&Math.abs(modifier.amount()-(value-1))<1.0E-6;});}
	public static void gravity(ServerLevel level,UUID id,UUID owner,Vec3 center,long born,int age,Map<UUID,Double>assignments,boolean announce,boolean ended){
		List<LivingEntity>accepted=ended?List.of():accepted(level,owner,center,assignments);
		// Each observer gets its own list of entities within 128 blocks of that observer, nearest
		// first, capped at MAX_TARGETS. The map lookup cannot return null, because accepted
		// required an assignment.
		for(ServerPlayer observer:level.players())if(observer.position().distanceToSqr(center)<16384||observer.getUUID().equals(owner)){var targets=accepted.stream().filter(e->e.distanceToSqr(observer)<16384).sorted(Comparator.comparingDouble(e->e.distanceToSqr(observer))).limit(EntropyVisualPacket.MAX_TARGETS).map(e->new EntropyVisualPacket.Target(e.getId(),e.getUUID(),assignments.get(e.getUUID()).floatValue())).toList();PacketDistributor.sendToPlayer(observer,new EntropyVisualPacket(id,owner,center,born,level.getGameTime(),age,1,announce,ended,List.of(),List.of(),targets));}
	}
}
