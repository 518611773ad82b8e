/*
 * Client-side rendering of a swap spell: packets describing a cast (id, caster, origin,
 * destination, yaw, start tick) are validated, stored, expired after 36 ticks, and drawn every
 * frame after particles. Shared state is the CASTS map plus the level it belongs to; whenever the
 * client's level differs, the map is cleared. Each frame picks the latest cast per caster, keeps
 * the eight nearest, and draws them in two passes over the same geometry helpers: quartz-textured
 * glass with normal blending, then additive glow lines. firstPerson draws the local player's palms
 * with depth testing off, and age and hand feed the hand animation elsewhere.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.RealitySwapShape;
import com.selvonex.selvonex.RealitySwapVisualPacket;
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
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class RealitySwapVisuals {
    /**
     * Texture bound only for the additive glow pass in begin.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes; X is the fallback lateral in connection, Z the fallback facing, and all three
     * orient first-person palms.
     */
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /**
     * Keyed by packet id; insertion order makes the first key the earliest inserted cast, which is
     * the one evicted at the cap.
     */
    private static final Map<UUID, RealitySwapVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level the stored casts belong to; a mismatch with the client's level triggers reset.
     */
    private static ClientLevel level;
    private RealitySwapVisuals() {}
    public static void reset() { CASTS.clear(); level = Minecraft.getInstance().level; }
    public static int count() { return CASTS.size(); }
    /**
     * Returns the smallest elapsed time among this caster's casts in [0, 28), or -1 when none
     * qualify or there is no level; e.g. game time 110, start 100, partial 0.5 gives 10.5.
     */
    public static float age(java.util.UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return CASTS.values().stream().filter(p -> p.caster().equals(caster)).map(p -> mc.level.getGameTime()-p.started()+partial).filter(a -> a >= 0 && a < 28f).min(Float::compare).orElse(-1f);
    }
    public static Vec3 hand(float age, int side) { return CastingMotion.hand(AnimationDirector.Style.SWAP, age, side, authoredHand(age, side)); }

    /**
     * Side -1 or 1 mirrors x; lift eases over the first 4 ticks and out over ticks 20 to 28, so
     * with lift 1 and out 0 the hand sits at y -0.27, z -0.66.
     */
    private static Vec3 authoredHand(float age, int side) {
        float lift = HellfireShape.smooth(age / 4f), open = RealitySwapShape.opening(age), out = HellfireShape.smooth((age - 20f) / 8f);
        return new Vec3(-side * (0.28 + 0.09 * open), -0.53 + 0.26 * lift - 0.26 * out, -0.43 - 0.23 * lift + 0.15 * out);
    }

    /**
     * Drops packets with non-finite positions or yaw, endpoints over 128 blocks apart (16384
     * squared), age outside [-2, 36), or an id already stored.
     */
    public static void receive(RealitySwapVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A world change clears old casts before the new one is stored.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        if (!Double.isFinite(p.origin().lengthSqr()) || !Double.isFinite(p.destination().lengthSqr()) || !Float.isFinite(p.yaw())
            || p.origin().distanceToSqr(p.destination()) > 16384 || age < -2 || age >= 36 || CASTS.containsKey(p.id())) return;
        // Evict the oldest cast once the cap is reached
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Also resets while there is no player, so the list stays empty outside a world.
        if (mc.level != level || mc.player == null) { reset(); return; }
        // Expiry pauses with the game; 36 ticks matches the upper age bound in receive.
        if (!mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 36);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        // Fractional game time keeps animation smooth between ticks.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false); double now = mc.level.getGameTime()+(double)partial;
        Vec3 camera = e.getCamera().position(); Matrix4f m = e.getPoseStack().last().pose();
        // Camera right and up vectors orient the palm glow sprites toward the viewer.
        Vector3f rightV = new Vector3f(1,0,0).rotate(e.getCamera().rotation()), upV = new Vector3f(0,1,0).rotate(e.getCamera().rotation());
        Vec3 right = new Vec3(rightV.x, rightV.y, rightV.z), up = new Vec3(upV.x, upV.y, upV.z);
        // Keep only the most recent cast per caster
        Map<UUID, RealitySwapVisualPacket> latest = new LinkedHashMap<>();
        // On equal start ticks, the later-inserted cast wins because of >=.
        for (RealitySwapVisualPacket p : CASTS.values()) { RealitySwapVisualPacket prior = latest.get(p.caster()); if (prior == null || p.started() >= prior.started()) latest.put(p.caster(), p); }
        // Distance is squared to the nearer endpoint; casts beyond 128 blocks are dropped and at
        // most eight are drawn.
        List<RealitySwapVisualPacket> nearest = latest.values().stream().filter(p -> distance(p, camera) < 16384).sorted(Comparator.comparingDouble(p -> distance(p, camera))).limit(8).toList();
        // Minimal particles set detail to 2, which halves loop iterations in the helpers through
        // their step size.
        boolean first = mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == mc.player; int detail = mc.options.particles().get()==ParticleStatus.MINIMAL ? 2 : 1;
        // The true pass emits glass quads on the block atlas, the false pass glow lines with
        // additive blending; each helper branches on material. The finally block restores render
        // state even if building throws.
        for (boolean material : new boolean[]{true,false}) { if (material) texture(false); else begin(false); try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (RealitySwapVisualPacket p : nearest) {
                // Yaw 0 gives forward (0,0,1) and yaw 90 gives (-1,0,0); side is forward crossed
                // with up.
                float age=(float)(now-p.started()), alpha=RealitySwapShape.fade(age); if(alpha<=0) continue; double yaw=Math.toRadians(p.yaw()); Vec3 forward=new Vec3(-Math.sin(yaw),0,Math.cos(yaw)); Vec3 side=forward.cross(Y).normalize();
                // In first person, an aperture is skipped when the point 1.2 above its foot is
                // within 2.2 blocks of the camera.
                for (Vec3 foot : new Vec3[]{p.origin(),p.destination()}) if (!first || !(foot.add(0,1.2,0).distanceToSqr(camera)<2.2*2.2)) aperture(b,m,foot.subtract(camera),side,forward,age,alpha,material,detail);
                boolean local=first&&mc.player!=null&&p.caster().equals(mc.player.getUUID());
                // The connection exists only in the glow pass and is hidden for the local caster
                // in first person.
                if (!material && !local) connection(b,m,p.origin().add(0,1.2,0).subtract(camera),p.destination().add(0,1.2,0).subtract(camera),age,alpha,detail);
                Player caster=mc.level.getPlayerByUUID(p.caster());
                // Palms are drawn only on other players whose hands can be rendered and whose SWAP
                // animation is active; facing is flattened, falling back to Z when the view is
                // nearly vertical.
                if (caster != null && !local && RenderedHands.supports(caster,partial) && AnimationDirector.owns(AnimationDirector.Style.SWAP, caster.getUUID(), partial)) { Vec3 facing=caster.getViewVector(partial).multiply(1,0,1).normalize(); if(facing.lengthSqr()<.01) facing=Z; Vec3 normal=facing.cross(Y).normalize(); for(int sign: new int[]{-1,1}){ Vec3 palm=RenderedHands.world(caster,sign,partial).subtract(camera); palm(b,m,palm,right,up,facing,age,alpha*RealitySwapShape.gesture(age),sign,material,detail);} }
            }
            draw(b);
        } finally { end(); } }
    }

    private static double distance(RealitySwapVisualPacket p, Vec3 c) { return Math.min(p.origin().distanceToSqr(c), p.destination().distanceToSqr(c)); }
    /**
     * Three stacked lines: a faint halo 3.4 times wider, the coloured core, and a near-white
     * centre at 0.2 width; cyan switches the palette from violet.
     */
    private static void seam(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,double w,float alpha,boolean cyan){ line(b,m,a,z,w*3.4,cyan?.02f:.34f,cyan?.45f:.04f,cyan?.65f:.62f,alpha*.35f); line(b,m,a,z,w,cyan?.18f:.69f,cyan?.92f:.31f,1,alpha*.85f); line(b,m,a,z,w*.2,.93f,.98f,1,alpha*.85f); }
    /**
     * Samples the quartz block's particle sprite, so the block atlas must be bound, as texture
     * does.
     */
    private static void glass(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,Vec3 v,Vec3 w,float r,float g,float bl,float alpha){ TextureAtlasSprite s=Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite(); quad(b,m,a,z,v,w,s,r,g,bl,alpha); }
    /**
     * Builds a kite around c: top at height, bottom at 0.86 height, left at full width, right at
     * 0.74 width, and a ridge pushed back along normal by 0.6 width. Glass mode fills two tinted
     * halves; glow mode outlines the left edges violet, the right edges cyan, and draws the ridge.
     */
    private static void fold(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 side,Vec3 up,Vec3 normal,double height,double width,float alpha,boolean material){
        Vec3 top=c.add(up.scale(height)), bottom=c.subtract(up.scale(height*.86)), left=c.subtract(side.scale(width)), right=c.add(side.scale(width*.74)); Vec3 ridge=c.subtract(normal.scale(width*.6));
        if(material){ glass(b,m,top,left,bottom,ridge,.64f,.26f,.92f,alpha*.46f); glass(b,m,top,ridge,bottom,right,.18f,.80f,.94f,alpha*.34f); }
        else { double w=width*.024; seam(b,m,top,left,w,alpha,false); seam(b,m,left,bottom,w,alpha,false); seam(b,m,bottom,right,w,alpha,true); seam(b,m,right,top,w,alpha,true); line(b,m,top,ridge,w*.45,.95f,.98f,1,alpha*.7f); line(b,m,ridge,bottom,w*.45,.95f,.98f,1,alpha*.7f); }
    }
    private static void aperture(BufferBuilder b,Matrix4f m,Vec3 foot,Vec3 side,Vec3 forward,float age,float alpha,boolean material,int detail){
        // Width loses 0.6 times the eased value of (age-24)/12, so panels narrow late in the cast.
        double grow=HellfireShape.smooth(age/4f); double open=RealitySwapShape.opening(age); double shrink=1.0-.6*HellfireShape.smooth((age-24f)/12f);
        // Two side panels hinge at 0.55 plus 0.18 times opening and 1.18 up, turned by opening
        // times 0.3 radians; two caps at 2.4 up tilt 0.4 radians outward.
        for(int sign:new int[]{-1,1}){ Vec3 hinge=foot.add(side.scale(sign*(.55+.18*open))).add(0,1.18,0); Vec3 across=side.scale(Math.cos(sign*open*.3)).add(forward.scale(Math.sin(sign*open*.3))); fold(b,m,hinge,across,Y,forward,1.08*grow,.36*grow*shrink,alpha,material); double a=sign*.40; Vec3 capUp=Y.scale(Math.cos(a)).add(side.scale(Math.sin(a))), capSide=side.scale(Math.cos(a)).subtract(Y.scale(Math.sin(a))); fold(b,m,foot.add(side.scale(sign*.31)).add(0,2.4,0),capSide,capUp,forward,.40*grow,.18*grow*shrink,alpha,material); }
        // Shards step by detail, and i/detail alternates sides at either detail; integer i/2
        // stacks pairs, e.g. i 6 and 7 both sit at 0.35 + 3 × 0.62 = 2.21.
        for(int i=0;i<8;i+=detail){ int sign=(i/detail)%2==0?-1:1; double a=age*.06+i; Vec3 at=foot.add(side.scale(sign*(.92+.10*Math.sin(a)+.005*age))).add(0,.35+(i/2)*.62,0).add(forward.scale(Math.sin(a)*.12)); Vec3 r=side.scale(Math.cos(a)).add(forward.scale(Math.sin(a))); fold(b,m,at,r,Y,forward,.08,.04,alpha*.70f,material); }
        // From age 12, four dashes on a diamond of radius 0.62 + 0.018 per tick (forward axis 0.62
        // times shorter) each span 78% of an edge, alternating cyan and violet.
        if(!material&&age>=12){ float f=alpha*HellfireShape.smooth((age-12)/4f); double s=.62+(age-12)*.018; Vec3[] p={foot.add(side.scale(s)).add(0,.045,0),foot.add(forward.scale(s*.62)).add(0,.045,0),foot.add(side.scale(-s)).add(0,.045,0),foot.add(forward.scale(-s*.62)).add(0,.045,0)}; for(int i=0;i<4;i++) seam(b,m,p[i],p[i].lerp(p[(i+1)%4],.78),.023,f,i%2==0); }
    }
    private static void connection(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,float age,float alpha,int detail){
        // Lateral falls back to X when the endpoints are vertically aligned.
        float f=alpha*RealitySwapShape.link(age); if(f<=0)return; Vec3 lateral=z.subtract(a).cross(Y).normalize(); if(lateral.lengthSqr()<.01) lateral=X;
        // Two mirrored arcs bulge 0.40 sideways and 0.20 vertically at mid-span; j%8<6 dashes the
        // 48 steps, and at detail 2 three of every four steps draw.
        for(int sign:new int[]{-1,1}){ Vec3 previous=null; for(int j=0;j<=48;j+=detail){ double t=j/48.0; Vec3 at=a.lerp(z,t).add(lateral.scale(sign*.40*Math.sin(t*Math.PI))).add(0,sign*.20*Math.sin(t*Math.PI),0); if(previous!=null&&j%8<6) seam(b,m,previous,at,.013,f*.55f,sign>0); previous=at; } }
    }
    private static void palm(BufferBuilder b,Matrix4f m,Vec3 c,Vec3 side,Vec3 up,Vec3 normal,float age,float alpha,int sign,boolean material,int detail){
        // Angle a wobbles with age and is mirrored by sign, rotating side and up to tilt the palm
        // glyph.
        double a=sign*(.14+.18*Math.sin(age*.08)), grow=HellfireShape.smooth(age/5f); Vec3 r=side.scale(Math.cos(a)).add(up.scale(Math.sin(a))), u=up.scale(Math.cos(a)).subtract(side.scale(Math.sin(a)));
        // A main fold, two small folds, and up to three sparks cycling t from 0 to 1 whose
        // brightness follows sin(t·π).
        fold(b,m,c,r,u,normal,.16*grow,.078*grow,alpha,material); for(int i=0;i<2;i+=detail){Vec3 at=c.add(r.scale(sign*(.11+i*.025))).add(u.scale(-.07+i*.13+(age%8)*.001));fold(b,m,at,r,u,normal,.035,.018,alpha*.7f,material);} if(!material) for(int i=0;i<3;i+=detail){double t=(age*.035+i*.31)%1;Vec3 at=c.add(r.scale(sign*(.09+t*.06))).add(u.scale(-.10+t*.24));glow(b,m,at,side,up,.014,.82f,.96f,1f,alpha*(float)Math.sin(t*Math.PI));}
    }
    public static void firstPerson(PoseStack pose,float age){
        // Ages outside [0, 28) draw nothing, matching the window age reports.
        if(age < 0 || age >= 28f) return; float alpha=RealitySwapShape.gesture(age); Minecraft mc=Minecraft.getInstance(); int detail=mc.options.particles().get()==ParticleStatus.MINIMAL?2:1;
        // Palms sit at hand offset by (0, 0.23, -0.15) in the hand pose's space with axis-aligned
        // orientation; depth testing is disabled so they draw over the world.
        for(boolean material:new boolean[]{true,false}){ if(material) texture(true); else begin(true); try{BufferBuilder b=Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR); Matrix4f m=pose.last().pose(); for(int sign:new int[]{-1,1}) palm(b,m,hand(age,sign).add(0,.23,-.15),X,Y,Z,age,alpha,sign,material,detail); draw(b);}finally{end();} }
    }
    /**
     * Corners a, z, v, w map to the sprite's bottom-left, bottom-right, top-right and top-left
     * UVs.
     */
    private static void quad(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,Vec3 v,Vec3 w,TextureAtlasSprite s,float r,float g,float bl,float alpha){ vertex(b,m,a,s.getU0(),s.getV1(),r,g,bl,alpha); vertex(b,m,z,s.getU1(),s.getV1(),r,g,bl,alpha); vertex(b,m,v,s.getU1(),s.getV0(),r,g,bl,alpha); vertex(b,m,w,s.getU0(),s.getV0(),r,g,bl,alpha); }
    /**
     * Normal alpha blend over the block atlas with depth writes and culling off, so both faces of
     * a quad show.
     */
    private static void texture(boolean hand){
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc(); if(hand)LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(()->"position_tex_color"); LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS); LegacyRenderSystem.setShaderColor(1,1,1,1);
    }
    /**
     * Widens a segment into a quad along the segment crossed with its camera-relative midpoint, so
     * the ribbon faces the viewer; it falls back to crossing with Y when that is degenerate.
     */
    private static void line(BufferBuilder b,Matrix4f m,Vec3 a,Vec3 z,double w,float r,float g,float bl,float alpha){ Vec3 t=z.subtract(a); if(t.lengthSqr()<1e-10||alpha<=0)return; Vec3 s=t.cross(a.add(z).scale(.5)).normalize(); if(s.lengthSqr()<.01)s=t.cross(Y).normalize(); Vec3 d=s.scale(w); vertex(b,m,a.subtract(d),0,.5f,r,g,bl,alpha); vertex(b,m,a.add(d),1,.5f,r,g,bl,alpha); vertex(b,m,z.add(d),1,.5f,r,g,bl,alpha); vertex(b,m,z.subtract(d),0,.5f,r,g,bl,alpha); }
    /**
     * Square billboard of the given size in the camera plane, using the whole texture.
     */
    private static void glow(BufferBuilder b,Matrix4f m,Vec3 at,Vec3 right,Vec3 up,double size,float r,float g,float bl,float alpha){ for(int i=0;i<4;i++){ boolean left=i==0||i==3, high=i>=2; Vec3 p=at.add(right.scale((left?-.5:.5)*size)).add(up.scale((high?.5:-.5)*size)); vertex(b,m,p,left?0:1,high?0:1,r,g,bl,alpha); } }
    /**
     * Alpha is clamped because callers multiply several fade factors.
     */
    private static void vertex(BufferBuilder b,Matrix4f m,Vec3 p,float u,float v,float r,float g,float bl,float alpha){ b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,bl, Math.clamp(alpha,0,1)); }
    /**
     * build returns null when nothing was added, and then nothing is drawn.
     */
    private static void draw(BufferBuilder b){ MeshData mesh=b.build(); if(mesh!=null) BufferUploader.drawWithShader(mesh); }
    /**
     * Additive blending (source alpha, one) makes overlapping glow brighten.
     */
    private static void begin(boolean hand){ LegacyRenderSystem.enableBlend(); LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if(hand)LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(()->"position_tex_color"); LegacyRenderSystem.setShaderTexture(0,GLOW); LegacyRenderSystem.setShaderColor(1,1,1,1); }
    /**
     * Restores depth test, depth writes, culling and default blending after either pass.
     */
    private static void end(){ LegacyRenderSystem.setShaderColor(1,1,1,1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
