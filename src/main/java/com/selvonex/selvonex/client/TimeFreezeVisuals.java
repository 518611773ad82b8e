/*
 * Keeps a client-side table of Time Freeze zones from server packets and draws each one as a
 * glowing clock sphere with a floating clock seal. receive updates the table, tick marks zones as
 * released and later drops them, and render draws up to eight of the nearest distinct zones each
 * frame after particles. The shared FIELDS map and the tracked level are cleared whenever the
 * client's level changes. The age and hand helpers let first-person and third-person casting
 * effects follow the same gesture timing.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.TimeFreezeShape;
import com.selvonex.selvonex.TimeFreezeVisualPacket;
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Deterministic, resource-bounded rendering of Time Freeze from server snapshots. */
@EventBusSubscriber(modid="selvonex", value=Dist.CLIENT)
public final class TimeFreezeVisuals {
    /**
     * Texture bound in begin for every quad; each strip samples it across its width at v = 0.5.
     */
    private static final Identifier GLOW =
        Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Fixed world axes used as ring planes for the sphere and as the fallback up direction for
     * line quads.
     */
    private static final Vec3 X = new Vec3(1,0,0), Y = new Vec3(0,1,0), Z = new Vec3(0,0,1);

    /**
     * A released value of -1 means the zone is still active; otherwise it holds the game tick when
     * the fade-out began.
     */
    private record Field(TimeFreezeVisualPacket.Zone zone, long started, long expires, long released) {}
    /**
     * Insertion order matters: re-putting an existing key keeps its place, so the eviction in
     * receive drops the zones first seen earliest.
     */
    private static final Map<UUID, Field> FIELDS = new LinkedHashMap<>();
    /**
     * The level the current FIELDS belong to; any mismatch with the client's level wipes the
     * table.
     */
    private static ClientLevel level;

    private TimeFreezeVisuals() {}
    public static void reset() { FIELDS.clear(); level = Minecraft.getInstance().level; }
    /**
     * A zone counts as active until tick or receive stamps a release tick on it.
     */
    public static int activeCount() { return (int)FIELDS.values().stream().filter(f -> f.released() < 0).count(); }
    public static int releaseCount() { return (int)FIELDS.values().stream().filter(f -> f.released() >= 0).count(); }
    /**
     * Counts distinct center blocks, capped at 8 to match render's limit, without render's
     * distance filter.
     */
    public static int renderedCount() {
        return (int)Math.min(8L, FIELDS.values().stream()
            .map(f -> f.zone().center()).distinct().count());
    }
    /**
     * Returns the youngest age among the caster's active zones that is still under 32 ticks, or -1
     * if none qualifies. For example, at game time 100 with started 90 and partial 0.5 the age is
     * 10.5.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return FIELDS.values().stream()
            .filter(f -> f.zone().caster().equals(caster) && f.released() < 0)
            .map(f -> mc.level.getGameTime() - f.started() + partial)
            .filter(a -> a >= 0 && a < 32.0f).min(Float::compare)
            .orElse(-1f);
    }

    /**
     * The side follows authoredHand: negative is the off hand, positive is the main hand.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.FREEZE, age, side, authoredHand(age, side));
    }

    private static Vec3 authoredHand(float age, int side) {
        // The gesture value moves both hands between their rest offsets and the pushed-forward
        // pose, with the off hand reaching further in z (0.23 against 0.08).
        float gesture = TimeFreezeShape.gesture(age);
        return side < 0
            ? new Vec3(0.38 - gesture * 0.08, -0.48 + gesture * 0.12, -0.48 - gesture * 0.23)
            : new Vec3(-0.35 + gesture * 0.09, -0.48 + gesture * 0.03, -0.46 - gesture * 0.08);
    }

    public static void receive(TimeFreezeVisualPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Zones from a previous world must not survive a level change, so the table is reset
        // before anything is read from it.
        if (mc.level != level) { FIELDS.clear(); level = mc.level; }
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        Set<UUID> live = new HashSet<>();
        for (TimeFreezeVisualPacket.Zone z : packet.zones()) {
            // Drops zones with no remaining time, timers above 72000 ticks, remaining longer than
            // duration, or a radius that is non-finite, negative or over 1000.
            if (z.remaining() <= 0 || z.remaining() > 72000 ||
                    z.duration() < 0 || z.duration() > 72000 ||
                    z.remaining() > z.duration() ||
                    !Double.isFinite(z.radius()) || z.radius() < 0 || z.radius() > 1000) continue;
            live.add(z.id());
            Field old = FIELDS.get(z.id());
            // A new zone starts at its reported birth tick, never later than now, or is back-dated
            // by the time already spent. For example, with now = 1000, duration 200, remaining 150
            // and born -1, it starts at 950. Known zones keep their first start so the animation
            // does not restart.
            long started = old == null
                ? (z.born() >= 0 ? Math.min(now, z.born()) : now - (z.duration() - z.remaining()))
                : old.started();
            // Each update refreshes the expiry and clears any release mark, so a zone that
            // reappears becomes active again.
            FIELDS.put(z.id(), new Field(z, started, now + z.remaining(), -1));
        }
        // Any active zone missing from this packet starts its fade-out now. Iterating over a copy
        // avoids modifying the map while walking it.
        for (Map.Entry<UUID, Field> e : new ArrayList<>(FIELDS.entrySet()))
            if (!live.contains(e.getKey()) && e.getValue().released() < 0)
                FIELDS.put(e.getKey(), new Field(e.getValue().zone(), e.getValue().started(),
                    e.getValue().expires(), now));
        while (FIELDS.size() > 64) FIELDS.remove(FIELDS.keySet().iterator().next());
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, or after a world switch, the table is emptied and the new level is
        // adopted.
        if (mc.level != level || mc.player == null) { FIELDS.clear(); level = mc.level; return; }
        // While paused, nothing expires or fades out.
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        for (Map.Entry<UUID, Field> e : new ArrayList<>(FIELDS.entrySet())) {
            Field f = e.getValue();
            // Zones whose server timer ran out locally are released even if no packet said so.
            if (f.released() < 0 && now >= f.expires())
                FIELDS.put(e.getKey(), new Field(f.zone(), f.started(), f.expires(), now));
        }
        // Released zones stay for 12 ticks, which gives the fade-out time to finish before they
        // are dropped.
        FIELDS.values().removeIf(f -> f.released() >= 0 && now - f.released() >= 12L);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FIELDS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Geometry is built relative to the camera, so world positions are offset by the camera
        // position before vertices are emitted.
        Vec3 camera = event.getCamera().position(); Matrix4f matrix = event.getPoseStack().last().pose();
        // The camera's right and up axes let diamonds face the viewer whatever the view angle.
        Vector3f camX = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f camY = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 cameraRight = new Vec3(camX.x, camX.y, camX.z), cameraUp = new Vec3(camY.x, camY.y, camY.z);
        // Keeps zones whose center is within 160 blocks (25600 is 160 squared), nearest first.
        List<Field> nearest = FIELDS.values().stream()
            .filter(f -> Vec3.atLowerCornerOf(f.zone().center()).distanceToSqr(camera) < 25600.0).sorted(Comparator.comparingDouble(
                f -> Vec3.atLowerCornerOf(f.zone().center()).distanceToSqr(camera))).toList();
        LinkedHashMap<BlockPos, Field> fields = new LinkedHashMap<>();
        for (Field field : nearest) {
            // Several zones on the same block are drawn only once, using the nearest entry;
            // drawing stops after 8 centers.
            fields.putIfAbsent(field.zone().center(), field);
            if (fields.size() >= 8) break;
        }
        // end runs in finally so blend and depth state is restored even if building throws.
        begin(false);
        try {
            BufferBuilder out = Tesselator.getInstance()
                .begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Minimal particle settings double the step in the sphere loops, which roughly halves
            // the segments drawn.
            int density = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
            for (Field f : fields.values()) {
                float age = mc.level.getGameTime() - f.started() + partial;
                float releaseAge = f.released() < 0 ? -1f : mc.level.getGameTime() - f.released() + partial;
                float fade = releaseAge < 0 ? 1f : TimeFreezeShape.release(releaseAge);
                // The wave radius is scaled by the zone radius over 50. While a zone is releasing,
                // it also shrinks toward 94% as fade drops.
                double r = TimeFreezeShape.waveRadius(age) * f.zone().radius() / 50.0 *
                    (releaseAge < 0 ? 1 : 0.94 + fade * 0.06);
                Vec3 c = Vec3.atLowerCornerOf(f.zone().center()).subtract(camera);
                // The sphere stays at 0.9 alpha for the first 26 ticks, then settles to a slow
                // pulse of 0.52 ± 0.025.
                float alpha = fade * (age < 26.0f ? 0.9f : 0.52f + 0.025f
                    * (float)Math.sin(age * 0.035));
                sphere(out, matrix, c, r, alpha, density, releaseAge >= 0, cameraRight, cameraUp);
                // Between ticks 2 and 24, a faint inner shell 1.6 blocks smaller trails the
                // expanding wave.
                if (age < 24.0f && age > 2)
                    sphere(out, matrix, c, Math.max(0.0, r - 1.6), alpha * 0.16f, 2, false, cameraRight, cameraUp);
                float sealAlpha = fade * HellfireShape.smooth(age / 5f);
                // The seal floats 3.2 blocks above the block's center, and its alpha fades in over
                // the first 5 ticks.
                clock(out, matrix, c.add(0.5, 3.2, 0.5), cameraRight, cameraUp, 0.85, age, sealAlpha * 0.85f, releaseAge);
                float elapsed = age(f.zone().caster(), partial);
                if (elapsed >= 0 && elapsed < 32.0f && releaseAge < 0) {
                    Player caster = mc.level.getPlayerByUUID(f.zone().caster());
                    // The hand clock is skipped when the viewer is the caster in first person,
                    // since firstPerson draws that case.
                    if (caster != null && RenderedHands.supports(caster, partial) &&
                            AnimationDirector.owns(AnimationDirector.Style.FREEZE, caster.getUUID(), partial) &&
                            !(mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster)) {
                        Vec3 facing = caster.getViewVector(partial);
                        // The hand clock's plane is vertical and turned to follow the caster's
                        // view direction.
                        Vec3 casterRight = facing.cross(Y).normalize();
                        Vec3 hand = RenderedHands.world(caster, -1, partial).subtract(camera);
                        clock(out, matrix, hand, casterRight, Y, 0.3,
                            elapsed, TimeFreezeShape.gesture(elapsed), -1f);
                    }
                }
            }
            // All zones share one buffer and are drawn in a single call.
            draw(out);
        } finally { end(); }
    }

    private static void sphere(BufferBuilder out, Matrix4f p, Vec3 c, double r, float a, int density,
                               boolean releasing, Vec3 cameraRight, Vec3 cameraUp) {
        // Tiny or invisible spheres emit nothing.
        if (r < 0.1 || a <= 0) return;
        // Line widths scale with radius up to 20 blocks, so small spheres get thinner strokes.
        double thickness = Math.min(1.0, r / 20.0);
        // Five latitude rings at -60, -30, 0, 30 and 60 degrees, each a horizontal circle of
        // radius cos(polar)·r. The equator is brighter and gets a gold inner ring.
        for (int lat = -2; lat <= 2; lat++) {
            double polar = lat * Math.PI / 6.0;
            Vec3 center = c.add(0, Math.sin(polar) * r, 0); double rr = Math.cos(polar) * r;
            ring(out, p, center, X, Z, rr, 0, Math.PI * 2, 120 / density,
                0.16 * thickness, a * (lat == 0 ? 1.0f : 0.55f), false, true);
            if (lat == 0) ring(out, p, center, X, Z, rr * 0.975, 0, Math.PI * 2, 120 / density,
                0.085 * thickness, a * 0.55f, true, true);
            // Sixty hour marks around the equator and the 30 degree ring; every fifth mark is a
            // long major tick with two thin flanking lines.
            if (lat == 1 || lat == 0) for (int h = 0; h < 60; h += density) {
                double az = h * Math.PI / 30;
                boolean major = h % 5 == 0;
                Vec3 in = center.add(Math.cos(az) * (rr - 0.15 * thickness), 0,
                    Math.sin(az) * (rr - 0.15 * thickness));
                Vec3 outer = center.add(Math.cos(az) * (rr - (major ? 2.8 : 0.9) * thickness), 0,
                    Math.sin(az) * (rr - (major ? 2.8 : 0.9) * thickness));
                line(out, p, in, outer, (major ? 0.18 : 0.085) * thickness, a * (major ? 1.0f : 0.5f), true);
                if (major) for (int side : new int[] {-1, 1}) {
                    double skewed = az + side * 0.009;
                    line(out, p,
                        center.add(Math.cos(skewed) * (rr - 0.25 * thickness), 0,
                            Math.sin(skewed) * (rr - 0.25 * thickness)),
                        center.add(Math.cos(skewed) * (rr - 2.4 * thickness), 0,
                            Math.sin(skewed) * (rr - 2.4 * thickness)),
                        0.075 * thickness, a * 0.7f, true);
                }
                if (major && lat == 1) diamond(out, p, in, cameraRight, cameraUp, 0.32 * thickness, a);
            }
        }
        // Twelve meridians at 30 degree bearings, or six at minimal density, each drawn as dashed
        // half-circles from the south pole to the north pole.
        for (int meridian = 0; meridian < 12; meridian += density) {
            double bearing = meridian * Math.PI / 6.0;
            Vec3 side = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
            for (int s = 0; s < 60; s++) {
                // Every fifth dash is left out to make breaks. While releasing, only every third
                // dash is kept, so the shell visibly breaks up.
                if (s % 5 == 4 || (releasing && s % 3 != 0)) continue;
                double angle = -Math.PI / 2 + s * Math.PI / 60;
                // 94% of one segment, leaving a small gap between dashes
                double next = angle + 0.049218284906240084;
                Vec3 a0 = c.add(side.scale(Math.cos(angle) * r)).add(0, Math.sin(angle) * r, 0);
                Vec3 a1 = c.add(side.scale(Math.cos(next) * r)).add(0, Math.sin(next) * r, 0);
                line(out, p, a0, a1, 0.16 * thickness, a * 0.6f, false);
            }
            // Diamonds mark each meridian at -30, 0, 30 and 60 degrees latitude.
            for (int lat = -1; lat <= 2; lat++) {
                double polar = lat * Math.PI / 6.0;
                Vec3 v = c.add(side.scale(Math.cos(polar) * r)).add(0, Math.sin(polar) * r, 0);
                diamond(out, p, v, cameraRight, cameraUp, 0.3 * thickness, a * 0.8f);
            }
        }
        // Two flat hands in the equatorial plane, a long one and a short one, give the sphere a
        // clock face.
        line(out, p, c.add(0, 0.035, 0), c.add(0, 0.035, -r * 0.77), 0.11 * thickness, a * 0.55f, true);
        line(out, p, c.add(0, 0.04, 0), c.add(r * 0.48, 0.04, r * 0.28), 0.16 * thickness, a * 0.55f, true);
    }

    /** Draws the casting clock and the support ring at the first-person hands. */
    public static void firstPerson(PoseStack pose, float age) {
        // Outside the 32-tick casting window there is nothing to draw.
        if (age < 0 || age >= 32.0f) return;
        float intensity = TimeFreezeShape.gesture(age); begin(true);
        try {
            BufferBuilder out = Tesselator.getInstance()
                .begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Hand offsets here are in the pose's local space, so the fixed X and Y axes give a
            // clock facing the screen.
            Vec3 offhand = hand(age, -1).add(0, 0.045, -0.035);
            clock(out, pose.last().pose(), offhand, X, Y, 0.16, age, intensity, -1f);
            Vec3 mainHand = hand(age, 1).add(0, 0.04, -0.025);
            // The main-hand ring is an open arc of 1.6π that slowly rotates its start with age.
            ring(out, pose.last().pose(), mainHand, X, Y, 0.065, age * 0.01,
                Math.PI * 16 / 10, 24, 0.008, intensity * 0.65f, true, true);
            draw(out);
        } finally { end(); }
    }

    private static void clock(BufferBuilder out, Matrix4f p, Vec3 c, Vec3 right, Vec3 up,
                              double r, float age, float alpha, float releaseAge) {
        if (alpha <= 0) return;
        // After release, the hands keep turning at 0.09 radians per tick of release age.
        double turn = TimeFreezeShape.handAngle(age) + (releaseAge < 0 ? 0 : releaseAge * 0.09);
        // ignition grows from 0.87 to 1 over about 7 ticks, widening the rim and closing the skew
        // of its twelve alternating arc segments.
        double ignition = 0.87 + HellfireShape.smooth(age / 7f) * 0.13;
        for (int i = 0; i < 12; i++) {
            double skew = (1 - ignition) * (i % 2 == 0 ? 1 : -1);
            double start = i * Math.PI / 6 + skew;
            ring(out, p, c, right, up, r * ignition, start, start + Math.PI * 0.135, 7,
                r * 0.042, alpha, false, false);
        }
        ring(out, p, c, right, up, r * 0.82, 0, Math.PI * 2, 96, r * 0.013, alpha * 0.85f, true, false);
        ring(out, p, c, right, up, r * 1.07, 0, Math.PI * 2, 96, r * 0.009, alpha * 0.45f, false, true);
        // Sixty ticks point inward from 0.8r, with every fifth one longer and thicker.
        for (int i = 0; i < 60; i++) {
            double a = i * Math.PI / 30;
            boolean major = i % 5 == 0;
            Vec3 inner = plane(c, right, up, a, r * 0.8), outer = plane(c, right, up, a, r * (major ? 0.65 : 0.74));
            line(out, p, inner, outer, r * (major ? 0.022 : 0.01), alpha * (major ? 1 : 0.65f), true);
        }
        Vec3 main = plane(c, right, up, Math.PI / 2 + turn, r * 0.67);
        // The second hand turns at 0.72 times the rate of the main hand and starts offset by -π/6.
        Vec3 sub = plane(c, right, up, -Math.PI / 6 + turn * 0.72, r * 0.5);
        line(out, p, c, main, r * 0.024, alpha, true); line(out, p, c, sub, r * 0.035, alpha, true);
        diamond(out, p, c, right, up, r * 0.105, alpha); diamond(out, p, main, right, up, r * 0.05, alpha);
        for (int i = 0; i < 7; i++) {
            // Seven diamonds sit outside the rim at one of three radii from 1.21r to 1.43r, spaced
            // by a fixed angular step.
            double a = i * 2.39996 + 0.2; Vec3 v = plane(c, right, up, a, r * (1.21 + (i % 3) * 0.11));
            diamond(out, p, v, right, up, r * (i % 2 == 0 ? 0.12 : 0.075), alpha * 0.75f);
        }
        // During the first 9 ticks, four fading copies trail behind the main hand.
        if (age < 9.0f) for (int i = 1; i <= 4; i++)
            line(out, p, c, plane(c, right, up, Math.PI / 2 + turn - i * 0.13, r * 0.67),
                r * 0.012, alpha * (0.2f - i * 0.035f), false);
    }

    /**
     * Maps an angle and radius onto the plane spanned by right and up around c.
     */
    private static Vec3 plane(Vec3 c, Vec3 right, Vec3 up, double angle, double radius) {
        return c.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
    }
    private static void ring(BufferBuilder out, Matrix4f p, Vec3 c, Vec3 right, Vec3 up, double radius,
                             double start, double end, int sides, double width, float alpha, boolean gold, boolean livery) {
        for (int i = 0; i < sides; i++) {
            if (livery && i % 8 == 7) continue;
            // Each segment covers 97% of its angular step, leaving a small gap. With livery set,
            // every eighth segment is left out.
            double a = start + (end - start) * i / sides, b = start + (end - start) * (i + 0.97) / sides;
            line(out, p, plane(c, right, up, a, radius), plane(c, right, up, b, radius), width, alpha, gold);
        }
    }
    private static void diamond(BufferBuilder out, Matrix4f p, Vec3 c, Vec3 right, Vec3 up, double radius, float alpha) {
        Vec3 top = c.add(up.scale(radius)), bottom = c.add(up.scale(-radius));
        Vec3 left = c.add(right.scale(-radius * 0.5)), goldRight = c.add(right.scale(radius * 0.5));
        line(out, p, top, left, radius * 0.07, alpha, false);
        line(out, p, left, bottom, radius * 0.07, alpha, false);
        line(out, p, bottom, goldRight, radius * 0.07, alpha, false);
        line(out, p, goldRight, top, radius * 0.07, alpha, false);
        line(out, p, top, bottom, radius * 0.045, alpha * 0.65f, true);
    }
    private static void line(BufferBuilder out, Matrix4f p, Vec3 a, Vec3 b, double width, float alpha, boolean gold) {
        Vec3 direction = b.subtract(a); Vec3 center = a.add(b).scale(0.5);
        // Using the camera-relative midpoint makes the quad's width roughly perpendicular to the
        // view ray. If the normalized cross product comes out as the zero vector, the code falls
        // back to crossing the direction with world up.
        Vec3 perpendicular = direction.cross(center).normalize();
        if (perpendicular.lengthSqr() < 0.01) perpendicular = direction.cross(Y).normalize();
        // Each line is a wide, faint glow strip (2.8× width, 40% alpha) under a narrow core strip
        // (0.7× width, full alpha), in gold or non-gold colors.
        strip(out, p, a, b, perpendicular, width * 2.8, gold ? 1.0f : 0.05f, gold ? 0.5f : 0.46f, gold ? 0.06f : 1.0f, alpha * 0.4f);
        strip(out, p, a, b, perpendicular, width * 0.7, gold ? 1f : 0.32f, gold ? 0.86f : 0.84f, gold ? 0.48f : 1f, alpha);
    }
    private static void strip(BufferBuilder out, Matrix4f p, Vec3 a, Vec3 b, Vec3 side,
            double width, float r, float g, float blue, float alpha) {
        Vec3 offset = side.scale(width);
        // The four corners are emitted in quad order: a−, a+, b+, b−, with u running 0 to 1 across
        // the width.
        vertex(out, p, a.subtract(offset), 0, .5f, r, g, blue, alpha); vertex(out, p, a.add(offset), 1, .5f, r, g, blue, alpha);
        vertex(out, p, b.add(offset), 1, .5f, r, g, blue, alpha); vertex(out, p, b.subtract(offset), 0, .5f, r, g, blue, alpha);
    }
    private static void vertex(BufferBuilder out, Matrix4f p, Vec3 v, float u, float q,
                               float r, float g, float b, float a) {
        out.addVertex(p, (float)v.x, (float)v.y, (float)v.z).setUv(u, q)
            .setColor(r, g, b, Math.clamp(a, 0, 1));
    }
    private static void draw(BufferBuilder out) {
        // A null mesh from build is skipped rather than drawn.
        MeshData built = out.build(); if (built != null) BufferUploader.drawWithShader(built);
    }
    private static void begin(boolean firstPerson) {
        LegacyRenderSystem.enableBlend();
        // Additive blending lets overlapping strokes brighten instead of hiding each other.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // First-person effects ignore depth so they are not hidden by the held item or hand. World
        // effects stay depth-tested against terrain.
        if (firstPerson) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        // Depth writes stay off so translucent strips don't block each other, and culling is off
        // so quads show from both sides.
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }
    private static void end() {
        // Restores the defaults that begin changed, so later rendering sees normal depth, culling
        // and blend state.
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
    }
}
