/*
 * Draws every spider-web effect on the client: darts with silk trails while a web flies, a radial
 * web once it lands, a spiral cage around a caught living target, and silk spun from the casting
 * hand in first person. A client tick keeps two shared maps: recent positions of each flying web,
 * for the trail, and the latest cast time per owner, which `age`, `hand` and `firstPerson` read.
 * `render` and `firstPerson` each bracket their drawing with `begin`/`end` and batch every strand
 * into one quad buffer. Each strand goes through `silk`, which builds three stacked ribbons turned
 * toward the camera.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.ImpactWebShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.SpiderWebEntity;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side web visuals: flying darts with silk trails, radial webs on impact, cages around caught targets and the first-person casting hand. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class ImpactWebVisuals {
    /**
     * Glow texture bound to sampler 0 in `begin`; `strip` samples it across its width along the
     * middle row.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex","textures/effect/hellfire_glow.png");
    /**
     * Fixed world axes, used as fallbacks when a cross product collapses and as the horizontal
     * plane for cages.
     */
    private static final Vec3 X=new Vec3(1,0,0), Y=new Vec3(0,1,0), Z=new Vec3(0,0,1);
    /**
     * Trail points per web UUID, oldest first, capped at 10 by `tick`.
     */
    private static final Map<UUID,ArrayDeque<Vec3>> HISTORY=new HashMap<>();
    /**
     * Owner UUID to the game time of that owner's newest web among the 32 nearest, rebuilt every
     * tick.
     */
    private static final Map<UUID,Long> CASTS=new HashMap<>();
    /**
     * Level seen on the last tick; a change clears both maps.
     */
    private static ClientLevel level;
    private ImpactWebVisuals(){}

    /**
     * Lists live, non-cluster webs from the client level, or an empty list when no level is
     * loaded.
     */
    private static List<SpiderWebEntity> webs(){
        var mc=Minecraft.getInstance(); var result=new ArrayList<SpiderWebEntity>();
        if(mc.level==null) return result;
        for(var e:mc.level.entitiesForRendering()) if(e instanceof SpiderWebEntity w && !w.isCluster() && w.isAlive()) result.add(w);
        return result;
    }

    public static int historyCount(){return HISTORY.size();}
    public static int longestHistory(){return HISTORY.values().stream().mapToInt(ArrayDeque::size).max().orElse(0);} 
    /**
     * Ticks since the caster's newest cast plus the partial tick, or -1 outside [0, 22); e.g. born
     * 1000, game time 1010, partial .5 gives 10.5, while game time 1022 gives -1.
     */
    public static float age(UUID caster,float partial){var mc=Minecraft.getInstance(); if(mc.level==null)return -1; var b=CASTS.get(caster); if(b==null)return -1; float a=mc.level.getGameTime()-b+partial; return a>=0&&a<22?a:-1;}
    /**
     * Blends the authored hand pose with the shared casting motion; side < 0 selects the first
     * branch of `authoredHand`.
     */
    public static Vec3 hand(float age,int side){return CastingMotion.hand(AnimationDirector.Style.WEB,age,side,authoredHand(age,side));}

    private static Vec3 authoredHand(float age,int side){
        // Gesture weight g from `ImpactWebShape` moves each hand from its rest offset along the
        // fixed deltas below.
        float g=ImpactWebShape.gesture(age);
        return side<0?new Vec3(.38-.09*g,-.48+.10*g,-.46-.28*g):new Vec3(-.34+.08*g,-.49+.04*g,-.45-.08*g);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event){
        var mc=Minecraft.getInstance();
        // Any level switch or missing player drops all trails and cast times, so UUIDs from
        // another world never carry over; tracking resumes on the next tick.
        if(mc.level!=level||mc.player==null){HISTORY.clear();CASTS.clear();level=mc.level;return;}
        if(mc.level==null||mc.isPaused())return;
        // Only the 32 webs nearest the player are tracked; webs beyond that lose their history
        // through `retainAll` below.
        var nearby=webs().stream().sorted(Comparator.comparingDouble(w->w.distanceToSqr(mc.player))).limit(32).toList();
        // CASTS is cleared and rebuilt each tick, so a cast disappears once its web is no longer
        // among the nearest 32.
        var live=new HashSet<UUID>(); CASTS.clear();
        for(var w:nearby){
            if(w.visualBorn()>=0 && mc.level.getGameTime()-w.visualBorn()<22){
                // Several young webs from one owner keep the latest birth time.
                w.getOwnerUUID().ifPresent(id->CASTS.merge(id,w.visualBorn(),Math::max));
            }
            live.add(w.getUUID()); var h=HISTORY.computeIfAbsent(w.getUUID(),id->new ArrayDeque<>());
            // Once a web stops flying, one point is dropped per tick, so the trail drains over up
            // to 10 ticks instead of vanishing.
            if(w.isFlying()){
                // A point is added only after moving more than 0.1 blocks (squared .01), so a
                // stalled dart doesn't pile up points.
                if(h.isEmpty()||h.getLast().distanceToSqr(w.position())>.01)h.addLast(w.position());
                while(h.size()>10)h.removeFirst();
            }else if(!h.isEmpty()) h.removeFirst();
        }
        // Forgets webs that are gone or no longer among the nearest 32.
        HISTORY.keySet().retainAll(live);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event){
        if(!PowerSettings.b("global.gameplay.animations_enabled"))return;
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;
        var mc=Minecraft.getInstance(); if(mc.level==null)return;
        Vec3 camera=event.getCamera().position(); float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // At most the 32 nearest webs within 96 blocks of the camera are drawn, nearest first.
        var all=webs().stream().filter(w->w.distanceToSqr(camera)<96*96).sorted(Comparator.comparingDouble(w->w.distanceToSqr(camera))).limit(32).toList();
        if(all.isEmpty())return;

        Matrix4f p=event.getPoseStack().last().pose();
        // Camera right and up vectors, used to billboard glints toward the viewer.
        Vector3f rx=new Vector3f(1,0,0).rotate(event.getCamera().rotation()), uy=new Vector3f(0,1,0).rotate(event.getCamera().rotation());
        Vec3 ax=new Vec3(rx.x,rx.y,rx.z), ay=new Vec3(uy.x,uy.y,uy.z);
        begin(false);
        try{var b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);
            // Used as a loop step: minimal particles halve the spokes, strands, ribs and ring
            // segments.
            int high=mc.options.particles().get()==ParticleStatus.MINIMAL?2:1;
            for(var w:all){
                // All geometry is camera-relative, which `dart` and `silk` rely on.
                Vec3 at=w.getPosition(partial).subtract(camera);
                // Webs without a birth time age from their own tick count.
                float age=w.visualBorn()<0?w.tickCount+partial:mc.level.getGameTime()-w.visualBorn()+partial;
                if(w.isFlying()){
                    // The zero-length check catches a velocity too small to normalize, and the
                    // dart then points along +Z.
                    Vec3 v=w.getDeltaMovement().normalize(); if(v.lengthSqr()<.01)v=Z; dart(b,p,at,v,age,1f,high);
                    // Walks history newest to oldest, stopping past 7 blocks; fade falls linearly,
                    // e.g. 3.5 blocks gives (1 - .5) * .65 = .325. Three strands sit 120° apart in
                    // the camera plane and twist by .8 rad per point.
                    var h=HISTORY.get(w.getUUID()); if(h!=null){ Vec3 last=at; int n=0; for(var old=h.descendingIterator();old.hasNext();n++){Vec3 q=old.next().subtract(camera); double dist=q.distanceTo(at); if(dist>7)break; float fade=(float)(1-dist/7)*.65f; for(int s=0;s<3;s++){Vec3 off=ax.scale(Math.sin(n*.8+s*2.094)*.06).add(ay.scale(Math.cos(n*.8+s*2.094)*.06)); silk(b,p,last.add(off),q.add(off),.012,fade);} last=q;}}
                }else{
                    // A web never marked deployed counts as 20 ticks old. `life` drives the unfurl
                    // and ring timing, while `age` drives the fade.
                    float life=w.visualDeployed()<0?20f:mc.level.getGameTime()-w.visualDeployed()+partial; float a=ImpactWebShape.fade(age); double bloom=ImpactWebShape.unfurl(life);
                    Entity target=w.visualTarget();
                    if(target!=null&&target.isAlive()){
                        // Raised .035 so the web doesn't sit exactly on the floor under the
                        // target.
                        Vec3 foot=target.getPosition(partial).subtract(camera).add(0,.035,0);
                        double wide=ImpactWebShape.cageRadius(target.getBbWidth()), height=target.getBbHeight()+.22;
                        // Flat web in the world XZ plane at least 1.1 blocks wide; it grows with
                        // the target's cage radius.
                        radial(b,p,foot,X,Z,Math.max(1.1,wide*1.65)*bloom,life,a,high,ax,ay);
                        cage(b,p,foot,wide*bloom,height*bloom,life,a,high,ax,ay);
                    }else{
                        // Builds a basis on the hit face. For near-vertical normals n×Y collapses,
                        // so X is used instead.
                        Vec3 n=w.visualNormal().getUnitVec3(); Vec3 u=Math.abs(n.y)>.9?X:n.cross(Y).normalize(); Vec3 v=n.cross(u).normalize();
                        radial(b,p,at.add(n.scale(.035)),u,v,1.35*bloom,life,a,high,ax,ay);
                    }
                }
            }
            // A single draw call for all webs; the finally block restores render state even if
            // building fails.
            draw(b);}finally{end();}
    }

    private static void dart(BufferBuilder b,Matrix4f m,Vec3 at,Vec3 v,float age,float alpha,int high){
        // `at` is camera-relative, so its length is the camera distance; a non-positive scale
        // skips the dart.
        double scale=ImpactWebShape.dartScale(at.length()); if(scale<=0)return;
        // u and w complete an orthonormal frame around the flight direction v; for vertical flight
        // n×Y is zero and X takes its place.
        Vec3 u=v.cross(Y).normalize(); if(u.lengthSqr()<.1)u=X; Vec3 w=u.cross(v).normalize();
        // Helical strands with 29 points each, spanning -1.216 to +0.384 times scale along v.
        // Their radius, sin(tπ)*.15, makes a spindle that is closed at both ends, and the spin
        // advances .22 rad per tick.
        for(int s=0;s<6;s+=high){Vec3 last=null; for(int i=0;i<=28;i++){double t=i/28.0; double a=t*9+s*Math.PI/3+age*.22,r=Math.sin(t*Math.PI)*.15*scale; Vec3 q=at.add(v.scale((t-.76)*1.6*scale)).add(u.scale(Math.cos(a)*r)).add(w.scale(Math.sin(a)*r)); if(last!=null)silk(b,m,last,q,.014*scale,alpha); last=q;}}
        // Three tail threads run from .8 to 2.25 scale behind the dart, widening and fading to
        // zero at their ends.
        for(int s=0;s<3;s++){Vec3 last=at.add(v.scale(-.8*scale)); for(int i=1;i<=12;i++){double t=i/12.0; double a=t*5+s*2.094+age*.17; Vec3 q=at.add(v.scale((-.8-t*1.45)*scale)).add(u.scale(Math.sin(a)*.16*t*scale)).add(w.scale(Math.cos(a)*.16*t*scale)); silk(b,m,last,q,.011*scale,alpha*(float)(1-t)*.8f); last=q;}}
        glint(b,m,at.add(v.scale(.32*scale)),u,w,.07*scale,alpha);
    }

    /**
     * Draws spokes, delayed concentric rings and a centre flash in the plane spanned by u and v
     * around c; r is the full radius and age is ticks since deployment.
     */
    private static void radial(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 u,Vec3 v,double r,float age,float a,int high,Vec3 ax,Vec3 ay){
        if(r<.01||a<=0)return;
        // Spokes are 30° apart with lengths .82r to r; e.g. spoke 1 gives .91 + .09·sin 2.4 ≈
        // .971r. For the first 10 ticks a glint runs from the centre to each tip.
        for(int spoke=0;spoke<12;spoke+=high){double ang=spoke*Math.PI/6; Vec3 tip=plane(c,u,v,ang,r*(.91+.09*Math.sin(spoke*2.4))); silk(b,m,c,tip,.022,a); if(high==1)silk(b,m,c.add(u.scale(.016)),tip.add(u.scale(.012)),.008,a*.6f); glint(b,m,tip,ax,ay,.04,a*.65f); if(age<14)glint(b,m,c.lerp(tip,Math.clamp(age/10,0,1)),ax,ay,.07,a);}
        // Ring k starts growing at k*.35 ticks, so ring 7 waits 2.45. The sin² term pulls rings in
        // by up to 10% midway between the 30° spokes, so they sag like threads.
        for(int ring=1;ring<=7;ring++){double front=HellfireShape.smooth((age-ring*.35f)/4); double rr=r*ring/7*front; Vec3 prev=null; for(int i=0;i<=144/high;i++){double ang=i*Math.PI*2/(144/high); double wave=1-.10*Math.sin(ang*6)*Math.sin(ang*6); Vec3 q=plane(c,u,v,ang,rr*wave); if(prev!=null)silk(b,m,prev,q,ring%2==0?.012:.008,a*(ring%2==0?.85f:.55f)); prev=q;}}
        if(age<7)glint(b,m,c,ax,ay,.22*(1-age/7),a*.8f);
    }

    private static void cage(BufferBuilder b,Matrix4f m,Vec3 foot,double rx,double h,float age,float a,int high,Vec3 ax,Vec3 ay){
        // Strand s starts .12·s ticks late and twists 1.5 turns upward, alternating direction,
        // with a radius bulging from .56 to 1.0 of rx at mid-height.
        for(int s=0;s<12;s+=high){float local=HellfireShape.smooth((age-s*.12f)/3); Vec3 prev=null; for(int i=0;i<=28;i++){double t=i/28.0; double ang=s*Math.PI/6+(s%2==0?1:-1)*t*Math.PI*3; double r=rx*(.56+.44*Math.sin(t*Math.PI)); Vec3 q=foot.add(Math.cos(ang)*r,t*h,Math.sin(ang)*r); if(prev!=null)silk(b,m,prev,q,.012+(s%3)*.003,a*.92f*local); prev=q;}}
        // Eight straight ribs reach 1.08 rx at mid-height, each capped with a glint at its top.
        for(int s=0;s<8;s+=high){double ang=s*Math.PI/4; Vec3 last=foot; for(int i=0;i<=18;i++){double t=i/18.0; double r=rx*(.50+.58*Math.sin(t*Math.PI)); Vec3 q=foot.add(Math.cos(ang)*r,t*h,Math.sin(ang)*r); silk(b,m,last,q,.018,a*.8f); last=q;} glint(b,m,last,ax,ay,.055,a*.8f);}
    }

    public static void firstPerson(PoseStack pose,float age){
        // Only runs within the same 22-tick window as `age`; the palm is a fixed offset from the
        // side -1 hand.
        if(age<0||age>=22)return; float a=ImpactWebShape.gesture(age); Vec3 palm=hand(age,-1).add(-.025,.07,-.09);
        // Depth test is off here, so the silk draws over the held item and the world.
        begin(true);try{var b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR); var m=pose.last().pose();
            // Three 2.5-turn coils around the palm, running from +.20 to -.16 along z.
            for(int s=0;s<3;s++){Vec3 last=null;for(int i=0;i<=38;i++){double t=i/38.0; double ang=t*Math.PI*5+s*2.094+age*.11; Vec3 q=palm.add(Math.cos(ang)*.055,Math.sin(ang)*.055,.20-t*.36); if(last!=null)silk(b,m,last,q,.0035,a*.8f); last=q;}
            // For the first 8 ticks each coil also sends a thread forward that lengthens by .08
            // per tick and fades.
            if(age<8){Vec3 lastPoint=palm;for(int i=1;i<=15;i++){double t=i/15.0; Vec3 q=palm.add(-t*.13+Math.sin(t*7+s*2.094)*.025,t*.12,-t*(.30+age*.08)); silk(b,m,lastPoint,q,.003,a*(1-age/9)); lastPoint=q;}}}
            for(int i=0;i<5;i++)glint(b,m,palm.add(Math.sin(i*2.4+age*.2)*.08,Math.cos(i*2.4+age*.2)*.07,-i*.035),X,Y,.012,a*.7f);
            draw(b);} finally{end();}
    }

    private static Vec3 plane(Vec3 c,Vec3 u,Vec3 v,double a,double r){return c.add(u.scale(Math.cos(a)*r)).add(v.scale(Math.sin(a)*r));}
    /**
     * A soft textured square, drawn corner by corner around the quad, plus two crossed silk
     * strokes spanning 2r.
     */
    private static void glint(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 u,Vec3 v,double r,float a){for(int i=0;i<4;i++){boolean left=i==0||i==3,top=i>=2; Vec3 q=c.add(u.scale((left?-1:1)*r*.7)).add(v.scale((top?1:-1)*r*.7)); b.addVertex(m,(float)q.x,(float)q.y,(float)q.z).setUv(left?0:1,top?0:1).setColor(1f,.93f,.80f,a*.45f);} silk(b,m,c.add(u.scale(-r)),c.add(u.scale(r)),r*.15,a); silk(b,m,c.add(v.scale(-r)),c.add(v.scale(r)),r*.15,a);}
    /**
     * Degenerate or invisible segments are skipped. Crossing the direction with the
     * camera-relative midpoint gives a side vector facing the viewer, with a fallback when the
     * segment points at the camera. A wide blue halo, a warm core and a thin white centre stack
     * into one glowing thread.
     */
    private static void silk(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 d,double w,float alpha){Vec3 dir=d.subtract(a); if(dir.lengthSqr()<1.0e-10||alpha<=0)return; Vec3 side=dir.cross(a.add(d).scale(.5)).normalize(); if(side.lengthSqr()<.01)side=dir.cross(Y).normalize(); strip(b,m,a,d,side,w*2.8,.48f,.64f,.77f,alpha*.22f); strip(b,m,a,d,side,w,1f,.94f,.80f,alpha*.92f); strip(b,m,a,d,side,w*.32,1f,1f,1f,alpha);}
    /**
     * One quad from a to d with half-width w; u runs 0 to 1 across it.
     */
    private static void strip(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 d,Vec3 side,double w,float r,float g,float bl,float alpha){Vec3 e=side.scale(w); vertex(b,m,a.subtract(e),0,r,g,bl,alpha); vertex(b,m,a.add(e),1,r,g,bl,alpha); vertex(b,m,d.add(e),1,r,g,bl,alpha); vertex(b,m,d.subtract(e),0,r,g,bl,alpha);}
    /**
     * Alpha is clamped because callers multiply several factors.
     */
    private static void vertex(BufferBuilder b,Matrix4f m,Vec3 p,float u,float r,float g,float bl,float a){b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,.5f).setColor(r,g,bl,Math.clamp(a,0,1));}
    /**
     * A null mesh from `build` means nothing is drawn.
     */
    private static void draw(BufferBuilder b){var mesh=b.build(); if(mesh!=null)BufferUploader.drawWithShader(mesh);}

    /**
     * Additive blending (SRC_ALPHA, ONE) makes overlaps brighter. Depth writes and culling are
     * off, so the translucent ribbons neither hide each other nor vanish by winding.
     */
    private static void begin(boolean hand){LegacyRenderSystem.enableBlend();LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,GlStateManager.DestFactor.ONE);if(hand)LegacyRenderSystem.disableDepthTest();else LegacyRenderSystem.enableDepthTest();LegacyRenderSystem.depthMask(false);LegacyRenderSystem.disableCull();LegacyRenderSystem.setShader(()->"position_tex_color");LegacyRenderSystem.setShaderTexture(0,GLOW);LegacyRenderSystem.setShaderColor(1,1,1,1);}
    /**
     * Resets to fixed defaults rather than the earlier state, so callers find depth, culling and
     * the default blend enabled afterwards.
     */
    private static void end(){LegacyRenderSystem.setShaderColor(1,1,1,1);LegacyRenderSystem.enableDepthTest();LegacyRenderSystem.depthMask(true);LegacyRenderSystem.enableCull();LegacyRenderSystem.defaultBlendFunc();LegacyRenderSystem.disableBlend();}
}
