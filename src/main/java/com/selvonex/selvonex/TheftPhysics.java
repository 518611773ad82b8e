/*
 * Applies borrowed-trait effects to blocks and entities. Active loans are turned into lookup maps
 * that record which keys lend (source) and which receive (target) each trait, and the movement,
 * tick, damage, mining and item-use hooks query those maps. On the server the maps are rebuilt
 * lazily, at most once per game tick unless invalidated. Keys are the dimension plus a block's
 * packed position or an entity's UUID. Client-side queries go to TheftClient instead. Several
 * hooks also change loan fields directly: tension, compressed and spent flags, and impact times.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.TheftClient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class TheftPhysics {
	/**
	 * Game time of the last rebuild; Long.MIN_VALUE makes the first lookup build the maps.
	 */
	private static volatile long indexed=Long.MIN_VALUE;
	/**
	 * Immutable snapshots replaced as a whole, so a reader sees either the old pair or the new
	 * one. indexed is written after both maps, so a reader that sees the current tick also sees
	 * its maps.
	 */
	private static volatile Map<String,EnumSet<TheftTrait>> sources=Map.of(),targets=Map.of();

	/**
	 * Key format must match the strings index builds from loan fields, or lookups silently miss.
	 */
	private static String block(Level l,BlockPos p){return TheftPlatform.dimension(l)+"/b/"+p.asLong();}
	private static String entity(Entity e){return TheftPlatform.dimension(e.level())+"/e/"+e.getUUID();}
	/**
	 * The first trait for a key creates an empty EnumSet, so several loans on one key accumulate
	 * their traits.
	 */
	private static void add(Map<String,EnumSet<TheftTrait>> m,String key,TheftTrait t){m.computeIfAbsent(key,ignored->EnumSet.noneOf(TheftTrait.class)).add(t);}

	private static void index(Level level){
		long time=level.getGameTime();
		// The unlocked check skips locking on every lookup after the first in a tick. The check
		// inside the lock stops a second thread from rebuilding the same tick.
		if(indexed==time)return;
		synchronized(TheftPhysics.class){
			if(indexed==time)return;
			Map<String,EnumSet<TheftTrait>> nextSources=new HashMap<>(),nextTargets=new HashMap<>();
			for(TheftLoan l:PropertyTheft.loans()){
				UUID displaced=l.displacedSource,recipient=l.recipient;
				BlockPos recipientBlock=l.recipientBlock;
				if(displaced!=null)add(nextSources,l.dimension+"/e/"+displaced,l.trait);
				// An entity that lends to itself is indexed only as a target, not as a source.
				if(l.source!=null&&!l.source.equals(recipient))add(nextSources,l.dimension+"/e/"+l.source,l.trait);
				// A retired source block, or one equal to the recipient block, is not indexed as a
				// source.
				if(!l.sourceRetired&&l.sourceBlock!=null&&!l.sourceBlock.equals(recipientBlock))add(nextSources,l.dimension+"/b/"+l.sourceBlock.asLong(),l.trait);
				if(recipient!=null)add(nextTargets,l.dimension+"/e/"+recipient,l.trait);
				if(recipientBlock!=null)add(nextTargets,l.dimension+"/b/"+recipientBlock.asLong(),l.trait);
			}
			sources=Map.copyOf(nextSources);
			targets=Map.copyOf(nextTargets);
			indexed=time;
		}
	}

	/**
	 * Resetting the stamp forces the next lookup to rebuild, even within the same game tick.
	 */
	public static void invalidate(){PropertyTheft.refreshLoans();indexed=Long.MIN_VALUE;TheftProperties.refreshLighting();}
	private static boolean has(Map<String,EnumSet<TheftTrait>> m,String key,TheftTrait t){EnumSet<TheftTrait> values=m.get(key);return values!=null&&values.contains(t);}
	/**
	 * The boolean passed to TheftClient selects the source side (true) or the target side (false).
	 */
	public static boolean source(Level l,BlockPos p,TheftTrait t){if(l.isClientSide())return TheftClient.blockTrait(p,t,true);index(l);return has(sources,block(l,p),t);} 
	public static boolean target(Level l,BlockPos p,TheftTrait t){if(l.isClientSide())return TheftClient.blockTrait(p,t,false);index(l);return has(targets,block(l,p),t);} 
	public static boolean source(Entity e,TheftTrait t){if(e.level().isClientSide())return TheftClient.entityTrait(e.getUUID(),t,true);index(e.level());return has(sources,entity(e),t);} 
	public static boolean target(Entity e,TheftTrait t){if(e.level().isClientSide())return TheftClient.entityTrait(e.getUUID(),t,false);index(e.level());return has(targets,entity(e),t);} 
	/**
	 * True when the entity itself holds the trait or the block under it (getOnPos) does.
	 */
	public static boolean surface(Entity e,TheftTrait t){return target(e,t)||target(e.level(),e.getOnPos(),t);} 

	/**
	 * verticalBefore is the vertical velocity before the move; the -.12 threshold ignores resting
	 * contact. For example, landing at -0.8 with bounce_strength 1.2 gives 0.96 upward, clamped
	 * between bounce_minimum and maximum_impulse.
	 */
	public static void afterMove(Entity e,double verticalBefore){
		if(e.isRemoved())return;
		boolean bounce=surface(e,TheftTrait.BOUNCE);
		if(bounce&&e.onGround()&&verticalBefore<-.12){
			e.resetFallDistance();e.setOnGround(false);
			TheftPlatform.impulse(e,new Vec3(e.getDeltaMovement().x,Math.min(PowerSettings.d("theft.traits.maximum_impulse"),Math.max(PowerSettings.d("theft.traits.bounce_minimum"),-verticalBefore*PowerSettings.d("theft.traits.bounce_strength"))),e.getDeltaMovement().z));
		}
		// A TENSION loan releases its stored energy once, then is marked spent; discardSpent below
		// removes it.
		if(!e.level().isClientSide()&&e.onGround())for(TheftLoan l:PropertyTheft.loans())if(l.dimension.equals(TheftPlatform.dimension(e.level()))&&l.trait==TheftTrait.TENSION&&!l.spent&&l.recipientBlock!=null&&l.recipientBlock.equals(e.getOnPos())){TheftPlatform.impulse(e,e.getDeltaMovement().add(l.energy));l.spent=true;}
		// Each call made while sneaking adds spring_charge_rate to tension, capped at 1. The first
		// call after sneaking stops launches the entity with 0.45 + tension*tension_launch and
		// clears the charge. At rate 0.05, ten sneaking calls give tension 0.5.
		if(!e.level().isClientSide()&&e.onGround())for(TheftLoan l:PropertyTheft.loans())if(l.dimension.equals(TheftPlatform.dimension(e.level()))&&l.trait==TheftTrait.ELASTIC&&l.recipientBlock!=null&&l.recipientBlock.equals(e.getOnPos()))if(e.isShiftKeyDown()){l.tension=Math.min(1,l.tension+PowerSettings.d("theft.traits.spring_charge_rate"));l.compressed=true;}else if(l.compressed){TheftPlatform.impulse(e,e.getDeltaMovement().add(0,.45+l.tension*PowerSettings.d("theft.traits.tension_launch"),0));e.setOnGround(false);l.tension=0;l.compressed=false;}
		if(!e.level().isClientSide())PropertyTheft.discardSpent();
		if(surface(e,TheftTrait.STICK)&&e.onGround()){Vec3 v=e.getDeltaMovement();e.setDeltaMovement(v.x*PowerSettings.d("theft.traits.sticky_drag"),v.y,v.z*PowerSettings.d("theft.traits.sticky_drag"));}
	}

	/**
	 * The block's friction is read before any trait check, because the slip factors divide by it.
	 */
	public static void travel(LivingEntity e){
		if(!e.onGround())return;BlockPos position=e.getOnPos();Block block=e.level().getBlockState(position).getBlock();float base=block.getFriction();double factor=1;
		// GRIP damps horizontal speed and returns early, so the slip rules below never stack with
		// it.
		if(surface(e,TheftTrait.GRIP)){Vec3 v=e.getDeltaMovement();e.setDeltaMovement(v.x*.55,v.y,v.z*.55);return;}
		// The factor replaces the block's friction with a target value. Lending SLIP from ice
		// (0.98) gives .6/.98 ≈ 0.61, restoring ordinary ground friction. The .05 floor keeps the
		// divisor from getting tiny.
		if(surface(e,TheftTrait.SLIP)||source(e.level(),position,TheftTrait.GRIP)||source(e,TheftTrait.GRIP)){factor=PowerSettings.d("theft.traits.slip_friction")/Math.max(.05,base);}else if(source(e.level(),position,TheftTrait.SLIP)){factor=.6/Math.max(.05,base);}
		// Unchanged factors are skipped to avoid a needless motion update.
		if(Math.abs(factor-1)>1e-8){Vec3 v=e.getDeltaMovement();e.setDeltaMovement(v.x*factor,v.y,v.z*factor);}
	}

	public static void tick(Entity e){
		if(e.isRemoved()||e.isSpectator())return;
		TheftProperties.observe(e);
		// An entity that lent its WEIGHT keeps only a fraction of its downward speed each tick.
		if(source(e,TheftTrait.WEIGHT)&&e.getDeltaMovement().y<0)e.setDeltaMovement(e.getDeltaMovement().multiply(1,PowerSettings.d("theft.traits.weightless_fall_retention"),1));
		// Received WEIGHT drags horizontal motion and adds extra gravity only while airborne.
		if(surface(e,TheftTrait.WEIGHT)){Vec3 v=e.getDeltaMovement();e.setDeltaMovement(v.x*PowerSettings.d("theft.traits.weight_drag"),v.y-(e.onGround()?0:PowerSettings.d("theft.traits.weight_gravity")),v.z*PowerSettings.d("theft.traits.weight_drag"));}
		if(surface(e,TheftTrait.BOUNCE)&&e.getDeltaMovement().y<0)e.resetFallDistance();
		// Loan-driven forces below run on the server only.
		if(e.level().isClientSide())return;
		for(TheftLoan l:PropertyTheft.loans())if(l.dimension.equals(TheftPlatform.dimension(e.level()))&&l.recipient!=null&&e.getUUID().equals(l.recipient)){
			if(l.trait==TheftTrait.WEIGHT)heavyContact(e,l);
			// Pulls the recipient toward its anchor, ignored within 0.2 blocks (squared .04), with
			// the force capped by limit.
			if(l.trait==TheftTrait.ELASTIC){Vec3 stretch=l.anchor.subtract(e.position());if(stretch.lengthSqr()>.04)TheftPlatform.impulse(e,e.getDeltaMovement().add(PropertyTheft.limit(stretch.scale(PowerSettings.d("theft.traits.spring_strength")),PowerSettings.d("theft.traits.spring_max_force"))));}
			// Each nearby allowed entity gets the same blended velocity as the recipient, so stuck
			// entities move together.
			if(l.trait==TheftTrait.STICK){Entity caster=PropertyTheft.borrower(l);if(caster instanceof ServerPlayer owner)for(Entity other:e.level().getEntities(e,e.getBoundingBox().inflate(PowerSettings.d("theft.traits.sticky_bind_radius")),x->x.isAlive()&&!x.isSpectator()&&PropertyTheft.allowedTarget(owner,x))){Vec3 mean=e.getDeltaMovement().add(other.getDeltaMovement()).scale(PowerSettings.d("theft.traits.sticky_velocity_blend"));TheftPlatform.impulse(other,mean);TheftPlatform.impulse(e,mean);}}
		}
	}

	/**
	 * Casts one tick's velocity from the box centre. It damages allowed living entities reached
	 * before the first solid block.
	 */
	public static void heavyContact(Entity moving,TheftLoan loan){
		ServerLevel world=PropertyTheft.level(loan.dimension);Entity owner=PropertyTheft.borrower(loan);
		if(world==null||!(owner instanceof ServerPlayer caster))return;Vec3 velocity=moving.getDeltaMovement();
		if(velocity.length()<PowerSettings.d("theft.traits.impact_min_speed"))return;
		long now=world.getGameTime();
		Vec3 start=moving.getBoundingBox().getCenter(),end=start.add(velocity);
		BlockHitResult wall=world.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,moving));
		double wallDistance=start.distanceToSqr(wall.getLocation());
		for(LivingEntity victim:world.getEntitiesOfClass(LivingEntity.class,moving.getBoundingBox().expandTowards(velocity).inflate(.15),e->e!=moving&&e!=caster&&PropertyTheft.allowedTarget(caster,e))){
			// Inflating the victim by half the mover's width approximates sweeping the mover's box
			// with a point ray.
			Optional<Vec3> point=victim.getBoundingBox().inflate(moving.getBbWidth()*.5).clip(start,end);
			// The .01 tolerance keeps a victim touching the wall hittable. A per-victim cooldown
			// blocks repeat hits.
			if(point.isEmpty()||start.distanceToSqr(point.get())>wallDistance+.01||now-loan.impacts.getOrDefault(victim.getUUID(),-100L)<PowerSettings.i("theft.traits.impact_cooldown_ticks"))continue;
			// Damage is speed times weight_impact_scale, capped. For example, speed 1.5 at scale 4
			// deals 6.
			float damage=(float)Math.min(PowerSettings.d("theft.traits.weight_impact_max_damage"),velocity.length()*PowerSettings.d("theft.traits.weight_impact_scale"));
			// The hit time is recorded only if the hurt succeeded, so blocked hits do not start
			// the cooldown.
			if(victim.hurtServer(world,caster.damageSources().playerAttack(caster),damage))loan.impacts.put(victim.getUUID(),now);
		}
		// Entries older than 200 ticks are pruned once the map passes 32 victims.
		if(loan.impacts.size()>32)loan.impacts.entrySet().removeIf(e->now-e.getValue()>200);
	}

	public static float damage(LivingEntity victim,DamageSource source,float amount){
		// BRITTLE amplifies only entity-caused, fall or projectile damage. The result still passes
		// through TheftProperties.damage.
		if((source.getEntity()!=null||source.is(DamageTypeTags.IS_FALL)||source.is(DamageTypeTags.IS_PROJECTILE))&&target(victim,TheftTrait.BRITTLE))amount*=PowerSettings.f("theft.traits.brittle_damage_multiplier");
		return TheftProperties.damage(victim,source,amount);
	}
	public static float mining(Player p,BlockGetter getter,BlockPos pos,float original){
		if(getter instanceof Level level){
			// Target and source effects multiply, so a block both lending and receiving HARDNESS
			// ends at 0.8 times. The brittle pair cancels out.
			if(target(level,pos,TheftTrait.HARDNESS))original*=.1F;
			if(source(level,pos,TheftTrait.HARDNESS))original*=8F;
			if(target(level,pos,TheftTrait.BRITTLE))original*=PowerSettings.f("theft.traits.brittle_mining_multiplier");
			if(source(level,pos,TheftTrait.BRITTLE))original/=PowerSettings.f("theft.traits.brittle_mining_multiplier");
			return original;
		}
		// Getters that are not a Level have no dimension to key on, so the value passes through.
		return original;
	}
	/**
	 * True when the block underfoot or the entity has lent BOUNCE or ELASTIC.
	 */
	public static boolean suppressSlime(Entity e){return source(e.level(),e.getOnPos(),TheftTrait.BOUNCE)||source(e.level(),e.getOnPos(),TheftTrait.ELASTIC)||source(e,TheftTrait.BOUNCE)||source(e,TheftTrait.ELASTIC);}  
	public static boolean suppressHoney(Level level,BlockPos pos){return source(level,pos,TheftTrait.STICK);} 

	public static boolean preventUse(LivingEntity e,ItemStack item){
		if(source(e,TheftTrait.ELASTIC)&&(item.getItem()instanceof BowItem||item.getItem()instanceof CrossbowItem))return true;
		if(source(e,TheftTrait.WATERPROOF)&&BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().equals("honeycomb"))return true;
		if(source(e,TheftTrait.IGNITION)&&(item.getItem()instanceof FlintAndSteelItem||BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().equals("fire_charge")))return true;
		if(source(e,TheftTrait.LIQUID)&&(item.getItem()instanceof BucketItem||item.getItem()instanceof PotionItem))return true;
		// Without a virtual item, nothing past the trait rules blocks use. With one, only bows,
		// crossbows and shields stay usable.
		if(PropertyTheft.virtualItem(e)==null)return false;
		return !(item.getItem()instanceof BowItem)&&!(item.getItem()instanceof CrossbowItem)&&!(item.getItem()instanceof ShieldItem);
	}
}
