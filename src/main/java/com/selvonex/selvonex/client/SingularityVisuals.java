/*
 * Draws client-side effects for singularity entities and their collapse flashes. Each client tick,
 * `tick` rebuilds the list of up to eight nearest live `BlackHoleEntity` instances within 128
 * blocks and expires flashes older than 14 game ticks. `collapse` adds new flashes from outside
 * this class. At the after-particles stage, `render` draws every visible hole and flash into one
 * additive quad batch using the glow texture: disc lanes, filaments, infall arms, moving motes and
 * limb rings. `firstPerson` draws a hand-anchored effect, and `castAge` and `hand` supply the age
 * and hand position it relies on; both drawing paths wrap their work in `begin` and `end`, which
 * set and then reset blend, depth and cull state.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.BlackHoleEntity;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.SingularityShape;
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
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SingularityVisuals {

    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Holds a collapse position in world coordinates and the game tick it began, so `render` can
     * age it over 14 ticks.
     */
    private record Flash(Vec3 center, long startedAt) {}

    /**
     * Static state shared by `tick`, `collapse` and `render`: `FLASHES` is capped at eight by
     * `collapse`, `visible` is replaced as a whole each tick, and `level` records which level both
     * belong to so a level change clears them.
     */
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static List<BlackHoleEntity> visible = List.of();
    private static ClientLevel level;

    private SingularityVisuals() {
    }

    public static int activeCount() {
        return visible.size();
    }

    public static int flashCount() {
        return FLASHES.size();
    }

    /** Visual age of this player's own singularity while it should drive the hands, otherwise -1. */
    public static float castAge(UUID caster, float partial) {
        // Scans only the cached `visible` list, so a caster whose hole is beyond 128 blocks or
        // outside the eight nearest gets -1; the 24-tick cutoff matches the window `firstPerson`
        // accepts.
        for (BlackHoleEntity hole : visible) {
            if (hole.getCaster().filter(caster::equals).isPresent() && !hole.isRemoved()) {
                float age = hole.getVisualAge(partial);
                if (age < 24.0F) return age;
            }
        }
        return -1.0F;
    }

    /**
     * `CastingMotion` receives the authored position for this age and side along with the
     * singularity style and returns the final hand position.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.SINGULARITY, age, side,
                authoredHand(age, side));
    }

    /**
     * Side -1 gets one offset and any other side value gets the second; both move linearly with
     * the gesture reach, e.g. side -1 goes from (0.35, -0.39, -0.52) at reach 0 to (0.26, -0.28,
     * -0.74) at reach 1.
     */
    private static Vec3 authoredHand(float age, int side) {
        float reach = SingularityShape.gesture(age);
        return side == -1
                ? new Vec3(0.35 - 0.09 * reach, -0.39 + 0.11 * reach, -0.52 - 0.22 * reach)
                : new Vec3(-0.34 + 0.06 * reach, -0.39, -0.48 - 0.06 * reach);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A changed level object or a missing player drops all cached holes and flashes, so
        // effects from an earlier world are never drawn in the next one.
        if (mc.level != level || mc.player == null) {
            FLASHES.clear();
            visible = List.of();
            level = mc.level;
        }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // The 128-block box matches the 16,384 squared-distance limit (128²) used in `render` and
        // `collapse`; sorting by squared distance before `limit(8)` keeps the eight nearest.
        visible = mc.level.getEntitiesOfClass(BlackHoleEntity.class,
                        mc.player.getBoundingBox().inflate(128.0), h -> !h.isRemoved()).stream()
                .sorted(Comparator.comparingDouble(h -> h.distanceToSqr(mc.player)))
                .limit(8)
                .toList();
        // The 14-tick lifetime is the same divisor `render` uses to normalise flash time to 0..1.
        FLASHES.removeIf(f -> now - f.startedAt() >= 14L);
    }

    /**
     * Applies the same level-change reset as `tick`. It rejects centres whose squared length is
     * NaN or infinite, centres more than 128 blocks from the player, and any flash once eight are
     * live; new flashes are dropped rather than replacing old ones.
     */
    public static void collapse(Vec3 center) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            FLASHES.clear();
            visible = List.of();
            level = mc.level;
        }
        if (mc.level == null || mc.player == null || !Double.isFinite(center.lengthSqr())
                || center.distanceToSqr(mc.player.position()) > 16_384.0
                || FLASHES.size() >= 8) return;
        FLASHES.add(new Flash(center, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // `&&` binds tighter than `||`, so the empty check skips rendering only when both holes
        // and flashes are empty.
        if (!PowerSettings.b("global.gameplay.animations_enabled")
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || visible.isEmpty() && FLASHES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // All geometry is built relative to the camera position, and `right` and `up` are the
        // camera's rotated X and Y axes, used for billboards and limb rings.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        Vector3f cr = new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().rotation());
        Vector3f cu = new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(cr.x, cr.y, cr.z);
        Vec3 up = new Vec3(cu.x, cu.y, cu.z);
        Matrix4f matrix = event.getPoseStack().last().pose();

        // Depth testing stays on so world geometry hides the effects; the `finally` block makes
        // `end` reset GL state even if building throws.
        begin(false);
        try {
            // One buffer collects every hole and flash, so the whole frame's effect is a single
            // draw.
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (BlackHoleEntity hole : visible) {
                // The list was captured at the last tick, so removal and distance are checked
                // again here.
                if (hole.isRemoved() || hole.position().distanceToSqr(camera) > 16_384.0) continue;
                float age = hole.getVisualAge(partial);
                Vec3 center = hole.position().subtract(camera);
                double radius = SingularityShape.visibleRadius(age);
                float collapse = SingularityShape.collapse(age);

                // Banded lanes swept around a tilted disc plane.
                Vec3 normal = new Vec3(0.14, 0.9, 0.41).normalize();
                // `across` and `along` form an orthonormal basis of the disc plane; because
                // `normal` is a constant, every hole shares the same tilt.
                Vec3 across = normal.cross(new Vec3(0, 0, 1)).normalize();
                Vec3 along = across.cross(normal).normalize();
                // Sixteen lanes span radius × 1.1 to radius × 2.375 (1.1 + 15 × 0.085), each drawn
                // as 96 segments. The phase repeats three times per circle, and its drift is
                // divided by 1 + 0.3 × lane so outer lanes turn slower; collapse speeds it up by
                // up to 2.5×.
                for (int lane = 0; lane < 16; lane++) {
                    double r = radius * (1.1 + lane * 0.085);
                    float outer = lane / 15.0F;
                    for (int i = 0; i < 96; i++) {
                        double a = Math.PI * 2.0 * i / 96.0;
                        double z = Math.PI * 2.0 * (i + 1) / 96.0;
                        double phase = a * 3.0 + lane * 1.7 - age * (0.24 / (1.0 + lane * 0.3))
                                * (1.0 + collapse * 1.5);
                        // Squaring the sine keeps `knot` between 0.35 and 1.0 with narrow bright
                        // peaks.
                        float knot = 0.35F + 0.65F * (float) Math.pow(0.5 + 0.5 * Math.sin(phase), 2.0);
                        // The two inner lanes use a fixed warm colour; from lane 2 outward, red
                        // falls toward 0.41 and green toward 0.09 at lane 15.
                        float red = lane < 2 ? 1.0F : 0.93F - outer * 0.52F;
                        float green = lane < 2 ? 0.80F : 0.43F - outer * 0.34F;
                        float blue = lane < 2 ? 0.58F : 1.0F - outer * 0.0F;
                        Vec3 one = plane(center, across, along, normal, r, a,
                                radius * 0.035 * Math.sin(phase));
                        Vec3 two = plane(center, across, along, normal, r, z,
                                radius * 0.035 * Math.sin(phase + Math.PI / 16.0));
                        // The width is taken along the radial direction, so each lane is a flat
                        // ribbon in the disc; alpha runs from 0.8 at lane 0 to 0.4 at lane 15,
                        // scaled by `knot`.
                        strip(b, matrix, one, two, one.subtract(center).normalize(),
                                radius * (0.065 + 0.025 * knot), red, green, blue,
                                (0.8F - outer * 0.4F) * knot);
                    }
                }

                // Fine circumferential filaments.
                for (int filament = 0; filament < 3; filament++) {
                    // Three filaments of 128 segments each; radius varies by ±7% in three lobes,
                    // and each segment end computes its own radius (`r`, `rz`) so adjacent
                    // segments meet.
                    for (int i = 0; i < 128; i++) {
                        double a = Math.PI * 2.0 * i / 128.0;
                        double z = Math.PI * 2.0 * (i + 1) / 128.0;
                        double phase = a * 5.0 - age * (0.25 - filament * 0.035) + filament * 2.2;
                        double r = radius * (1.25 + filament * 0.13
                                + 0.07 * Math.sin(a * 3.0 - age * 0.12));
                        double rz = radius * (1.25 + filament * 0.13
                                + 0.07 * Math.sin(z * 3.0 - age * 0.12));
                        Vec3 one = plane(center, across, along, normal, r, a,
                                radius * 0.05 * Math.sin(phase));
                        Vec3 two = plane(center, across, along, normal, rz, z,
                                radius * 0.05 * Math.sin(phase + Math.PI / 12.8));
                        // The cubed sine gives sharper peaks than the lanes, ranging from 0.25 to
                        // 1.0.
                        float hot = 0.25F + 0.75F * (float) Math.pow(0.5 + 0.5 * Math.sin(phase), 3.0);
                        strip(b, matrix, one, two, one.subtract(center).normalize(),
                                radius * 0.10, 1.0F, filament == 0 ? 0.55F : 0.43F,
                                filament == 0 ? 0.28F : 1.0F, hot * 0.7F);
                        // This second strip is widened along the disc normal, so it stands across
                        // the flat ribbon drawn just before it.
                        strip(b, matrix, one, two, normal, radius * 0.028, 1.0F,
                                0.92F, 0.78F, hot * 0.9F);
                    }
                }

                // Only the mote count drops at minimal particle settings; the eight infall arms
                // are always drawn.
                int motes = mc.options.particles().get() == ParticleStatus.MINIMAL ? 16 : 64;
                // `sin(πt)` is zero at both ends of each arm, so arms fade in and out. Each
                // segment gets a wide strip across the disc normal and a thin one along the
                // camera's right axis.
                for (int arm = 0; arm < 8; arm++) {
                    for (int i = 0; i < 56; i++) {
                        double t = i / 56.0;
                        Vec3 a = infall(center, across, along, normal, radius, arm, t, age);
                        Vec3 z = infall(center, across, along, normal, radius, arm, (i + 1) / 56.0, age);
                        float fade = (float) Math.sin(Math.PI * t) * (0.55F + collapse * 0.30F);
                        strip(b, matrix, a, z, normal, radius * 0.04, 0.48F, 0.10F, 1.0F, fade * 0.5F);
                        strip(b, matrix, a, z, right, radius * 0.009, 0.86F, 0.55F, 1.0F, fade * 0.6F);
                    }
                }

                // Motes are dealt to arms by `i % 8`, spaced evenly in `t`, and advance with age
                // (faster during collapse); the `% 1.0` wraps them back to the outer end. The
                // trail start is clamped at t = 0.
                for (int i = 0; i < motes; i++) {
                    int arm = i % 8;
                    double t = (i / (double) motes + age * (0.018 + collapse * 0.025)) % 1.0;
                    Vec3 point = infall(center, across, along, normal, radius, arm, t, age);
                    Vec3 previous = infall(center, across, along, normal, radius,
                            arm, Math.max(0.0, t - 0.025), age);
                    strip(b, matrix, previous, point, right, radius * 0.014, 1.0F, 0.73F, 1.0F,
                            (float) Math.sin(Math.PI * t) * 0.9F);
                    glow(b, matrix, point, right, up, radius * 0.055, 0.85F, 0.47F, 1.0F, 0.8F);
                }

                // Lensing bands are drawn at the near limb.
                double distance = center.length();
                // Runs only when the camera is outside 1.02 × radius. The limb centre sits
                // `radius²/distance` toward the camera and its radius is
                // `radius·√(1−radius²/distance²)`, e.g. radius 1 at distance 2 gives 0.5 and about
                // 0.866. Two full rings are drawn, then broken arcs over the upper and lower
                // halves.
                if (distance > radius * 1.02) {
                    Vec3 toward = center.normalize().scale(-1.0);
                    Vec3 limb = center.add(toward.scale(radius * radius / distance));
                    double limbRadius = radius * Math.sqrt(1.0 - (radius * radius)
                            / (distance * distance));
                    ring(b, matrix, limb, right, up, limbRadius * 1.018,
                            limbRadius * 1.018, radius * 0.025, 0.0, Math.PI * 2.0,
                            1.0F, 0.82F, 1.0F, 0.9F, age, false);
                    ring(b, matrix, limb, right, up, limbRadius * 1.045,
                            limbRadius * 1.045, radius * 0.060, 0.0, Math.PI * 2.0,
                            0.40F, 0.14F, 1.0F, 0.45F, age, false);
                    ring(b, matrix, limb.add(up.scale(limbRadius * 0.12)), right,
                            up, limbRadius * 1.22, limbRadius * 1.25, radius * 0.035,
                            0.06, Math.PI - 0.06, 0.85F, 0.43F, 1.0F, 0.25F, age, true);
                    ring(b, matrix, limb, right, up, limbRadius * 1.13,
                            limbRadius * 1.10, radius * 0.022, Math.PI + 0.2,
                            Math.PI * 2.0 - 0.2, 0.54F, 0.21F, 1.0F, 0.17F, age, true);
                }
            }
            for (Flash flash : FLASHES) {
                // Adding the partial tick makes the expansion smooth between ticks; dividing by 14
                // gives 0..1 over the flash lifetime.
                float time = (mc.level.getGameTime() - flash.startedAt() + partial) / 14.0F;
                if (time < 0.0F || time >= 1.0F) continue;
                Vec3 center = flash.center().subtract(camera);
                float fade = (1.0F - time) * (1.0F - time);
                // The ring grows from radius 1 to 19 while its width shrinks from 0.45 toward 0;
                // passing age 0 keeps its gap pattern fixed.
                ring(b, matrix, center, right, up, 1.0F + time * 18.0F,
                        1.0F + time * 18.0F, 0.45 * (1.0F - time), 0.0, Math.PI * 2.0,
                        0.88F, 0.64F, 1.0F, fade, 0.0F, true);
                glow(b, matrix, center, right, up, 8.0F * (1.0F - time), 1.0F,
                        0.85F, 1.0F, fade * 0.65F);
            }
            MeshData mesh = b.build();
            // Drawing happens only when `build` returns a mesh.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            end();
        }
    }

    /**
     * Turns polar coordinates in the disc basis plus a height along the normal into a
     * camera-relative point.
     */
    private static Vec3 plane(Vec3 center, Vec3 across, Vec3 along, Vec3 normal,
                              double radius, double angle, double height) {
        return center.add(across.scale(Math.cos(angle) * radius))
                .add(along.scale(Math.sin(angle) * radius))
                .add(normal.scale(height));
    }

    /**
     * Arm start radius is 2.9, 3.3 or 3.7 × radius by `arm % 3` and shrinks quadratically to 1.025
     * × radius at t = 1; e.g. arm 1 at t = 0.5 gives 3.3 − 2.275 × 0.25 = 2.73 × radius. Height
     * falls linearly to zero at the inner end.
     */
    private static Vec3 infall(Vec3 center, Vec3 across, Vec3 along, Vec3 normal,
                               double radius, int arm, double t, float age) {
        double outer = 2.9 + arm % 3 * 0.40;
        double r = radius * (outer - (outer - 1.025) * t * t);
        double angle = arm * 2.39996 + t * (2.5 + arm % 2 * 0.5) + age * 0.018;
        double height = radius * (Math.sin(arm * 2.1 + t * 3.1) * 0.55 * (1.0 - t));
        return plane(center, across, along, normal, r, angle, height);
    }

    /**
     * Draws only for ages 0 to 24, the same window `castAge` uses. Disabling the depth test in
     * `begin(true)` puts the effect over the hand. Fixed X and Y axes are used because the pose is
     * already in view space.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0.0F || age >= 24.0F) return;
        float strength = SingularityShape.gesture(age);
        Vec3 right = new Vec3(1, 0, 0);
        Vec3 up = new Vec3(0, 1, 0);
        // Anchored slightly above and ahead of the side -1 hand position.
        Vec3 at = hand(age, -1).add(0.0, 0.07, -0.12);
        begin(true);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f m = pose.last().pose();
            glow(b, m, at, right, up, 0.28, 0.45F, 0.08F, 1.0F, strength * 0.75F);
            glow(b, m, at, right, up, 0.08, 0.94F, 0.78F, 1.0F, strength);
            for (int orbit = 0; orbit < 2; orbit++) {
                ring(b, m, at, right, up, 0.11 + orbit * 0.05,
                        0.06 + orbit * 0.04, 0.015, age * 0.17 + orbit * 2.0,
                        age * 0.17 + orbit * 2.0 + Math.PI * 1.3, 0.72F, 0.32F,
                        1.0F, strength, age, true);
            }
            for (int i = 0; i < 18; i++) {
                // As `t` goes from 0 to 1 each mote spirals in from its outer offset toward the
                // anchor and 0.08 along negative Z, growing slightly, then wraps.
                double t = (i / 18.0 + age * 0.045) % 1.0;
                double angle = i * 2.39996 + age * 0.19;
                Vec3 point = at.add(Math.cos(angle) * (1.0 - t) * 0.18,
                        Math.sin(angle) * (1.0 - t) * 0.13, -t * 0.08);
                glow(b, m, point, right, up, 0.018 + 0.010 * t, 0.8F, 0.5F, 1.0F, strength);
            }
            MeshData mesh = b.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            end();
        }
    }

    /**
     * Source-alpha/one blending is additive, so overlaps only brighten and draw order does not
     * matter. Depth writes are off so these quads do not hide each other, and culling is off so
     * strips show whichever way they face.
     */
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Always re-enables depth test, depth writes and culling, and restores the default blend
     * function.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }

    /**
     * Builds a quad from `a` to `z` widened by ±width along `across`; v is fixed at 0.5, so only a
     * horizontal line through the texture centre is sampled.
     */
    private static void strip(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z,
                              Vec3 across, double width, float r, float g, float blue, float alpha) {
        Vec3 d = across.scale(width);
        vertex(b, m, a.subtract(d), 0.0F, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1.0F, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.add(d), 1.0F, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.subtract(d), 0.0F, 0.5F, r, g, blue, alpha);
    }

    /**
     * Draws an elliptical arc from `start` to `end` with radii `rx` and `ry` in 128 segments,
     * offsetting each end along its own radial direction. When `broken` is set, segments where
     * `sin(i·0.71 + age·0.1) < −0.5` are skipped, about a third of them, and the gaps shift with
     * age.
     */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 right, Vec3 up,
                             double rx, double ry, double width, double start, double end,
                             float r, float g, float blue, float alpha, float age, boolean broken) {
        for (int i = 0; i < 128; i++) {
            if (broken && Math.sin(i * 0.71 + age * 0.1) < -0.5) continue;
            double a = start + (end - start) * i / 128.0;
            double z = start + (end - start) * (i + 1) / 128.0;
            Vec3 one = right.scale(Math.cos(a) * rx).add(up.scale(Math.sin(a) * ry));
            Vec3 two = right.scale(Math.cos(z) * rx).add(up.scale(Math.sin(z) * ry));
            Vec3 da = one.normalize().scale(width);
            Vec3 dz = two.normalize().scale(width);
            vertex(b, m, center.add(one).subtract(da), 0.0F, 0.5F, r, g, blue, alpha);
            vertex(b, m, center.add(one).add(da), 1.0F, 0.5F, r, g, blue, alpha);
            vertex(b, m, center.add(two).add(dz), 1.0F, 0.5F, r, g, blue, alpha);
            vertex(b, m, center.add(two).subtract(dz), 0.0F, 0.5F, r, g, blue, alpha);
        }
    }

    /**
     * Builds a camera-facing square of side `size` with corners ordered bottom-left, bottom-right,
     * top-right, top-left, mapped to the full texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 point,
                             Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3;
            boolean high = i >= 2;
            Vec3 p = point.add(right.scale((left ? -0.5 : 0.5) * size))
                    .add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0.0F : 1.0F, high ? 0.0F : 1.0F, r, g, blue, alpha);
        }
    }

    /**
     * Alpha is clamped to 0..1 because callers pass products such as strength or fade times a
     * factor.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
                               float r, float g, float blue, float alpha) {
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0.0F, 1.0F));
    }
}
