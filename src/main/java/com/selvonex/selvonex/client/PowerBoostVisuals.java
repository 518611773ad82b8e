/*
 * Draws a client-side "boost" cast effect for players, fed by PowerBoostVisualPacket messages.
 * receive stores packets in CASTS, keyed by id and capped at 24, and tick expires them 32 ticks
 * after they start; both wipe the map when the client level changes. During the AFTER_PARTICLES
 * render stage, render takes each caster's newest cast and keeps the eight nearest within 128
 * blocks. It then draws them in two passes: a textured pass with normal blending on the block
 * atlas, then an additive pass with the GLOW texture. firstPerson draws the matching arm gesture
 * with the same two passes. Every pass follows the same order: set state, fill one buffer, draw,
 * and restore state in a finally block.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerBoostShape;
import com.selvonex.selvonex.PowerBoostVisualPacket;
import com.selvonex.selvonex.PowerSettings;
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
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class PowerBoostVisuals {
    /**
     * Texture bound by begin for the additive pass; line and glow quads sample it.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes; Y doubles as the fallback cross vector when a quad's facing direction
     * degenerates.
     */
    private static final Vec3 X = new Vec3(1,0,0), Y = new Vec3(0,1,0), Z = new Vec3(0,0,1);
    /**
     * Insertion-ordered, so the first key is always the oldest stored cast, which receive evicts
     * first.
     */
    private static final Map<UUID, PowerBoostVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * The level CASTS belongs to; when it no longer matches the client level, receive and tick
     * call reset.
     */
    private static ClientLevel level;

    private PowerBoostVisuals() {}

    public static void reset() { CASTS.clear(); level = Minecraft.getInstance().level; }
    public static int count() { return CASTS.size(); }
    /**
     * Returns the smallest age, in ticks plus partial, among this caster's casts that lie in [0,
     * 26), or -1 when there is none or no level. Example: game time 100, started 95, partial 0.5
     * gives 5.5.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1f;
        return (float) CASTS.values().stream().filter(p -> p.caster().equals(caster)).map(p -> mc.level.getGameTime() - p.started() + partial).filter(a -> a >= 0f && a < 26f).min(Float::compare).orElse(-1f);
    }

    /**
     * side is -1 or 1, as passed by firstPerson; CastingMotion receives the authored position as
     * its base and returns the final one.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.BOOST, age, side, authoredHand(age, side));
    }

    /** Authored hand path, handed to CastingMotion as the base position. */
    private static Vec3 authoredHand(float age, int side) {
        // The divisions map ages 0–4 (lift), 4–11 rising and 11–17 falling (tight), and 18–26
        // (out) onto smooth's input; because x is negated by side, side 1 places the hand at
        // negative x.
        float lift = HellfireShape.smooth(age / 4f);
        float tight = HellfireShape.smooth((age - 4f) / 7f) * (1f - HellfireShape.smooth((age - 11f) / 6f));
        float out = HellfireShape.smooth((age - 18f) / 8f);
        return new Vec3(-side * (0.32 - 0.08 * tight + 0.06 * out), -0.52 + 0.30 * lift - 0.31 * out, -0.43 - 0.19 * lift + 0.07 * tight + 0.12 * out);
    }

    public static void receive(PowerBoostVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Drops casts from a previous level before accepting a packet for the current one.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        // Rejects non-finite origins, packets more than 2 ticks ahead or at least 32 ticks old,
        // and ids already stored. Example: at time 100, started 102 is accepted (age -2) and 103
        // is rejected.
        if (!Double.isFinite(p.origin().lengthSqr()) || age < -2 || age >= 32 || CASTS.containsKey(p.id())) return;
        // Evicts the oldest inserted entry, so the map never holds more than 24 casts.
        if (CASTS.size() >= 24) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a level, or having no player, empties the map and rebinds level.
        if (mc.level != level || mc.player == null) { reset(); return; }
        // Expiry uses the same 32-tick limit as receive; no casts are expired while the game is
        // paused.
        if (mc.level != null && !mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 32);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        // Camera right and up axes; glow squares and world-space pressure rings are laid out along
        // them so they face the viewer.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()), uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);

        // Keeps one cast per caster, the one with the latest start; on a tie, >= lets the
        // later-inserted packet win.
        Map<UUID, PowerBoostVisualPacket> latest = new LinkedHashMap<>();
        for (PowerBoostVisualPacket p : CASTS.values()) {
            PowerBoostVisualPacket previous = latest.get(p.caster());
            if (previous == null || p.started() >= previous.started()) latest.put(p.caster(), p);
        }
        List<PowerBoostVisualPacket> nearest = latest.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 128d * 128d)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera)))
                .limit(8).toList();
        // Loops step by detail, so minimal particles roughly halves every sample count.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Pass true draws solid-looking ribbons on the block atlas; pass false draws the additive
        // glow, sparks and pulse. Both test depth without writing it.
        for (boolean material : new boolean[]{true, false}) {
            if (material) texture(false); else begin(false);
            try {
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (PowerBoostVisualPacket p : nearest) {
                    // A cast that has not started yet, or has faded out, contributes nothing to
                    // either pass.
                    float age = (float) (now - p.started()), alpha = PowerBoostShape.fade(age) * PowerBoostShape.intensity(p.strength());
                    if (age < 0f || alpha <= 0f) continue;
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    // A caster viewed in first person gets no world-space mantle or hand rings;
                    // firstPerson draws their arms instead. The pulse below is still drawn.
                    boolean first = caster != null && mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster;
                    if (caster != null && !first) {
                        Vec3 center = caster.getPosition(partial).subtract(camera);
                        // Horizontal facing only; looking straight up or down leaves almost zero
                        // length, so Z is used.
                        Vec3 forward = caster.getViewVector(partial).multiply(1,0,1).normalize();
                        if (forward.lengthSqr() < 0.01) forward = Z;
                        Vec3 side = forward.cross(Y).normalize();
                        mantle(b, m, center, forward, side, age, alpha, material, right, up, detail);
                        // Hand rings appear only during the 26-tick gesture and when both
                        // RenderedHands and AnimationDirector accept this caster for the BOOST
                        // style.
                        if (age < 26f && RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.BOOST, caster.getUUID(), partial)) {
                            for (int sign : new int[]{-1, 1}) {
                                Vec3 palm = RenderedHands.world(caster, sign, partial).subtract(camera);
                                pressure(b, m, palm, right, up, 0.17, age, alpha, material, detail);
                            }
                        }
                    }
                    // The pulse is drawn at the cast origin whether or not the caster is visible.
                    if (!material && age >= 11f) pulse(b, m, p.origin().subtract(camera), age, alpha, detail);
                }
                // One draw per pass covers all casts; the finally block restores render state even
                // if building throws.
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Two mirrored sides with three strands each. Each strand is a polyline of 33 points at detail
     * 1 (j = 0, 2, …, 32 at detail 2) that sweeps outward, backward and up, with ribbon pieces
     * between neighbouring points. sin(tπ) makes width and alpha largest mid-strand and thins them
     * toward the ends, while rise scales both height and width in over the first 6 ticks.
     */
    private static void mantle(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 forward, Vec3 side, float age, float a,
            boolean threeD, Vec3 right, Vec3 up, int detail) {
        float rise = HellfireShape.smooth(age / 6f), stretch = HellfireShape.smooth((age - 11f) / 6f);
        for (int sign : new int[]{-1, 1}) for (int strand = 0; strand < 3; strand++) {
            Vec3 previous = null;
            double height = (strand == 0 ? 1.4 : strand == 1 ? 2.2 : 3.2) * rise;
            double spread = strand == 0 ? 2.4 : strand == 1 ? 2.05 : 1.2;
            for (int j = 0; j <= 32; j += detail) {
                double t = j / 32.0;
                double lateral = sign * (0.28 + t * spread + Math.sin(t * 4.2 + age * .1) * .12);
                Vec3 pos = c.add(side.scale(lateral)).add(forward.scale(-0.18 - t * (0.32 + strand * 0.12))).add(0, 0.15 + t * height + stretch * t * 0.22, 0);
                double width = (0.035 + 0.22 * Math.sin(t * Math.PI)) * rise;
                float taper = a * (float) Math.sin(t * Math.PI) * 0.85f;
                if (previous != null) ribbon(b, m, previous, pos, width, taper, threeD, j + strand);
                previous = pos;
            }
        }
        // Additive pass only: 24 embers (12 at detail 2) spaced by the golden angle 2.39996 rad,
        // each cycling t through 0..1. Example: i = 1 at age 0 gives t = 0.618.
        if (!threeD) for (int i = 0; i < 24; i += detail) {
            double t = (age * 0.035 + i * 0.618) % 1, angle = i * 2.39996;
            Vec3 ray = side.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle)));
            Vec3 pos = c.add(ray.scale(0.65 + t * 0.35)).add(0, 0.15 + t * 3.3, 0);
            line(b,m,pos,pos.add(ray.scale(0.08)).add(0,.15,0),.025,1,.3f,.2f,a*(float)Math.sin(t*Math.PI));
            glow(b,m,pos,right,up,.22,.85f,.01f,.015f,a*(float)Math.sin(t*Math.PI)*.35f);
        }
    }

    /**
     * Two horizontal rings, at ground height and 0.85 up, start at ages 11 and 14. They grow from
     * radius 0.85 by 0.36 or 0.26 per tick and fade linearly over 21 ticks. Example: ring 0 at age
     * 21 has elapsed 10, radius 4.45 and fade a·0.52.
     */
    private static void pulse(BufferBuilder b, Matrix4f m, Vec3 c, float age, float a, int detail) {
        for (int ring = 0; ring < 2; ring++) {
            double elapsed = Math.max(0f, age - 11f - ring * 3f);
            double radius = 0.85 + elapsed * (ring == 0 ? .36 : .26);
            Vec3 previous = null; float fade = a * (float) Math.max(0, 1 - elapsed / 21.0);
            // Placed after the radius math; a ring whose start age has not come yet draws nothing.
            if (age < 11 + ring * 3) continue;
            for (int j = 0; j <= 96; j += detail) {
                // 96 segments, with the radius wobbling by up to 2.8% around the ring.
                double angle = j * Math.PI * 2 / 96, r = radius * (1 + 0.028 * Math.sin(j * 2.4));
                Vec3 pos = c.add(Math.cos(angle) * r, ring == 0 ? 0.06 : 0.85, Math.sin(angle) * r);
                if (previous != null) ribbon(b,m,previous,pos,0.15,fade,false,j);
                previous = pos;
            }
        }
        for (int i = 0; i < 24; i += detail) {
            // 24 spokes move outward from radius 0.8 to 4.8 over ages 11–32 and fade as t
            // approaches 1.
            double angle = i * 2.39996, t = Math.clamp((age - 11f) / 21f, 0f, 1f), r = .8 + t * 4.0;
            Vec3 ray = new Vec3(Math.cos(angle), 0, Math.sin(angle)), pos = c.add(ray.scale(r)).add(0,.25+(i%4)*.18,0);
            line(b,m,pos,pos.add(ray.scale(.22)),.026,1,.68f,.51f,a*(float)(1-t));
        }
    }

    /** Draws the boost gesture along both first-person arms. */
    public static void firstPerson(PoseStack pose, float age) {
        // Same 26-tick window that age uses, so nothing is drawn once the gesture ends.
        if (age < 0f || age >= 26f) return;
        float a = PowerBoostShape.gesture(age);
        for (boolean threeD : new boolean[]{true, false}) {
            // over = true disables the depth test, so the gesture draws on top of whatever is
            // already in the depth buffer.
            if (threeD) texture(true); else begin(true);
            try {
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f m = pose.last().pose();
                for (int side : new int[]{-1, 1}) {
                    // Slim skins move the shoulder estimate used to orient the arm.
                    boolean slim = Minecraft.getInstance().player != null && Minecraft.getInstance().player.getSkin().model() == PlayerModelType.SLIM;
                    Vec3 tip = hand(age, side), shoulder = FirstPersonCastArms.shoulder(tip, side, slim);
                    // axis runs from shoulder to fingertip; across and vertical complete a frame
                    // perpendicular to it, so the rings wrap around the arm.
                    Vec3 axis = tip.subtract(shoulder).normalize(), across = axis.cross(Y).normalize(), vertical = axis.cross(across).normalize();
                    // Three rings sit at 55%, 72% and 89% of the way to the tip; each is offset by
                    // 3 ticks so their rotation is staggered.
                    for (int i = 0; i < 3; i++)
                        pressure(b, m, shoulder.lerp(tip, .55 + i * .17), across, vertical, .11 + (i%2)*.015, age + i * 3f, a*.85f, threeD, 1);
                    // Seven sparks rise above the fingertip in the additive pass, fading as t
                    // climbs to 1.
                    if (!threeD) for (int i = 0; i < 7; i++) {
                        double t = (age * .04 + i * .618) % 1;
                        Vec3 at = tip.add(Math.sin(i * 2.4) * .1, .1 + t * .2, -.03);
                        glow(b,m,at,X,Y,.035,1,.28f,.15f,a*(float)(1-t));
                    }
                }
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * A 40-segment ring that rotates with age and wobbles by 8%. Segments with j mod 14 of 11 or
     * more are skipped; at detail 1 that leaves breaks at 11–13, 25–27 and 39–40. The additive
     * pass also adds four shards at 1.25× the radius.
     */
    private static void pressure(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float age, float a, boolean threeD, int detail) {
        Vec3 previous = null;
        for (int j = 0; j <= 40; j += detail) {
            double t = j / 40.0, angle = t * Math.PI * 2 + age * .035, r = size * (1 + .08 * Math.sin(angle * 3 + age * .08));
            Vec3 pos = c.add(right.scale(Math.cos(angle) * r)).add(up.scale(Math.sin(angle) * r));
            if (previous != null && j % 14 < 11) ribbon(b,m,previous,pos,size*.18,a,threeD,j);
            previous = pos;
        }
        if (!threeD) for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2 + age * .025; Vec3 at = c.add(right.scale(Math.cos(angle)*size*1.25)).add(up.scale(Math.sin(angle)*size*1.25));
            shard(b,m,at,right,up,size*.22,a);
        }
    }

    private static void shard(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float a) {
        // A diamond 3.4·size tall and 1·size wide around c.
        Vec3 top = c.add(up.scale(size*1.7)), bottom = c.add(up.scale(-size*1.7)), left = c.add(right.scale(-size*.5)), r = c.add(right.scale(size*.5));
        line(b,m,top,left,size*.15,1,.05f,.025f,a); line(b,m,left,bottom,size*.15,1,.05f,.025f,a); line(b,m,bottom,r,size*.15,1,.05f,.025f,a); line(b,m,r,top,size*.15,1,.05f,.025f,a);
        line(b,m,top,bottom,size*.1,1,.62f,.48f,a*.65f); glow(b,m,c,right,up,size*3,.7f,.005f,.005f,a*.4f);
    }

    /**
     * Additive pass: three stacked lines — a wide dim halo, a narrower body, and a thin bright
     * core on four of every seven indices. Textured pass: one quad spanning the quartz block
     * particle sprite, with its red channel varied by index mod 4.
     */
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha, boolean threeD, int index) {
        if (!threeD) {
            line(b,m,a,z,width*2.3,.55f,.008f,.015f,alpha*.32f);
            line(b,m,a,z,width*.72,1,.025f,.025f,alpha*.45f);
            if (index % 7 < 4) line(b,m,a,z,width*.055,1,.72f,.57f,alpha*.6f);
            return;
        }
        Vec3 tangent = z.subtract(a); if (tangent.lengthSqr() < 1.0e-10 || alpha <= 0f) return;
        // The positions are relative to the viewer, so the tangent crossed with the midpoint is
        // perpendicular to the line of sight and the strip faces the viewer. When the segment
        // points along the line of sight, it falls back to crossing with Y.
        Vec3 across = tangent.cross(a.add(z).scale(.5)).normalize();
        if (across.lengthSqr() < .01) across = tangent.cross(Y).normalize();
        Vec3 d = across.scale(width);
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
            .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
        float light = .36f + (index%4)*.055f;
        vertex(b,m,a.subtract(d),sprite.getU0(),sprite.getV0(),light,.012f,.022f,alpha*.88f);
        vertex(b,m,a.add(d),sprite.getU1(),sprite.getV0(),light,.012f,.022f,alpha*.88f);
        vertex(b,m,z.add(d),sprite.getU1(),sprite.getV1(),light,.012f,.022f,alpha*.88f);
        vertex(b,m,z.subtract(d),sprite.getU0(),sprite.getV1(),light,.012f,.022f,alpha*.88f);
    }
    /**
     * Normal alpha blending on the block atlas, for the textured pass; over selects whether depth
     * is tested.
     */
    private static void texture(boolean over) {
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc(); if (over) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS); LegacyRenderSystem.setShaderColor(1,1,1,1);
    }
    /**
     * Viewer-facing strip that samples the GLOW texture along its middle row (v = 0.5), from u = 0
     * to u = 1.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float r, float g, float blue, float alpha) {
        Vec3 tangent = z.subtract(a); if (tangent.lengthSqr() < 1.0e-10 || alpha <= 0f) return;
        Vec3 across = tangent.cross(a.add(z).scale(.5)).normalize(); if (across.lengthSqr() < .01) across = tangent.cross(Y).normalize(); Vec3 d = across.scale(width);
        vertex(b,m,a.subtract(d),0,.5f,r,g,blue,alpha); vertex(b,m,a.add(d),1,.5f,r,g,blue,alpha); vertex(b,m,z.add(d),1,.5f,r,g,blue,alpha); vertex(b,m,z.subtract(d),0,.5f,r,g,blue,alpha);
    }
    /**
     * Square of side size laid out along right and up, mapping the whole texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) { boolean left = i==0||i==3, high = i>=2; Vec3 p = at.add(right.scale((left?-.5:.5)*size)).add(up.scale((high?.5:-.5)*size)); vertex(b,m,p,left?0:1,high?0:1,r,g,blue,alpha); }
    }
    /**
     * Callers multiply several alpha factors together, so alpha is clamped to [0, 1] here.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float a) { b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,blue,Math.clamp(a,0f,1f)); }
    /**
     * Skips the upload when build returns no mesh.
     */
    private static void draw(BufferBuilder b) { var mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }
    /**
     * Additive blending (SRC_ALPHA, ONE) with the GLOW texture, for the glow pass.
     */
    private static void begin(boolean over) { LegacyRenderSystem.enableBlend(); LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if (over) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1,1,1,1); }
    /**
     * Returns the state to the defaults the passes changed: depth test and depth writes on,
     * culling on, default blend function, blending off.
     */
    private static void end() { LegacyRenderSystem.setShaderColor(1,1,1,1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
