/*
 * Holds the timing curves of the two entropy kinds, where kind 0 lasts 131 ticks and kind 1 lasts
 * 200, and checks a received EntropyVisualPacket against them.
 */
package com.selvonex.selvonex;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class EntropyShape {
	private EntropyShape(){}
	public static int lifetime(int kind){return kind==0?131:200;}
	public static float gesture(float age){return age<0?0:HellfireShape.smooth(age/4)*(1-HellfireShape.smooth((age-24)/8));}
	public static float opening(float age){return HellfireShape.smooth((age-12)/8);}
	/**
	 * Kind 0 fades over ticks 116 to 131 and kind 1 over 188 to 200, so the argument to smooth
	 * reaches 1 exactly at each lifetime.
	 */
	public static float fade(float age,int kind){return 1-HellfireShape.smooth((age-(kind==0?116:188))/(kind==0?15:12));}
	// Sanity checks a received snapshot: timing, kind-specific contents, ranges and duplicates.
	public static boolean valid(EntropyVisualPacket p,long now){
		// The sample time must fall between 16 ticks before now and 2 ticks after it, and must
		// match born plus age within 2 ticks. Announce is allowed only in the first 2 ticks of an
		// effect that has not ended.
		if(p.kind()<0||p.kind()>1||p.age()<0||p.age()>lifetime(p.kind())||!Double.isFinite(p.center().lengthSqr())||p.center().lengthSqr()>1.0E16||p.born()>p.sampled()||Math.abs(p.sampled()-p.born()-p.age())>2||p.sampled()>now+2||p.sampled()<now-16||p.announce()&&(p.age()>2||p.ended()))return false;
		if(p.ended()&&(!p.frontier().isEmpty()||!p.scars().isEmpty()||!p.targets().isEmpty()))return false;
		if(p.kind()==0&&!p.targets().isEmpty()||p.kind()==1&&(!p.frontier().isEmpty()||!p.scars().isEmpty()))return false;
		var positions=new HashSet<BlockPos>();
		// Tiles must be unique across both lists and lie within 26 blocks of the center
		// horizontally and 96 vertically.
		for(var list:List.of(p.frontier(),p.scars())) for(BlockPos pos:list){double dx=pos.getX()+.5-p.center().x,dz=pos.getZ()+.5-p.center().z;if(!positions.add(pos)||dx*dx+dz*dz>26*26||Math.abs(pos.getY()-p.center().y)>96)return false;}
		var ids=new HashSet<Integer>();var uuids=new HashSet<UUID>();
		for(var t:p.targets())if(t.entityId()<0||!ids.add(t.entityId())||!uuids.add(t.uuid())||!Float.isFinite(t.multiplier())||t.multiplier()<.25||t.multiplier()>4||t.uuid().equals(p.caster()))return false;
		return true;
	}
}
