/*
 * Runs player-declared zone laws on the server. Each player keeps a three-slot loadout stored as
 * JSON, and casting a slot creates a spherical Cast, with at most two per player and 64
 * server-wide. Game hooks call the static query methods (movement, damage, block change, item use,
 * ability, projectile and teleport checks). These find the casts whose law id, sphere and target
 * filter match an entity, then veto, clamp or redirect the action. tick drives expiry, per-entity
 * enforcement, deferred damage and periodic pruning of the static UUID-keyed maps that hold all
 * shared state, and finish undoes a cast's side effects when it ends.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * MAX_ACTIVE caps a player's simultaneous casts; cast compares it with the number of non-null
 * entries in that player's three-slot array.
 */
public final class JudgeRuntime { private JudgeRuntime(){} public static final int MAX_ACTIVE=2;
 /**
  * Slots are indexed 0 to 2 and start as defaults for law ids 11, 3 and 53. revision is a
  * compare-and-set counter: save requires it to match the caller's copy before incrementing it.
  */
 public static final class Loadout { public int revision; public final JudgeRule[] slots={JudgeRule.defaults(11),JudgeRule.defaults(3),JudgeRule.defaults(53)};
  /**
   * Serializes as revision plus a slots array in slot order, the exact shape loadout parses back,
   * which must hold three entries.
   */
  public JsonObject json(){JsonObject j=new JsonObject();j.addProperty("revision",revision);JsonArray a=new JsonArray();for(JudgeRule r:slots)a.add(r.json());j.add("slots",a);return j;}
 }
 /**
  * One live law instance. Times are game ticks: ends is born plus the rule's seconds times 20, so
  * a 30-second rule ends 600 ticks after declaration. The random id links Debt records back to
  * this cast.
  */
 public static final class Cast { public final UUID id=UUID.randomUUID(),owner; public final int slot; public final JudgeRule rule; public final ServerLevel world; public final Vec3 center,origin; public final float yaw; public final long born,ends;
  /**
   * Per-entity bookkeeping keyed by UUID. starts anchors law 97 and last is the previous tick's
   * position used to detect boundary crossings. velocities holds law 8's steered velocity, food
   * holds law 48's food and saturation floor, lastAction and lastAbility hold the latest committed
   * ability, and lastReward holds law 43's cooldown. temporary maps placed positions to their
   * before and after states, and admitted holds the entities present at declaration.
   */
  final Map<UUID,Vec3> starts=new HashMap<>(),last=new HashMap<>(),velocities=new HashMap<>(); final Map<UUID,float[]> food=new HashMap<>(); final Map<UUID,Long> lastAction=new HashMap<>(),lastReward=new HashMap<>(); final Map<UUID,String> lastAbility=new HashMap<>(); final Map<BlockPos,BlockState[]> temporary=new LinkedHashMap<>(); final Set<UUID> admitted=new HashSet<>();
  /**
   * Snapshots every living entity already inside the sphere: each is admitted (exempt from law
   * 92's entry ban) and gets start and last positions, and players also get a food snapshot. box()
   * is only a coarse cuboid query, and inside() trims it to the sphere.
   */
  Cast(ServerPlayer p,int slot,JudgeRule r,Vec3 center){owner=p.getUUID();this.slot=slot;rule=r;world=TheftPlatform.level(p);this.center=center;origin=p.position();yaw=p.getYRot();born=world.getGameTime();ends=world.getGameTime()+r.seconds()*20L;for(LivingEntity e:world.getEntitiesOfClass(LivingEntity.class,box())) if(inside(e.position())){admitted.add(e.getUUID());starts.put(e.getUUID(),e.position());last.put(e.getUUID(),e.position());if(e instanceof ServerPlayer sp)food.put(e.getUUID(),new float[]{sp.getFoodData().getFoodLevel(),sp.getFoodData().getSaturationLevel()});}}
  /**
   * inside compares squared distances, so radius 4 accepts points up to 16 squared units away.
   * intersects projects the center onto segment a to b, clamps the parameter to [0,1] and tests
   * that closest point; a near-zero segment tests a itself. Example: a=(-10,0,0), b=(10,0,0) and
   * center at the origin give f=0.5, closest point (0,0,0), which is inside.
   */
  public AABB box(){return new AABB(center,center).inflate(rule.radius());} public boolean inside(Vec3 v){return v.distanceToSqr(center)<=rule.radius()*rule.radius();} public boolean intersects(Vec3 a,Vec3 b){Vec3 d=b.subtract(a);double f=d.lengthSqr()<1.0e-10?0:Math.max(0,Math.min(1,center.subtract(a).dot(d)/d.lengthSqr()));return inside(a.add(d.scale(f)));}
 }
 /**
  * Damage withheld by law 28 that is due at tick due. cast holds the Cast id, so finish can settle
  * an ending cast's debts early.
  */
 private record Debt(UUID cast,LivingEntity victim,DamageSource source,float amount,long due){}
 /**
  * observedMove records server-side displacement requests, letting moving catch motion that never
  * shows in delta movement. moving is true when horizontal speed squared exceeds 0.0025 (0.05
  * blocks per tick). On the server it is also true when a move recorded in the same level, at most
  * two ticks old, passed that threshold; on the client only the velocity test counts.
  */
 private record Motion(Level world,long tick,Vec3 delta){} private static final Map<UUID,Motion> MOTION=new HashMap<>(); public static void observedMove(Entity e,Vec3 to){if(!e.level().isClientSide()) MOTION.put(e.getUUID(),new Motion(e.level(),e.level().getGameTime(),to.subtract(e.position())));} public static boolean moving(Entity e){if(e.getDeltaMovement().horizontalDistanceSqr()>0.0025)return true;if(e.level().isClientSide())return false;Motion m=MOTION.get(e.getUUID());return m!=null&&m.world==e.level()&&e.level().getGameTime()-m.tick<=2&&m.delta.horizontalDistanceSqr()>0.0025;}
 /**
  * ACTIVE maps each owner to a three-slot Cast array in insertion order, and DEBTS is the pending
  * law 28 queue. The projectile maps track start points, held velocities, prior no-gravity flags,
  * the last processed tick and one-shot reflect and bounce marks. SETTLING and RESTORING are
  * per-thread flags that let follow-up hits and block restorations pass through damage and
  * blockChange untouched. DAMAGE_ABILITY names the ability whose hit is being processed and is
  * empty otherwise.
  */
 private static final Map<UUID,Cast[]> ACTIVE=new LinkedHashMap<>(); private static final List<Debt> DEBTS=new ArrayList<>(); private static final Map<UUID,Vec3> PROJECTILE_START=new HashMap<>(),HELD=new HashMap<>(); private static final Map<UUID,Boolean> GRAVITY_BEFORE_HOLD=new HashMap<>(); private static final Map<UUID,Long> PROJECTILE_TICK=new HashMap<>(); private static final Set<UUID> REFLECTED=new HashSet<>(),BOUNCED=new HashSet<>(); private static final ThreadLocal<Boolean> SETTLING=ThreadLocal.withInitial(()->false),RESTORING=ThreadLocal.withInitial(()->false); private static final ThreadLocal<JudgeRule> BORROWED=new ThreadLocal<>(); private static final ThreadLocal<String> DAMAGE_ABILITY=ThreadLocal.withInitial(()->"");
 /**
  * Blank storage yields defaults at revision 0. A parse error, a slot count other than three or a
  * bad rule throws here and is caught. The result can then be partly parsed: revision and any
  * slots before the failing one are already replaced. Stored data is not rewritten.
  */
 public static Loadout loadout(ServerPlayer p){Loadout l=new Loadout();String raw=JudgePlatform.loadout(p);if(raw.isBlank())return l;try{JsonObject j=JsonParser.parseString(raw).getAsJsonObject();l.revision=Math.max(0,j.get("revision").getAsInt());JsonArray s=j.getAsJsonArray("slots");if(s.size()!=3)throw new IllegalArgumentException();for(int i=0;i<3;i++)l.slots[i]=JudgeRule.parse(s.get(i).getAsJsonObject());}catch(RuntimeException e){ExampleMod.LOGGER.warn("Invalid Judge loadout for {}; defaults shown without overwriting stored data",p.getUUID());}return l;}
 /**
  * Compare-and-set on revision: a caller that loaded revision 4 must pass expected 4, and the
  * write stores 5, so a second editor still holding 4 is rejected. The material must be a
  * registered block id. The slot letter comes from ZXC, so slot 0 reports Z. ACTIVE is untouched,
  * so a running cast keeps its old rule object.
  */
 public static void save(ServerPlayer p,int slot,int expected,JudgeRule r){if(!JudgePlatform.owns(p)||slot<0||slot>2)throw new IllegalArgumentException("Judge ownership and a valid slot are required.");Loadout l=loadout(p);if(l.revision!=expected)throw new IllegalArgumentException("The loadout changed. Reopen the builder before saving.");if(!BuiltInRegistries.BLOCK.containsKey(Identifier.parse(r.material())))throw new IllegalArgumentException("Unknown block ID.");l.slots[slot]=r;l.revision++;JudgePlatform.loadout(p,l.json().toString());TheftPlatform.savePlayer(p);JudgeNetwork.send(p,false,"Saved to "+"ZXC".charAt(slot)+". Its active cast, if any, is unchanged.");}
 /**
  * active checks the index before reading the array, so out-of-range slots return false instead of
  * throwing. casts flattens every player's array into the list of live casts that each query below
  * scans; own does the same for one player.
  */
 public static boolean active(ServerPlayer p,int slot){Cast[] a=ACTIVE.get(p.getUUID());return slot>=0&&slot<3&&a!=null&&a[slot]!=null;} public static List<Cast> casts(){return ACTIVE.values().stream().flatMap(Arrays::stream).filter(Objects::nonNull).toList();} public static List<Cast> own(ServerPlayer p){Cast[] a=ACTIVE.get(p.getUUID());return a==null?List.of():Arrays.stream(a).filter(Objects::nonNull).toList();}
 /**
  * Casts with a caller-supplied rule for a player who has borrowed the slot's key. The rule
  * travels through the BORROWED thread-local, which cast reads both for its ownership check and to
  * choose the rule. finally clears it even if cast throws.
  */
 public static boolean borrowed(ServerPlayer p,int slot,JudgeRule r){if(!PropertyTheft.borrowed(p,"judge.slot"+(slot+1)))return false;BORROWED.set(r);try{return cast(p,slot);}finally{BORROWED.remove();}}
 /**
  * Silent checks come first: ownership or a borrowed rule, a valid slot, and a caster who is
  * alive, not spectating and not frozen. The messaged checks follow: the slot is free, there are
  * fewer than MAX_ACTIVE own casts, nothing conflicts with an own active law, and there are fewer
  * than 64 casts server-wide.
  */
 public static boolean cast(ServerPlayer p,int slot){if(!(JudgePlatform.owns(p)||BORROWED.get()!=null)||slot<0||slot>2||!p.isAlive()||p.isSpectator()||TimeAbilityHandler.isPlayerFrozen(p))return false;List<Cast> current=own(p);if(active(p,slot)){message(p,"This slot already has an active law. Press the corresponding ability binding to revoke it.");return false;}if(current.size()>=MAX_ACTIVE){message(p,"Two laws are already active. Revoke one before declaring another.");return false;}JudgeRule r=BORROWED.get()!=null?BORROWED.get():loadout(p).slots[slot];if(current.stream().anyMatch(c->JudgeCatalog.conflicting(c.rule.law(),r.law()))){message(p,"That law conflicts with an active law.");return false;}if(casts().size()>=64){message(p,"The server's active jurisdiction limit has been reached.");return false;}
  // A second law reuses the first active cast's center, so all of a player's laws share one
  // jurisdiction, and the caster must stand inside it. Exhaustion is charged only after every
  // check passes; if it fails, nothing is stored. The Cast snapshots occupants as it is built.
  Vec3 center=current.isEmpty()?p.position():current.get(0).center;if(!current.isEmpty()&&!current.get(0).inside(p.position())){message(p,"Return to your jurisdiction before adding a law.");return false;} if(!Exhaustion.startScaled(p,"judge.slot"+(slot+1),r.costScale()))return false;Cast c=new Cast(p,slot,r,center);ACTIVE.computeIfAbsent(p.getUUID(),k->new Cast[3])[slot]=c;announce(c,"Law declared: "+r.summary());JudgeNetwork.changed(c);return true;}
 /**
  * Ability type 4 opens the builder by sending an empty view. Types 1 to 3 toggle slots 0 to 2,
  * and other values are ignored.
  */
 public static void key(ServerPlayer p,AbilityPacket packet){if(packet.abilityType()==4){JudgeNetwork.send(p,true,"");return;}int slot=packet.abilityType()-1;if(slot<0||slot>2)return;toggle(p,slot);}
 /**
  * Revokes the slot's active cast or declares a new one; revoking always reports success.
  */
 public static boolean toggle(ServerPlayer p,int slot){if(active(p,slot)){remove(p,slot);return true;}return cast(p,slot);}
 /**
  * The slot is cleared, and an all-empty array dropped from ACTIVE, before finish runs. finish's
  * scan of casts() therefore no longer sees this cast when checking whether another law 16 still
  * holds a projectile.
  */
 public static void remove(ServerPlayer p,int slot){Cast[] a=ACTIVE.get(p.getUUID());if(a==null||slot<0||slot>2||a[slot]==null)return;Cast c=a[slot];a[slot]=null;if(Arrays.stream(a).allMatch(Objects::isNull))ACTIVE.remove(p.getUUID());finish(c);message(p,"Law revoked: "+c.rule.name());JudgeNetwork.changed(c);}
 /**
  * stop empties ACTIVE first, so each finish sees no other casts. It then settles every pending
  * debt at once instead of at its due tick, and clears all motion and projectile tracking.
  */
 public static void clear(ServerPlayer p){for(int i=0;i<3;i++)remove(p,i);} public static void stop(MinecraftServer s){List<Cast> stopped=casts();ACTIVE.clear();for(Cast c:stopped)finish(c);for(Debt d:List.copyOf(DEBTS))settle(d);DEBTS.clear();MOTION.clear();HELD.clear();GRAVITY_BEFORE_HOLD.clear();PROJECTILE_TICK.clear();PROJECTILE_START.clear();REFLECTED.clear();BOUNCED.clear();}
 /**
  * Parses the number after the ten-character judge.slot prefix: judge.slot2 means slot 1 and
  * returns that cast's cost scale. Non-judge keys, no active cast, a non-numeric suffix or an
  * out-of-range index (caught as a RuntimeException) all give 1.
  */
 public static double upkeep(ServerPlayer p,String key){if(!key.startsWith("judge.slot"))return 1;try{int slot=Integer.parseInt(key.substring(10))-1;Cast[] a=ACTIVE.get(p.getUUID());return a!=null&&a[slot]!=null?a[slot].rule.costScale():1;}catch(RuntimeException e){return 1;}}
 /**
  * Action-bar text, used for every refusal and revocation notice.
  */
 public static void message(ServerPlayer p,String text){p.sendOverlayMessage(Component.literal(text));}
 /**
  * Reaches players within radius plus 16 of the center, compared in squared distance, so a
  * radius-10 law is heard up to 26 blocks away.
  */
 private static void announce(Cast c,String text){for(ServerPlayer p:c.world.players())if(c.center.distanceToSqr(p.position())<Math.pow(c.rule.radius()+16,2))p.sendOverlayMessage(Component.literal(text));}
 /**
  * Gate for every law. The entity must be in the cast's level and not removed. Other players in
  * creative or spectator are exempt, and any non-owner living entity must pass PowerSettings
  * targeting; the owner always skips that check. The rule's target filter must then match (unknown
  * values match everything), followed by its condition. Position is not tested here, so callers
  * check inside separately.
  */
 public static boolean applies(Cast c,Entity e){if(e.level()!=c.world||e.isRemoved())return false;if(e instanceof Player p&&(!e.getUUID().equals(c.owner)&&(p.isCreative()||p.isSpectator()||!PowerSettings.target("judge",e,c.owner))))return false;if(e instanceof LivingEntity&&!e.getUUID().equals(c.owner)&&!PowerSettings.target("judge",e,c.owner))return false;boolean target=switch(c.rule.targets()){case "Self"->e.getUUID().equals(c.owner);case "Others"->!e.getUUID().equals(c.owner);case "Players"-> e instanceof Player;case "Mobs"-> e instanceof Mob;case "Hostiles"-> e instanceof Enemy||EnemyActors.isEnemy(e);case "Animals"-> e instanceof Animal;case "Summons"->summonOwner(e)!=null;default->true;};if(!target)return false;return condition(c.rule,e);}
 /**
  * Time of day is clock time mod 24000, with 13000 and later counting as night; clock 37000
  * becomes 13000, which is night. Non-living entities fail both health conditions, and unknown
  * conditions are always true.
  */
 static boolean condition(JudgeRule r,Entity e){return switch(r.condition()){case"Night"-> e.level().getDefaultClockTime()%24000>=13000;case"Day"-> e.level().getDefaultClockTime()%24000<13000;case"Rain"-> e.level().isRaining();case"Moving"-> moving(e);case"Stationary"-> !moving(e);case"Below half health"-> e instanceof LivingEntity l&&l.getHealth()<l.getMaxHealth()/2;case"Above half health"-> e instanceof LivingEntity l&&l.getHealth()>=l.getMaxHealth()/2;default->true;};}
 /**
  * Casts of the given law whose sphere contains the entity and which apply to it. Always empty on
  * the client, where has and strength use JudgeView instead.
  */
 public static List<Cast> at(Entity e,int law){if(e.level().isClientSide())return List.of();return casts().stream().filter(c->c.rule.law()==law&&c.inside(e.position())&&applies(c,e)).toList();}
 /**
  * With overlapping casts of one law, the smallest strength wins: strengths 6 and 3 give 3.
  * fallback applies only when none match.
  */
 public static boolean has(Entity e,int law){if(e.level().isClientSide())return JudgeView.has(e,law);return !at(e,law).isEmpty();} public static double strength(Entity e,int law,double fallback){if(e.level().isClientSide())return JudgeView.strength(e,law,fallback);return at(e,law).stream().mapToDouble(c->c.rule.strength()).min().orElse(fallback);}
 /**
  * Block protection ignores who acts and tests the rule's condition against the cast owner
  * instead.
  */
 public static boolean protectedBlock(Level w,BlockPos pos,int law){return casts().stream().anyMatch(c->c.world==w&&c.rule.law()==law&&c.inside(Vec3.atCenterOf(pos))&&conditionAt(c));}
 /**
  * An owner who is not online makes this false, which switches off that cast's block-level laws.
  */
 private static boolean conditionAt(Cast c){ServerPlayer p=c.world.getServer().getPlayerList().getPlayer(c.owner);return p!=null&&condition(c.rule,p);}
 /**
  * Only attributes ending in gravity with positive values change. Law 62 multiplies by 1 minus
  * strength/25, floored at 0.1, so strength 5 gives 0.8. Law 63 multiplies by 1 plus strength/10,
  * so strength 5 gives 1.5. Both can stack.
  */
 public static double gravity(LivingEntity e,String attribute,double value){if(!attribute.endsWith("gravity")||value<=0)return value;if(has(e,62))value*=Math.max(0.1,1-strength(e,62,4)/25);if(has(e,63))value*=1+strength(e,63,4)/10;return value;}
 /**
  * Law 3 blocks jumping, flying and climbing together; law 2 blocks only jumping and law 4 only
  * climbing.
  */
 public static boolean canJump(Entity e){return !has(e,2)&&!has(e,3);} public static boolean canFly(Entity e){return !has(e,3);} public static boolean canClimb(Entity e){return !has(e,4)&&!has(e,3);}
 /**
  * Refused when the entity's teleport trait is stolen, or when a same-level target fails
  * canMoveTo. Also refused when an applicable law 5 cast contains either end. Law 99 refuses the
  * same way only when the move changes dimension.
  */
 public static boolean canTeleport(Entity e,Level destination,Vec3 to,boolean dimension){if(e.level().isClientSide())return true;if(TheftCreatureAbilities.stolen(e,TheftTrait.TELEPORT))return false;if(destination==e.level()&&!canMoveTo(e,to))return false;return casts().stream().noneMatch(c->applies(c,e)&&(c.inside(e.position())||(c.world==destination&&c.inside(to)))&&(c.rule.law()==5||(dimension&&c.rule.law()==99)));}
 /**
  * Boundary laws compare inside-before with inside-after. 90 keeps summons from leaving, 91 keeps
  * everyone in, and 92 keeps out entities not admitted at declaration. 93 blocks one direction
  * chosen by strength: below 5 it blocks leaving, otherwise entering. Law 97 leashes to strength
  * blocks from the recorded start; an entity with no record measures from its own position and
  * passes.
  */
 public static boolean canMoveTo(Entity e,Vec3 to){if(e.level().isClientSide())return true;for(Cast c:casts())if(c.world==e.level()&&applies(c,e)){boolean from=c.inside(e.position()),into=c.inside(to);int id=c.rule.law();if((id==90&&summonOwner(e)!=null&&from&&!into)||(id==91&&from&&!into)||(id==92&&!from&&into&&!c.admitted.contains(e.getUUID()))||(id==93&&from!=into&&(c.rule.strength()<5?from:into))) return false;if(id==97&&from&&to.distanceToSqr(c.starts.getOrDefault(e.getUUID(),e.position()))>c.rule.strength()*c.rule.strength())return false;}return true;}
 /**
  * A vetoed move returns zero. Law 6 rescales only the horizontal part to strength/20 per tick:
  * strength 4 caps at 0.2, so a 0.4 step is halved and vertical speed is kept. Law 9 clamps
  * falling speed to strength/20.
  */
 public static Vec3 movement(Entity e,Vec3 delta){if(!e.level().isClientSide()&&!canMoveTo(e,e.position().add(delta)))return Vec3.ZERO;if(has(e,6)){double cap=strength(e,6,4)/20;double speed=delta.horizontalDistance();if(speed>cap)delta=delta.multiply(cap/speed,1,cap/speed);}if(has(e,9)&&delta.y<-strength(e,9,4)/20)delta=new Vec3(delta.x,-strength(e,9,4)/20,delta.z);return delta;}
 /**
  * Each law bans one use: equippables (77), food (49), potions and milk (75), ender pearls (76 or
  * 5), throwables (74) and buckets (58).
  */
 public static boolean canUse(Entity e,ItemStack stack){var item=stack.getItem();if(has(e,77)&&stack.has(DataComponents.EQUIPPABLE))return false;boolean food=stack.has(DataComponents.FOOD);if(food&&has(e,49))return false;if(item instanceof PotionItem&&has(e,75))return false;if(item==Items.MILK_BUCKET&&has(e,75))return false;if(item==Items.ENDER_PEARL&&(has(e,76)||has(e,5)))return false;if(has(e,74)&&throwable(stack))return false;if(has(e,58)&&item instanceof BucketItem)return false;return true;}
 private static boolean throwable(ItemStack s){return s.is(Items.SNOWBALL)||s.is(Items.EGG)||s.is(Items.ENDER_PEARL)||s.is(Items.SPLASH_POTION)||s.is(Items.LINGERING_POTION)||s.is(Items.TRIDENT)||s.is(Items.EXPERIENCE_BOTTLE)||s.is(Items.FIRE_CHARGE);}
 /**
  * Offensive means not defensive according to JudgeCatalog. Law 34 allows one ability per cast and
  * 35 forbids repeating the last one. 36 forbids using the same offensive or defensive kind as the
  * last. 39 demands strength seconds between abilities; missing history defaults to tick -10000,
  * so the first use passes. The first forbidding cast names itself and stops the scan.
  */
 public static boolean canAbility(ServerPlayer p,String key){boolean off=!JudgeCatalog.defensive(key);long now=TheftPlatform.level(p).getGameTime();for(Cast c:casts()){if(!c.inside(p.position())||!applies(c,p))continue;int id=c.rule.law();String last=c.lastAbility.get(p.getUUID());if(id==31&&off||(id==32&&Set.of("assembly.flight","explosion.barrage","explosion.flight","explosion.boost","explosion.dash","frostfire.jet","frostfire.flight","space.flight","spider.swing").contains(key))||(id==33&&JudgeCatalog.ultimate(key))||(id==34&&c.lastAction.containsKey(p.getUUID()))||(id==35&&key.equals(last))||(id==36&&last!=null&&JudgeCatalog.defensive(last)==!off)||(id==39&&now-c.lastAction.getOrDefault(p.getUUID(),-10000L)<c.rule.strength()*20)||(id==61&&Set.of("space.gravity","space.personal_gravity","reality.rotation","reality.random_gravity").contains(key))||(id==74&&key.equals("earth.chunk"))){message(p,"Forbidden by "+c.rule.name()+".");return false;}}return true;}
 /**
  * Stamps the ability and tick into every applicable cast containing the player, which feeds laws
  * 34 to 36, 39 and 40. Calling this before canAbility would make law 35 compare the key with
  * itself.
  */
 public static void committed(ServerPlayer p,String key){for(Cast c:casts())if(c.inside(p.position())&&applies(c,p)){c.lastAction.put(p.getUUID(),c.world.getGameTime());c.lastAbility.put(p.getUUID(),key);}}
 /**
  * Law 37 casts multiply by strength and law 38 casts divide by it, clamped to [0.1, 8]. Law 37 at
  * 3 with law 38 at 2 gives 1.5.
  */
 public static double costMultiplier(Entity e){double v=1;for(Cast c:at(e,37))v*=c.rule.strength();for(Cast c:at(e,38))v/=c.rule.strength();return Math.max(0.1,Math.min(8,v));}
 /**
  * True when an applicable law 40 cast saw this same ability committed less than 100 ticks ago.
  */
 public static boolean committedChannel(ServerPlayer p,String ability){return at(p,40).stream().anyMatch(c->ability.equals(c.lastAbility.get(p.getUUID()))&&c.world.getGameTime()-c.lastAction.getOrDefault(p.getUUID(),0L)<100);}
 /**
  * A cast counts if either party falls under it. Law 94 forbids hits across its boundary. 95 and
  * 96 demand a clear eye-to-eye line when either side is inside, using a block-collider ray that
  * ignores fluids. Null attackers and client calls pass.
  */
 public static boolean canHit(Entity attacker,Entity victim){if(victim.level().isClientSide())return true;if(attacker==null)return true;for(Cast c:casts()){if(!applies(c,attacker)&&!applies(c,victim))continue;boolean a=c.inside(attacker.position());boolean b=c.inside(victim.position());int law=c.rule.law();if(law==94&&a!=b)return false;if((law==95||law==96)&&(a||b)&&attacker.level()==victim.level()){HitResult r=attacker.level().clip(new ClipContext(attacker.getEyePosition(),victim.getEyePosition(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,attacker));if(r.getType()!=HitResult.Type.MISS)return false;}}return true;}
 /**
  * Tags the hit with an ability key for the call and restores the previous key afterwards, so
  * nested hits keep their own tag; damage reads it to class the hit as ranged. The server variant
  * ignores its world argument.
  */
 public static boolean abilityHit(String key,LivingEntity victim,DamageSource source,float amount){String old=DAMAGE_ABILITY.get();DAMAGE_ABILITY.set(key);try{return JudgePlatform.hit(victim,source,amount);}finally{DAMAGE_ABILITY.set(old);}} public static boolean abilityHitServer(String key,LivingEntity victim,ServerLevel world,DamageSource source,float amount){return abilityHit(key,victim,source,amount);}
 /**
  * Returns the adjusted amount, where 0 cancels the hit. Hits made inside guard skip the whole
  * pipeline, so shared, reflected and settled damage is not processed twice. Ability hits count as
  * ranged except the three melee keys listed. Immunities: 21 melee from living actors, 22 ranged,
  * 23 explosions, 24 fire, 25 falls; an attacker under law 88 cannot hurt animals.
  */
 public static float damage(LivingEntity victim,DamageSource source,float amount){if(SETTLING.get()||amount<=0||victim.level().isClientSide())return amount;Entity actor=source.getEntity();boolean ranged=source.is(DamageTypeTags.IS_PROJECTILE)||isProjectile(source.getDirectEntity())||(!DAMAGE_ABILITY.get().isEmpty()&&!Set.of("punch.serious","punch.buff","earth.slam").contains(DAMAGE_ABILITY.get()));if(!canHit(actor,victim))return 0;if((has(victim,21)&&actor instanceof LivingEntity&&!ranged&&!source.is(DamageTypeTags.IS_EXPLOSION))||(has(victim,22)&&ranged)||(has(victim,23)&&source.is(DamageTypeTags.IS_EXPLOSION))||(has(victim,24)&&source.is(DamageTypeTags.IS_FIRE))||(has(victim,25)&&source.is(DamageTypeTags.IS_FALL))||(victim instanceof Animal&&actor!=null&&has(actor,88)))return 0;
  // Law 26 caps one hit at the smallest strength, and law 27 leaves at least 1 health. Law 28
  // defers half the hit, limited so stored debt stays at or under 100. With 90 stored, a 30 hit
  // defers 10 rather than 15, deals 20 now and queues 10 for 100 ticks later under the first
  // matching cast.
  amount=Math.min(amount,(float)strength(victim,26,Float.MAX_VALUE)); if(has(victim,27))amount=Math.min(amount,Math.max(0,victim.getHealth()-1)); List<Cast> defer=at(victim,28); if(!defer.isEmpty()&&amount>0){float debt=Math.min(amount*.5f,(float)Math.max(0,100-JudgePlatform.debt(victim))); if(debt>0){Cast c=defer.get(0); JudgePlatform.debt(victim,JudgePlatform.debt(victim)+debt); DEBTS.add(new Debt(c.id,victim,source,debt,c.world.getGameTime()+100)); amount-=debt;}}
  // The first law 43 cast that is off its one-second cooldown rewards the attacker.
  float dealt=amount; if(actor instanceof LivingEntity a&&a!=victim){if(has(victim,29))guard(()->JudgePlatform.hit(a,victim.damageSources().magic(),Math.min(8,dealt*.25f))); if(has(a,43)){long now=a.level().getGameTime();for(Cast c:at(a,43)){if(now-c.lastReward.getOrDefault(a.getUUID(),-100L)<20)continue;c.lastReward.put(a.getUUID(),now);a.heal((float)Math.min(c.rule.strength(),dealt*.2));break;}}}
  // dealt is the post-deferral amount that the thorns and reward steps above also used. Law 30
  // spreads half of it across up to eight other applicable living entities within 8 blocks and
  // inside the sphere, and the victim keeps the other half. 20 damage with four allies gives each
  // 2.5. The share hits run under guard, so they are not shared again.
  List<Cast> shares=at(victim,30); if(!shares.isEmpty()&&dealt>0){Cast c=shares.get(0);List<LivingEntity> allies=c.world.getEntitiesOfClass(LivingEntity.class,victim.getBoundingBox().inflate(8),e->e!=victim&&e.isAlive()&&c.inside(e.position())&&applies(c,e)).stream().limit(8).toList();if(!allies.isEmpty()){float part=dealt*.5f/allies.size();for(LivingEntity e:allies)guard(()->JudgePlatform.hit(e,source,part));amount*=.5f;}}
  // Lightning striking a victim who stands on the rule's material block chains to applicable
  // entities within 6 blocks, at 35% of dealt capped at 6. Only the first matching cast fires.
  if(source.is(DamageTypes.LIGHTNING_BOLT)&&has(victim,67))for(Cast c:at(victim,67))if(blockId(c.world.getBlockState(victim.blockPosition().below())).equals(c.rule.material())){for(LivingEntity e:c.world.getEntitiesOfClass(LivingEntity.class,victim.getBoundingBox().inflate(6),e->e!=victim&&applies(c,e)&&c.inside(e.position())))guard(()->JudgePlatform.hit(e,source,Math.min(6,dealt*.35f)));break;}
  // The result reflects caps, deferral and sharing; thorns, reward and chain hits were applied on
  // their own.
  return amount;}
 /**
  * Applies stored debt that no queued Debt covers, all at once. Debt is zeroed before the hit, and
  * if the hit is rejected while the entity lives it is put back so a later tick retries.
  */
 public static void orphanDebt(LivingEntity e){if(e.level().isClientSide()||!e.isAlive()||JudgePlatform.debt(e)<=0||DEBTS.stream().anyMatch(d->d.victim==e))return;double amount=JudgePlatform.debt(e);JudgePlatform.debt(e,0);guard(()->{if(!JudgePlatform.hit(e,JudgePlatform.debtSource(e),(float)amount)&&e.isAlive())JudgePlatform.debt(e,amount);});}
 /**
  * Marks the hit as follow-up damage so damage returns it unchanged, then restores the previous
  * flag so nested calls keep working.
  */
 private static void guard(Runnable r){boolean old=SETTLING.get();SETTLING.set(true);try{r.run();}finally{SETTLING.set(old);}}
 /**
  * The record is removed first so it cannot settle twice, and it is dropped silently if the victim
  * is dead. Clearing invulnerability frames lets the settled hit land. A rejected hit on a living
  * victim puts the amount back into stored debt for orphanDebt.
  */
 private static void settle(Debt d){DEBTS.remove(d);if(!d.victim.isAlive())return;JudgePlatform.debt(d.victim,JudgePlatform.debt(d.victim)-d.amount);guard(()->{ d.victim.setInvulnerableTime(0); if(!JudgePlatform.hit(d.victim,JudgePlatform.debtSource(d.victim),d.amount)&&d.victim.isAlive())JudgePlatform.debt(d.victim,JudgePlatform.debt(d.victim)+d.amount);});}
 /**
  * Law 41 stops all healing; law 42 stops it only while moving.
  */
 public static boolean heal(LivingEntity e){return !has(e,41)&&(!has(e,42)||!moving(e));}
 /**
  * Client calls and finish's restorations pass, and only casts whose condition holds for their
  * owner count. A temporary block cannot change while its cast lives. World bans: 53 actorless
  * changes from another power's code, 54 new fire, 56 altering the rule's material, 58 fluid
  * entering a dry spot. Bans on an actor the law applies to: 51 breaking, 52 placing, 57 placing
  * anything but the material.
  */
 public static boolean blockChange(Level w,BlockPos pos,BlockState next,Entity actor){return blockChange(w,pos,next,actor,w.getBlockState(pos));} private static boolean blockChange(Level w,BlockPos pos,BlockState next,Entity actor,BlockState old){if(w.isClientSide()||RESTORING.get())return true;for(Cast c:casts()){if(c.world!=w||!c.inside(Vec3.atCenterOf(pos))||!conditionAt(c))continue;if(c.temporary.containsKey(pos)&&!old.equals(next))return false;int id=c.rule.law();if((id==53&&actor==null&&powerWrite())||(id==54&&next.is(Blocks.FIRE))||(id==56&&blockId(old).equals(c.rule.material()))||(id==58&&!next.getFluidState().isEmpty()&&old.getFluidState().isEmpty()))return false;if(actor!=null&&applies(c,actor)&&((id==51&&next.isAir())||(id==52&&!next.isAir())||(id==57&&!next.isAir()&&!blockId(next).equals(c.rule.material()))))return false;}return true;}
 // True when the call stack holds another power's code, outside Judge and the mixins.
 private static boolean powerWrite(){return StackWalker.getInstance().walk(frames->frames.anyMatch(f->f.getClassName().startsWith("com.selvonex.selvonex.")&&!f.getClassName().contains("Judge")&&!f.getClassName().contains("mixin.")));} public static String blockId(BlockState state){return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();} public static boolean canBreak(Player p,BlockPos pos){return !has(p,51)&&blockChange(p.level(),pos,Blocks.AIR.defaultBlockState(),p);} public static boolean canPlace(Player p,BlockPos pos,BlockState state){return canPlace(p,pos,state,p.level().getBlockState(pos));} public static boolean canPlace(Player p,BlockPos pos,BlockState state,BlockState before){return !has(p,52)&&blockChange(p.level(),pos,state,p,before)&&at(p,60).stream().noneMatch(c->c.inside(Vec3.atCenterOf(pos))&&(state.hasBlockEntity()||!before.canBeReplaced()||c.temporary.size()>=1024));}
 /**
  * Records law 60 placements with their before and after states; putIfAbsent keeps the original
  * state when a spot is replaced again. canPlace above refuses block entities, non-replaceable
  * targets and placements beyond 1024 entries, matching the checks here.
  */
 public static void placed(Player p,BlockPos pos,BlockState old,BlockState now){for(Cast c:at(p,60))if(c.inside(Vec3.atCenterOf(pos))&&!now.hasBlockEntity()&&old.canBeReplaced())c.temporary.putIfAbsent(pos,new BlockState[]{old,now});}
 /**
  * Explosions spare blocks under law 55 or 53, subject to the owner's condition, and any cast's
  * temporary blocks.
  */
 public static boolean explosionBlock(Level w,BlockPos pos){return !protectedBlock(w,pos,55)&&!protectedBlock(w,pos,53)&&casts().stream().noneMatch(c->c.world==w&&c.temporary.containsKey(pos));}
 /**
  * Checks only new, non-loading mobs. Law 83 bans them; law 84 caps applicable mobs inside at
  * strength. The count is taken before the newcomer is added, so strength 5 lets the count reach
  * 5.
  */
 public static boolean mobInsertion(Entity e,boolean loading){if(loading||!(e instanceof Mob))return true;for(Cast c:casts())if(c.inside(e.position())&&applies(c,e)){if(c.rule.law()==83)return false;if(c.rule.law()==84&&c.world.getEntitiesOfClass(Mob.class,c.box(),m->c.inside(m.position())&&applies(c,m)).size()>=c.rule.strength())return false;}return true;}
 /**
  * projectileStep tests each cast the segment from pos to pos plus velocity crosses; unowned
  * projectiles match non-Self casts whose condition holds for their owner. Discards: 11, 20, 12
  * for arrows, 13 entering, 14 leaving, 19 beyond strength blocks from the first position seen. 15
  * drags (times 0.9, minus 0.04 in y), and 16 holds while storing the original velocity. 17
  * reflects once toward the owner at speed at least 0.5. 18 mirrors once off the struck face at
  * 80% speed.
  */
 public static UUID summonOwner(Entity e){if(e instanceof PlayerCloneEntity c)return c.getOwnerUUID().orElse(null);if(e instanceof TamableAnimal t)return t.getOwnerReference()==null?null:t.getOwnerReference().getUUID();return null;} public static boolean isProjectile(Entity e){return e!=null&&(e instanceof Projectile&&!(e instanceof FishingHook)||e instanceof SpiderWebEntity||e instanceof IcicleEntity);} private static boolean projectileAffected(Cast c,Entity e){return e instanceof Projectile p&&p.getOwner()!=null?applies(c,p.getOwner()):applies(c,e);} public record ProjectileStep(Vec3 velocity,boolean discard,boolean held){} public static ProjectileStep projectileStep(UUID id,ServerLevel world,Entity owner,Vec3 pos,Vec3 velocity,boolean arrow){Vec3 next=pos.add(velocity); boolean hold=false; for(Cast c:casts())if(c.world==world&&(owner==null?!c.rule.targets().equals("Self")&&conditionAt(c):applies(c,owner))&&c.intersects(pos,next)){int law=c.rule.law(); boolean before=c.inside(pos),inside=c.inside(next); if(law==11||(law==12&&arrow)||(law==13&&!before)||(law==14&&before&&!inside)||law==20){HELD.remove(id);PROJECTILE_START.remove(id);return new ProjectileStep(velocity,true,false);} if(law==15&&inside)velocity=velocity.scale(.9).add(0,-.04,0);if(law==16&&before)hold=true;if(law==17&&inside&&REFLECTED.add(id)){Vec3 direction=owner==null?velocity.scale(-1):owner.getEyePosition().subtract(pos);velocity=direction.normalize().scale(Math.max(.5,velocity.length()));} if(law==18&&inside&&!BOUNCED.contains(id)){BlockHitResult hit=world.clip(new ClipContext(pos,pos.add(velocity),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,CollisionContext.empty()));if(hit.getType()!=HitResult.Type.MISS){Vec3 normal=new Vec3(hit.getDirection().getStepX(),hit.getDirection().getStepY(),hit.getDirection().getStepZ());velocity=velocity.subtract(normal.scale(2*velocity.dot(normal))).scale(.8);BOUNCED.add(id);}} if(law==19&&inside&&pos.distanceToSqr(PROJECTILE_START.computeIfAbsent(id,k->pos))>c.rule.strength()*c.rule.strength()){HELD.remove(id);PROJECTILE_START.remove(id);return new ProjectileStep(velocity,true,false);}} if(hold){HELD.putIfAbsent(id,velocity);return new ProjectileStep(Vec3.ZERO,false,true);} Vec3 stored=HELD.remove(id);return new ProjectileStep(stored==null?velocity:stored,false,false);}
 /**
  * While held, no-gravity is forced on and the prior flag saved once. On release, that flag and
  * the stored velocity return, and restoreUnleasedHold frees holds the platform still records
  * without a HELD entry. projectile runs at most once per entity per game tick via
  * PROJECTILE_TICK. A law 20 discard of a pickup-allowed arrow or trident drops its item.
  * movingProjectile returns false when the projectile is discarded or held.
  */
 public static boolean held(Entity e){return !e.level().isClientSide()&&HELD.containsKey(e.getUUID());} public static boolean movingProjectile(Entity e,UUID owner){if(!(e.level() instanceof ServerLevel world)||e.isRemoved())return false;restoreUnleasedHold(e);boolean gravity=e.isNoGravity(); e.getDeltaMovement(); ProjectileStep step=projectileStep(e.getUUID(),world,world.getEntity(owner),e.position(),e.getDeltaMovement(),false);if(step.discard()){GRAVITY_BEFORE_HOLD.remove(e.getUUID());e.discard();return false;} if(step.held()){GRAVITY_BEFORE_HOLD.putIfAbsent(e.getUUID(),gravity);JudgePlatform.rememberHold(e,e.getDeltaMovement(),gravity);e.setNoGravity(true);}else restoreProjectileGravity(e); e.setDeltaMovement(step.velocity());return !step.held();} public static void restoreUnleasedHold(Entity e){if(!(e.level() instanceof ServerLevel)||HELD.containsKey(e.getUUID())||!JudgePlatform.hasHold(e))return;e.setDeltaMovement(JudgePlatform.releaseHold(e));GRAVITY_BEFORE_HOLD.remove(e.getUUID());} private static void restoreProjectileGravity(Entity e){if(JudgePlatform.hasHold(e))JudgePlatform.releaseHold(e);Boolean prior=GRAVITY_BEFORE_HOLD.remove(e.getUUID());if(prior!=null)e.setNoGravity(prior);} public static void projectile(Entity e){if(!(e.level() instanceof ServerLevel world)||!isProjectile(e)||e.isRemoved())return;restoreUnleasedHold(e);if(PROJECTILE_TICK.getOrDefault(e.getUUID(),Long.MIN_VALUE)==world.getGameTime())return;PROJECTILE_TICK.put(e.getUUID(),world.getGameTime());boolean gravity=e.isNoGravity(); Entity owner=e instanceof Projectile p?p.getOwner():null; ProjectileStep result=projectileStep(e.getUUID(),world,owner,e.position(),e.getDeltaMovement(),e instanceof AbstractArrow);if(result.discard()){boolean ammo=e instanceof AbstractArrow arrow&&arrow.pickup==AbstractArrow.Pickup.ALLOWED&&casts().stream().anyMatch(c->c.world==world&&c.rule.law()==20&&c.inside(e.position())&&projectileAffected(c,e));if(ammo){if(e instanceof ThrownTrident t){ItemStack stack=t.getPickupItemStackOrigin().copy();if(!stack.isEmpty())e.spawnAtLocation(world,stack);}else e.spawnAtLocation(world,Items.ARROW);}HELD.remove(e.getUUID());e.discard();return;} if(result.held()){ GRAVITY_BEFORE_HOLD.putIfAbsent(e.getUUID(),gravity); JudgePlatform.rememberHold(e,e.getDeltaMovement(),gravity); e.setNoGravity(true);}else restoreProjectileGravity(e); e.setDeltaMovement(result.velocity());e.needsSync=true;}
 /**
  * Held projectiles are released unless another live law 16 cast still covers them, and this
  * cast's debts settle now. Temporary blocks revert only where the world still shows the placed
  * state, under RESTORING so blockChange does not veto the revert.
  */
 private static void finish(Cast c){PowerAudio.sound("judge.slot"+(c.slot+1),3,c.world,c.center.x,c.center.y+1,c.center.z,.7f,1);for(UUID id:List.copyOf(HELD.keySet())){Entity e=c.world.getEntity(id);if(e!=null&&casts().stream().noneMatch(other->other!=c&&other.world==c.world&&other.rule.law()==16&&other.inside(e.position())&&projectileAffected(other,e))){e.setDeltaMovement(HELD.remove(id));restoreProjectileGravity(e);e.needsSync=true;}}for(Debt d:List.copyOf(DEBTS))if(d.cast.equals(c.id))settle(d);RESTORING.set(true);try{for(var e:c.temporary.entrySet())if(c.world.getBlockState(e.getKey()).equals(e.getValue()[1]))c.world.setBlock(e.getKey(),e.getValue()[0],Block.UPDATE_ALL);}finally{RESTORING.set(false);}}
 /**
  * Owners with passives enabled keep an infinite amplifier-1 Resistance unless a stolen hardness
  * trait is the source, which removes it. A missing or weaker effect is replaced and a stronger
  * one is left alone. Non-owners lose the judge-tagged effect.
  */
 private static final Holder<MobEffect> RES=MobEffects.RESISTANCE; public static void refreshResistance(ServerPlayer p){if(JudgePlatform.owns(p)&&PowerSettings.b("judge.general.passives_enabled")){if(!p.isAlive())return;if(TheftPhysics.source(p,TheftTrait.HARDNESS)){p.removeEffect(RES);return;}var current=p.getEffect(RES);if(current==null||current.getAmplifier()<1)PowerEffects.add(p,"judge",new MobEffectInstance(RES,-1,1,false,false,true));}else PowerEffects.remove(p,"judge",RES);}
 /**
  * A cast ends when its owner is offline, dead or spectating, no longer owns or borrows the slot,
  * changed level, reached ends, or the slot is disabled in settings. An offline owner cannot go
  * through remove, so the slot is cleared by hand and finish is called directly. The loop runs
  * over a copy because removal mutates ACTIVE.
  */
 public static void tick(MinecraftServer server){for(ServerPlayer p:EnemyActors.all(server))refreshResistance(p); for(Cast c:List.copyOf(casts())){ServerPlayer p=server.getPlayerList().getPlayer(c.owner);if(p==null||!p.isAlive()||p.isSpectator()||!(JudgePlatform.owns(p)||PropertyTheft.borrowed(p,"judge.slot"+(c.slot+1)))||p.level()!=c.world||c.world.getGameTime()>=c.ends||!PowerSettings.b("judge.slot"+(c.slot+1)+".enabled")){if(p!=null)remove(p,c.slot);else{Cast[] a=ACTIVE.get(c.owner);if(a!=null){a[c.slot]=null;if(Arrays.stream(a).allMatch(Objects::isNull))ACTIVE.remove(c.owner);}finish(c);}continue;}
  // Subjects come from the box grown by 2, so entities just outside the sphere still get crossing
  // checks. Boundary laws (90 and up) also pull in every entity tracked in last, so one that
  // jumped far away can be dragged back. Every 10 ticks, 28 enchant particles trace the rim at
  // center height.
  LinkedHashSet<Entity> subjects=new LinkedHashSet<>(c.world.getEntitiesOfClass(Entity.class,c.box().inflate(2)));if(c.rule.law()>=90)for(UUID id:List.copyOf(c.last.keySet())){Entity tracked=c.world.getEntity(id);if(tracked!=null)subjects.add(tracked);}for(Entity e:subjects)if(e instanceof LivingEntity&&applies(c,e))entity(c,e); if(PowerSettings.b("judge.general.passives_enabled")&&c.world.getGameTime()%10==0){for(int i=0;i<28;i++){double a=Math.PI*2*i/28;BlockPos pos=BlockPos.containing(c.center.x+Math.cos(a)*c.rule.radius(),c.center.y,c.center.z+Math.sin(a)*c.rule.radius());if(c.world.hasChunkAt(pos))c.world.sendParticles(ParticleTypes.ENCHANT,pos.getX()+.5,pos.getY()+.15,pos.getZ()+.5,1,0,.1,0,0);}}}
  // Debts whose victims were removed are dropped unpaid, and due debts settle. Each player gets a
  // view refresh every 10 of their own ticks, and any orphaned debt is applied.
  for(Debt d:List.copyOf(DEBTS))if(d.victim.isRemoved())DEBTS.remove(d);else if(d.victim.level().getGameTime()>=d.due)settle(d); for(ServerPlayer p:server.getPlayerList().getPlayers()){if(p.tickCount%10==0)JudgeNetwork.send(p,false,"");orphanDebt(p);}
  // Every 200 server ticks the projectile tracking maps are pruned.
  if(server.getTickCount()%200==0)pruneProjectileState();}
 /**
  * Motion records older than 20 ticks go. An id stays live if it is a projectile or tracked entity
  * near some cast, or a meteor, comet or bullet reported elsewhere. Every projectile map is
  * trimmed to that set, so projectiles away from all casts lose their state.
  */
 private static void pruneProjectileState(){MOTION.entrySet().removeIf(entry->entry.getValue().world.getGameTime()-entry.getValue().tick>20);Set<UUID>live=new HashSet<>();for(Cast c:casts())for(Entity e:c.world.getEntitiesOfClass(Entity.class,c.box().inflate(2)))if(isProjectile(e)||HELD.containsKey(e.getUUID())||REFLECTED.contains(e.getUUID())||BOUNCED.contains(e.getUUID())||PROJECTILE_START.containsKey(e.getUUID()))live.add(e.getUUID());SpaceAbilityHandler.collectMeteorIds(live);FrostfireAbilityHandler.collectCometIds(live);ExplosionRuntime.collectBulletIds(live);PROJECTILE_TICK.keySet().retainAll(live);PROJECTILE_START.keySet().retainAll(live);REFLECTED.retainAll(live);BOUNCED.retainAll(live);HELD.keySet().retainAll(live);GRAVITY_BEFORE_HOLD.keySet().retainAll(live);}
 /**
  * Per-tick enforcement for one applicable living entity. A forbidden crossing under 91 to 93
  * teleports it back to last. Law 92 ejects unadmitted entities already inside to radius plus 1
  * along the outward line, heading east from the exact center, and law 90 pulls summons to the
  * center. Law 100 adds strength exhaustion per crossing. Outside entities only update last;
  * inside ones then have sprinting stopped by law 1 and flight stopped by law 3.
  */
 private static void entity(Cast c,Entity entity){LivingEntity e=(LivingEntity)entity;Vec3 position=e.position(),v=e.getDeltaMovement();UUID id=e.getUUID();boolean inside=c.inside(position),was=c.inside(c.last.getOrDefault(id,position));int law=c.rule.law();double s=c.rule.strength(); if(law>=91&&law<=93&&inside!=was){boolean deny=(law==91&&!inside)||(law==92&&inside&&!c.admitted.contains(id))||(law==93&&(s<5?!inside:inside));if(deny){Vec3 old=c.last.getOrDefault(id,position);move(e,old);position=old;inside=was;}}if(law==92&&inside&&!c.admitted.contains(id)){Vec3 outward=position.subtract(c.center);if(outward.lengthSqr()<.01)outward=new Vec3(1,0,0);move(e,c.center.add(outward.normalize().scale(c.rule.radius()+1)));inside=false;}if(law==90&&summonOwner(e)!=null&&!inside){move(e,c.center);inside=true;}if(law==100&&inside!=was&&e instanceof ServerPlayer p&&!p.isCreative()){ModAttachments.set(p,ModAttachments.EXHAUSTION.get(),Math.min(PowerSettings.d("global.exhaustion.maximum"),Exhaustion.current(p)+s));}if(!inside){c.last.put(id,e.position());return;}c.starts.putIfAbsent(id,position);c.last.put(id,position); if(law==1)e.setSprinting(false); if(law==3&&e instanceof ServerPlayer p){if(FrostfireAbilityHandler.activity(p,"flight"))PowerActivity.stop(p,"frostfire.flight");if(p.getAbilities().flying){p.getAbilities().flying=false;p.onUpdateAbilities();}}
  // Law 6 repeats movement's horizontal cap on live velocity. Law 7 runs once per second for
  // non-creative players: moving adds strength exhaustion and standing still removes it, clamped
  // to [0, maximum].
  if(law==6){double cap=s/20;if(v.horizontalDistanceSqr()>cap*cap)e.setDeltaMovement(v.multiply(cap/Math.sqrt(v.horizontalDistanceSqr()),1,cap/Math.sqrt(v.horizontalDistanceSqr())));}if(law==7&&e instanceof ServerPlayer p&&p.tickCount%20==0&&!p.isCreative()){double delta=moving(e)?s:-s;ModAttachments.set(p,ModAttachments.EXHAUSTION.get(),Math.max(0,Math.min(PowerSettings.d("global.exhaustion.maximum"),Exhaustion.current(p)+delta)));}
  // Law 8 adds inertia: keeping within about 32 degrees of the stored direction (dot above 0.85)
  // gains 0.012 speed, and turning loses 0.08. Speed stays between 0.08 and 0.7 per tick, and
  // vertical speed is kept. Law 32 stops the listed movement abilities the player owns and has
  // active.
  if(law==8&&v.horizontalDistanceSqr()>.0001){Vec3 old=c.velocities.getOrDefault(id,v);double dot=old.normalize().dot(v.normalize());double speed=Math.min(.7,old.horizontalDistance()+(dot>.85?.012:-.08));Vec3 next=v.multiply(1,0,1).normalize().scale(Math.max(.08,speed));c.velocities.put(id,next);e.setDeltaMovement(next.x,v.y,next.z);}if(law==9&&v.y<-s/20)e.setDeltaMovement(v.x,-s/20,v.z); if(law==32&&e instanceof ServerPlayer p)for(String key:List.of("explosion.barrage","explosion.flight","explosion.boost","explosion.dash","frostfire.jet","frostfire.flight","space.flight","spider.swing","spider.sense","reality.inversion","theft.creature_flight"))if(PowerActivity.owns(p,key)&&PowerActivity.active(p,key))PowerActivity.stop(p,key);
  // Law 48 ratchets food and saturation up to the highest values seen, so they never drop inside.
  // 50 refills air in water, 65 puts out fire and 66 thaws. Mob laws: 81 halts untargeted pathing,
  // 82 drops targets, 85 flees the nearest player within strength, 86 aims hostiles at the caster
  // and 87 re-paths to the target. 97 clamps the entity to strength around its start, and 98
  // pushes entities apart by up to 0.3 unless law 10 applies.
  if(law==48&&e instanceof ServerPlayer p){float[] f=c.food.computeIfAbsent(id,k->new float[]{p.getFoodData().getFoodLevel(),p.getFoodData().getSaturationLevel()});f[0]=Math.max(f[0],p.getFoodData().getFoodLevel());f[1]=Math.max(f[1],p.getFoodData().getSaturationLevel());p.getFoodData().setFoodLevel((int)f[0]);p.getFoodData().setSaturation(f[1]);}if(law==50&&e.isInWater())e.setAirSupply(e.getMaxAirSupply());if(law==65)e.clearFire();if(law==66)e.setTicksFrozen(0); if(e instanceof Mob mob){ if(law==81&&mob.getTarget()==null)mob.getNavigation().stop(); if(law==82){mob.setTarget(null);mob.getNavigation().stop();} if(law==85&&e.tickCount%10==0){Player close=c.world.getNearestPlayer(e,s);if(close!=null){Vec3 away=e.position().subtract(close.position()).normalize().scale(s);mob.getNavigation().moveTo(e.getX()+away.x,e.getY(),e.getZ()+away.z,1.2);}} if(law==86&&mob instanceof Enemy){ServerPlayer caster=c.world.getServer().getPlayerList().getPlayer(c.owner);if(caster!=null&&mob.canAttack(caster))mob.setTarget(caster);} if(law==87&&mob.getTarget()!=null&&e.tickCount%10==0)mob.getNavigation().moveTo(mob.getTarget(),1); if(law==90&&summonOwner(mob)!=null&&!inside)move(mob,c.center); }if(law==97){Vec3 start=c.starts.get(id);Vec3 delta=e.position().subtract(start);if(delta.lengthSqr()>s*s)move(e,start.add(delta.normalize().scale(s)));} if(law==98&&!has(e,10))for(LivingEntity other:c.world.getEntitiesOfClass(LivingEntity.class,e.getBoundingBox().inflate(s),x->x!=e&&applies(c,x))){Vec3 d=e.position().subtract(other.position());double len=d.horizontalDistance();if(len<s){Vec3 direction=len<.01?new Vec3(e.getId()>other.getId()?1:-1,0,0):d.multiply(1,0,1).normalize();e.setDeltaMovement(e.getDeltaMovement().add(direction.scale(Math.min(.3,(s-len)*.08))));e.needsSync=true;}} orphanDebt(e);}
 /**
  * Players are moved through their connection with rotation kept; other entities use teleportTo.
  * needsSync sends the new position out.
  */
 private static void move(LivingEntity e,Vec3 at){if(e instanceof ServerPlayer p)p.connection.teleport(at.x,at.y,at.z,p.getYRot(),p.getXRot());else e.teleportTo(at.x,at.y,at.z);e.needsSync=true;}
}
