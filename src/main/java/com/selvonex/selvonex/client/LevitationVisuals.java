/*
 * Holds client-side levitation state fed by server packets and draws it in the world and over the
 * first-person hands. receive records one aura per valid target with an expiry tick and registers
 * announced casts; tick releases auras whose expiry, entity or sync has gone stale, drops them 8
 * ticks later, and drops casts after 26 ticks. render, after particles, draws spirals, crowns and
 * sparks around the nearest 24 live targets plus cast ribbons and hand crescents, while
 * firstPerson draws crescents in view space for the hand renderer. All geometry goes through line,
 * glow and vertex into one additively blended quad mesh between begin and end. Both collections
 * are cleared whenever the client level changes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.LevitationShape;
import com.selvonex.selvonex.LevitationVisualPacket;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Server-synced levitation aura and first-person cast particles. **/
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class LevitationVisuals {
    /**
     * Line strips sample only the middle row of this texture (v = 0.5); glow quads map the whole
     * texture.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex",
            "textures/effect/hellfire_glow.png");
    /**
     * Unit axes used as right and up in first-person view space; Y is also the fallback direction
     * when building a strip's side vector.
     */
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /**
     * released is -1 while the aura is live and the tick its fade began otherwise; expires is the
     * server sample tick plus the remaining ticks.
     */
    private record Aura(LevitationVisualPacket.Target target, long expires, long released) {}
    /**
     * id keeps repeated announcements of one cast from adding it twice; started is the server's
     * sample tick.
     */
    private record Cast(UUID id, UUID caster, Vec3 origin, long started) {}
    /**
     * Insertion order makes the 128-entry cap evict the earliest-inserted target first; replacing
     * a value does not move its key.
     */
    private static final Map<UUID, Aura> AURAS = new LinkedHashMap<>();
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * level is the level the state belongs to; lastSync is the tick of the last packet, and tick
     * releases every live aura once no packet has arrived for over 30 ticks.
     */
    private static ClientLevel level; private static long lastSync;

    private LevitationVisuals() {}
    public static void reset() { AURAS.clear(); CASTS.clear(); level = Minecraft.getInstance().level; }
    public static int targetCount() { return (int) AURAS.values().stream().filter(a -> a.released() < 0).count(); }
    public static int cachedCount() { return AURAS.size(); }
    public static int castCount() { return CASTS.size(); }

    /**
     * Takes the smallest age among this caster's casts, that is the most recent one; returns -1
     * with no level or no cast aged in [0, 26).
     */
    public static float age(UUID caster, float partial) {
        var mc = Minecraft.getInstance(); if (mc.level == null) return -1.0f;
        return CASTS.stream().filter(c -> c.caster().equals(caster))
                .map(c -> mc.level.getGameTime() - c.started() + partial).filter(a -> a >= 0 && a < 26)
                .min(Float::compare).orElse(-1.0f);
    }

    public static Vec3 hand(float a, int side) {
        // Passes the authored offset to CastingMotion along with the style, age and side; the
        // returned point drives both the arm drawer and firstPerson's crescents.
        return CastingMotion.hand(AnimationDirector.Style.LEVITATION, a, side, authoredHand(a, side));
    }

    /**
     * For gesture 0 the right hand (side -1) sits at (0.37, -0.49, -0.45); for gesture 1 it moves
     * to (0.30, -0.34, -0.70), and the left hand rises only to -0.37.
     */
    private static Vec3 authoredHand(float a, int side) {
        float s = LevitationShape.gesture(a);
        return new Vec3(-side * (0.37 - 0.07 * s), -0.49 + s * (side < 0 ? 0.15 : 0.12), -0.45 - 0.25 * s);
    }

    public static void receive(LevitationVisualPacket packet) {
        var mc = Minecraft.getInstance();
        // A level change clears entries from the old world before this packet is applied.
        if (mc.level != level) { reset(); level = mc.level; }
        if (mc.level == null || !Double.isFinite(packet.origin().lengthSqr())) return;
        long now = mc.level.getGameTime(); lastSync = now; Set<UUID> present = new HashSet<>();
        // Accepts targets with 1 to 160 remaining ticks and tier 0 or 1; sampled 1000 with 40
        // remaining expires at 1040. The new Aura has released -1, so a fading target named again
        // becomes live again.
        for (var target : packet.targets()) if (target.remaining() > 0 && target.remaining() <= 160 &&
                target.tier() >= 0 && target.tier() <= 1) {
            present.add(target.uuid()); AURAS.put(target.uuid(), new Aura(target, packet.sampled() + target.remaining(), -1));
        }
        // Live auras absent from this packet start fading now; already-fading ones keep their
        // release tick.
        for (var entry : new ArrayList<>(AURAS.entrySet())) {
            var a = entry.getValue();
            if (!present.contains(entry.getKey()) && a.released() < 0) AURAS.put(entry.getKey(), new Aura(a.target(), a.expires(), now));
        }
        while (AURAS.size() > 128) AURAS.remove(AURAS.keySet().iterator().next());
        // Adds a cast only if announced, sampled under 26 ticks ago and not already held; at 16
        // casts the oldest added is dropped first.
        if (packet.announce() && now - packet.sampled() < 26 && CASTS.stream().noneMatch(c -> c.id().equals(packet.cast()))) {
            if (CASTS.size() >= 16) CASTS.removeFirst();
            CASTS.add(new Cast(packet.cast(), packet.caster(), packet.origin(), packet.sampled()));
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Resets and returns when the level changed or there is no player, so no stale entity ids
        // are resolved against a new world.
        if (mc.level != level || mc.player == null) { reset(); level = mc.level; return; }
        if (mc.level == null || mc.isPaused()) return;
        // The 26-tick cast life matches the windows in age, firstPerson and the hand renderer.
        long now = mc.level.getGameTime(); CASTS.removeIf(c -> now - c.started() >= 26);
        for (var entry : new ArrayList<>(AURAS.entrySet())) { var a = entry.getValue();
            var e = mc.level.getEntity(a.target().entityId());
            // Starts the fade at expiry, after more than 30 ticks without sync, or when the entity
            // id no longer resolves to a living entity with the recorded UUID.
            if (a.released() < 0 && (now >= a.expires() || now - lastSync > 30 || !(e instanceof LivingEntity) || !e.isAlive() ||
                    !e.getUUID().equals(a.target().uuid())))
                AURAS.put(entry.getKey(), new Aura(a.target(), a.expires(), now)); }
        // Removes an aura 8 ticks after release, when its fade in render reaches zero.
        AURAS.values().removeIf(a -> a.released() >= 0 && now - a.released() >= 8);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (AURAS.isEmpty() && CASTS.isEmpty())) return;
        var mc = Minecraft.getInstance(); if (mc.level == null) return;
        // Fractional time keeps every animation term smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false); double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position(); var m = event.getPoseStack().last().pose();
        // Camera right and up vectors keep glow quads, crowns and world crescents facing the
        // viewer.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z); Vec3 up = new Vec3(uy.x, uy.y, uy.z);
        // Matching the UUID as well as the id ignores an id now used by a different entity; only
        // the 24 closest within 128 blocks are drawn.
        var nearest = AURAS.values().stream().filter(a -> {
            var e = mc.level.getEntity(a.target().entityId());
            return e != null && e.isAlive() && e.getUUID().equals(a.target().uuid()) && e.distanceToSqr(camera) < 128 * 128;
        }).sorted(Comparator.comparingDouble(a -> mc.level.getEntity(a.target().entityId()).distanceToSqr(camera))).limit(24).toList();
        begin(false); try { var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // With minimal particles, aura strands and sparks use a stride of 2, halving their
            // count.
            int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
            for (var aura : nearest) {
                var e = mc.level.getEntity(aura.target().entityId());
                // Skips the viewer's own aura in first person, where it would surround the camera.
                if (event.getCamera().entity() == e && mc.options.getCameraType().isFirstPerson()) continue;
                // Live auras fade by remaining ticks; released ones go from 1 to 0 over 8 ticks,
                // so 4 ticks after release alpha is 1 - smooth(0.5).
                float alpha = aura.released() < 0 ? LevitationShape.fade((float) (aura.expires() - now)) :
                        1.0f - HellfireShape.smooth((float) (now - aura.released()) / 8.0f);
                // Offsets time by entity id so nearby auras do not move in step: id 20 gives 20 %
                // 17 = 3, so 11.1 ticks ahead.
                double time = now + e.getId() % 17 * 3.7; Vec3 c = e.getPosition(partial).subtract(camera);
                aura(b, m, c, LevitationShape.radius(e.getBbWidth()), e.getBbHeight(), time, aura.target().tier(), alpha, right, up, detail);
            }
            for (var cast : CASTS) { float age = (float) (now - cast.started()); float alpha = LevitationShape.gesture(age);
                if (alpha <= 0 || cast.origin().distanceToSqr(camera) > 128 * 128) continue;
                var origin = cast.origin().subtract(camera); boolean firstPersonCaster = mc.options.getCameraType().isFirstPerson() &&
                        event.getCamera().entity() != null && event.getCamera().entity().getUUID().equals(cast.caster());
                // Six ribbons 60° apart, each 20 segments rising 2.2 blocks and bulging from
                // radius 0.65 to 1.2 at mid-height; skipped for the first-person caster so they
                // don't fill the view.
                if (!firstPersonCaster) for (int i = 0; i < 6; i++) { double s = i * Math.PI / 3; Vec3 old=null;
                    for (int j = 0; j <= 20; j++) { double t = j / 20.0; double r = .65 + Math.sin(t*Math.PI)*.55;
                        var p = origin.add(Math.cos(s+t*.5)*r,.1+t*2.2,Math.sin(s+t*.5)*r);if(old!=null)ribbon(b,m,old,p,.1*Math.sin(t*Math.PI)+.008,alpha*(float)(1-t*.6));old=p; } }
                // World crescents need resolvable rendered hands and the levitation style, and
                // skip the first-person camera player, whose crescents firstPerson draws.
                var p = mc.level.getPlayerByUUID(cast.caster()); if (p == null || !RenderedHands.supports(p, partial) ||
                        !AnimationDirector.owns(AnimationDirector.Style.LEVITATION, p.getUUID(), partial) ||
                        (mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == p)) continue;
                var facing = p.getViewVector(partial); facing.cross(Y).normalize();
                for (int h : new int[]{-1, 1}) {
                    var c = RenderedHands.world(p, h, partial).subtract(camera);
                    crescent(b, m, c, right, up, .2, age, alpha);
                } }
            draw(b);
        } finally { end(); }
    }

    private static void aura(BufferBuilder b, Matrix4f m, Vec3 c, double radius, double height, double time, int tier,
                             float alpha, Vec3 right, Vec3 up, int detail) {
        // Tier 1 adds strands 4 and 5, pushed out by 1.18 and phase-shifted so they don't overlap
        // strands 0 and 1.
        int strands = tier == 1 ? 6 : 4;
        for (int strand = 0; strand < strands; strand += detail) { Vec3 old = null;
            // phase scrolls each strand upward and wraps, moving its vertical span within (height
            // + 0.45).
            double phase = fract(time * .018 + strand * .25 + (strand >= 4 ? .12 : 0));
            // Strands 0 to 3 start a quarter turn apart and each wraps 2.9 radians over its
            // length.
            double base = strand * Math.PI / 2.0 + time * .009 + (strand >= 4 ? .28 : 0);
            for (int j = 0; j <= 32; j++) { double t = j / 32.0;
                double angle = base + t * 2.9;
                double rr = radius * (.85 + .22 * Math.sin(t * Math.PI)) * (strand >= 4 ? 1.18 : 1.0);
                double y = (t + phase * .45 - .15) * (height + .45);
                var p = c.add(Math.cos(angle) * rr, y, Math.sin(angle) * rr);
                // The sine fade makes strand ends thin and transparent.
                float fade = (float) Math.sin(t * Math.PI);
                if (old != null) ribbon(b, m, old, p, (.15 + radius * .13) * fade + .006, alpha * fade * .7f);
                // Adds a glow at every fifth point (j = 0, 5, …, 30) along the strand.
                if (j % 5 == 0) glow(b, m, p, right, up, (.38 + radius * .15) * fade, .48f, .1f, 1f, alpha * fade * .2f);
                old = p; }
        }

        // A ring of prisms floats 0.3 above the head, bobbing and pulsing in brightness.
        int crown = tier == 1 ? 6 : 4;
        for (int i = 0; i < crown; i++) {
            double angle = i * Math.PI * 2.0 / crown + time * .012;
            var p = c.add(Math.cos(angle) * radius * .88, height + .3 + .045 * Math.sin(time * .08 + i),
                    Math.sin(angle) * radius * .88);
            prism(b, m, p, right, up, .16 + i % 2 * .03,
                    alpha * (.7f + .3f * (float) Math.sin(time * .05 + i) * (float) Math.sin(time * .05 + i)));
        }
        for (int i = 0; i < 3; i++) {
            // Three chevrons rise around the body; angles step by about 2.4 radians so they never
            // line up.
            double progress = fract(time * .025 + i / 3.0), angle = i * 2.39996;
            var p = c.add(Math.cos(angle) * (radius + .15), progress * (height + .65),
                    Math.sin(angle) * (radius + .15));
            float fade = alpha * (float) Math.sin(progress * Math.PI); var top = p.add(0, .14, 0);
            line(b, m, p.add(right.scale(-.09)), top, .022, 1f, .87f, .52f, fade);
            line(b, m, top, p.add(right.scale(.09)), .022, 1f, .87f, .52f, fade);
        }

        // Eighteen sparks with progress offsets of 0.618 per index, so they rise out of phase.
        for (int i = 0; i < 18; i += detail) { double progress = fract(time * .021 + i * .618), angle = i * 2.39996;
            var p = c.add(Math.cos(angle) * (radius + .05), progress * (height + .75), Math.sin(angle) * (radius + .05));
            glow(b, m, p, right, up, .045, .83f, .42f, 1f, alpha * (float) Math.sin(progress * Math.PI)); }
    }

    public static void firstPerson(PoseStack pose, float age) {
        // Depth test is off here so the crescents draw over the hand model.
        if (age < 0 || age >= 26) return; float alpha = LevitationShape.gesture(age); begin(true);
        try { var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            var m = pose.last().pose();
            // Places each crescent 0.24 above and 0.14 further forward of its hand, using
            // view-space axes.
            for (int h : new int[]{-1, 1}) crescent(b, m, hand(age, h).add(0, .24, -.14), X, Y, .13, age, alpha);
            draw(b);
        } finally { end(); }
    }

    private static void crescent(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float age,
                                 float alpha) { Vec3 old=null;
        // Angles from 1.05π to 1.95π trace the lower half of a circle, a bowl squashed to 0.75
        // height, in 38 segments thickest at the middle.
        for (int j = 0; j <= 38; j++) { double t = j / 38.0, angle = Math.PI * (1.05 + .9 * t);
            var p = c.add(right.scale(Math.cos(angle) * size)).add(up.scale(Math.sin(angle) * size * .75));
            if (old != null) ribbon(b, m, old, p, size * (.16 * Math.sin(t * Math.PI) + .015), alpha);
            old = p; }
        // Two small prisms sit above the bowl, the right one a quarter size higher.
        for (int i = 0; i < 2; i++) { var p = c.add(right.scale((i == 0 ? -.45 : .45) * size)).add(up.scale(size * (.9 + i * .25)));
            prism(b, m, p, right, up, size * .24, alpha); }
        // Seven motes rise to twice the size above the center and fade as they climb.
        for (int i = 0; i < 7; i++) { double t = fract(age * .035 + i * .618);
            var p = c.add(right.scale(Math.sin(i * 2.4) * size * 1.1)).add(up.scale(t * size * 2));
            glow(b, m, p, right, up, size * .1, .78f, .35f, 1f, alpha * (float) (1 - t)); }
    }

    /**
     * Draws a diamond outline 3 sizes tall and 1.1 wide, a bright vertical core and a soft glow
     * behind.
     */
    private static void prism(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float alpha) {
        var top = c.add(up.scale(size * 1.5)); var bottom = c.add(up.scale(-size * 1.5));
        var left = c.add(right.scale(-size * .55)); var rr = c.add(right.scale(size * .55));
        line(b,m,top,left,size*.08,.8f,.4f,1,alpha); line(b,m,left,bottom,size*.08,.8f,.4f,1,alpha);
        line(b,m,bottom,rr,size*.08,.8f,.4f,1,alpha); line(b,m,rr,top,size*.08,.8f,.4f,1,alpha);
        line(b,m,top,bottom,size*.09,1f,.87f,.55f,alpha); glow(b,m,c,right,up,size*1.8,.62f,.2f,1,alpha*.3f);
    }
    private static double fract(double v) { return v - Math.floor(v); }
    /**
     * Stacks three strips on one segment: a wide dim halo, the main purple band and a thin bright
     * core.
     */
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) { line(b, m, a, z, width * 2.2, .27f, .025f, .75f, alpha * .36f); line(b, m, a, z, width, .63f, .1f, 1f, alpha * .85f); line(b, m, a, z, width * .1, .93f, .64f, 1f, alpha * .6f); }
    /**
     * Crossing the direction with the camera-relative midpoint turns the strip toward the viewer;
     * if that is near zero, as when looking along the segment, it crosses with Y instead.
     * Zero-length or invisible segments add no quad.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double w, float r, float g, float bl, float alpha) { var d = z.subtract(a); if (d.lengthSqr() < 1e-10 || alpha <= 0) return; var side = d.cross(a.add(z).scale(.5)).normalize(); if (side.lengthSqr() < .01) side = d.cross(Y).normalize(); side = side.scale(w); vertex(b,m,a.subtract(side),0,.5f,r,g,bl,alpha); vertex(b,m,a.add(side),1,.5f,r,g,bl,alpha); vertex(b,m,z.add(side),1,.5f,r,g,bl,alpha); vertex(b,m,z.subtract(side),0,.5f,r,g,bl,alpha); }
    /**
     * Emits corners bottom-left, bottom-right, top-right, top-left with texture coordinates
     * flipped vertically.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 u, double s, float r, float g, float bl, float alpha) { for (int i=0;i<4;i++){boolean left=i==0||i==3,high=i>=2; Vec3 p=a.add(z.scale((left?-.5:.5)*s)).add(u.scale((high?.5:-.5)*s));vertex(b,m,p,left?0:1,high?0:1,r,g,bl,alpha);} }
    /**
     * Clamps alpha because callers multiply several fades, which can go outside 0 to 1.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float a) { b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,blue,Math.clamp(a,0,1)); }
    /**
     * build can return null when nothing was added, for example when every strip was skipped.
     */
    private static void draw(BufferBuilder b) { MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }

    /**
     * Additive blending brightens what is behind; depth writes off keeps effects from hiding each
     * other; culling off shows strips from both sides.
     */
    private static void begin(boolean hand) { LegacyRenderSystem.enableBlend(); LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1); }
    /**
     * Restores the default state; callers run it in finally so a failure while drawing still
     * resets it.
     */
    private static void end() { LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
