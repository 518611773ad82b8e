/*
 * Tracks and draws client-side mantle effects that arrive as packets. receive() checks each packet
 * and files it into live or ending state and a per-caster gesture map, while CLOSED blocks ids
 * that have already ended or expired. tick() ages entries out by game time and clears everything
 * when the level changes or there is no player. render() takes the ten nearest effects, draws
 * translucent skin echoes through ghosts(), and then makes two quad passes built from stroke,
 * line, face and vertex: one with the block atlas and normal blending, one with the glow texture
 * and additive blending. All state is static and shared by these methods.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.SpatialMantlePacket;
import com.selvonex.selvonex.SpatialMantleShape;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.ModelParts;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SpatialMantleVisuals {
  /**
   * Fixed unit axes, used as the basis for screen-space palms and as fallbacks when a derived
   * direction collapses to zero.
   */
  private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
  /**
   * Texture bound by begin() for the additive pass; the other pass binds the block atlas.
   */
  private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
  /**
   * LIVE keeps the newest phase-0 packet per effect id, capped at 32. ENDS keeps phase-1 packets,
   * capped at 16, so their fade-out can still be drawn. Linked maps keep insertion order, and
   * bounded() relies on that to evict the oldest entry.
   */
  private static final Map<UUID, SpatialMantlePacket> LIVE = new LinkedHashMap<>(), ENDS = new LinkedHashMap<>();
  /**
   * Keyed by caster UUID, this holds the newest announced gesture, capped at 16, which drives hand
   * animation.
   */
  private static final Map<UUID, Gesture> HANDS = new LinkedHashMap<>();
  /**
   * SEEN holds the game time an announced id was first handled, so each gesture starts only once.
   * CLOSED holds ids that ended or timed out, so late packets for them are dropped. Both are
   * capped at 256 entries and pruned after 240 ticks.
   */
  private static final Map<UUID, Long> SEEN = new LinkedHashMap<>(), CLOSED = new LinkedHashMap<>();
  /**
   * The level the maps belong to; when a different level is seen in receive() or tick(), all maps
   * are cleared.
   */
  private static ClientLevel level;
  private SpatialMantleVisuals(){}
  private record Gesture(UUID id, long born, int kind) {}
  /**
   * Also rebinds level to the current one, so the next call on that same level does not reset
   * again.
   */
  public static void reset(){LIVE.clear();ENDS.clear();HANDS.clear();SEEN.clear();CLOSED.clear();level=Minecraft.getInstance().level;}
  /**
   * Counts only LIVE entries; effects in their ending phase are not included.
   */
  public static int count(int kind){return(int)LIVE.values().stream().filter(v->v.kind()==kind).count();}
  public static int endings(){return ENDS.size();}
  public static int hands(){return HANDS.size();}
  public static int closed(){return CLOSED.size();}
  public static List<SpatialMantlePacket> samples(){return List.copyOf(LIVE.values());}
  /**
   * Checks only LIVE, so an effect that has moved to ENDS reports false.
   */
  public static boolean active(UUID caster,int kind){return LIVE.values().stream().anyMatch(v->v.caster().equals(caster)&&v.kind()==kind);}
  /**
   * Returns 0 both when there is no gesture and when the gesture is kind 0.
   */
  public static int kind(UUID caster){var gesture=HANDS.get(caster);return gesture==null?0:gesture.kind();}
  /**
   * Gives the gesture age as whole ticks plus partial, or -1 when there is no level or gesture or
   * when the age falls outside [0,32). Example: born 100, game time 105, partial .5 gives 5.5.
   */
  public static float age(UUID caster,float partial){var m=Minecraft.getInstance();var gesture=HANDS.get(caster);if(m.level==null||gesture==null)return-1;var age=(float)(m.level.getGameTime()-gesture.born())+partial;return age<0||age>=32?-1:age;}
  // Puts the value, evicting the oldest entry first when a new key would exceed max.
  private static <T> void bounded(Map<UUID,T> map,UUID id,T value,int max){if(!map.containsKey(id)&&map.size()>=max)map.remove(map.keySet().iterator().next());map.put(id,value);}

  /**
   * A packet is dropped when it fails SpatialMantleShape.valid or its id is closed. An update for
   * a known id is also dropped if it is older, changes born, kind, caster or entity, or raises
   * remaining; this keeps out-of-order packets from rewinding state. Phase 1 moves the id to ENDS,
   * closes it, and clears the caster's gesture only if that gesture belongs to this id. An
   * announce starts a gesture once per id, only within 32 ticks of birth and only if it is not
   * older than the current one. Example: the current gesture was born at 100 and the new one at
   * 98, so the current one stays.
   */
  public static void receive(SpatialMantlePacket packet){var m=Minecraft.getInstance();if(m.level!=level)reset();if(m.level==null||!SpatialMantleShape.valid(packet,m.level.getGameTime())||CLOSED.containsKey(packet.id()))return;long now=m.level.getGameTime();var previous=LIVE.get(packet.id());if(previous!=null&&(packet.sampled()<previous.sampled()||packet.born()!=previous.born()||packet.kind()!=previous.kind()||!packet.caster().equals(previous.caster())||packet.entity()!=previous.entity()||packet.remaining()>previous.remaining()))return;if(packet.phase()==1){LIVE.remove(packet.id());bounded(ENDS,packet.id(),packet,16);bounded(CLOSED,packet.id(),now,256);var gesture=HANDS.get(packet.caster());if(gesture!=null&&gesture.id().equals(packet.id()))HANDS.remove(packet.caster());}else bounded(LIVE,packet.id(),packet,32);if(packet.announce()&&!SEEN.containsKey(packet.id())){bounded(SEEN,packet.id(),now,256);if(now-packet.born()<32){var prior=HANDS.get(packet.caster());if(prior==null||prior.born()<=packet.born())bounded(HANDS,packet.caster(),new Gesture(packet.id(),packet.born(),packet.kind()),16);}}}

  /**
   * Aging is skipped while paused, so effects do not expire during a pause. A LIVE entry goes
   * after 16 ticks without a new sample and is closed, so resends are ignored; for example,
   * sampled at 200 and now 216 means it is removed. ENDS entries go 16 ticks after their last
   * sample, HANDS entries 32 ticks after birth, and SEEN and CLOSED entries after 240 ticks.
   */
  @SubscribeEvent public static void tick(ClientTickEvent.Post event){var m=Minecraft.getInstance();if(m.level!=level||m.player==null){reset();return;}if(m.isPaused())return;long now=m.level.getGameTime();LIVE.values().removeIf(v->{if(now-v.sampled()<16)return false;bounded(CLOSED,v.id(),now,256);return true;});ENDS.values().removeIf(v->now-v.sampled()>=16);HANDS.values().removeIf(v->now-v.born()>=32);SEEN.values().removeIf(v->now-v>240);CLOSED.values().removeIf(v->now-v>240);}
  /**
   * A phase-0 effect whose caster is loaded, alive and has the matching entity id follows the
   * caster's interpolated position. Otherwise the packet center is extrapolated by velocity over
   * the ticks since sampling, clamped to 0..2, and phase 1 stays fixed. Example: sampled at 50,
   * time 51, partial .5 gives center plus 1.5 times velocity.
   */
  public static Vec3 center(SpatialMantlePacket packet,float partial){var m=Minecraft.getInstance();if(m.level!=null&&packet.phase()==0){var caster=m.level.getPlayerByUUID(packet.caster());if(caster!=null&&caster.getId()==packet.entity()&&caster.isAlive())return caster.getPosition(partial);}double dt=m.level==null?0:Math.clamp(m.level.getGameTime()-packet.sampled()+partial,0f,2f);return packet.center().add(packet.phase()==0?packet.velocity().scale(dt):Vec3.ZERO);}
  /**
   * side is -1 or 1. The position from authoredHand() is passed to CastingMotion.hand together
   * with the MANTLE style.
   */
  public static Vec3 hand(float age,int side){return CastingMotion.hand(AnimationDirector.Style.MANTLE,age,side,authoredHand(age,side));}

  /**
   * Uses the local player's gesture kind. x spreads outward by side, starting at .30 plus the
   * opening times .13 for kind 0 or .08 otherwise. y rises .31 as lift goes from 0 to 1 over about
   * 4 ticks, and sits .24 lower while settle is 1. Example: lift 1, open 0, settle 0, side 1 gives
   * (-.30, -.28, -.59).
   */
  private static Vec3 authoredHand(float age,int side){var m=Minecraft.getInstance();int kind=m.player==null?0:kind(m.player.getUUID());float lift=HellfireShape.smooth(age/4),open=SpatialMantleShape.opening(age),settle=1-SpatialMantleShape.gesture(age);return new Vec3(-side*(.30+open*(kind==0?.13:.08)),-.59+lift*.31-.24*settle,-.42-lift*.17+settle*.14);}

  /**
   * Runs only with animations enabled and at the AFTER_PARTICLES stage. The raw packet center
   * picks the nearest ten effects within 128 blocks (16384 squared). Minimal particles set the
   * stride to 2, halving ring and shard detail. The own effect is skipped in first person, and so
   * are effects closer than 1 block. Live effects fade only after 10 ticks without a sample,
   * reaching zero at 16, while ending ones fade over 16 ticks. Scale shrinks below 3 blocks from
   * the camera. Up to eight casters get palms, with forward falling back to X when the view is
   * vertical. A spectator in first person with an active kind-0 effect is drawn in camera space.
   */
  @SubscribeEvent public static void render(RenderLevelStageEvent event){if(!PowerSettings.b("global.gameplay.animations_enabled"))return;if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;var m=Minecraft.getInstance();if(m.level==null)return;float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);double now=m.level.getGameTime()+(double)partial;Vec3 camera=event.getCamera().position();var matrix=event.getPoseStack().last().pose();int detail=m.options.particles().get()==ParticleStatus.MINIMAL?2:1;var states=Stream.concat(LIVE.values().stream(),ENDS.values().stream()).filter(v->v.center().distanceToSqr(camera)<16384).sorted(Comparator.comparingDouble(v->v.center().distanceToSqr(camera))).limit(10).toList();ghosts(event,states,partial,camera,now);for(boolean material:new boolean[]{true,false}){begin(false,material);try{var buffer=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);for(var packet:states){if(packet.caster().equals(m.player.getUUID())&&m.options.getCameraType().isFirstPerson()&&event.getCamera().entity()==m.player)continue;Vec3 at=center(packet,partial).subtract(camera);double distance=at.add(0,.9,0).length();if(distance<1)continue;float age=(float)(now-packet.born()),since=(float)(now-packet.sampled());float fade=packet.phase()==1?1-HellfireShape.smooth(since/16):1-HellfireShape.smooth((since-10)/6);double scale=Math.clamp((distance-1)/2,.1,1)*(packet.phase()==1?Math.max(.03,1-HellfireShape.smooth(since/16)):.7+.3*HellfireShape.smooth(age/10));double yaw=Math.toRadians(packet.yaw());Vec3 x=new Vec3(Math.cos(yaw),0,Math.sin(yaw)),z=new Vec3(-Math.sin(yaw),0,Math.cos(yaw));if(packet.kind()==0)veil(buffer,matrix,at,x,z,scale,age,fade,packet.velocity(),material,detail);else gyro(buffer,matrix,at.add(0,.92,0),x,Y,z,.86*scale,age,fade,material,detail);}int palms=0;for(var entry:HANDS.entrySet()){if(palms>=8)break;var caster=m.level.getPlayerByUUID(entry.getKey());float age=(float)(now-entry.getValue().born());if(caster==null||!RenderedHands.supports(caster,partial)||!AnimationDirector.owns(AnimationDirector.Style.MANTLE,caster.getUUID(),partial)||age<0||age>=32||caster.distanceToSqr(camera)>16384||(m.options.getCameraType().isFirstPerson()&&event.getCamera().entity()==caster)||caster.getEyePosition(partial).distanceToSqr(camera)<2)continue;palms++;Vec3 right=caster.getViewVector(partial),up=Y,forward=right.cross(up).normalize();if(forward.lengthSqr()<.01)forward=X;for(int side:new int[]{-1,1})palm(buffer,matrix,RenderedHands.world(caster,side,partial).subtract(camera),forward,up,right,.16,age,side,SpatialMantleShape.gesture(age),entry.getValue().kind(),material);}draw(buffer);}finally{end();}}if(m.player.isSpectator()&&m.options.getCameraType().isFirstPerson()&&event.getCamera().entity()==m.player){float age=age(m.player.getUUID(),partial);if(age>=0&&active(m.player.getUUID(),0)){var pose=event.getPoseStack();pose.pushPose();try{pose.rotate(event.getCamera().rotation());SpatialMantleFirstPerson.spectator(pose,age);}finally{pose.popPose();}}}}

  // Draws translucent copies of the caster's skin model in the casting pose; part poses are restored afterwards.
  private static void ghosts(RenderLevelStageEvent event,List<SpatialMantlePacket> values,float partial,Vec3 camera,double now){var m=Minecraft.getInstance();var buffers=new MultiBufferSource.BufferSource();int done=0;for(var packet:values){if(packet.kind()!=0||done>=6||(packet.caster().equals(m.player.getUUID())&&m.options.getCameraType().isFirstPerson()&&event.getCamera().entity()==m.player))continue;var living=m.level.getPlayerByUUID(packet.caster());if(!(living instanceof AbstractClientPlayer player)||living.getId()!=packet.entity()||!((Object)m.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer))continue;Vec3 at=center(packet,partial).subtract(camera);if(at.length()<1.5||at.length()>64)continue;done++;float age=(float)(now-packet.born()),since=(float)(now-packet.sampled());float fade=packet.phase()==1?1-HellfireShape.smooth(since/16):1-HellfireShape.smooth((since-10)/6);var model=(PlayerModel)(Object)renderer.getModel();ModelPart[] parts={model.head,model.hat,model.body,model.rightArm,model.leftArm,model.rightLeg,model.leftLeg,model.jacket,model.rightSleeve,model.leftSleeve,model.rightPants,model.leftPants};PartPose[] old=new PartPose[parts.length];boolean[] visible=new boolean[parts.length];for(int i=0;i<parts.length;i++){old[i]=parts[i].storePose();visible[i]=parts[i].visible;parts[i].resetPose();parts[i].visible=true;}try{float gesture=SpatialMantleShape.gesture(age),open=SpatialMantleShape.opening(age);model.head.xRot=(float)Math.toRadians(packet.pitch());ModelParts.copy(model.hat,model.head);model.rightArm.xRot=model.leftArm.xRot=(-1.5f-open*.18f)*gesture;model.rightArm.yRot=-(.18f+open*.43f)*gesture;model.leftArm.yRot=(.18f+open*.43f)*gesture;ModelParts.copy(model.jacket,model.body);ModelParts.copy(model.rightSleeve,model.rightArm);ModelParts.copy(model.leftSleeve,model.leftArm);ModelParts.copy(model.rightPants,model.rightLeg);ModelParts.copy(model.leftPants,model.leftLeg);model.hat.visible=player.isModelPartShown(PlayerModelPart.HAT);model.jacket.visible=player.isModelPartShown(PlayerModelPart.JACKET);model.rightSleeve.visible=player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);model.leftSleeve.visible=player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);model.rightPants.visible=player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);model.leftPants.visible=player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);for(int echo=0;echo<2;echo++){var pose=event.getPoseStack();pose.pushPose();try{double yaw=Math.toRadians(packet.yaw()),offset=echo*(.12+open*.12);pose.translate(at.x+Math.cos(yaw)*offset,at.y,at.z+Math.sin(yaw)*offset);pose.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(180-packet.yaw())));pose.scale(-.9375f,-.9375f,.9375f);pose.translate(0,-1.501,0);int alpha=(int)(255*fade*(echo==0?.24f:.09f));int color=alpha<<24|(echo==0?0x91dfff:0xa875ff);var consumer=buffers.getBuffer(RenderTypes.entityTranslucent(player.getSkin().body().texturePath()));for(var part:parts)part.render(pose,consumer,15728880,OverlayTexture.NO_OVERLAY,color);}finally{pose.popPose();}}}finally{for(int i=0;i<parts.length;i++){parts[i].loadPose(old[i]);parts[i].visible=visible[i];}}}buffers.endBatch();}

  /**
   * Corner i takes its x, y and z signs from bits 0, 1 and 2. Each corner links to the corner that
   * differs in one bit only when that bit is 0 in i, so all 12 edges are drawn exactly once. For
   * example, i=0 links to 1, 2 and 4, while i=3 links only to 7.
   */
  private static void wireBox(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 x,Vec3 y,Vec3 z,double hx,double hy,double hz,double width,float alpha,int kind,boolean shader){Vec3[] q=new Vec3[8];for(int i=0;i<8;i++)q[i]=c.add(x.scale((i%2==0?-1:1)*hx)).add(y.scale((i/2%2==0?-1:1)*hy)).add(z.scale((i/4==0?-1:1)*hz));for(int i=0;i<8;i++)for(int bit:new int[]{1,2,4})if((i&bit)==0)stroke(b,m,q[i],q[i|bit],width,alpha,kind,shader);}
  /**
   * Draws three echoes at -1, 0 and 1 along x. Their spacing widens with the opening (age capped
   * at 16) plus a slow sine sway, and the side echoes are pushed back against velocity by
   * SpatialMantleShape.echo of the speed. The center echo uses alpha .86 and color kind 0; the
   * sides use .43 and kind 1. The shards orbit on a .78 by .38 ellipse and rise with t, which
   * wraps about every 42 ticks. sin(tπ) fades each shard in and out at the ends of its climb.
   */
  private static void veil(BufferBuilder b,Matrix4f m,Vec3 feet,Vec3 x,Vec3 z,double s,float age,float alpha,Vec3 velocity,boolean shader,int stride){Vec3 c=feet.add(0,.9,0);for(int echo=-1;echo<=1;echo++){double offset=echo*(.11+SpatialMantleShape.opening(Math.min(16,age))*.16+Math.sin(age*.08)*.035);Vec3 ec=c.add(x.scale(offset)).subtract(velocity.normalize().scale(Math.abs(echo)*SpatialMantleShape.echo(velocity.length())));float echoAlpha=alpha*(echo==0?.86f:.43f);int kind=echo==0?0:1;wireBox(b,m,ec.add(0,.71*s,0),x,Y,z,.28*s,.27*s,.28*s,.01*s,echoAlpha,kind,shader);wireBox(b,m,ec.add(0,.13*s,0),x,Y,z,.31*s,.32*s,.18*s,.012*s,echoAlpha,kind,shader);for(int side:new int[]{-1,1}){wireBox(b,m,ec.add(x.scale(side*.47*s)).add(0,.10*s,0),x,Y,z,.11*s,.35*s,.13*s,.009*s,echoAlpha,kind,shader);wireBox(b,m,ec.add(x.scale(side*.17*s)).add(0,-.55*s,0),x,Y,z,.13*s,.32*s,.15*s,.009*s,echoAlpha,kind,shader);}}for(int i=0;i<10;i+=stride){double t=(age*.024+i*.618)%1,angle=i*2.399+age*.045;Vec3 p=c.add(x.scale(Math.cos(angle)*.78*s)).add(z.scale(Math.sin(angle)*.38*s)).add(0,(t-.5)*2.1*s,0);shard(b,m,p,x,Y,z,.075*s,alpha*(float)Math.sin(t*Math.PI),i%2,shader);}}
  /**
   * Draws three rings: one in the x-z plane turning with turn, one in the x-y plane turning the
   * other way at .73 speed, and one whose plane slowly tilts. The double modulo keeps t in [0,1)
   * even for negative age, which palm() passes in for side -1. Only the additive pass adds a
   * trailing stroke below each shard, and it fades as t rises.
   */
  private static void gyro(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 x,Vec3 y,Vec3 z,double radius,float age,float alpha,boolean shader,int stride){double turn=age*.035;Vec3 tilt=y.scale(Math.cos(.55+turn*.15)).add(z.scale(Math.sin(.55+turn*.15)));ring(b,m,c,x,z,radius,radius*.028,turn,alpha,0,shader,stride);ring(b,m,c,x,y,radius*1.12,radius*.024,-turn*.73,alpha,1,shader,stride);ring(b,m,c,x.scale(Math.cos(.65)).add(z.scale(Math.sin(.65))),tilt,radius*1.04,radius*.018,turn*.61,alpha,2,shader,stride);shard(b,m,c.add(z.scale(radius*.3)),x,y,z,radius*.19,alpha,1,shader);for(int i=0;i<8;i+=stride){double t=((age*.026+i*.618)%1+1)%1,angle=i*2.399-age*.025;Vec3 p=c.add(x.scale(Math.cos(angle)*radius*.78)).add(z.scale(Math.sin(angle)*radius*.78)).add(y.scale((t-.5)*radius*2.5));shard(b,m,p,x,y,z,radius*.045,alpha*(float)Math.sin(t*Math.PI),i%2,shader);if(!shader)stroke(b,m,p,p.subtract(y.scale(radius*.16)),radius*.009,alpha*(float)(1-t),0,false);}}
  /**
   * Uses 48 steps of π/24 each. Steps with i%12 from 8 to 11 are skipped, which leaves four arcs
   * of eight steps with gaps between them. A stride of 2 makes each segment span two steps. A
   * shard marks the start of each arc and is oriented to the ring-plane normal x×y.
   */
  private static void ring(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 x,Vec3 y,double radius,double width,double turn,float alpha,int kind,boolean shader,int stride){for(int i=0;i<48;i+=stride){if(i%12>=8)continue;double a=turn+i*Math.PI/24,n=turn+(i+stride)*Math.PI/24;Vec3 p=c.add(x.scale(Math.cos(a)*radius)).add(y.scale(Math.sin(a)*radius)),q=c.add(x.scale(Math.cos(n)*radius)).add(y.scale(Math.sin(n)*radius));stroke(b,m,p,q,width,alpha,kind,shader);if(i%12==0)shard(b,m,p,x,y,x.cross(y).normalize(),radius*.055,alpha,kind,shader);}}
  /**
   * Builds a double pyramid: four rim points at .4 of size around c, with apexes at ±size along y.
   * The atlas pass fills each side as a quad with the apex repeated, giving a triangle, with top
   * faces brightening per side. The additive pass only strokes top-to-rim and rim-to-bottom edges.
   */
  private static void shard(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 x,Vec3 y,Vec3 z,double size,float alpha,int kind,boolean shader){Vec3 top=c.add(y.scale(size)),bottom=c.subtract(y.scale(size));for(int i=0;i<4;i++){double a=i*Math.PI/2,n=(i+1)*Math.PI/2;Vec3 p=c.add(x.scale(Math.cos(a)*size*.4)).add(z.scale(Math.sin(a)*size*.4)),q=c.add(x.scale(Math.cos(n)*size*.4)).add(z.scale(Math.sin(n)*size*.4));if(shader){face(b,m,top,p,q,top,kind==0?.12f:.32f,.16f,.45f+i*.05f,alpha);face(b,m,bottom,q,p,bottom,.12f,.08f,.25f,alpha);}else{stroke(b,m,top,p,size*.035,alpha,kind,false);stroke(b,m,p,bottom,size*.025,alpha,kind,false);}}}
  /**
   * Kind 1 draws a small gyro with age multiplied by side, so the two hands spin opposite ways.
   * Otherwise it draws two square frames, the second set .30 size deeper. Both are turned about y
   * by an angle that grows with the opening and is mirrored by side. Each edge covers 70% of its
   * length, leaving corner gaps, and carries a corner shard. A faint diagonal runs from 12% to 65%
   * across each frame.
   */
  private static void palm(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 x,Vec3 y,Vec3 z,double size,float age,int side,float alpha,int kind,boolean shader){if(kind==1){gyro(b,m,c,x,y,z,size,age*side,alpha,shader,1);shard(b,m,c.add(z.scale(size*.3)),x,y,z,size*.65,alpha,1,shader);return;}double turn=side*(.10+SpatialMantleShape.opening(age)*.42);Vec3 across=x.scale(Math.cos(turn)).add(z.scale(Math.sin(turn))),depth=z.scale(Math.cos(turn)).subtract(x.scale(Math.sin(turn)));for(int layer=0;layer<2;layer++){Vec3 p=c.add(depth.scale(layer*size*.30));Vec3[] q={p.subtract(across.scale(size)).subtract(y.scale(size)),p.add(across.scale(size)).subtract(y.scale(size)),p.add(across.scale(size)).add(y.scale(size)),p.subtract(across.scale(size)).add(y.scale(size))};for(int i=0;i<4;i++){stroke(b,m,q[i],q[i].lerp(q[(i+1)%4],.7),size*.045,alpha,layer,shader);shard(b,m,q[i],across,y,depth,size*.13,alpha,layer,shader);}stroke(b,m,q[0].lerp(q[2],.12),q[0].lerp(q[2],.65),size*.015,alpha*.6f,layer,shader);}}

  /**
   * Works in the caller's pose space with fixed axes. begin(true, ...) turns off depth testing, so
   * the palms draw over the world. Each hand is shifted .18 up and .11 along -z, and the gesture
   * curve supplies the alpha.
   */
  public static void firstPerson(PoseStack pose,float age){var m=Minecraft.getInstance();if(m.player==null)return;int kind=kind(m.player.getUUID());for(boolean shader:new boolean[]{true,false}){begin(true,shader);try{var b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);var matrix=pose.last().pose();for(int side:new int[]{-1,1})palm(b,matrix,hand(age,side).add(0,.18,-.11),X,Y,Z,.14,age,side,SpatialMantleShape.gesture(age),kind,shader);draw(b);}finally{end();}}}

  /**
   * Kind selects the color: 0 is (.35,.90,1), 1 is (.68,.32,1), and anything else is (1,.86,.58).
   * The atlas pass draws one darkened quad at 1.8 times the width. The additive pass stacks a wide
   * halo at 3 times the width and 16% alpha, a core at 85%, and a thin near-white center at .17
   * times the width.
   */
  private static void stroke(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 c,double width,float alpha,int kind,boolean shader){float r=kind==0?.35f:kind==1?.68f:1,g=kind==0?.90f:kind==1?.32f:.86f,bl=kind<2?1:.58f;if(shader){line(b,m,a,c,width*1.8,r*.35f,g*.35f,bl*.45f,alpha,true);return;}line(b,m,a,c,width*3,r,g,bl,alpha*.16f,false);line(b,m,a,c,width,r,g,bl,alpha*.85f,false);line(b,m,a,c,width*.17,.9f,.97f,1,alpha*.85f,false);}
  // Emits a quad along a..c, widened perpendicular to the segment and its direction from the camera.
  private static void line(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 c,double width,float r,float g,float bl,float alpha,boolean shader){Vec3 axis=c.subtract(a);if(axis.lengthSqr()<1e-10||width<=0||alpha<=0)return;Vec3 side=axis.cross(a.add(c).scale(.5));if(side.lengthSqr()<1e-10)side=axis.cross(Y);if(side.lengthSqr()<1e-10)side=X;Vec3 d=side.normalize().scale(width);if(shader)face(b,m,a.subtract(d),a.add(d),c.add(d),c.subtract(d),r,g,bl,alpha);else{vertex(b,m,a.subtract(d),0,.5f,r,g,bl,alpha);vertex(b,m,a.add(d),1,.5f,r,g,bl,alpha);vertex(b,m,c.add(d),1,.5f,r,g,bl,alpha);vertex(b,m,c.subtract(d),0,.5f,r,g,bl,alpha);}}
  /**
   * Maps the quad corners to the UV bounds of the sandstone particle sprite inside the block atlas
   * that the material pass binds. The sprite is looked up again on every call.
   */
  private static void face(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 c,Vec3 e,Vec3 f,float r,float g,float bl,float alpha){TextureAtlasSprite sprite=Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(Blocks.SANDSTONE.defaultBlockState()).sprite();vertex(b,m,a,sprite.getU0(),sprite.getV0(),r,g,bl,alpha);vertex(b,m,c,sprite.getU1(),sprite.getV0(),r,g,bl,alpha);vertex(b,m,e,sprite.getU1(),sprite.getV1(),r,g,bl,alpha);vertex(b,m,f,sprite.getU0(),sprite.getV1(),r,g,bl,alpha);}
  /**
   * Only alpha is clamped to [0,1]; r, g and b pass through as given.
   */
  private static void vertex(BufferBuilder b,Matrix4f m,Vec3 p,float u,float v,float r,float g,float bl,float alpha){b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,bl,Math.clamp(alpha,0f,1f));}
  /**
   * build() yields null when no vertices were added, for example when every effect was skipped,
   * and then nothing is drawn.
   */
  private static void draw(BufferBuilder b){MeshData mesh=b.build();if(mesh!=null)BufferUploader.drawWithShader(mesh);}
  /**
   * Both modes turn off depth writes and face culling, so translucent quads show from either side
   * without hiding each other. The hand mode also turns off the depth test. The atlas pass uses
   * default alpha blending, and the glow pass blends additively with SRC_ALPHA, ONE.
   */
  private static void begin(boolean hand,boolean shader){LegacyRenderSystem.enableBlend();if(shader)LegacyRenderSystem.defaultBlendFunc();else LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,GlStateManager.DestFactor.ONE);if(hand)LegacyRenderSystem.disableDepthTest();else LegacyRenderSystem.enableDepthTest();LegacyRenderSystem.depthMask(false);LegacyRenderSystem.disableCull();LegacyRenderSystem.setShader(() -> "position_tex_color");LegacyRenderSystem.setShaderTexture(0,shader?TextureAtlas.LOCATION_BLOCKS:GLOW);LegacyRenderSystem.setShaderColor(1,1,1,1);}
  /**
   * Called from finally blocks, so the depth test, depth writes, culling and blend state are
   * restored even if drawing throws.
   */
  private static void end(){LegacyRenderSystem.setShaderColor(1,1,1,1);LegacyRenderSystem.enableDepthTest();LegacyRenderSystem.depthMask(true);LegacyRenderSystem.enableCull();LegacyRenderSystem.defaultBlendFunc();LegacyRenderSystem.disableBlend();}
}
