/*
 * Client-side drawing of a cleanse cast: packets from `receive` are stored per cast id, pruned by
 * `tick` once 36 ticks old, and drawn by `render` in the world and by `firstPerson` over the view.
 * The map is tied to the `level` it was filled in, and a level change wipes it. Each draw runs two
 * passes over the same geometry: a textured quartz pass with normal blending, then an additive
 * glow pass. Each pass ends in `end`, which restores the render state even if drawing throws.
 * `petal`, `shard`, `line` and related helpers only add vertices; `draw` submits them once per
 * pass.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.CleanseShape;
import com.selvonex.selvonex.CleanseVisualPacket;
import com.selvonex.selvonex.HellfireShape;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CleanseVisuals {
    /**
     * Texture bound for the additive glow pass; the material pass uses the block atlas instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Active casts keyed by packet id. Insertion order matters: eviction in `receive` removes the
     * first key, which is the earliest inserted entry, not necessarily the one with the smallest
     * `started`.
     */
    private static final Map<UUID, CleanseVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level whose casts `CASTS` holds; `receive` and `tick` compare it with the current level to
     * detect a world switch.
     */
    private static ClientLevel level;

    private CleanseVisuals() {
    }

    public static void reset() {
        CASTS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    /**
     * Returns the smallest age in ticks (plus partial) among this caster's casts still inside the
     * 28-tick gesture window, or -1 when there is none or no level. For example, starts at 100 and
     * 90 with game time 110 give ages 10 and 20, so the result is 10.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return (float) CASTS.values().stream()
                .filter(p -> p.caster().equals(caster))
                .map(p -> mc.level.getGameTime() - p.started() + partial)
                .filter(a -> a >= 0 && a < 28.0F)
                .min(Float::compare)
                .orElse(-1.0F);
    }

    /**
     * Returns `removed` of the caster's cast with the greatest `started`, or 0 if there is none.
     * Because the test is `>=`, a tie goes to the entry later in insertion order.
     */
    public static int latestRemoved(UUID caster) {
        CleanseVisualPacket latest = null;
        for (CleanseVisualPacket p : CASTS.values()) {
            if (p.caster().equals(caster) && (latest == null || p.started() >= latest.started())) latest = p;
        }
        return latest == null ? 0 : latest.removed();
    }

    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.CLEANSE, age, side, authoredHand(age, side));
    }

    /**
     * Builds the scripted hand offset in view space. `side` mirrors x, so -1 and 1 give the two
     * hands; with `open` at 0 the x offset is ±0.28. `lift` raises the hand and moves it forward
     * early in the cast, and `out` from age 20 lowers it and pulls it back.
     */
    private static Vec3 authoredHand(float age, int side) {
        float lift = HellfireShape.smooth(age / 4.0F);
        float open = CleanseShape.opening(age);
        float out = HellfireShape.smooth((age - 20.0F) / 8.0F);
        return new Vec3(-side * (0.28 + 0.12 * open), -0.52 + 0.25 * lift - 0.25 * out, -0.43 - 0.23 * lift + 0.15 * out);
    }

    public static void receive(CleanseVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A level change clears stale casts before this packet is considered.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        // Rejects a non-finite origin (NaN or infinity makes `lengthSqr` non-finite), a negative
        // removal count, a start more than 2 ticks in the future, a cast already past its 36-tick
        // life, and repeats of an id already stored.
        if (!Double.isFinite(p.origin().lengthSqr()) || p.removed() < 0 || age < -2 || age >= 36L
                || CASTS.containsKey(p.id())) {
            return;
        }
        // Evict the oldest entry once the cap is reached
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Losing the player or switching level drops every cast; with no level, `reset` leaves
        // `level` null so the next call returns early.
        if (mc.level != level || mc.player == null) { reset(); return; }
        if (mc.level == null || mc.isPaused()) return;
        // 36 ticks is the full lifetime; `pulse` reaches t = 1 at the same age, so its ring has
        // faded out by then.
        CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 36L);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // `now` is in fractional ticks, so ages vary smoothly between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // The camera's right and up axes, used to orient billboarded shapes.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        // Keeps only the newest cast per caster, so overlapping casts by one player draw once; on
        // equal `started` the later-inserted entry wins.
        Map<UUID, CleanseVisualPacket> latest = new LinkedHashMap<>();
        for (CleanseVisualPacket p : CASTS.values()) {
            CleanseVisualPacket old = latest.get(p.caster());
            if (old == null || p.started() >= old.started()) latest.put(p.caster(), p);
        }
        // At most 8 casts are drawn, the closest first, and only those within 128 blocks (squared
        // distance below 16384).
        List<CleanseVisualPacket> nearest = latest.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 128 * 128)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera)))
                .limit(8)
                .toList();
        // With minimal particles, the loops advance by 2, roughly halving segment counts.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // The textured pass runs first, then the additive glow pass. Each builds and draws its own
        // buffer, and `finally` restores the state set by `texture` or `begin`.
        for (boolean material : new boolean[]{true, false}) {
            if (material) texture(false); else begin(false);
            try {
                var buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (CleanseVisualPacket p : nearest) {
                    float age = (float) (now - p.started());
                    float alpha = CleanseShape.fade(age) * CleanseShape.intensity(p.removed());
                    if (alpha <= 0) continue;
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    // When the camera is this caster's first-person view, world petals and palms
                    // are skipped because `firstPerson` draws that view. If the caster isn't
                    // loaded, only the pulse at the packet origin is drawn.
                    boolean first = caster != null && mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster;
                    if (caster != null && !first) {
                        double yaw = Math.toRadians(caster.getYRot());
                        // Horizontal facing from the yaw, using the game's convention where yaw 0
                        // faces +z.
                        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                        Vec3 side = forward.cross(Y).normalize();
                        Vec3 foot = caster.getPosition(partial).subtract(camera);
                        // Six petals at 60° steps around the feet. Each petal's peel starts 0.6
                        // ticks after the previous one, and its growth 0.45 ticks later. As peel
                        // goes from 0 to 1, the root slides outward from 0.28 to 0.70, rises from
                        // 0.16 to 0.28, and alpha drops to 35%. Heights cycle 1.55, 1.74, 1.93.
                        for (int i = 0; i < 6; i++) {
                            double a = i * Math.PI / 3;
                            Vec3 radial = side.scale(Math.cos(a)).add(forward.scale(Math.sin(a)));
                            Vec3 across = radial.cross(Y).normalize();
                            double peel = AnimationKinematics.ease((age - 11 - i * 0.6) / 15.0);
                            Vec3 root = foot.add(radial.scale(0.28 + peel * 0.42)).add(0, 0.16 + peel * 0.12, 0);
                            petal(buffer, matrix, root, across, Y, radial, 1.55 + (i % 3) * 0.19, 0.18, 0.28 + 0.90 * CleanseShape.opening(age), Math.max(0, age - i * 0.45f), alpha * (float) (1 - peel * 0.65), material, detail);
                        }
                        if (RenderedHands.supports(caster, partial)
                                && AnimationDirector.owns(AnimationDirector.Style.CLEANSE, caster.getUUID(), partial)) {
                            for (int sign : new int[]{-1, 1}) {
                                Vec3 palm = RenderedHands.world(caster, sign, partial).subtract(camera);
                                palms(buffer, matrix, palm, right, up, forward, age, alpha, material);
                            }
                        }
                        // The affliction rings and debris are glow-only and appear only when the
                        // cast removed something; they use world axes, so they stay level
                        // regardless of facing.
                        if (!material && p.removed() > 0) affliction(buffer, matrix, foot, X, Z, 1.0, age, alpha, p.removed(), detail);
                    }
                    // The expanding ground ring starts at age 13 and is drawn even when the caster
                    // isn't loaded.
                    if (!material && age >= 13) pulse(buffer, matrix, p.origin().subtract(camera), age, alpha, detail);
                }
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Sweeps `t` from root (0) to tip (1) in 25 samples at step 1, or 13 at step 2, since 24 is
     * even. Width follows sin^0.85, so it is zero at both ends. The center climbs `height * t` and
     * curves outward by `reach * t²`, plus a mid-bulge and a ripple that grows toward the tip. The
     * ridge sits slightly inward of the center. Each sample after the first joins the previous
     * sample's points, so segment data is carried in `pl`, `pr` and `pn`.
     */
    private static void petal(BufferBuilder b, Matrix4f m, Vec3 root, Vec3 side, Vec3 up, Vec3 outward, double height, double width, double reach, float age, float alpha, boolean material, int step) {
        double grow = HellfireShape.smooth(age / 6.0F), peel = HellfireShape.smooth((age - 21.0F) / 15.0F);
        height *= grow;
        reach *= grow;
        Vec3 pl = null, pr = null, pn = null;
        for (int j = 0; j <= 24; j += step) {
            double t = j / 24.0;
            double w = width * Math.pow(Math.sin(t * Math.PI), 0.85) * grow;
            Vec3 center = root.add(up.scale(height * t)).add(outward.scale(reach * t * t + 0.12 * Math.sin(t * Math.PI) + 0.035 * Math.sin(age * 0.22 - t * 5) * t * t));
            Vec3 left = center.add(side.scale(-w));
            Vec3 right = center.add(side.scale(w));
            Vec3 ridge = center.add(outward.scale(-w * 0.3));
            if (pl != null) {
                if (material) {
                    TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
                    // Two textured faces per segment, each split at the ridge with a slightly
                    // different tint, so the petal reads as folded.
                    quad(b, m, pl, pn, ridge, left, sprite, 0.74F, 0.94F, 0.84F, alpha * 0.20F);
                    quad(b, m, pn, pr, right, ridge, sprite, 0.30F, 0.73F, 0.66F, alpha * 0.16F);
                } else {
                    // Edge width is floored at 0.001 so very narrow petals still leave a visible
                    // outline.
                    double edge = Math.max(0.001, width * 0.025);
                    teal(b, m, pl, left, edge, alpha * 0.57F);
                    teal(b, m, pr, right, edge, alpha * 0.57F);
                    line(b, m, pn, ridge, edge * 0.55, 0.87F, 1.0F, 0.91F, alpha * 0.65F);
                }
            }
            pl = left; pr = right; pn = ridge;
        }
        // Three shards orbit around the petal's upper half. They drift outward once `peel` starts
        // at age 21, and their alpha factor rises from 0.30 to 1.0 with it.
        for (int i = 0; i < 3; i++) {
            double a = age * 0.06 + i * 2.4;
            Vec3 c = root.add(up.scale(height * (0.55 + i * 0.15) + peel * 0.18)).add(outward.scale(reach * (0.40 + i * 0.22) + peel * 0.22)).add(side.scale(Math.sin(a) * width * 1.2));
            Vec3 r = side.scale(Math.cos(a)).add(outward.scale(Math.sin(a)));
            shard(b, m, c, r, up, width * 0.22, alpha * (0.30F + (float) peel * 0.7F), material);
        }
    }

    /**
     * Fans three small petals at -0.48, 0 and 0.48 radians around `normal` by rotating the right
     * and up axes. The middle petal is taller (0.23 against 0.18), and each is nudged sideways by
     * 0.012 so they don't overlap exactly.
     */
    private static void palms(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, Vec3 normal, float age, float alpha, boolean material) {
        for (int i = 0; i < 3; i++) {
            double a = (i - 1) * 0.48;
            Vec3 r = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 u = up.scale(Math.cos(a)).subtract(right.scale(Math.sin(a)));
            petal(b, m, c.add(right.scale((i - 1) * 0.012)), r, u, normal, 0.16 + (i == 1 ? 0.07 : 0.02), 0.035, 0.035 + CleanseShape.opening(age) * 0.020, age, alpha, material, 1);
        }
    }

    private static void affliction(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 depth, double size, float age, float alpha, int removed, int step) {
        // Rises over the first 3 ticks and fades from age 5 over the next 14; returns before
        // adding any vertices once fully faded.
        float fade = alpha * HellfireShape.smooth(age / 3.0F) * (1 - HellfireShape.smooth((age - 5.0F) / 14.0F));
        if (fade <= 0) return;
        int bands = removed >= 4 ? 3 : 2;
        for (int band = 0; band < bands; band++) {
            // 28 slots per ring. `j % 7 <= 3` keeps 4 of every 7, giving dashes: 16 at step 1, and
            // 8 at step 2 (j = 0, 2, 8, 10, 14, 16, 22, 24). Each band is rotated 0.6 rad and
            // raised 0.34 × size over the one below, and each dash climbs slightly along its 0.1
            // rad arc.
            for (int j = 0; j < 28; j += step) if (j % 7 <= 3) {
                double a = j * Math.PI * 2 / 28 + band * 0.6;
                double r = size * (0.65 + CleanseShape.opening(age) * 0.42);
                Vec3 start = c.add(right.scale(Math.cos(a) * r)).add(depth.scale(Math.sin(a) * r)).add(0, size * (0.75 + band * 0.34), 0);
                Vec3 end = c.add(right.scale(Math.cos(a + 0.1) * r)).add(depth.scale(Math.sin(a + 0.1) * r)).add(0, size * (0.75 + band * 0.34) + size * 0.035, 0);
                line(b, m, start, end, size * 0.05, 0.49F, 0.05F, 0.82F, fade * 0.90F);
                line(b, m, start, end, size * 0.007, 0.83F, 0.46F, 1.0F, fade);
            }
        }
        // Debris specks are spread by the golden angle (2.39996 rad), so consecutive ones don't
        // line up; they spread outward and rise as age grows.
        for (int i = 0; i < CleanseShape.debris(removed) * 2; i += step) {
            double a = i * 2.39996, r = size * (0.70 + age * 0.022);
            Vec3 at = c.add(right.scale(Math.cos(a) * r)).add(depth.scale(Math.sin(a) * r)).add(0, size * (0.5 + (i % 5) * 0.24 + age * 0.015), 0);
            line(b, m, at, at.add(0, size * 0.10, 0), size * 0.022, 0.65F, 0.14F, 0.92F, fade);
        }
    }

    private static void pulse(BufferBuilder b, Matrix4f m, Vec3 c, float age, float alpha, int step) {
        // `t` runs from 0 at age 13 to 1 at age 36, so the radius grows from 0.7 to 3.8 while
        // alpha scales by `1 - t`.
        double t = (age - 13.0F) / 23.0F;
        double r = 0.7 + t * 3.1;
        Vec3 p = null;
        for (int j = 0; j <= 72; j += step) {
            double a = j * Math.PI * 2 / 72;
            Vec3 at = c.add(Math.cos(a) * r, 0.045, Math.sin(a) * r);
            // Segments whose end index has `j % 12` of 9 or more are skipped, leaving gaps so the
            // ring reads as dashed.
            if (p != null && j % 12 < 9) teal(b, m, p, at, 0.065, alpha * (float) (1 - t));
            p = at;
        }
        for (int i = 0; i < 18; i += step) {
            double a = i * 2.39996;
            Vec3 at = c.add(Math.cos(a) * r, 0.1 + (i % 3) * 0.03, Math.sin(a) * r);
            line(b, m, at, at.add(0, 0.13, 0), 0.016, 0.90F, 1.0F, 0.92F, alpha * (float) (1 - t));
        }
    }

    /**
     * A diamond whose upper point is 1.7 × size above the center, with its lower point size below
     * and its sides 0.6 × size out. In the textured pass, each half is a quad with `tip` repeated,
     * which collapses it to a triangle.
     */
    private static void shard(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, double size, float alpha, boolean material) {
        Vec3 tip = c.add(up.scale(size * 1.7));
        Vec3 left = c.add(side.scale(-size * 0.6));
        Vec3 bottom = c.add(up.scale(-size));
        Vec3 right = c.add(side.scale(size * 0.6));
        if (material) {
            TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
            quad(b, m, tip, left, bottom, tip, sprite, 0.70F, 0.92F, 0.84F, alpha * 0.50F);
            quad(b, m, tip, bottom, right, tip, sprite, 0.28F, 0.73F, 0.69F, alpha * 0.45F);
        } else {
            teal(b, m, tip, left, size * 0.035, alpha);
            teal(b, m, left, bottom, size * 0.035, alpha);
            teal(b, m, bottom, right, size * 0.035, alpha);
            teal(b, m, right, tip, size * 0.035, alpha);
        }
    }

    /**
     * Draws the cast in the view-space pose for the local player, only while age is in [0, 28).
     * `hand=true` turns depth testing off, so the effect isn't hidden by world geometry. Both
     * passes reuse `palms` with fixed pose axes.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 28.0F) return;
        Minecraft mc = Minecraft.getInstance();
        int removed = mc.player == null ? 0 : latestRemoved(mc.player.getUUID());
        float alpha = CleanseShape.gesture(age) * CleanseShape.intensity(removed);
        for (boolean material : new boolean[]{true, false}) {
            if (material) texture(true); else begin(true);
            try {
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f m = pose.last().pose();
                for (int sign : new int[]{-1, 1}) {
                    Vec3 c = hand(age, sign).add(0, 0.23, -0.14);
                    palms(b, m, c, X, Y, Z, age, alpha, material);
                    if (!material) {
                        for (int i = 0; i < 7; i++) {
                            // Seven motes each loop upward through 0 to 0.27 as `t` wraps in [0,
                            // 1), with starts spread by 0.618. Alpha follows sin(πt), fading in
                            // and out; for example, i = 0 at age 10 gives t = 0.35.
                            double t = (age * 0.035 + i * 0.618) % 1;
                            Vec3 at = c.add(Math.sin(i * 2.4) * 0.09, t * 0.27, -0.02);
                            glow(b, m, at, X, Y, 0.018, 0.78F, 1.0F, 0.89F, alpha * (float) Math.sin(t * Math.PI));
                        }
                        // Debris drifts away from the body side (`-sign`) and only shows for the
                        // first 19 ticks, fading from age 5.
                        if (removed > 0 && age < 19.0F) {
                            float fade = alpha * (1.0F - HellfireShape.smooth((age - 5.0F) / 14.0F));
                            for (int i = 0; i < CleanseShape.debris(removed); i++) {
                                Vec3 at = c.add(-sign * (0.11 + age * 0.002), -0.09 + (i % 4) * 0.043 + age * 0.003, (i % 2) * 0.02);
                                line(b, m, at, at.add(-sign * 0.02, 0.025, 0), 0.005, 0.63F, 0.11F, 0.90F, fade);
                            }
                        }
                    }
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Maps the sprite's corners onto the four points in order: bottom-left, bottom-right,
     * top-right, top-left of its UV bounds.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, TextureAtlasSprite sprite, float r, float g, float blue, float alpha) {
        vertex(b, m, first, sprite.getU0(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, second, sprite.getU1(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, third, sprite.getU1(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, fourth, sprite.getU0(), sprite.getV0(), r, g, blue, alpha);
    }

    /**
     * Three stacked ribbons make one glowing line: a dark wide halo at 3.1× width, a mid layer,
     * and a bright core at 0.18×.
     */
    private static void teal(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, double width, float alpha) {
        line(b, m, a, c, width * 3.1, 0.015F, 0.42F, 0.33F, alpha * 0.32F);
        line(b, m, a, c, width, 0.30F, 0.94F, 0.77F, alpha * 0.80F);
        line(b, m, a, c, width * 0.18, 0.94F, 1.0F, 0.86F, alpha * 0.75F);
    }

    /**
     * Sets state for the textured pass: normal alpha blending, depth testing off only for the hand
     * view, no depth writes, and no culling so both petal faces show.
     */
    private static void texture(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Expands a segment into a ribbon quad. Positions are camera-relative, so crossing the
     * direction with the midpoint gives an axis perpendicular to both the line and the view ray.
     * When that is too short, as when the line points at the camera, world up is used. Zero-length
     * or invisible lines add nothing.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, double width, float r, float g, float blue, float alpha) {
        Vec3 direction = c.subtract(a);
        if (direction.lengthSqr() < 1.0E-10 || alpha <= 0) return;
        Vec3 across = direction.cross(a.add(c).scale(0.5)).normalize();
        if (across.lengthSqr() < 0.01) across = direction.cross(Y).normalize();
        Vec3 d = across.scale(width);
        // U spans 0 to 1 across the width at a fixed V, so the glow texture's profile runs across
        // the ribbon.
        vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, c.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, c.subtract(d), 0, 0.5F, r, g, blue, alpha);
    }

    /**
     * Camera-facing square of side `size`, with corners in order low-left, low-right, high-right,
     * high-left and UVs covering the whole texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = c.add(right.scale((left ? -0.5 : 0.5) * size)).add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) {
        // Alpha is clamped because callers multiply several factors that can leave [0, 1].
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, blue, Math.clamp(alpha, 0, 1));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // `build` can return null when nothing was added, for example when every cast was skipped,
        // so drawing is guarded.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Additive blending (source alpha, one), so overlapping glow layers brighten instead of
        // covering each other.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Returns state to the defaults this class relies on between passes: depth test and writes on,
     * culling on, default blend, and blending off.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
