/*
 * Server-side bookkeeping that turns ability use into audio packets for nearby players. started()
 * queues a one-shot start cue in PENDING and, for looping abilities, registers a Track in ACTIVE.
 * tick() then flushes every pending cue once and refreshes each loop, sending a stop packet and
 * dropping the track once the caster or ability is no longer valid. sound() and cue() emit direct
 * one-shot sounds, throttled per 4-block cell through RECENT. The three static maps are shared by
 * all methods, and logout() and clear() purge them.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PowerAudio {
 private PowerAudio() {}

 /**
  * Identifies one caster's ability in one dimension; an equal key replaces the earlier entry in
  * PENDING or ACTIVE, so restarting an ability overwrites its previous state.
  */
 private record Key(UUID caster, String ability, ResourceKey<Level> dimension){}

 /**
  * Per-loop state: born phases the 5-tick updates, last is the origin reused for the stop packet,
  * and actor with sampled give the caster position and time used to measure velocity.
  */
 private static final class Track {
  final ResourceKey<Level> dimension;
  final long born;
  boolean active;
  boolean audible;
  Vec3 last;
  Vec3 actor;
  long sampled;
  Track(ServerPlayer player){
   dimension = player.level().dimension();
   born = player.level().getGameTime();
   last = player.position();
   actor = last;
   sampled = born;
  }
 }

 /**
  * Origin captured at start, one block above the caster's feet.
  */
 private record Pending(ResourceKey<Level> dimension, Vec3 origin){}
 private static final Map<Key,Pending> PENDING=new LinkedHashMap<>();
 /**
  * Throttle bucket; coordinates are the origin divided by 4 and floored, so x=-1.5 gives -1 and
  * x=5 gives 1.
  */
 private record Cell(ResourceKey<Level> dimension,String ability,int phase,int x,int y,int z){}
 private static final Map<Key,Track> ACTIVE=new LinkedHashMap<>();
 private static final Map<Cell,Long> RECENT=new LinkedHashMap<>();

 /**
  * theft.maintain records nothing, and frostfire.jet gets no start cue but can still get a loop.
  */
 public static void started(ServerPlayer player,String ability){
  if(ability.equals("theft.maintain"))return;
  if(!ability.equals("frostfire.jet"))PENDING.put(new Key(player.getUUID(),ability,player.level().dimension()),new Pending(player.level().dimension(),player.position().add(0,1,0)));
  if(PowerSoundscape.loops(ability))ACTIVE.put(new Key(player.getUUID(),ability,player.level().dimension()),new Track(player));
 }

 /**
  * A NaN or infinite coordinate makes the sum non-finite, rejecting the cue; pitch is clamped to
  * 0.5..2, so 3 becomes 2.
  */
 public static void sound(String ability,int phase,ServerLevel level,double x,double y,double z,float volume,float pitch){float gain=PowerSoundscape.authoredVolume(volume);if(gain<=0f||!Float.isFinite(pitch)||!Double.isFinite(x+y+z))return;cue(level,ability,phase,new Vec3(x,y,z),gain,Math.max(.5f,Math.min(2f,pitch)));}
 private static void cue(ServerLevel level,String ability,int phase,Vec3 origin,float volume,float pitch){if(!PowerSoundscape.enabled(ability))return;
  // throttle repeated cues of the same ability and phase within a 4-block cell
  if(!PowerSoundscape.isCannonLaunch(ability,phase)){long now=level.getGameTime();var cell=new Cell(level.dimension(),ability,phase,(int)Math.floor(origin.x/4),(int)Math.floor(origin.y/4),(int)Math.floor(origin.z/4));Long last=RECENT.get(cell);if(last!=null&&now-last<(phase==2?2:4))return;RECENT.put(cell,now);
   // Past 1024 cells, entries older than 20 ticks go first, then the earliest-inserted keys until
   // the size fits.
   if(RECENT.size()>1024){RECENT.entrySet().removeIf(e->now-e.getValue()>20);while(RECENT.size()>1024)RECENT.remove(RECENT.keySet().iterator().next());}}
  TheftProperties.recordSound(level,origin,"selvonex:"+PowerSoundscape.eventId(ability,phase),volume,pitch);
  // Cues go out as mode 0; a repeat in the same cell within 2 ticks for phase 2, or 4 ticks
  // otherwise, was already dropped above.
  send(level,new PowerAudioPacket(new UUID(0,0),ability,origin,0,phase,volume,pitch));}
 /**
  * Squared distances avoid a square root; mode 2 stop packets skip the range check and reach every
  * player in the level.
  */
 private static void send(ServerLevel level,PowerAudioPacket packet){double r=PowerSettings.d("global.audio.audible_range");for(ServerPlayer viewer:level.players())if(packet.mode()==2||viewer.position().distanceToSqr(packet.origin())<=r*r){PacketDistributor.sendToPlayer(viewer,packet);}}

 public static void tick(MinecraftServer server){
  // Iterates a copy because each entry is removed after one attempt, so a start cue fires at most
  // once.
  for(var entry:List.copyOf(PENDING.entrySet())){
   ServerPlayer player=server.getPlayerList().getPlayer(entry.getKey().caster());
   var key=entry.getKey();
   Pending pending=entry.getValue();
   if(player!=null&&player.isAlive()&&player.level().dimension().equals(pending.dimension())&&PowerActivity.owns(player,key.ability())&&PowerSettings.b(key.ability()+".enabled"))cue(player.level(),key.ability(),0,pending.origin(),.75f,1f);
   PENDING.remove(key);
  }
  Iterator<Map.Entry<Key,Track>> it=ACTIVE.entrySet().iterator();
  while(it.hasNext()){
   var entry=it.next();
   var key=entry.getKey();
   var state=entry.getValue();
   ServerPlayer player=server.getPlayerList().getPlayer(key.caster());
   ServerLevel original=server.getLevel(state.dimension);
   // A missing level gives Long.MAX_VALUE, failing the grace check so the track ends without a
   // stop packet.
   long now=original==null?Long.MAX_VALUE:original.getGameTime();
   // Anchored abilities stay valid after the caster leaves the track's dimension.
   boolean valid=player!=null&&player.isAlive()&&(PowerSoundscape.anchored(key.ability())||player.level().dimension().equals(state.dimension))&&PowerActivity.owns(player,key.ability())&&PowerSettings.b(key.ability()+".enabled");
   // Anchored origins are resolved in the track's own level; a null result makes the loop
   // inactive.
   Vec3 anchored=valid&&original!=null&&PowerSoundscape.anchored(key.ability())?origin(player,key.ability(),original):null;
   boolean active=valid&&PowerActivity.active(player,key.ability())&&(!PowerSoundscape.anchored(key.ability())||anchored!=null);
   if(!active){
    // give a freshly started loop one tick to become active
    if(valid&&(!state.active)&&now-state.born<=1)continue;
    // The stop packet uses mode 2, volume 0 and the last emitted origin.
    if(original!=null){Vec3 end=state.last;send(original,new PowerAudioPacket(key.caster(),key.ability(),end,2,4,0,1));}
    it.remove();
    continue;
   }
   state.active=true;
   boolean wheels=key.ability().equals("assembly.wheels");
   float speed=wheels?AssemblyRuntime.wheelAudioSpeed(player):0;
   // A disabled soundscape or stationary wheels sends one stop if the loop was audible, but keeps
   // the track alive.
   if(!PowerSoundscape.enabled(key.ability())||(wheels&&speed==0)){if(state.audible&&original!=null)send(original,new PowerAudioPacket(key.caster(),key.ability(),state.last,2,4,0,1));state.audible=false;continue;}
   // Updates run every 5 ticks counted from born, e.g. born 100 updates at 100, 105, 110.
   if((now-state.born)%5!=0)continue;
   Vec3 origin=anchored!=null?anchored:origin(player,key.ability());
   if(origin==null)continue;
   state.last=origin;
   // Blocks per tick since the last sample; max(1, …) prevents division by zero.
   double velocity=player.position().distanceTo(state.actor)/Math.max(1,now-state.sampled);
   state.actor=player.position();
   state.sampled=now;
   // Flight and swing scale with velocity, e.g. 1.5 blocks/tick gives 0.6, so pitch 0.992 and
   // volume 0.46; others use 0.65.
   float intensity=(key.ability().equals("frostfire.flight")||key.ability().equals("space.flight")||key.ability().equals("spider.swing"))?Math.min(1,(float)velocity*.4f):.65f;
   float pitch=.92f+intensity*.12f;
   float volume=.25f+.35f*intensity;
   // Wheels use speed directly, e.g. 0.5 gives volume 0.305 and pitch 1.04.
   if(wheels){volume=.12f+.37f*speed;pitch=.74f+.6f*speed;}
   else if(key.ability().equals("assembly.flight")){float acoustic=Math.min(1,(float)velocity*1.3f);volume=.33f+.2f*acoustic;pitch=.91f+.22f*acoustic;}
   else if(key.ability().equals("frostfire.cataclysm"))pitch=FrostfireAbilityHandler.audioChargePitch(player.getUUID());
   state.audible=true;
   // time.freeze can yield several origins, and each viewer hears the nearest one, falling back to
   // origin if the list is empty.
   var origins=key.ability().equals("time.freeze")?TimeAbilityHandler.audioOrigins(player,original):List.of(origin);
   double r=PowerSettings.d("global.audio.audible_range");
   for(ServerPlayer viewer:original.players()){Vec3 point=origins.stream().min(Comparator.comparingDouble(candidate->candidate.distanceToSqr(viewer.position()))).orElse(origin);if(point.distanceToSqr(viewer.position())<=r*r)PacketDistributor.sendToPlayer(viewer,new PowerAudioPacket(key.caster(),key.ability(),point,1,4,volume,pitch));}
  }
 }

 /**
  * Resolves the level through TheftPlatform before dispatching.
  */
 static Vec3 origin(ServerPlayer player,String ability){return origin(player,ability,TheftPlatform.level(player));}
 /**
  * Dispatches on the ability's power; unmatched powers use one block above the caster's feet.
  */
 static Vec3 origin(ServerPlayer player,String ability,ServerLevel context){return switch(PowerSoundscape.power(ability)){
  case "time" -> TimeAbilityHandler.audioOrigin(player,ability,context);
  case "earth" -> EarthAbilityHandler.audioOrigin(player,ability,context);
  case "reality" -> RealityAbilityHandler.audioOrigin(player,ability,context);
  case "frostfire" -> FrostfireAbilityHandler.audioOrigin(player,ability,context);
  case "theft" -> {
   TheftTrait trait=ability.equals("theft.moon")?TheftTrait.MOON:TheftTrait.SUN;
   // Uses the caster's first loan of the trait; sound follows the recipient entity, then the
   // recipient block's center, then the caster.
   TheftLoan loan=PropertyTheft.loans().stream().filter(candidate->candidate.borrower.equals(player.getUUID())&&candidate.trait==trait).findFirst().orElse(null);
   if(loan==null)yield player.position().add(0,1,0);
   Entity target=PropertyTheft.entity(loan.dimension,loan.recipient);
   yield target!=null?target.position().add(0,1,0):loan.recipientBlock!=null?Vec3.atCenterOf(loan.recipientBlock):player.position().add(0,1,0);
  }
  default -> player.position().add(0,1,0);
 };}

 /**
  * Sends each removed loop's stop packet to the track's own dimension.
  */
 public static void logout(ServerPlayer player){PENDING.keySet().removeIf(key->key.caster().equals(player.getUUID()));for(var key:List.copyOf(ACTIVE.keySet()))if(key.caster().equals(player.getUUID())){var state=ACTIVE.remove(key);var level=player.level().getServer().getLevel(state.dimension);if(level!=null)send(level,new PowerAudioPacket(key.caster(),key.ability(),state.last,2,4,0,1));}}
 public static void clear(){ACTIVE.clear();PENDING.clear();RECENT.clear();}
 /**
  * Counts a caster's loops across all abilities and dimensions.
  */
 static int activeCount(UUID caster){return(int)ACTIVE.keySet().stream().filter(key->key.caster().equals(caster)).count();}
}
