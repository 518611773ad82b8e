/*
 * Draws the client-side visuals for sense casts: a filament crown around the caster's head, silk
 * fans over their palms and two expanding dashed rings. `receive` stores cast packets in a bounded
 * map, `tick` drops expired ones, and `render` draws the newest cast per caster each frame after
 * particles. `age` and `hand` let other client code check whether a player is mid-cast and where
 * its hands should be. The stored casts belong to one client level: any call that sees a different
 * level clears them first. Geometry is built camera-relative as additive-blended quads on the glow
 * texture, between `begin` and `end`.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.SenseShape;
import com.selvonex.selvonex.SenseVisualPacket;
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(value = Dist.CLIENT, modid = "selvonex")
public final class SenseVisuals {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex",
            "textures/effect/hellfire_glow.png");
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /**
     * Keyed by packet id in insertion order, so the first key is always the oldest accepted cast;
     * `receive` caps it at 16 entries.
     */
    private static final Map<UUID, SenseVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * The level the stored casts belong to; comparing it with the current level detects world
     * changes and disconnects.
     */
    private static ClientLevel level;

    private SenseVisuals() {
    }

    public static void reset() {
        CASTS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    /**
     * Returns the smallest age in [0, 28) among this caster's casts, so an overlapping recast
     * reports the newest one; -1 means no cast is in its gesture window or there is no level.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return CASTS.values().stream().filter(p -> p.caster().equals(caster))
                .map(p -> mc.level.getGameTime() - p.started() + partial)
                .filter(a -> a >= 0 && a < 28.0F).min(Float::compare).orElse(-1.0F);
    }

    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.SENSE, age, side, authoredHand(age, side));
    }

    /**
     * `lift` is driven by the first 4 ticks and `out` by ticks 20 to 28. Negating by `side`
     * mirrors the two hands. For side -1 with lift 1 and out 0, the hand sits at (0.36, -0.28,
     * -0.66).
     */
    private static Vec3 authoredHand(float age, int side) {
        float lift = HellfireShape.smooth(age / 4.0F);
        float out = HellfireShape.smooth((age - 20.0F) / 8.0F);
        return new Vec3(-side * (0.30 + 0.06 * lift), -0.53 + 0.25 * lift - 0.25 * out, -0.43 - 0.23 * lift + 0.15 * out);
    }

    public static void receive(SenseVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Clears casts from a previous level before the age check below uses the new level's
        // clock.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        // Non-finite origins are caught through `lengthSqr`, since any NaN or infinite coordinate
        // makes it non-finite. Packets timestamped more than 2 ticks ahead or already 36 ticks old
        // are dropped. Repeated ids are ignored, so a resent packet does not restart its cast.
        if (!Double.isFinite(p.origin().lengthSqr()) || age < -2 || age >= 36
                || CASTS.containsKey(p.id())) return;
        // Evicts the oldest cast to make room, so the map never holds more than 16.
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        // Expiry follows game time and is skipped while paused, matching the 36-tick limit in
        // `receive`.
        if (!mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 36);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Runs only once per frame, at the after-particles stage, and skips state setup entirely
        // when no casts are stored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        // Keeps one packet per caster, the one with the greatest start time; on a tie, the
        // later-inserted packet wins because of `>=`.
        Map<UUID, SenseVisualPacket> latest = new LinkedHashMap<>();
        for (SenseVisualPacket p : CASTS.values()) {
            SenseVisualPacket prior = latest.get(p.caster());
            if (prior == null || p.started() >= prior.started()) latest.put(p.caster(), p);
        }
        // 16384 is 128 squared, so only casts within 128 blocks are drawn, and only the 8 closest
        // of those.
        List<SenseVisualPacket> nearest = latest.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(8).toList();
        // Minimal particles sets `detail` to 2, which every loop uses as its step, roughly halving
        // the geometry.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        begin(false);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (SenseVisualPacket p : nearest) {
                float age = (float) (now - p.started());
                float alpha = SenseShape.fade(age);
                if (alpha <= 0) continue;
                Player caster = mc.level.getPlayerByUUID(p.caster());
                // The crown and palm fans are skipped when the camera is the caster's own
                // first-person view; `firstPerson` draws those hands instead.
                boolean first = caster != null && mc.options.getCameraType().isFirstPerson()
                        && event.getCamera().entity() == caster;
                // A caster not loaded on this client still gets the rings below, centred on the
                // packet origin.
                if (caster != null && !first) {
                    double yaw = Math.toRadians(caster.getYRot());
                    // `forward` is the horizontal look direction from yaw, and `side` is
                    // perpendicular to it. The crown sits 1.65 above the feet and 0.12 behind,
                    // facing along `forward`.
                    Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = forward.cross(Y).normalize();
                    Vec3 foot = caster.getPosition(partial).subtract(camera);
                    crown(b, m, foot.add(0, 1.65, 0).add(forward.scale(-0.12)), side, Y, forward, age, alpha, detail);
                    if (RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.SENSE, caster.getUUID(), partial)) {
                        for (int sign : new int[] { -1, 1 }) {
                            Vec3 palm = RenderedHands.world(caster, sign, partial).subtract(camera);
                            fan(b, m, palm, right, up, age, alpha * SenseShape.gesture(age), 0.9, sign, detail);
                        }
                    }
                }
                for (int beat = 0; beat < 2; beat++) {
                    float strength = SenseShape.pulse(age, beat) * alpha;
                    if (strength <= 0) continue;
                    // Each beat's ring grows linearly from radius 0.65, with beat 1 starting 6
                    // ticks later. At age 16, beat 0 has t = 0.5 and r ≈ 1.48, while beat 1 has t
                    // ≈ 0.07 and r ≈ 0.77.
                    double t = (age - 9.0F - beat * 6) / 14.0;
                    double r = 0.65 + t * 1.65;
                    Vec3 center = p.origin().add(0, 1.25, 0).subtract(camera);
                    // The two rings are tilted in opposite directions about X by their different Y
                    // components.
                    ripple(b, m, center, X, new Vec3(0, beat == 0 ? 0.26 : -0.30, 1.0).normalize(),
                            r, age, beat, strength, detail);
                }
            }
            // All casts share one buffer and one draw call. `end` runs in `finally` so render
            // state is restored even if building throws.
            draw(b);
        } finally {
            end();
        }
    }

    /**
     * Returns a point on a circle in the plane spanned by `side` and `up`; it has unit radius when
     * those two vectors are orthonormal.
     */
    private static Vec3 radial(Vec3 side, Vec3 up, double angle) {
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    /**
     * One strand of silk: a wide faint halo, a bright core and a thin white heart drawn over
     * the same segment.
     */
    private static void silk(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) {
        // The three passes share endpoints. Widths shrink (4.2, 1.5, 0.30) while colour moves from
        // red to near-white, so additive blending brightens the centre.
        line(b, m, a, z, width * 4.2, 1.0F, 0.012F, 0.018F, alpha * 0.32F);
        line(b, m, a, z, width * 1.5, 1.0F, 0.035F, 0.025F, alpha * 0.85F);
        line(b, m, a, z, width * 0.30, 1.0F, 0.93F, 0.78F, alpha);
    }

    /**
     * A star of fine filaments fanned around the head, with arcing threads joining neighbouring
     * filaments.
     */
    private static void crown(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, Vec3 forward,
                              float age, float alpha, int detail) {
        double open = SenseShape.opening(age);
        // A small oscillation of the whole crown that dies away over the cast.
        double sweep = 0.025 * Math.sin(age * 0.7) * Math.exp(-age * 0.07);
        for (int i = 0; i < 14; i += detail) {
            // Spreads 14 filaments across a 220-degree arc, from -20 to 200 degrees, so the crown
            // opens downward on one side. With `detail` 2, only even i are drawn, giving 7.
            double a = Math.toRadians(-20.0 + i * 220.0 / 13.0) + sweep;
            // Even-indexed filaments reach 0.64 and odd ones 0.42, both scaled by the opening. All
            // start at radius 0.43.
            double reach = (i % 2 == 0 ? 0.64 : 0.42) * open;
            Vec3 dir = radial(side, up, a);
            Vec3 tangent = radial(side, up, a + Math.PI / 2.0);
            Vec3 root = c.add(dir.scale(0.43));
            // The kink sits 55% along the filament and is pushed sideways along the tangent,
            // bending the strand.
            Vec3 kink = c.add(dir.scale(0.43 + reach * 0.55)).add(tangent.scale(0.045 * open));
            Vec3 tip = c.add(dir.scale(0.43 + reach));
            silk(b, m, root, kink, 0.025 * open, alpha);
            silk(b, m, kink, tip, 0.014 * open, alpha);
            // The tip frays into a finer filament.
            Vec3 tipStart = kink.lerp(tip, 0.46);
            silk(b, m, tipStart, tip, 0.006, alpha);
            if (detail == 1) {
                Vec3 e = c.add(dir.scale(0.53 + reach + 0.10));
                silk(b, m, e, e.add(dir.scale(0.13)), 0.008, alpha * 0.5F);
            }
            glow(b, m, kink, side, up, 0.075, 1.0F, 0.06F, 0.04F, alpha * 0.60F);
        }
        // Threads arcing between neighbouring filaments.
        for (int ring = 0; ring < 3; ring++) {
            // `i + detail < 14` keeps the partner filament inside the fan, so no thread wraps back
            // from the last filament to the first.
            for (int i = 0; i + detail < 14; i += detail) {
                double a0 = Math.toRadians(-20.0 + i * 220.0 / 13.0) + sweep;
                double a1 = Math.toRadians(-20.0 + (i + detail) * 220.0 / 13.0) + sweep;
                Vec3 prev = null;
                for (int j = 0; j <= 6; j++) {
                    double t = j / 6.0;
                    // Each arc uses 6 segments. The rings are spaced 0.075 apart, scaled by the
                    // opening, and dip 0.055 toward the centre at mid-arc.
                    double r = 0.46 + ring * 0.075 * open - 0.055 * Math.sin(t * Math.PI);
                    Vec3 at = c.add(radial(side, up, a0 + (a1 - a0) * t).scale(r));
                    if (prev != null) silk(b, m, prev, at, 0.005, alpha * 0.65F);
                    prev = at;
                }
            }
        }
    }

    /** A point at polar angle {@code a}, radius {@code radius}, on the palm fan. */
    private static Vec3 fanPoint(Vec3 c, Vec3 side, Vec3 up, double a, double radius) {
        return c.add(radial(side, up, a).scale(radius));
    }

    /**
     * Silk over an open palm: fibers splayed from the palm, a weave of arcs linking them, and
     * nodes of light walking the weave.
     */
    private static void fan(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up,
                            float age, float alpha, double scale, int sign, int detail) {
        double open = SenseShape.opening(age);
        // `sign` mirrors the tilt between the two hands. A small wobble on the tilt decays with
        // age.
        double tilt = sign * (0.14 + 0.03 * Math.sin(age * 0.7) * Math.exp(-age * 0.08));
        double radius = 0.30 * open * scale;
        double start = Math.toRadians(15) + tilt;
        double span = Math.toRadians(150);
        // The central fibers, splayed from the palm.
        for (int i = 0; i < 7; i += detail) {
            double a = start + i * span / 6.0;
            // Seven fibers cover the 150-degree span in 25-degree steps. Odd fibers are 6%
            // shorter.
            Vec3 tip = fanPoint(c, side, up, a, radius * (i % 2 == 0 ? 1.0 : 0.94));
            silk(b, m, c, tip, 0.0038 * scale, alpha);
            Vec3 dir = radial(side, up, a);
            silk(b, m, tip, tip.add(dir.scale(0.025 * scale)), 0.006 * scale, alpha);
        }
        // The weave — concentric threads linking the fibers across the palm.
        for (int ring = 1; ring <= 3; ring++) {
            // The six sectors between adjacent fibers are each crossed by arcs at one, two and
            // three thirds of the radius. Stepping j by 2 still reaches 8, so arcs end on the
            // fibers.
            for (int i = 0; i < 6; i++) {
                double a0 = start + i * span / 6.0;
                Vec3 prev = null;
                for (int j = 0; j <= 8; j += detail) {
                    double t = j / 8.0;
                    double r = radius * (ring / 3.0) * (1.0 - 0.13 * Math.sin(t * Math.PI));
                    Vec3 at = fanPoint(c, side, up, a0 + t * span / 6.0, r);
                    if (prev != null) silk(b, m, prev, at, 0.0028 * scale, alpha * 0.85F);
                    prev = at;
                }
                // A node of light walking the weave.
                if (detail == 1) {
                    // The node's position along its arc cycles every 20 ticks. The index and ring
                    // offsets keep nodes out of step with each other.
                    double t = (age * 0.05 + i * 0.17 + ring * 0.27) % 1.0;
                    Vec3 node = fanPoint(c, side, up, a0 + t * span / 6.0,
                            radius * (ring / 3.0) * (1.0 - 0.13 * Math.sin(t * Math.PI)));
                    glow(b, m, node, side, up, 0.023 * scale, 1.0F, 0.06F, 0.025F, alpha);
                    glow(b, m, node, side, up, 0.008 * scale, 1.0F, 0.95F, 0.82F, alpha);
                }
            }
        }
        // Short filaments just past the rim, drifting slowly outward with age.
        for (int i = 0; i < 4; i += detail) {
            // Four filaments sit at the middles of quarter-span sectors, just past the rim.
            double a = start + (i + 0.5) * span / 4.0;
            Vec3 at = fanPoint(c, side, up, a, radius + 0.04 * scale + age * 0.001 * scale);
            silk(b, m, at, at.add(radial(side, up, a).scale(0.022 * scale)), 0.002 * scale, alpha * 0.6F);
        }
    }

    /**
     * The sense pulse: a dashed ring expanding around the caster, with short upright filaments
     * turning along it.
     */
    private static void ripple(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 depth,
                               double radius, float age, int beat, float alpha, int detail) {
        Vec3 previous = null;
        for (int i = 0; i <= 96; i += detail) {
            double a = i * Math.PI * 2.0 / 96.0 + beat * 0.40;
            Vec3 at = c.add(side.scale(Math.cos(a) * radius)).add(depth.scale(Math.sin(a) * radius));
            // Of each 16 steps, segments are drawn only at the first 12, which gives 6 dashes.
            // With `detail` 2, i stays even, so both the pattern and the closing point at 96 hold.
            if (previous != null && i % 16 < 12) {
                silk(b, m, previous, at, 0.024, alpha * 0.70F);
            }
            previous = at;
        }
        for (int i = 0; i < 12; i += detail) {
            // Twelve upright filaments rotate at 0.025 radians per tick, starting where the ring
            // starts.
            double a = i * Math.PI * 2.0 / 12.0 + age * 0.025;
            Vec3 dir = side.scale(Math.cos(a)).add(depth.scale(Math.sin(a)));
            Vec3 at = c.add(dir.scale(radius));
            silk(b, m, at, at.add(Y.scale(0.06)), 0.010, alpha * 0.65F);
        }
    }

    /** First-person hands with the same silk fan over the palms. */
    public static void firstPerson(PoseStack pose, float age) {
        // Uses the same 28-tick window as `age`. `begin(true)` disables depth testing so the silk
        // draws over the held hands.
        if (age < 0 || age >= 28.0F) return;
        float alpha = SenseShape.gesture(age);
        Minecraft mc = Minecraft.getInstance();
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        begin(true);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f m = pose.last().pose();
            for (int sign : new int[] { -1, 1 }) {
                // The fan centre is offset from the animated hand position toward the palm,
                // mirrored by `sign`.
                Vec3 c = hand(age, sign).add(-sign * 0.018, 0.22, -0.15);
                fan(b, m, c, X, Y, age, alpha, 1.0, sign, detail);
            }
            draw(b);
        } finally {
            end();
        }
    }

    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float r,
                             float g, float blue, float alpha) {
        Vec3 tangent = z.subtract(a);
        if (tangent.lengthSqr() < 1.0e-10 || alpha <= 0) return;
        // The width direction is perpendicular to the segment and to the camera-relative midpoint,
        // so the ribbon faces the viewer. When those two are nearly parallel, it falls back to
        // crossing with world up.
        Vec3 across = tangent.cross(a.add(z).scale(0.5)).normalize();
        if (across.lengthSqr() < 0.01) across = tangent.cross(Y).normalize();
        Vec3 d = across.scale(width);
        // U runs across the width while V stays at 0.5, sampling the texture's middle row as a
        // soft cross-section.
        vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.subtract(d), 0, 0.5F, r, g, blue, alpha);
    }

    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
                             double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            // Corners go counter-clockwise from bottom-left. V is 0 at the top edge.
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = at.add(right.scale((left ? -0.5 : 0.5) * size))
                    .add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r,
                               float g, float blue, float alpha) {
        // Alpha is clamped here because callers multiply several fade factors together.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0.0F, 1.0F));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // `build` can return null when no vertices were added, for example when every cast has
        // faded out.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Source alpha with destination factor ONE makes overlapping strands add light, so no
        // sorting is needed. Depth writes are disabled so strands do not hide each other.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private static void end() {
        // Puts back the default blend, depth and cull state that `begin` changed.
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
