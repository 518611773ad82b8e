/*
 * Tracks Judge zones sent by the server and draws them on the client. accept turns each JSON
 * snapshot into Visual records keyed by cast id and merges them into LIVE, so anything missing
 * from a snapshot starts to collapse. Each client tick stops visuals that ran out or went
 * unrefreshed, and drops them 12 ticks later. At the after-particles stage, one quad batch draws
 * ring shells for up to 8 nearby zones, and a second draws an animated book for up to 8 casters
 * within 64 blocks. LIVE belongs to the level held in level, and switching levels clears it.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.JudgeAnimation;
import com.selvonex.selvonex.JudgeBookPose;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class JudgeVisuals {
    /**
     * Single texture for every quad; lines and solid strips sample one fixed texel, so their tint
     * comes from vertex color.
     */
    private static final Identifier ATLAS = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/judge_lawbook.png");
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Insertion order matters: when 80 entries are reached, the first-inserted key is evicted.
     */
    private static final Map<UUID, Visual> LIVE = new LinkedHashMap<>();
    /**
     * The counters are zeroed at the start of each after-particles pass and report what that pass
     * drew.
     */
    private static ClientLevel level; private static int renderedBooks; private static int renderedBoundaries;

    private static final class Visual {
        final UUID id; final UUID owner; final Vec3 center, origin; final int law, slot;
        /**
         * Times are client game ticks. ends is refreshed by accept, seen is the last snapshot
         * containing the zone, and stopped is -1 while active, otherwise the tick collapse began.
         */
        final double radius, born, yaw; double ends, seen; double stopped = -1;
        /**
         * The server's born is turned into client time through the snapshot tick. With sampled
         * 1000, born 970, remaining 100 and now 5000, age is 30, born becomes 4970 and ends
         * becomes 5100.
         */
        Visual(JsonObject j, double now, long sampled) {
            id = UUID.fromString(j.get("cast").getAsString());
            owner = UUID.fromString(j.get("owner").getAsString());
            center = vector(j, "x", "y", "z"); origin = vector(j, "origin_x", "origin_y", "origin_z");
            law = j.get("law").getAsInt(); slot = j.get("slot").getAsInt(); radius = j.get("radius").getAsDouble();
            yaw = j.get("yaw").getAsDouble(); long age = sampled - j.get("born").getAsLong(); long remaining = j.get("remaining").getAsLong();
            // law 1..100 later picks page tile law-1 (0..99). Any violation throws before accept
            // touches LIVE, so a bad snapshot changes nothing beyond a level-change reset.
            if (law<1||law>100||slot<0||slot>2||!Double.isFinite(radius)||radius<4||radius>64||!Double.isFinite(yaw)||age<0||age>2400||remaining<0||remaining>2400) throw new IllegalArgumentException("Invalid Judge visual");
            born = now - age; ends = now + remaining; seen = now;
        }
    }
    private JudgeVisuals() {}
    /**
     * lengthSqr is non-finite when any component is NaN or infinite, so one check covers all three
     * coordinates.
     */
    private static Vec3 vector(JsonObject j,String x,String y,String z){Vec3 v=new Vec3(j.get(x).getAsDouble(),j.get(y).getAsDouble(),j.get(z).getAsDouble());if(!Double.isFinite(v.lengthSqr()))throw new IllegalArgumentException("Invalid Judge position");return v;}
    /**
     * Rebinds to whatever level is current, which may be null.
     */
    public static void reset() { LIVE.clear(); level=Minecraft.getInstance().level; renderedBoundaries=0; renderedBooks=0; }
    public static int count() { return LIVE.size(); } public static int booksRendered(){ return renderedBooks; } public static int boundariesRendered(){ return renderedBoundaries; }
    /**
     * Unknown ids give age -1 and law 0; collapsing becomes true once stopped is set and stays
     * true until removal.
     */
    public static double age(UUID id){Visual v=LIVE.get(id);return v==null?-1:Minecraft.getInstance().level.getGameTime()-v.born;} public static int law(UUID id){Visual v=LIVE.get(id);return v==null?0:v.law;} public static boolean collapsing(UUID id){Visual v=LIVE.get(id);return v!=null&&v.stopped>=0;}

    /**
     * zones is authoritative: at most 64 entries, and a repeated cast id throws. The snapshot is
     * ignored while no level is loaded.
     */
    public static void accept(JsonObject state){Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;if(mc.level!=level)reset();double now=mc.level.getGameTime();LinkedHashMap<UUID,Visual>incoming=new LinkedHashMap<>();JsonArray zones=state.getAsJsonArray("zones");if(zones.size()>64)throw new IllegalArgumentException("Too many Judge zones");long sampled=state.get("tick").getAsLong();for(JsonElement e:zones){Visual v=new Visual(e.getAsJsonObject(),now,sampled);if(incoming.put(v.id,v)!=null)throw new IllegalArgumentException("Duplicate Judge visual");}
        // active entries are optional and only fill ids not already taken from zones.
        if(state.has("active"))for(JsonElement e:state.getAsJsonArray("active")){Visual v=new Visual(e.getAsJsonObject(),now,sampled);incoming.putIfAbsent(v.id,v);}
        // A live visual absent from the snapshot stops now, once. A known id only has ends and
        // seen updated, so its born, position and stopped value are kept. New ids beyond 80 evict
        // the oldest insertion.
        for(Visual v:LIVE.values())if(!incoming.containsKey(v.id)&&v.stopped<0)v.stopped=now;for(Visual v:incoming.values()){Visual old=LIVE.get(v.id);if(old!=null){old.ends=v.ends;old.seen=now;}else{if(LIVE.size()>=80)LIVE.remove(LIVE.keySet().iterator().next());LIVE.put(v.id,v);}}}

    /**
     * A stopped time is clamped to ends, so a late tick still times collapse from expiry. For
     * example, ends 5100 checked at tick 5103 gives stopped 5100 and removal from tick 5112. The
     * unrefreshed limit is 40 ticks since seen.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event){Minecraft mc=Minecraft.getInstance();if(mc.level!=level||mc.player==null){reset();return;}double now=mc.level.getGameTime();for(Visual v:LIVE.values())if(v.stopped<0&&(now>=v.ends||now-v.seen>40))v.stopped=Math.min(now,v.ends);LIVE.values().removeIf(v->v.stopped>=0&&now-v.stopped>=12);}

    /**
     * The partial tick smooths animation between game ticks. A zone is a candidate when its center
     * lies within radius+112 of the camera, so radius 10 reaches 122 blocks. Minimal particles
     * sets detail 2, which halves ring segments, ticks and orbiting diamonds.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;renderedBoundaries=0;renderedBooks=0;if(!PowerSettings.b("global.gameplay.animations_enabled")||LIVE.isEmpty())return;Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.level!=level)return;float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);double now=mc.level.getGameTime()+(double)partial;Vec3 camera=event.getCamera().position();List<Visual>nearest=LIVE.values().stream().filter(v->v.center.distanceToSqr(camera)<Math.pow(v.radius+112,2)).sorted(Comparator.comparingDouble((Visual v)->v.center.distanceToSqr(camera))).limit(8).toList();int detail=mc.options.particles().get()==ParticleStatus.MINIMAL?2:1;
        // Blending with depth test but no depth writes lets overlapping translucent rings all
        // show; culling is off so ribbons are visible from both sides.
        LegacyRenderSystem.enableBlend();LegacyRenderSystem.defaultBlendFunc();LegacyRenderSystem.enableDepthTest();LegacyRenderSystem.depthMask(false);LegacyRenderSystem.disableCull();LegacyRenderSystem.setShader(()->"position_tex_color");LegacyRenderSystem.setShaderTexture(0,ATLAS);LegacyRenderSystem.setShaderColor(1,1,1,1);
        // Positions are made camera-relative before meeting the pose matrix. A stopped zone
        // shrinks toward 12% of its radius as dismiss falls, for example dismiss 0.5 gives
        // 0.56·radius. Zones sharing center, radius and stop state draw one shell, and only new
        // shells count as boundaries. An expansion pulse is added for active zones aged 22 to 42.
        try{BufferBuilder b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);Matrix4f m=event.getPoseStack().last().pose();HashSet<String>shells=new HashSet<>();for(Visual v:nearest){double age=now-v.born;float dismiss=v.stopped<0?1:JudgeAnimation.collapse(now-v.stopped);if(dismiss<=0)continue;Vec3 center=v.center.subtract(camera);double radius=v.radius*(v.stopped<0?1:0.12+0.88*dismiss);String key=v.center.toString()+"/"+v.radius+"/"+(v.stopped>=0);if(shells.add(key)){float alpha=dismiss*(0.2f+0.8f*JudgeAnimation.smooth((age-20)/20));sphere(b,m,center,radius,alpha,0.018+radius*0.001,detail);renderedBoundaries++;if(v.stopped<0&&age>=22&&age<42)sphere(b,m,center,v.radius*JudgeAnimation.expansion(age),(1-JudgeAnimation.smooth((age-35)/7f))*0.8f,0.04,detail);}float f=JudgeAnimation.book(age)*dismiss;}
            // The shell batch is flushed before depth writes are turned back on for the books.
            MeshData mesh=b.build();if(mesh!=null)BufferUploader.drawWithShader(mesh);
            // Depth writing is enabled so book faces occlude one another. Candidates are visuals
            // whose owner is loaded within 64 blocks, nearest first. Fade multiplies the book
            // curve by collapse progress, and only drawn books are counted.
            LegacyRenderSystem.depthMask(true);BufferBuilder books=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);for(Visual v:LIVE.values().stream().filter(v->{Player c=mc.level.getPlayerByUUID(v.owner);return c!=null&&c.position().distanceToSqr(camera)<64*64;}).sorted(Comparator.comparingDouble((Visual v)->mc.level.getPlayerByUUID(v.owner).position().distanceToSqr(camera))).limit(8).toList()){double age=now-v.born;float fade=JudgeAnimation.book(age)*(v.stopped<0?1:JudgeAnimation.collapse(now-v.stopped));Player caster=mc.level.getPlayerByUUID(v.owner);if(fade>0&&caster!=null&&caster.position().distanceToSqr(camera)<64*64){book(books,m,v,camera,age,fade,detail,partial);renderedBooks++;}}
            MeshData bookMesh=books.build();if(bookMesh!=null)BufferUploader.drawWithShader(bookMesh);
        }finally{LegacyRenderSystem.setShaderColor(1,1,1,1);LegacyRenderSystem.depthMask(true);LegacyRenderSystem.enableCull();LegacyRenderSystem.defaultBlendFunc();LegacyRenderSystem.disableBlend();}}

    /**
     * Builds the shell from lines, not a mesh: an equator lifted 0.045, two vertical great
     * circles, and latitude rings at ±r/2 of radius r·√0.75, the true cross-section there. It adds
     * 32 ticks every 11.25°, where every fourth is 0.23 tall rather than 0.12, and four diamonds
     * on the upper ring at r·0.866. Radii under 0.03 draw nothing.
     */
    private static void sphere(BufferBuilder b,Matrix4f m,Vec3 c,double r,float alpha,double width,int detail){if(r<0.03)return;ring(b,m,c.add(0,0.045,0),X,Z,r,width*1.6,alpha,detail);ring(b,m,c,X,Y,r,width,alpha*.6f,detail);ring(b,m,c,Z,Y,r,width,alpha*.6f,detail);for(int sign:new int[]{-1,1})ring(b,m,c.add(0,sign*r*.5,0),X,Z,r*Math.sqrt(.75),width*.7,alpha*.3f,detail);for(int i=0;i<32;i+=detail){double a=i*Math.PI/16;Vec3 radial=new Vec3(Math.cos(a),0,Math.sin(a));Vec3 p=c.add(radial.scale(r)).add(0,.06,0);gold(b,m,p,p.add(0,i%4==0?.23:.12,0),width,alpha*.9f);}for(int i=0;i<4;i++){double a=i*Math.PI/2;Vec3 p=c.add(Math.cos(a)*r*.866,r*.5,Math.sin(a)*r*.866);Vec3 side=new Vec3(-Math.sin(a),0,Math.cos(a));diamond(b,m,p,side,Y,.12,alpha);}}
    /**
     * Chords step by detail·3.75° and end at i+detail, so detail 1 gives 96 chords and detail 2
     * gives 48, both closing at 2π.
     */
    private static void ring(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 u,Vec3 v,double r,double width,float alpha,int detail){for(int i=0;i<96;i+=detail){double a=i*Math.PI/48,z=(i+detail)*Math.PI/48;gold(b,m,c.add(u.scale(Math.cos(a)*r)).add(v.scale(Math.sin(a)*r)),c.add(u.scale(Math.cos(z)*r)).add(v.scale(Math.sin(z)*r)),width,alpha);}}
    /**
     * Returns null without a level or a loaded caster. The first-person flag needs the caster to
     * be the local player, the camera to be first-person and the camera entity to be the caster.
     */
    public static JudgeBookPose.Pose pose(UUID owner,float partial){Minecraft mc=Minecraft.getInstance();Player caster=mc.level==null?null:mc.level.getPlayerByUUID(owner);if(caster==null)return null;return JudgeBookPose.at(caster.getEyePosition(partial),caster.getViewVector(partial),caster.getYRot(),mc.options.fov().get(),caster==mc.player&&mc.options.getCameraType().isFirstPerson()&&mc.getCameraEntity()==caster);}

    /**
     * The book bobs 0.009·sin(0.2·age) along up, spins by rotating right and face about up, and
     * grows from 0.55 to full scale via smooth(age/5). For each side, the page plane opens by
     * pageAngle. The left side shows tile 100 and the right shows the law's tile, each over a tile
     * 101 backing that is 4% wider, 6% taller and set just behind.
     */
    private static void book(BufferBuilder b,Matrix4f m,Visual v,Vec3 camera,double age,float alpha,int detail,float partial){JudgeBookPose.Pose pose=pose(v.owner,partial);if(pose==null)return;Vec3 c=pose.position().subtract(camera).add(pose.up().scale(0.009*Math.sin(age*.2)));double spin=JudgeAnimation.spin(age);Vec3 side=pose.right();Vec3 up=pose.up();Vec3 normal=pose.normal();Vec3 right=side.scale(Math.cos(spin)).add(normal.scale(Math.sin(spin)));Vec3 face=normal.scale(Math.cos(spin)).subtract(side.scale(Math.sin(spin)));double scale=pose.scale()*(.55+.45*JudgeAnimation.smooth(age/5));double height=.85*scale,half=.52*scale;double angle=JudgeAnimation.pageAngle(age);for(int sign:new int[]{-1,1}){Vec3 wing=right.scale(sign*Math.cos(angle)).add(face.scale(Math.sin(angle)));Vec3 surface=face.scale(Math.cos(angle)).subtract(right.scale(sign*Math.sin(angle)));Vec3 mid=c.add(wing.scale(half*.5));int tile=sign<0?100:v.law-1;sheet(b,m,mid.subtract(surface.scale(.025*scale)),wing.scale(sign),up,half*1.04,height*1.06,101,alpha);sheet(b,m,mid.add(surface.scale(.008*scale)),wing.scale(sign),up,half,height,tile,alpha);
        // Gives each half a page block 0.025·scale deep: outer edge, top and bottom faces in
        // different shades, plus a gold line on the outer edge.
        Vec3 innerLow=c.subtract(up.scale(height*.5)),innerHigh=c.add(up.scale(height*.5));Vec3 edge=c.add(wing.scale(half));Vec3 lo=edge.subtract(up.scale(height*.5)),hi=edge.add(up.scale(height*.5));Vec3 depth=surface.scale(-.025*scale);solid(b,m,lo,hi,hi.add(depth),lo.add(depth),.86f,.76f,.54f,alpha);solid(b,m,innerHigh,hi,hi.add(depth),innerHigh.add(depth),.96f,.87f,.67f,alpha);solid(b,m,innerLow,lo,lo.add(depth),innerLow.add(depth),.75f,.64f,.44f,alpha);gold(b,m,lo,hi,.008*scale,alpha*.8f);}
        for(int leaf=0;leaf<2;leaf++)turningPage(b,m,c,right,up,face,half,height,scale,age,leaf,alpha);
        // Twelve diamonds sit 30° apart on a 0.8×0.65·scale ellipse turning 0.045 rad per tick, or
        // six with detail 2. From age 22 to 32 a ring grows 0.025·scale per tick while fading.
        gold(b,m,c.subtract(up.scale(height*.53)),c.add(up.scale(height*.53)),.012*scale,alpha);for(int i=0;i<12;i+=detail){double a=i*Math.PI/6+age*.045;Vec3 p=c.add(side.scale(Math.cos(a)*.8*scale)).add(up.scale(Math.sin(a)*.65*scale));diamond(b,m,p,side,up,(.025+(i%3)*.01)*scale,alpha*.7f);}if(age>=22&&age<32)ring(b,m,c,side,up,(.72+(age-22)*.025)*scale,.012,(1-JudgeAnimation.smooth((age-22)/10))*alpha,detail);}
    // Flips the sheet's horizontal axis so its textured side faces the camera.
    private static void sheet(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 right,Vec3 up,double width,double height,int tile,float alpha){if(right.cross(up).dot(c)>0)right=right.scale(-1);page(b,m,c,right,up,width,height,tile,alpha);}
    /**
     * Draws one leaf as a 12-segment strip. Because the camera sits at the origin, the negated
     * segment midpoint points toward it, so front marks the side facing the camera. The strip is
     * nudged 0.0015·scale toward that side, and u is mirrored on the back so the texture never
     * reads reversed. Its texel origin (176.5, 1584.5) is column 1, row 9, which is tile 100.
     */
    private static void turningPage(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 right,Vec3 up,Vec3 face,double width,double height,double scale,double age,int leaf,float alpha){Vec3 spine=c.add(face.scale(JudgeAnimation.leafLift(age,leaf)*scale));int segments=12;for(int i=0;i<segments;i++){double s0=i/(double)segments,s1=(i+1)/(double)segments;JudgeAnimation.PagePoint p0=JudgeAnimation.leafPoint(age,leaf,s0,width),p1=JudgeAnimation.leafPoint(age,leaf,s1,width);Vec3 p0v=spine.add(right.scale(p0.side())).add(face.scale(p0.forward()));Vec3 p1v=spine.add(right.scale(p1.side())).add(face.scale(p1.forward()));Vec3 normal=p1v.subtract(p0v).cross(up).normalize();boolean front=normal.dot(p0v.add(p1v).scale(-.5))>=0;Vec3 offset=normal.scale((front?1:-1)*.0015*scale);p0v=p0v.add(offset);p1v=p1v.add(offset);float u=176.5f/2048f,vTop=1584.5f/2048f,du=175f/2048f;float u0=u+du*(float)(front?s0:1-s0),u1=u+du*(float)(front?s1:1-s1);Vec3 low=up.scale(-height*.5),high=up.scale(height*.5);vertex(b,m,p0v.add(low),u0,vTop+du,1,1,1,alpha);vertex(b,m,p1v.add(low),u1,vTop+du,1,1,1,alpha);vertex(b,m,p1v.add(high),u1,vTop,1,1,1,alpha);vertex(b,m,p0v.add(high),u0,vTop,1,1,1,alpha);}}
    // Atlas is 11 tiles of 176px per row in a 2048px texture.
    private static void page(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 right,Vec3 up,double width,double height,int tile,float alpha){float u=((tile%11)*176+.5f)/2048f,v=((tile/11)*176+.5f)/2048f,du=175f/2048f;Vec3 a=c.subtract(right.scale(width*.5)).subtract(up.scale(height*.5)),z=c.add(right.scale(width*.5)).subtract(up.scale(height*.5)),p=c.add(right.scale(width*.5)).add(up.scale(height*.5)),q=c.subtract(right.scale(width*.5)).add(up.scale(height*.5));vertex(b,m,a,u,v+du,1,1,1,alpha);vertex(b,m,z,u+du,v+du,1,1,1,alpha);vertex(b,m,p,u+du,v,1,1,1,alpha);vertex(b,m,q,u,v,1,1,1,alpha);}
    /**
     * All four corners share one texel, so the face color is just r, g, blue.
     */
    private static void solid(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,Vec3 p,Vec3 q,float r,float g,float blue,float alpha){float u=616f/2048f,v=1672f/2048f;vertex(b,m,a,u,v,r,g,blue,alpha);vertex(b,m,z,u,v,r,g,blue,alpha);vertex(b,m,p,u,v,r,g,blue,alpha);vertex(b,m,q,u,v,r,g,blue,alpha);}
    /**
     * The diamond spans ±size vertically and ±0.65·size sideways. Each gold stroke stacks three
     * lines: a 2.7× wide glow at 13% alpha, the core, and a 0.25× bright center.
     */
    private static void diamond(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 right,Vec3 up,double size,float alpha){Vec3 a=c.add(up.scale(size)),z=c.add(right.scale(size*.65)),p=c.subtract(up.scale(size)),q=c.subtract(right.scale(size*.65));gold(b,m,a,z,.006,alpha);gold(b,m,z,p,.006,alpha);gold(b,m,p,q,.006,alpha);gold(b,m,q,a,.006,alpha);}    private static void gold(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,double width,float alpha){line(b,m,a,z,width*2.7,1,.65f,.15f,alpha*.13f);line(b,m,a,z,width,1,.8f,.36f,alpha);line(b,m,a,z,width*.25,1,.97f,.78f,alpha*.9f);}
    /**
     * Positions are camera-relative, so the midpoint is the view ray, and tangent×midpoint widens
     * the ribbon across the view. If that cross product degenerates, it falls back to Y, then X.
     * Zero alpha or zero length draws nothing.
     */
    private static void line(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,double width,float r,float g,float blue,float alpha){if(alpha<=0)return;Vec3 tangent=z.subtract(a);if(tangent.lengthSqr()<1.0E-10)return;Vec3 side=tangent.cross(a.add(z).scale(.5));if(side.lengthSqr()<1.0E-10)side=tangent.cross(Y);if(side.lengthSqr()<1.0E-10)side=X;Vec3 d=side.normalize().scale(width);float u=616f/2048f,v=1672f/2048f;vertex(b,m,a.subtract(d),u,v,r,g,blue,alpha);vertex(b,m,a.add(d),u,v,r,g,blue,alpha);vertex(b,m,z.add(d),u,v,r,g,blue,alpha);vertex(b,m,z.subtract(d),u,v,r,g,blue,alpha);}
    /**
     * Alpha is clamped to 0..1 because callers multiply several fades that can leave that range.
     */
    private static void vertex(BufferBuilder b,Matrix4f m,Vec3 p,float u,float v,float r,float g,float blue,float alpha){b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,blue,Math.max(0,Math.min(1,alpha)));}
}
