/*
 * Keeps client-side copies of weave states and hit events from packets and draws them as
 * camera-relative face and line geometry in the world, plus gesture glyphs at casters' hands.
 * receive replaces the whole state map with each accepted snapshot, hit appends to a bounded hit
 * buffer, and tick prunes both every client tick. All of this is tied to the ClientLevel the maps
 * were filled in, so a level change resets everything. render and firstPerson each run two passes
 * over the same geometry builders, a textured pass over the block atlas and an additive glow pass;
 * the boolean material picks face or edge output in every builder. The public getters expose ages,
 * kinds and zone origins to other client animation code.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.VectorWeaveHitPacket;
import com.selvonex.selvonex.VectorWeavePacket;
import com.selvonex.selvonex.VectorWeaveShape;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Registers the static handlers tick and render on the client side only.
 */
@EventBusSubscriber(modid="selvonex",value=Dist.CLIENT)
public final class VectorWeaveVisuals {
    /**
     * Texture bound for the additive glow pass; line and glow quads sample it with their own UVs.
     */
    private static final Identifier GLOW=Identifier.fromNamespaceAndPath("selvonex",
            "textures/effect/hellfire_glow.png");
    /**
     * Unit world axes, used as a fixed side/up/normal frame by ripple and firstPerson and as
     * line's fallback direction.
     */
    private static final Vec3 X=new Vec3(1,0,0);
    private static final Vec3 Y=new Vec3(0,1,0);
    private static final Vec3 Z=new Vec3(0,0,1);

    // A weave state together with the game time of the packet that carried it.
    private record Timed(VectorWeavePacket.State state,long sent){}

    /**
     * Current weave states by id; only receive fills it, rebuilding it from each snapshot, so
     * iteration follows the order of the last accepted packet.
     */
    private static final Map<UUID,Timed> STATES=new LinkedHashMap<>();
    /**
     * Recent hits by id in arrival order; hit evicts the first key when full, so the oldest
     * arrival goes first.
     */
    private static final Map<UUID,VectorWeaveHitPacket> HITS=new LinkedHashMap<>();
    /**
     * Send time of the last accepted snapshot; anything sent earlier is dropped so a late packet
     * cannot roll states back. Starting at the minimum lets the first packet pass.
     */
    private static long lastSent=Long.MIN_VALUE;
    /**
     * Client game time when the last snapshot was accepted; tick drops all states once more than
     * 30 ticks pass without one.
     */
    private static long received;
    /**
     * Level the maps were filled in; a mismatch with the current level triggers reset.
     */
    private static ClientLevel level;

    private VectorWeaveVisuals(){}

    /**
     * Empties both maps and rebinds to the current level, which may be null.
     */
    public static void reset(){
        STATES.clear();
        HITS.clear();
        lastSent=Long.MIN_VALUE;
        received=0;
        level=Minecraft.getInstance().level;
    }

    public static int count(){return STATES.size();}
    public static int hitCount(){return HITS.size();}
    /**
     * Age of the newest hit of the given kind, i.e. the smallest game-time difference; -1 without
     * a level or a matching hit.
     */
    public static float hitAge(int kind){
        Minecraft mc=Minecraft.getInstance();
        if(mc.level==null)return -1f;
        return HITS.values().stream().filter(p->p.kind()==kind)
                .map(p->(float)(mc.level.getGameTime()-p.started())).min(Float::compare).orElse(-1f);
    }
    /**
     * Origin of the caster's first kind-0 state in map order, or null when there is none.
     */
    public static Vec3 zoneOrigin(UUID caster){
        return STATES.values().stream().map(Timed::state).filter(s->s.kind()==0&&s.caster().equals(caster))
                .map(VectorWeavePacket.State::origin).findFirst().orElse(null);
    }
    public static boolean contains(UUID id){return STATES.containsKey(id);}

    /**
     * Ticks left, taking the smaller of two clocks: the packet's remaining count minus time since
     * sending, and the kind's lifetime minus time since the start. Example: remaining 40 sent at
     * tick 100 with now 105 gives 35 from the first term; the second term keeps a state from
     * outliving start plus lifetime even if remaining is larger.
     */
    private static double remaining(Timed t,double now){
        return Math.min(t.state.remaining()-(now-t.sent),VectorWeaveShape.lifetime(t.state.kind())-(now-t.state.started()));
    }

    /**
     * Caster's state with the greatest start time; because of >= a tie goes to the one later in
     * map order. Null when the caster has none.
     */
    private static VectorWeavePacket.State latest(UUID caster){
        VectorWeavePacket.State found=null;
        for(Timed t:STATES.values())if(t.state.caster().equals(caster)&&(found==null||t.state.started()>=found.started()))found=t.state;
        return found;
    }

    /**
     * Returns 0 both for a kind-0 state and for no state at all.
     */
    public static int kind(UUID caster){VectorWeavePacket.State s=latest(caster);return s==null?0:s.kind();}
    /**
     * Interpolated ticks since the caster's latest state began, only inside the 32-tick gesture
     * window [0,32); otherwise -1. Example: start 200, game time 210, partial 0.5 gives 10.5.
     */
    public static float age(UUID caster,float partial){
        Minecraft mc=Minecraft.getInstance();
        VectorWeavePacket.State s=latest(caster);
        if(mc.level==null||s==null)return -1f;
        float a=(mc.level.getGameTime()-s.started())+partial;
        return a>=0&&a<32?a:-1f;
    }

    /**
     * Accepts a full snapshot. It is dropped if sent before the last accepted one, more than 30
     * ticks before local game time, or more than 2 ticks after it, which allows a little clock
     * drift.
     */
    public static void receive(VectorWeavePacket p){
        Minecraft mc=Minecraft.getInstance();
        if(mc.level!=level)reset();
        if(mc.level==null)return;
        long now=mc.level.getGameTime();
        if(p.sent()<lastSent||p.sent()<now-30||p.sent()>now+2)return;

        // Building a separate map means a rejected entry just drops out, and states absent from
        // the snapshot disappear when it is swapped in.
        Map<UUID,Timed> next=new LinkedHashMap<>();
        for(VectorWeavePacket.State s:p.states()){
            // Each state needs kind 0 or 1, a finite origin, remaining between 1 and the kind's
            // lifetime, a start at most 2 ticks after sending and within one lifetime before it,
            // and an id not already seen in this packet.
            if(s.kind()<0||s.kind()>1||
                    !Double.isFinite(s.origin().lengthSqr())||s.remaining()<1||
                    s.remaining()>VectorWeaveShape.lifetime(s.kind())||s.started()>p.sent()+2||
                    s.started()<=p.sent()-VectorWeaveShape.lifetime(s.kind())||next.containsKey(s.id()))continue;
            // An id whose start, kind or caster differs from the stored state is dropped instead
            // of overwriting it.
            Timed old=STATES.get(s.id());
            if(old!=null&&(old.state.started()!=s.started()||old.state.kind()!=s.kind()||
                    !old.state.caster().equals(s.caster())))continue;
            Timed timed=new Timed(s,p.sent());
            // States already expired by the local clock are left out.
            if(remaining(timed,now)>0)next.put(s.id(),timed);
        }
        // Refilled in place; tick and render read this same map.
        STATES.clear();
        STATES.putAll(next);
        lastSent=p.sent();
        received=now;
    }

    /**
     * Adds one hit. It needs kind 0 or 1, a finite origin, a start at most 2 ticks ahead and under
     * 10 ticks old, and a new id, so a repeated id keeps the first hit's start time.
     */
    public static void hit(VectorWeaveHitPacket p){
        Minecraft mc=Minecraft.getInstance();
        if(mc.level!=level)reset();
        if(mc.level==null)return;
        long now=mc.level.getGameTime();
        if(p.kind()<0||p.kind()>1||
                !Double.isFinite(p.origin().lengthSqr())||p.started()>now+2||
                p.started()<=now-10||HITS.containsKey(p.id()))return;
        // Drop the oldest hit once the buffer is full.
        if(HITS.size()>=32)HITS.remove(HITS.keySet().iterator().next());
        HITS.put(p.id(),p);
    }

    /**
     * Pruning follows the client tick; a level change or missing player resets everything, and
     * nothing is pruned while paused.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event){
        Minecraft mc=Minecraft.getInstance();
        if(mc.level!=level||mc.player==null){reset();return;}
        if(mc.isPaused())return;
        long now=mc.level.getGameTime();
        // If no snapshot came for over 30 ticks, all states go instead of relying on per-state
        // remaining times; otherwise only expired ones are removed.
        if(now-received>30)STATES.clear();
        else STATES.values().removeIf(t->remaining(t,now)<=0);
        // Hits live 10 ticks, the same window hit accepts.
        HITS.values().removeIf(p->now-p.started()>=10);
    }

    /**
     * Hand position for a weave gesture at the given age; sign picks the hand (-1 or 1), and
     * CastingMotion.hand produces the result from the authored position.
     */
    public static Vec3 hand(float age,int sign){
        return CastingMotion.hand(AnimationDirector.Style.WEAVE,age,sign,authoredHand(age,sign));
    }

    /**
     * lift follows smooth(age/5), settle follows smooth((age-24)/8) so it starts at tick 24, and
     * the opening curve spreads the hands sideways; sign mirrors x to place the hands on opposite
     * sides.
     */
    private static Vec3 authoredHand(float age,int sign){
        float lift=HellfireShape.smooth(age/5f);
        float open=VectorWeaveShape.opening(age);
        float settle=HellfireShape.smooth((age-24f)/8f);
        return new Vec3(-sign*(0.29+open*0.12),
                -0.6+lift*0.27-settle*0.24,
                -0.42-lift*0.22+settle*0.15);
    }

    // Sampling step; coarser when particles are set to minimal.
    private static int detail(){
        // Every sampling loop steps by this value: strip's 0..24 loop takes 13 samples at 2
        // instead of 25.
        return Minecraft.getInstance().options.particles().get()==ParticleStatus.MINIMAL?2:1;
    }

    /**
     * Draws only at AFTER_PARTICLES, with animations enabled and something to draw.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e){
        if(!PowerSettings.b("global.gameplay.animations_enabled"))return;
        if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||(STATES.isEmpty()&&HITS.isEmpty()))return;
        Minecraft mc=Minecraft.getInstance();
        if(mc.level==null)return;

        // Fractional game time keeps ages and phases smooth between ticks.
        float partial=e.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now=mc.level.getGameTime()+(double)partial;
        Vec3 camera=e.getCamera().position();
        Matrix4f m=e.getPoseStack().last().pose();
        int detail=detail();
        // At most the 8 nearest states within 128 blocks are drawn; hits are capped at 12 within
        // 64 blocks, taken in arrival order rather than by distance.
        List<Timed> nearest=STATES.values().stream()
                .filter(t->t.state.origin().distanceToSqr(camera)<128*128)
                .sorted(Comparator.comparingDouble(t->t.state.origin().distanceToSqr(camera)))
                .limit(8).toList();
        List<VectorWeaveHitPacket> hits=HITS.values().stream()
                .filter(p->p.origin().distanceToSqr(camera)<64*64).limit(12).toList();

        // First pass draws textured faces, second pass the additive glow lines.
        for(boolean material:new boolean[]{true,false}){
            // begin sets blend, texture and depth state for the pass; end in the finally restores
            // defaults even if building throws.
            begin(false,material);
            try{
                var b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);
                for(Timed t:nearest){
                    VectorWeavePacket.State s=t.state;
                    float age=(float)(now-s.started());
                    float left=(float)remaining(t,now);
                    float alpha=VectorWeaveShape.sustain(age,left);
                    if(alpha<=0f)continue;

                    // caster is null when the player is not loaded here; kind 0 still draws from
                    // the packet origin, while kind 1 needs the caster.
                    Player caster=mc.level.getPlayerByUUID(s.caster());
                    boolean first=caster!=null&&mc.options.getCameraType().isFirstPerson()&&
                            e.getCamera().entity()==caster;
                    Vec3 root=s.origin();
                    // Kind 1 follows the caster's interpolated position and is skipped unless the
                    // caster is alive, visible, has supported rendered hands and the WEAVE
                    // animation owns them.
                    if(s.kind()==1){
                        if(caster==null||!RenderedHands.supports(caster,partial)||
                                !AnimationDirector.owns(AnimationDirector.Style.WEAVE,caster.getUUID(),partial)||
                                !caster.isAlive()||caster.isInvisible())continue;
                        root=caster.getPosition(partial);
                    }
                    // Only this distance test decides the shape: it is skipped when the camera is
                    // within 2.2 blocks of the point 1.1 above the root.
                    boolean near=root.add(0,1.1,0).distanceToSqr(camera)<2.2*2.2;
                    if((!first||!near)&&!near){
                        // Geometry is built camera-relative to match the event's pose matrix.
                        if(s.kind()==0)
                            loom(b,m,root.subtract(camera),age,alpha,material,detail);
                        else bastion(b,m,root.subtract(camera),age,left,alpha,s.caster(),now,material,detail);
                    }

                    // World-space hand glyphs appear during the 32-tick gesture unless the viewer
                    // is the caster in first person. forward = (-sin yaw, 0, cos yaw), so yaw 0
                    // gives +Z and side = forward × Y = -X.
                    if(caster!=null&&!first&&age>=0&&age<32){
                        double yaw=Math.toRadians(caster.yBodyRot);
                        Vec3 forward=new Vec3(-Math.sin(yaw),0,Math.cos(yaw));
                        Vec3 side=forward.cross(Y).normalize();
                        for(int sign:new int[]{-1,1}){
                            Vec3 c=RenderedHands.world(caster,sign,partial).subtract(camera);
                            palm(b,m,c,side,Y,forward,age,VectorWeaveShape.gesture(age),s.kind(),material,detail);
                        }
                    }
                }
                for(VectorWeaveHitPacket p:hits){
                    float age=(float)(now-p.started());
                    // Hits within 1.1 blocks of the camera are skipped.
                    if(p.origin().distanceToSqr(camera)>1.1*1.1)
                        ripple(b,m,p.origin().subtract(camera),age,material,detail);
                }
                // One draw per pass covers all states and hits.
                draw(b);
            }finally{end();}
        }
    }

    /**
     * Point on a strip's centre arc for t in [0,1]: it rises height·sin(πt), bulges outward from
     * 0.7 to 1.35 span at t=0.5, and wobbles sideways through one full sine period. span is 1 for
     * heights of 1 or more, else 0.75·height, so low strips also shrink sideways; height 0.14
     * gives span 0.105.
     */
    private static Vec3 path(Vec3 root,Vec3 radial,Vec3 side,double t,double height){
        double span=height>=1?1f:height*0.75;
        return root
                .add(radial.scale((0.7+0.65*Math.sin(t*Math.PI))*span))
                .add(side.scale(0.23*Math.sin(t*Math.PI*2)*span))
                .add(0,height*Math.sin(t*Math.PI),0);
    }

    /**
     * Ribbon along path sampled at t=j/24; its cross-section rotates between side and radial with
     * t and slowly with age, giving a twist. Neighbouring samples are joined by a face in the
     * material pass or by two edge rails in the glow pass, with a thin crossbar at every eighth
     * sample. It ends in a downward arrowhead three widths below the last centre, and the glow
     * pass adds one bright quad sliding along the arc.
     */
    private static void strip(BufferBuilder b,org.joml.Matrix4f m,Vec3 root,Vec3 radial,Vec3 side,
                              double height,double width,float age,float alpha,boolean material,int detail){
        Vec3 lastA=null;
        Vec3 lastB=null;
        Vec3 lastC=null;
        // j reaches 24 for detail 1 and 2, so the arc ends at t=1 and lastC is set before the
        // arrow below.
        for(int j=0;j<=24;j+=detail){
            double t=j/24.0;
            Vec3 c=path(root,radial,side,t,height);
            Vec3 across=side.scale(Math.cos(t*Math.PI*2+age*0.025))
                    .add(radial.scale(Math.sin(t*Math.PI*2+age*0.025)));
            Vec3 a=c.add(across.scale(width));
            Vec3 z=c.subtract(across.scale(width));
            if(lastA!=null){
                if(material)face(b,m,lastA,lastB,z,a,0.25f,0.035f,0.43f,alpha*0.56f);
                else{
                    edge(b,m,lastA,a,width*0.055,alpha,0);
                    edge(b,m,lastB,z,width*0.055,alpha,0);
                    // With detail 2, j still hits 8, 16 and 24; j=0 never draws one because there
                    // is no previous sample.
                    if(j%8==0)edge(b,m,lastA,z,width*0.018,alpha*0.5f,0);
                }
            }
            lastA=a;
            lastB=z;
            lastC=c;
        }

        Vec3 tip=lastC.add(0,-width*3,0);
        arrow(b,m,tip,Y.scale(-1),side,radial,width*1.3,alpha,material,0);
        if(!material){
            // (1+sin)/2 keeps t in [0,1]; one back-and-forth sweep takes about 70 ticks (2π/0.09).
            double t=(1+Math.sin(age*0.09))*0.5;
            glow(b,m,path(root,radial,side,t,height),side,Y,width*0.38,0.9f,0.62f,1f,alpha);
        }
    }

    /**
     * Kind 0 zone: four tall twisted strips at quarter turns offset by 0.4 rad, heights
     * alternating 2.4 and 2.7 times grow, appear only while the cast curve is positive. Beneath
     * them lies a ground ring of radius 1.4 ± 0.05 with inward arrows and low strips at four
     * points.
     */
    private static void loom(BufferBuilder b,org.joml.Matrix4f m,Vec3 root,float age,float alpha,
                             boolean material,int detail){
        float opening=VectorWeaveShape.cast(age);
        double grow=HellfireShape.smooth(age/6f);
        if(opening>0){
            for(int i=0;i<4;i++){
                double a=i*Math.PI/2+0.4;
                Vec3 radial=new Vec3(Math.cos(a),0,Math.sin(a));
                Vec3 side=radial.cross(Y).normalize();
                strip(b,m,root,radial,side,(2.4+(i%2)*0.3)*grow,0.12*grow,age,alpha*opening,material,detail);
            }
        }

        double r=1.4+0.05*Math.sin(age*0.04);
        // Sixteen segments of π/8; i = 3, 7, 11 and 15 are skipped, leaving four gaps. Glow pass
        // only.
        if(!material)for(int i=0;i<16;i++){
            if(i%4==3)continue;
            double a=i*Math.PI/8;
            double z=(i+1)*Math.PI/8;
            edge(b,m,root.add(Math.cos(a)*r,0.055,Math.sin(a)*r),
                    root.add(Math.cos(z)*r,0.055,Math.sin(z)*r),0.014,alpha*0.65f,0);
        }
        for(int i=0;i<4;i++){
            double a=i*Math.PI/2;
            Vec3 radial=new Vec3(Math.cos(a),0,Math.sin(a));
            Vec3 side=radial.cross(Y).normalize();
            Vec3 c=root.add(radial.scale(r)).add(0,0.08,0);
            // radial.scale(-1) points each arrow at the centre.
            arrow(b,m,c,radial.scale(-1),side,Y,0.15,alpha*0.75f,material,0);
            strip(b,m,root.add(radial.scale(-0.25)).add(0,0.07,0),radial,side,
                    0.14,0.025,age,alpha*0.45f,material,detail);
        }
    }

    /**
     * Hexagonal plate in the side/up plane, corners scaled by width and height. Each rim edge gets
     * a frame band from the corner to a point 8% toward the centre, plus a faint face that repeats
     * ai and so forms a triangle toward ridge, set behind the centre along -normal. Diamonds mark
     * corners 0, 2 and 4: the top and the two lower side corners.
     */
    private static void panel(BufferBuilder b,org.joml.Matrix4f m,Vec3 c,Vec3 side,Vec3 up,Vec3 normal,
                              double width,double height,float alpha,float age,boolean material,int detail){
        double[][] corners={{0,1},{-1,0.55},{-1,-0.6},{0,-1},{1,-0.6},{1,0.55}};
        Vec3 ridge=c.add(normal.scale(-width*0.12));
        Vec3[] points=new Vec3[6];
        for(int i=0;i<6;i++)points[i]=c.add(side.scale(corners[i][0]*width)).add(up.scale(corners[i][1]*height));
        for(int i=0;i<6;i++){
            Vec3 a=points[i];
            Vec3 z=points[(i+1)%6];
            Vec3 ai=a.lerp(c,0.08);
            Vec3 zi=z.lerp(c,0.08);
            if(material){
                face(b,m,a,z,zi,ai,0.025f,0.35f,0.67f,alpha*0.60f);
                face(b,m,ai,zi,ridge,ai,0.04f,0.48f,0.65f,alpha*0.06f);
            } else {
                edge(b,m,a,z,width*0.03,alpha,1);
                edge(b,m,ai,zi,width*0.011,alpha*0.8f,1);
            }
            if(i%2==0)diamond(b,m,a,side,up,normal,width*0.12,alpha,material);
        }

        // Three parallel bars at -0.42, 0 and 0.42 of the height, each rising 0.24·height across,
        // each with a moving spark; detail 2 keeps only the outer two.
        if(!material)for(int j=0;j<3;j+=detail){
            double y=(j-1)*0.42;
            Vec3 a=c.add(side.scale(-width*0.8)).add(up.scale(y*height-height*0.12));
            Vec3 z=c.add(side.scale(width*0.8)).add(up.scale(y*height+height*0.12));
            edge(b,m,a,z,width*0.014,alpha*0.85f,1);
            // Offset 0.32 per bar so the sparks are out of step; one run along a bar takes about
            // 22 ticks (1/0.045).
            double t=(age*0.045+j*0.32)%1;
            glow(b,m,a.lerp(z,t),side,up,width*0.045,0.65f,0.95f,1f,alpha*0.7f);
        }
    }

    /**
     * Kind 1 shield: six outward-facing panels at 60° steps, raised 1.15 above the root.
     */
    private static void bastion(BufferBuilder b,org.joml.Matrix4f m,Vec3 root,float age,float left,float alpha,
                                UUID caster,double now,boolean material,int detail){
        float cast=VectorWeaveShape.cast(age);
        float pulse=0;
        for(VectorWeaveHitPacket hit:HITS.values())
            if(hit.caster().equals(caster))pulse=Math.max(pulse,VectorWeaveShape.hit(
                    (float)(now-hit.started())));
        // The caster's own hits pulse the brightness. Example: cast 0 with no hit gives
        // 0.42·alpha; cast 1 already reaches the cap of alpha.
        float intensity=alpha*Math.min(1f,0.42f+0.58f*cast+0.55f*pulse);
        double grow=HellfireShape.smooth(age/6f);
        double open=VectorWeaveShape.opening(age);
        // close follows smooth(left/12), scaling panel width directly and the radius through
        // 0.65+0.35·close.
        double close=HellfireShape.smooth(left/12f);
        for(int i=0;i<6;i++){
            double a=i*Math.PI/3;
            Vec3 radial=new Vec3(Math.cos(a),0,Math.sin(a));
            Vec3 side=radial.cross(Y).normalize();
            Vec3 c=root.add(radial.scale((0.85+0.35*open)*grow*(0.65+0.35*close)))
                    .add(0,1.15,0);
            panel(b,m,c,side,Y,radial,0.47*grow*close,0.91*grow,
                    intensity,age,material,detail);

            if(!material){
                double z=(i+1)*Math.PI/3;
                Vec3 next=new Vec3(Math.cos(z),0,Math.sin(z));
                // Thin link from one panel's top corner to the next at height 1.65 and radius 1.2,
                // shifted 0.47 along each side, the full-size panel half-width.
                Vec3 a1=root.add(radial.scale(1.2)).add(side.scale(0.47)).add(0,1.65,0);
                Vec3 a2=root.add(next.scale(1.2))
                        .subtract(next.cross(Y).normalize().scale(0.47)).add(0,1.65,0);
                edge(b,m,a1,a2,0.008,intensity*0.55f,1);

                // One small arrow per panel orbits at radius 1.23 and height 1.08, a sixth of a
                // turn apart, along the tangent (-sin θ, 0, cos θ); a full orbit takes about 56
                // ticks (1/0.018).
                double t=(age*0.018+i/6.0)%1;
                double theta=t*Math.PI*2;
                Vec3 at=root.add(Math.cos(theta)*1.23,1.08,Math.sin(theta)*1.23);
                arrow(b,m,at,new Vec3(-Math.sin(theta),0,Math.cos(theta)),Y,
                        new Vec3(Math.cos(theta),0,Math.sin(theta)),0.06,intensity*0.65f,false,
                        1);
            }
        }
    }

    /**
     * Glyph at hand centre c. Kind 1 draws a small panel 0.16 above the hand and returns.
     * Otherwise the axis turns from up toward normal by π·opening (0.5 gives normal), with an
     * arrow each way along it, shorter arrows each way across it, spokes from c in the glow pass,
     * and a small strip on each side.
     */
    private static void palm(BufferBuilder b,org.joml.Matrix4f m,Vec3 c,Vec3 side,Vec3 up,Vec3 normal,
                             float age,float alpha,int kind,boolean material,int detail){
        double grow=HellfireShape.smooth(age/5f);
        double open=VectorWeaveShape.opening(age);
        if(kind==1){
            panel(b,m,c.add(up.scale(0.16)),side,up,normal,0.10*grow,0.21*grow,alpha,age,material,detail);
            return;
        }

        double turn=Math.PI*open;
        Vec3 axis=up.scale(Math.cos(turn)).add(normal.scale(Math.sin(turn)));
        for(int sign:new int[]{-1,1}){
            Vec3 direction=axis.scale(sign);
            Vec3 tip=c.add(direction.scale(0.14*grow));
            arrow(b,m,tip,direction,side,direction.cross(side).normalize(),
                    0.045*grow,alpha,material,0);
            if(!material)edge(b,m,c,tip,0.006,alpha,0);

            Vec3 across=side.scale(Math.cos(turn)).subtract(normal.scale(Math.sin(turn))).scale(sign);
            Vec3 outer=c.add(across.scale(0.11*grow));
            arrow(b,m,outer,across,up,normal,0.035*grow,alpha,material,0);
            if(!material)edge(b,m,c,outer,0.005,alpha,0);
            Vec3 radial=side.scale(sign);
            strip(b,m,c.add(side.scale(-sign*0.06)),radial,normal,0.12*grow,0.027*grow,age,
                    alpha*0.85f,material,detail);
        }
    }

    /**
     * Four-sided pyramid whose square base lies two sizes back along direction, with corners at
     * ±side and ±normal. The material pass emits each side as a quad repeating the tip, i.e. a
     * triangle; the glow pass draws four spokes and the base rim. kind 0 and 1 use different
     * colours.
     */
    private static void arrow(BufferBuilder b,org.joml.Matrix4f m,Vec3 tip,Vec3 direction,Vec3 side,Vec3 normal,
                              double size,float alpha,boolean material,int kind){
        Vec3 back=tip.subtract(direction.scale(size*2));
        Vec3[] rim={back.add(side.scale(size)),back.add(normal.scale(size)),
                back.subtract(side.scale(size)),back.subtract(normal.scale(size))};
        for(int i=0;i<4;i++)if(material)face(b,m,tip,rim[i],rim[(i+1)%4],tip,
                kind==0?0.34f:0.025f,kind==0?0.04f:0.45f,
                kind==0?0.5f:0.75f,alpha*0.65f);
        else {edge(b,m,tip,rim[i],size*0.055,alpha,kind);edge(b,m,rim[i],rim[(i+1)%4],size*0.04,alpha,kind);}
    }

    /**
     * Two arrows pointing away from c along ±up at 0.4·size, so each base sits 0.2·size from c and
     * each tip a full size away.
     */
    private static void diamond(BufferBuilder b,org.joml.Matrix4f m,Vec3 c,Vec3 side,Vec3 up,Vec3 normal,
                                double size,float alpha,boolean material){
        for(int sign:new int[]{-1,1})arrow(b,m,c.add(up.scale(sign*size)),up.scale(sign),
                side,normal,size*0.4,alpha,material,1);
    }

    /**
     * Hit flash: a diamond in world axes plus eight spokes in the x-y plane from 0.7r to 1.2r,
     * where r = 0.12 + 0.045·age; age 8 gives r = 0.48. Detail 2 keeps four spokes.
     */
    private static void ripple(BufferBuilder b,org.joml.Matrix4f m,Vec3 c,float age,boolean material,int detail){
        float alpha=VectorWeaveShape.hit(age);
        if(alpha<=0)return;
        double r=0.12+age*0.045;
        diamond(b,m,c,X,Y,Z,r*0.42,alpha,material);
        if(!material)for(int i=0;i<8;i+=detail){
            double a=i*Math.PI/4;
            Vec3 radial=new Vec3(Math.cos(a),Math.sin(a),0);
            edge(b,m,c.add(radial.scale(r*0.7)),c.add(radial.scale(r*1.2)),0.009,alpha,1);
        }
    }

    /**
     * Draws the local player's glyphs in the caller's hand space during the 32-tick gesture, with
     * depth testing off in both passes.
     */
    public static void firstPerson(PoseStack pose,float age){
        Minecraft mc=Minecraft.getInstance();
        if(mc.player==null||age<0||age>=32)return;
        int kind=kind(mc.player.getUUID());
        int detail=detail();
        float alpha=VectorWeaveShape.gesture(age);
        for(boolean material:new boolean[]{true,false}){
            begin(true,material);
            try{
                var b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);
                // X, Y and Z serve as side, up and normal here, with a fixed offset (0, 0.10,
                // -0.08) from each hand.
                for(int sign:new int[]{-1,1})palm(b,pose.last().pose(),
                        hand(age,sign).add(0,0.10,-0.08),X,Y,Z,age,alpha,kind,material,detail);
                draw(b);
            }finally{end();}
        }
    }

    /**
     * Three stacked quads: a wide dim halo at 3.2× width and 22% alpha, the core, and a thin
     * near-white centre at 0.2× width.
     */
    private static void edge(BufferBuilder b,org.joml.Matrix4f m,Vec3 a,Vec3 z,double width,float alpha,int kind){
        float r=kind==0?0.75f:0.12f;
        float g=kind==0?0.2f:0.85f;
        float blue=1f;
        line(b,m,a,z,width*3.2,r*0.6f,g*0.6f,blue,alpha*0.22f);
        line(b,m,a,z,width,r,g,blue,alpha*0.85f);
        line(b,m,a,z,width*0.2,1f,kind==0?0.92f:0.88f,1f,alpha*0.72f);
    }

    /**
     * Maps the sprite's atlas rectangle onto a, z, v, w, with a and z on the V1 edge.
     */
    private static void quad(BufferBuilder b,org.joml.Matrix4f m,Vec3 a,Vec3 z,Vec3 v,Vec3 w,
                             TextureAtlasSprite sprite,float r,float g,float blue,float alpha){
        vertex(b,m,a,sprite.getU0(),sprite.getV1(),r,g,blue,alpha);
        vertex(b,m,z,sprite.getU1(),sprite.getV1(),r,g,blue,alpha);
        vertex(b,m,v,sprite.getU1(),sprite.getV0(),r,g,blue,alpha);
        vertex(b,m,w,sprite.getU0(),sprite.getV0(),r,g,blue,alpha);
    }

    /**
     * Halo at 2.5× size and a fifth of the alpha, then the bright core.
     */
    private static void spark(BufferBuilder b,org.joml.Matrix4f m,Vec3 at,Vec3 side,Vec3 up,double size,float alpha,int kind){
        glow(b,m,at,side,up,size*2.5,kind==0?1f:0.4f,
                kind==0?0.35f:0.95f,0.12f,alpha*0.2f);
        glow(b,m,at,side,up,size,1f,0.97f,0.72f,alpha);
    }

    /**
     * Uses the quartz block's particle sprite from the block atlas that texture() binds, looked up
     * on each call.
     */
    private static void face(BufferBuilder b,org.joml.Matrix4f m,Vec3 a,Vec3 z,Vec3 v,Vec3 w,
                             float r,float g,float blue,float alpha){
        TextureAtlasSprite sprite=Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
        quad(b,m,a,z,v,w,sprite,r,g,blue,alpha);
    }

    /**
     * Textured state for the material pass, additive glow state otherwise; hand turns depth
     * testing off.
     */
    private static void begin(boolean hand,boolean material){
        if(material)texture(hand);else begin(hand);
    }

    /**
     * Normal alpha blending over the block atlas; depth writes stay off so translucent layers
     * don't hide each other, and culling is off so faces show from both sides.
     */
    private static void texture(boolean hand){
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if(hand)LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(()->"position_tex_color");
        LegacyRenderSystem.setShaderTexture(0,TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1,1,1,1);
    }

    /**
     * Quad from a to z, widened along the cross of the segment with its midpoint. In world passes
     * points are camera-relative, so the midpoint is the view direction and the quad faces the
     * viewer; when the two are nearly parallel the normalised result is near zero and Y is used.
     * All vertices use v 0.5, sampling one row of the glow texture.
     */
    private static void line(BufferBuilder b,org.joml.Matrix4f m,Vec3 a,Vec3 z,double width,
                             float r,float g,float blue,float alpha){
        Vec3 tangent=z.subtract(a);
        // Segments shorter than 1e-5 or with no alpha emit nothing.
        if(tangent.lengthSqr()<1e-10||alpha<=0)return;
        Vec3 across=tangent.cross(a.add(z).scale(0.5)).normalize();
        if(across.lengthSqr()<0.01)across=tangent.cross(Y).normalize();
        Vec3 d=across.scale(width);
        vertex(b,m,a.subtract(d),0,0.5f,r,g,blue,alpha);
        vertex(b,m,a.add(d),1,0.5f,r,g,blue,alpha);
        vertex(b,m,z.add(d),1,0.5f,r,g,blue,alpha);
        vertex(b,m,z.subtract(d),0,0.5f,r,g,blue,alpha);
    }
    /**
     * Flat quad centred at at in the right/up plane, covering the whole texture.
     */
    private static void glow(BufferBuilder b,org.joml.Matrix4f m,Vec3 at,Vec3 right,Vec3 up,
                             double size,float r,float g,float blue,float alpha){
        for(int i=0;i<4;i++){
            boolean left=i==0||i==3;
            boolean high=i>=2;
            Vec3 p=at.add(right.scale((left?-0.5:0.5)*size)).add(up.scale((high?0.5:-0.5)*size));
            vertex(b,m,p,left?0:1,high?0:1,r,g,blue,alpha);
        }
    }
    /**
     * Faded alpha products are clamped to [0,1] here.
     */
    private static void vertex(BufferBuilder b,org.joml.Matrix4f m,Vec3 p,float u,float v,
                               float r,float g,float blue,float alpha){
        b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,blue,Math.clamp(alpha,0,1));
    }
    /**
     * build returns null when nothing was added, such as when every state was skipped, and then
     * nothing is uploaded.
     */
    private static void draw(BufferBuilder b){
        MeshData mesh=b.build();
        if(mesh!=null)BufferUploader.drawWithShader(mesh);
    }

    /**
     * Additive blending (SRC_ALPHA, ONE) makes overlapping lines brighten instead of covering,
     * with the glow texture bound.
     */
    private static void begin(boolean hand){
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,GlStateManager.DestFactor.ONE);
        if(hand)LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(()->"position_tex_color");
        LegacyRenderSystem.setShaderTexture(0,GLOW);
        LegacyRenderSystem.setShaderColor(1,1,1,1);
    }

    /**
     * Restores the default state after either pass: depth test and writes on, culling on, default
     * blend, blending off.
     */
    private static void end(){
        LegacyRenderSystem.setShaderColor(1,1,1,1);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
