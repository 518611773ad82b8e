/*
 * Keeps a short-lived table of Timeline Anchor cast packets and draws their effects each frame.
 * receive() stores incoming packets, tick() drops expired ones, and both clear everything when the
 * client level changes. For each caster, render() takes the newest cast and the eight nearest to
 * the camera, then draws a clock behind the caster, an hourglass between the hands and an
 * expanding ground seal. It draws in two passes, textured block-atlas geometry and then additive
 * glow lines, and end() restores render state after each pass. firstPerson() and hand() give the
 * local player's view the same age window and hand path.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.TimelineAnchorShape;
import com.selvonex.selvonex.TimelineAnchorVisualPacket;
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
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the shared local first-person hand animation and broadcast third-person artifact effect for Timeline Anchors.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class TimelineAnchorVisuals {
    /**
     * Glow texture bound by begin(); line() samples its middle row and glow() maps the whole image
     * onto a billboard.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex",
            "textures/effect/hellfire_glow.png"
    );
    /**
     * Fixed unit axes, used as the basis for first-person geometry and as the fallback direction
     * when building line normals.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Active casts keyed by packet id. Insertion order lets receive() evict the earliest-inserted
     * entry once 16 are held.
     */
    private static final Map<UUID, TimelineAnchorVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * The level the stored casts belong to. receive() and tick() compare it with the current level
     * to detect a disconnect or level switch.
     */
    private static ClientLevel level;

    private TimelineAnchorVisuals() {
    }

    /// Drops all transient visuals.
    public static void reset() {
        CASTS.clear();
        var mc = Minecraft.getInstance();
        // Recording the current level here stops the next receive() or tick() from resetting again
        // straight away.
        level = mc.level;
    }

    /// Returns the number of active received visual entries.
    public static int count() {
        return CASTS.size();
    }

    /// Returns the shared hand-animation age active for `caster`, or `-1` when no active cast owns that caster.
    public static float age(UUID caster, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        // Among this caster's casts, picks the smallest age inside the 0–28 tick gesture window,
        // which is the most recent one. Example: game time 105, started 100, partial 0.5 gives
        // 5.5.
        return CASTS.values().stream()
                .filter(packet -> packet.caster().equals(caster))
                .map(packet -> mc.level.getGameTime() - packet.started() + partial)
                .filter(value -> value >= 0f && value < 28f)
                .min(Float::compare)
                .orElse(-1f);
    }

    /// Returns the anchor hand pose after the shared casting-motion correction.
    public static Vec3 hand(float age, int side) {
        // The authored pose is passed to CastingMotion as the base that it corrects for the anchor
        // style.
        return CastingMotion.hand(AnimationDirector.Style.ANCHOR, age, side, authoredHand(age, side));
    }

    /**
     * Blends three eased ramps whose inputs reach 1 at ages 4, 16 and 28: bring the hand up and
     * in, hold it slightly inward, then release it outward and down. When all three ramps are 0
     * the pose is (-side*0.30, -0.52, -0.43). With only bring at 1 it is (-side*0.30, -0.39,
     * -0.66).
     */
    private static Vec3 authoredHand(float age, int side) {
        float bring = HellfireShape.smooth(age / 4f);
        float hold = HellfireShape.smooth((age - 10f) / 6f);
        float release = HellfireShape.smooth((age - 20f) / 8f);
        double x = -side * (0.30 - 0.035 * hold + 0.10 * release);
        double y = -0.52 + 0.13 * bring - 0.13 * release;
        double z = -0.43 - 0.23 * bring + 0.16 * release;
        return new Vec3(x, y, z);
    }

    /// Receives a visual, allowing bounded clock-skew tolerance without duplicate restarts.
    public static void receive(TimelineAnchorVisualPacket packet) {
        var mc = Minecraft.getInstance();
        // A packet arriving after a level change must not join the old level's casts.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - packet.started();
        // Rejects a non-finite centre, a start more than 2 ticks in the future (which allows for
        // clock skew), a cast already past the 36-tick lifetime, and an id already stored, so a
        // repeated packet never restarts its animation. Example: at game time 1000, a start of
        // 1001 gives age -1 and is accepted, while 1003 gives -3 and is rejected.
        if (!Double.isFinite(packet.center().lengthSqr())
                || age < -2
                || age >= 36
                || CASTS.containsKey(packet.id())) {
            return;
        }
        // Caps the table at 16 entries by removing the earliest-inserted one.
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(packet.id(), packet);
    }

    /// Removes expired effects and drops all client state on disconnect or level replacement.
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // A changed level or a missing player means the stored casts are stale, so everything is
        // cleared.
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        // While paused, pruning is skipped and the casts stay as they are.
        if (mc.level == null || mc.isPaused()) return;
        // Uses the same 36-tick lifetime as the cutoff in receive().
        CASTS.values().removeIf(packet ->
                mc.level.getGameTime() - packet.started() >= 36
        );
    }

    /// Renders the nearest active effects after particles.
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Checked first so that nothing is drawn when animations are disabled in settings.
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Fractional tick, so that ages and caster positions are interpolated between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Camera right and up axes in world space. glow() and glint() use them so billboards
        // always face the viewer.
        Vector3f rawRight = new Vector3f(1f, 0f, 0f).rotate(event.getCamera().rotation());
        Vector3f rawUp = new Vector3f(0f, 1f, 0f).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rawRight.x, rawRight.y, rawRight.z);
        Vec3 up = new Vec3(rawUp.x, rawUp.y, rawUp.z);

        // Keep only the most recent cast per caster.
        var latestByCaster = new LinkedHashMap<UUID, TimelineAnchorVisualPacket>();
        for (var candidate : CASTS.values()) {
            var previous = latestByCaster.get(candidate.caster());
            // Uses >=, so when two casts share a start tick the later one in insertion order wins.
            if (previous == null || candidate.started() >= previous.started()) latestByCaster.put(candidate.caster(), candidate);
        }

        // Keeps casts whose centre lies within 128 blocks (128² = 16384), sorted nearest first and
        // capped at eight.
        var nearest = latestByCaster.values().stream()
                .filter(packet -> packet.center().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(packet -> packet.center().distanceToSqr(camera)))
                .limit(8)
                .toList();
        // With minimal particles, detail 2 makes the spark, sand, tick, seal and ray loops step by
        // two, roughly halving their element count.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;

        // The first pass draws textured block-atlas geometry with normal blending. The second pass
        // draws additive glow lines. Each pass fills and submits its own buffer.
        for (boolean material : new boolean[] { true, false }) {
            if (material) texture(false); else begin(false);
            try {
                var buffer = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (var packet : nearest) {
                    float age = (float) (now - packet.started());
                    float fade = TimelineAnchorShape.fade(age);
                    // Casts whose fade has reached zero add no vertices.
                    if (fade <= 0f) continue;
                    var caster = mc.level.getPlayerByUUID(packet.caster());
                    // When the camera is the caster's own first-person view, the third-person
                    // clock and hourglass are skipped. The seal is still drawn.
                    boolean ownFirstPerson = caster != null
                            && mc.options.getCameraType().isFirstPerson()
                            && event.getCamera().entity() == caster;
                    if (caster != null && !ownFirstPerson) {
                        double yaw = Math.toRadians(caster.getYRot());
                        // Horizontal facing from yaw. For yaw 0 this is (0,0,1), and crossing it
                        // with Y gives right3 = (-1,0,0).
                        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                        // Positions are made camera-relative because the pose matrix is centred on
                        // the camera.
                        Vec3 foot = caster.getPosition(partial).subtract(camera);
                        Vec3 right3 = forward.cross(Y).normalize();
                        // The clock hangs upright just behind the caster at chest height.
                        clock(
                                buffer, matrix,
                                foot.add(0, 1.25, 0).add(forward.scale(-0.35)),
                                right3, Y, 1.30, age, fade, material, detail
                        );
                        // The hourglass is drawn only when rendered hands can be located and the
                        // anchor style currently owns this caster's animation.
                        if (RenderedHands.supports(caster, partial)
                                && AnimationDirector.owns(AnimationDirector.Style.ANCHOR, caster.getUUID(), partial)) {
                            Vec3 handCenter = RenderedHands.between(caster, partial).add(0, 0.07, 0).subtract(camera);
                            hourglass(
                                    buffer, matrix, handCenter,
                                    right3, Y, forward, 0.70, 0.21,
                                    age, fade, material, right, up, detail
                            );
                        }
                    }
                    // The seal begins at age 13 and is drawn only in the glow pass, because it has
                    // no textured geometry.
                    if (!material && age >= 13f) seal(buffer, matrix, packet.center().subtract(camera), age, fade, detail);
                }
                draw(buffer);
            } finally {
                // Runs even if building the buffer throws, so blend, depth and cull state are
                // always restored.
                end();
            }
        }
    }

    /**
     * Builds a spinning hexagonal hourglass around center in the basis right/top/front. The
     * textured pass draws ice glass, brass caps and rods. The glow pass draws edges, core, sparks,
     * sand and orbiting glints.
     */
    private static void hourglass(
            BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 top,
            Vec3 front, double height, double radius, float age, float fade,
            boolean material, Vec3 cameraRight, Vec3 cameraUp, int detail
    ) {
        // Size eases from 55% to full as its ramp runs over the first 6 ticks, then shrinks by up
        // to 35% as the second ramp runs from age 22 to 36.
        double materialise = 0.55 + 0.45 * HellfireShape.smooth(age / 6f);
        double dissolve = 1 - 0.35 * HellfireShape.smooth((age - 22f) / 14f);
        height *= materialise * dissolve;
        radius *= materialise * dissolve;
        // Rotates the horizontal axes about top by 0.035 radians per tick, so the whole body turns
        // slowly.
        double spin = age * 0.035;
        var spunRight = right.scale(Math.cos(spin)).add(front.scale(Math.sin(spin)));
        var spunFront = front.scale(Math.cos(spin)).subtract(right.scale(Math.sin(spin)));
        // Seven rings, bottom to top, as fractions of height and radius. The 0.11 ring at y=0 is
        // the narrow waist between the two bulbs.
        double[] cutY = {-0.48, -0.34, -0.13, 0, 0.13, 0.34, 0.48};
        double[] cutScale = {0.68, 1.00, 0.32, 0.11, 0.32, 1.00, 0.68};
        // Six bands between consecutive rings, each split into six 60° faces.
        for (int cut = 0; cut < 6; cut++) {
            for (int side = 0; side < 6; side++) {
                double a0 = side * Math.PI / 3;
                double a1 = (side + 1) * Math.PI / 3;
                var p0 = point(center, spunRight, top, spunFront, Math.cos(a0) * cutScale[cut] * radius, cutY[cut] * height, Math.sin(a0) * cutScale[cut] * radius);
                var p1 = point(center, spunRight, top, spunFront, Math.cos(a1) * cutScale[cut] * radius, cutY[cut] * height, Math.sin(a1) * cutScale[cut] * radius);
                var p2 = point(center, spunRight, top, spunFront, Math.cos(a1) * cutScale[cut + 1] * radius, cutY[cut + 1] * height, Math.sin(a1) * cutScale[cut + 1] * radius);
                var p3 = point(center, spunRight, top, spunFront, Math.cos(a0) * cutScale[cut + 1] * radius, cutY[cut + 1] * height, Math.sin(a0) * cutScale[cut + 1] * radius);
                if (material) {
                    var sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                            .getParticleMaterial(Blocks.BLUE_ICE.defaultBlockState()).sprite();
                    // Alpha steps by 0.025 across sides in groups of three, so neighbouring faces
                    // of the glass read as separate facets.
                    quad(buffer, matrix, p0, p1, p2, p3, sprite, 0.63f, 0.85f, 1f, fade * (0.19f + (side % 3) * 0.025f));
                } else {
                    line(buffer, matrix, p0, p3, radius * 0.010, 0.63f, 0.90f, 1f, fade * 0.65f);
                    // Rim lines run along the ring at the start of the bottom and top bands.
                    if (cut == 0 || cut == 5) line(buffer, matrix, p0, p1, radius * 0.012, 0.74f, 0.94f, 1f, fade * 0.65f);
                }
            }
        }

        // Caps at both ends: a 12-segment rim band at 92% of the radius, extending outward by 8%
        // of the height.
        for (int topEnd : new int[] { -1, 1 }) {
            var end = center.add(top.scale(topEnd * height * 0.5));
            for (int side = 0; side < 12; side++) {
                double a0 = side * Math.PI / 6, a1 = (side + 1) * Math.PI / 6;
                var p0 = end.add(spunRight.scale(Math.cos(a0) * radius * 0.92)).add(spunFront.scale(Math.sin(a0) * radius * 0.92));
                var p1 = end.add(spunRight.scale(Math.cos(a1) * radius * 0.92)).add(spunFront.scale(Math.sin(a1) * radius * 0.92));
                var p2 = p1.add(top.scale(topEnd * height * 0.08));
                var p3 = p0.add(top.scale(topEnd * height * 0.08));
                if (material) {
                    var sprite = brass();
                    quad(buffer, matrix, p0, p1, p2, p3, sprite, 0.65f, 0.43f, 0.16f, fade);
                    // Repeating end as the fourth vertex collapses the quad into a triangle
                    // fanning from the cap centre.
                    quad(buffer, matrix, end, p0, p1, end, sprite, 0.71f, 0.52f, 0.22f, fade);
                } else {
                    gold(buffer, matrix, p0, p1, radius * 0.025, fade);
                }
            }
        }

        // Three support rods 120° apart, running the full height just inside the rim.
        for (int rod = 0; rod < 3; rod++) {
            double angle = rod * Math.PI * 2 / 3;
            var outer = spunRight.scale(Math.cos(angle) * radius * 0.97).add(spunFront.scale(Math.sin(angle) * radius * 0.97));
            var a0 = center.add(outer).add(top.scale(-height * 0.5));
            var a1 = center.add(outer).add(top.scale(height * 0.5));
            if (material) metalLine(buffer, matrix, a0, a1, radius * 0.045, fade); else gold(buffer, matrix, a0, a1, radius * 0.015, fade * 0.8f);
        }

        if (!material) {
            // Glowing core with falling sparks.
            line(buffer, matrix, center.add(top.scale(height * 0.24)), center.add(top.scale(-height * 0.34)), radius * 0.030, 0.32f, 0.90f, 1f, fade);
            glow(buffer, matrix, center, cameraRight, cameraUp, radius * 0.65, 0.16f, 0.74f, 1f, fade * 0.45f);
            // Each speck's phase cycles 0→1 as it falls from 0.28 to -0.32 of the height. A 0.618
            // offset per speck staggers them, and alpha sin(phase·π) fades each one in and out.
            for (int speck = 0; speck < 18; speck += detail) {
                double phase = (age * 0.075 + speck * 0.618) % 1;
                // 2.39996 radians steps each speck around the axis so that successive specks
                // spread evenly.
                double angle = speck * 2.39996;
                var spark = center.add(top.scale(height * (0.28 - phase * 0.60)))
                        .add(spunRight.scale(Math.cos(angle) * radius * 0.14))
                        .add(spunFront.scale(Math.sin(angle) * radius * 0.14));
                glow(buffer, matrix, spark, cameraRight, cameraUp, radius * 0.085, 0.66f, 0.96f, 1f, fade * (float) Math.sin(phase * Math.PI));
            }

            // Sand settles in a spiral heap at the bottom of the lower chamber.
            for (int grain = 0; grain < 14; grain += detail) {
                double angle = grain * 2.39996;
                double fill = grain / 14d;
                // Grain fill runs from 0 to 13/14. The height drops from -0.34 to just above -0.39
                // of the height as the spiral radius widens, which forms a low mound.
                var sand = center.add(top.scale(-height * 0.39 + height * 0.05 * (1 - fill)))
                        .add(spunRight.scale(Math.cos(angle) * radius * 0.40 * fill))
                        .add(spunFront.scale(Math.sin(angle) * radius * 0.40 * fill));
                glow(buffer, matrix, sand, cameraRight, cameraUp, radius * 0.12, 0.45f, 0.93f, 1f, fade * 0.8f);
            }

            // Three glints orbit the hourglass at staggered heights.
            for (int spark = 0; spark < 3; spark++) {
                // The orbit angle advances 0.08 radians per tick, with glints 120° apart at
                // heights -0.3, 0 and +0.3 of the height.
                double angle = spark * Math.PI * 2 / 3 + age * 0.08;
                var glint = center.add(spunRight.scale(Math.cos(angle) * radius * 1.45))
                        .add(spunFront.scale(Math.sin(angle) * radius * 1.45))
                        .add(top.scale((spark - 1) * height * 0.30));
                glint(buffer, matrix, glint, cameraRight, cameraUp, radius * 0.10, fade);
            }
        }
    }

    /**
     * Draws two facing clock arcs behind the caster, then two hands. The arcs unwind toward rest
     * as settle() rises, and they part sideways late in the cast.
     */
    private static void clock(
            BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right,
            Vec3 up, double scale, float age, float fade,
            boolean material, int detail
    ) {
        float turn = TimelineAnchorShape.settle(age);
        // A rotation offset that is -1.8 radians while turn is 0 and reaches 0 once turn reaches
        // 1.
        double rotation = (1 - turn) * -1.8;
        // From age 23 the two faces separate, each moving up to 0.12 along right.
        double clear = HellfireShape.smooth((age - 23f) / 13f) * 0.12;
        for (int face = 0; face < 2; face++) {
            double orientation = face * Math.PI;
            var faceCenter = center.add(right.scale((face == 0 ? 1 : -1) * clear));
            // Each face is a 2.2-radian arc of 36 segments, 0.13 wide. Skipping sides 8, 17, 26
            // and 35 leaves four gaps and 32 drawn segments.
            for (int side = 0; side < 36; side++) {
                if (side % 9 == 8) continue;
                double a0 = orientation - 1.1 + side * 2.2 / 36 + rotation;
                double a1 = orientation - 1.1 + (side + 1) * 2.2 / 36 + rotation;
                var p0 = faceCenter.add(right.scale(Math.cos(a0) * scale)).add(up.scale(Math.sin(a0) * scale));
                var p1 = faceCenter.add(right.scale(Math.cos(a1) * scale)).add(up.scale(Math.sin(a1) * scale));
                var p2 = faceCenter.add(right.scale(Math.cos(a1) * (scale + 0.13))).add(up.scale(Math.sin(a1) * (scale + 0.13)));
                var p3 = faceCenter.add(right.scale(Math.cos(a0) * (scale + 0.13))).add(up.scale(Math.sin(a0) * (scale + 0.13)));
                if (material) quad(buffer, matrix, p0, p1, p2, p3, brass(), 0.52f + (side % 3) * 0.05f, 0.35f, 0.12f, fade * 0.90f);
                else {
                    gold(buffer, matrix, p0, p1, 0.022, fade * 0.75f);
                    // The outer edge gets a thin line on every third segment only.
                    if (side % 3 == 0) gold(buffer, matrix, p3, p2, 0.009, fade * 0.6f);
                }
            }
            // Tick marks exist only as glow lines, so the textured pass moves on to the next face.
            if (material) continue;
            // Thirteen ticks across 2.06 radians. Every third tick is longer (0.2 against 0.12)
            // and thicker. At detail 2 only indices 0, 6 and 12 keep that style.
            for (int index = 0; index <= 12; index += detail) {
                double a = orientation - 1.03 + index * 2.06 / 12 + rotation;
                double start = scale - (index % 3 == 0 ? 0.2 : 0.12);
                double end = scale - 0.045;
                var from = faceCenter.add(right.scale(Math.cos(a) * start)).add(up.scale(Math.sin(a) * start));
                var to = faceCenter.add(right.scale(Math.cos(a) * end)).add(up.scale(Math.sin(a) * end));
                gold(buffer, matrix, from, to, index % 3 == 0 ? 0.015 : 0.008, fade);
            }
        }
        if (!material) {
            for (int hand = 0; hand < 2; hand++) {
                // The long hand (0.77 of scale) starts 4.5 radians from rest and the short hand
                // (0.55) starts -3.2 from rest. Both sweep to their rest angles as turn reaches 1.
                double a = (hand == 0 ? 0.85 : 3.85) + (1 - turn) * (hand == 0 ? 4.5 : -3.2);
                // The hands pivot on the undivided centre, not on either separated face.
                var end = center.add(right.scale(Math.cos(a) * scale * (hand == 0 ? 0.77 : 0.55)))
                        .add(up.scale(Math.sin(a) * scale * (hand == 0 ? 0.77 : 0.55)));
                gold(buffer, matrix, center, end, 0.025, fade * 0.8f);
            }
        }
    }

    /**
     * Draws a dashed ring on the ground around the cast centre, with short upright rays on it.
     */
    private static void seal(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float age, float fade, int detail) {
        // Progress runs from 0 at age 13 to 1 at age 36, the lifetime cutoff. The radius grows
        // from 0.80 to 3.60 while alpha falls to zero. At age 24.5, progress is 0.5, the radius is
        // 2.2 and the alpha is halved.
        double local = (age - 13f) / 23f;
        double radius = 0.80 + local * 2.80;
        // Expanding dashed ring on the ground that fades as it grows.
        Vec3 previous = null;
        for (int side = 0; side <= 64; side += detail) {
            double angle = side * Math.PI * 2 / 64;
            // Raised 0.04 above the centre height.
            Vec3 current = center.add(Math.cos(angle) * radius, 0.040, Math.sin(angle) * radius);
            // A segment is drawn only when side % 10 is below 7, which leaves gaps and produces
            // the dashes.
            if (previous != null && side % 10 < 7) gold(
                    buffer, matrix, previous, current,
                    0.045, fade * (float) (1 - local)
            );
            previous = current;
        }
        // Eighteen rays spaced by the 2.39996-radian step, at four heights 0.07 apart.
        for (int ray = 0; ray < 18; ray += detail) {
            double angle = ray * 2.39996;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 root = center.add(direction.scale(radius)).add(0, 0.12 + (ray % 4) * 0.07, 0);
            line(buffer, matrix, root, root.add(0, 0.11, 0), 0.018, 0.55f, 0.94f, 1f, fade * (float) (1 - local));
        }
    }

    /**
     * Draws the small first-person hourglass and arcs above both hands directly in the pose's
     * space, with depth testing off. It returns outside the same 0–28 tick window that age()
     * reports.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0f || age >= 28f) return;
        float fade = TimelineAnchorShape.gesture(age);
        for (boolean material : new boolean[] { true, false }) {
            if (material) texture(true); else begin(true);
            try {
                var buffer = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f matrix = pose.last().pose();
                // Uses fixed axes, with X and Y doubling as billboard axes because the pose is
                // already view-aligned. Detail is always 1.
                hourglass(buffer, matrix, new Vec3(0, -0.16, -0.92), X, Y, Z, 0.26, 0.085, age, fade, material, X, Y, 1);
                if (!material) for (int side : new int[] { -1, 1 }) {
                    // Each arc sits above the hand position that hand() returns for the same age.
                    Vec3 center = hand(age, side).add(0, 0.21, -0.14);
                    Vec3 previous = null;
                    for (int part = 0; part <= 16; part++) {
                        // Seventeen points from 0.15π to 0.85π on a 0.10 by 0.07 ellipse. Every
                        // fourth point, indices 0 to 16, gets a short vertical tick.
                        double angle = Math.PI * (0.15 + part * 0.70 / 16);
                        Vec3 current = center.add(Math.cos(angle) * 0.10, Math.sin(angle) * 0.07, 0);
                        if (previous != null) gold(buffer, matrix, previous, current, 0.006, fade * 0.75f);
                        previous = current;
                        if (part % 4 == 0) gold(buffer, matrix, current, current.add(0, 0.025, 0), 0.004, fade);
                    }
                }
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Maps local coordinates (r, y, f) onto the given basis and offsets them by center.
     */
    private static Vec3 point(Vec3 center, Vec3 right, Vec3 top, Vec3 front, double r, double y, double f) {
        return center.add(right.scale(r)).add(top.scale(y)).add(front.scale(f));
    }

    /**
     * Returns the particle sprite of polished andesite. Callers tint it with warm vertex colours.
     */
    private static TextureAtlasSprite brass() {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.POLISHED_ANDESITE.defaultBlockState()).sprite();
    }

    /**
     * Maps the corners a, b, c, d to the sprite's (U0,V1), (U1,V1), (U1,V0) and (U0,V0). The
     * caller's point order therefore sets the texture orientation.
     */
    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, TextureAtlasSprite sprite,
                             float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, a, sprite.getU0(), sprite.getV1(), red, green, blue, alpha);
        vertex(buffer, matrix, b, sprite.getU1(), sprite.getV1(), red, green, blue, alpha);
        vertex(buffer, matrix, c, sprite.getU1(), sprite.getV0(), red, green, blue, alpha);
        vertex(buffer, matrix, d, sprite.getU0(), sprite.getV0(), red, green, blue, alpha);
    }

    /**
     * Returns a unit vector across the segment that faces the origin, which is the camera, because
     * positions are camera-relative. It falls back to crossing with Y when the segment points at
     * the camera.
     */
    private static Vec3 cross(Vec3 a, Vec3 b) {
        var direction = b.subtract(a);
        var normal = direction.cross(a.add(b).scale(0.5)).normalize();
        if (normal.lengthSqr() < 0.01) normal = direction.cross(Y).normalize();
        return normal;
    }

    private static void metalLine(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b,
                                  double width, float fade) {
        // The strip is twice width across, centred on the segment.
        var normal = cross(a, b).scale(width);
        quad(buffer, matrix, a.subtract(normal), a.add(normal), b.add(normal), b.subtract(normal),
                brass(), 0.66f, 0.45f, 0.17f, fade);
    }

    /**
     * Three stacked ribbons: a dim halo at 3× width, a gold core, and a pale centre at 0.15×
     * width.
     */
    private static void gold(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b,
                             double width, float fade) {
        line(buffer, matrix, a, b, width * 3.0, 0.65f, 0.28f, 0.025f, fade * 0.28f);
        line(buffer, matrix, a, b, width, 1f, 0.71f, 0.22f, fade * 0.72f);
        line(buffer, matrix, a, b, width * 0.15, 1f, 0.96f, 0.73f, fade * 0.75f);
    }

    /**
     * A cross-shaped sparkle: a vertical bar of length 2×size and a horizontal bar of length size.
     */
    private static void glint(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                              Vec3 right, Vec3 up, double size, float fade) {
        line(buffer, matrix, center.add(up.scale(-size)), center.add(up.scale(size)),
                size * 0.10, 0.67f, 0.96f, 1f, fade);
        line(buffer, matrix, center.add(right.scale(-size * 0.5)), center.add(right.scale(size * 0.5)),
                size * 0.080, 0.67f, 0.96f, 1f, fade);
    }

    /**
     * Sets up the textured pass: block atlas, standard alpha blending, no depth writes so
     * translucent quads do not hide each other, and no culling so both faces show.
     */
    private static void texture(boolean firstPerson) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (firstPerson) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b,
                             double width, float red, float green, float blue, float alpha) {
        var direction = b.subtract(a);
        // Skips zero-length segments, whose normal is undefined, and invisible lines.
        if (direction.lengthSqr() < 1e-10 || alpha <= 0) return;
        // Same camera-facing normal rule as cross(), scaled to half the ribbon width.
        var normal = direction.cross(a.add(b).scale(0.5)).normalize();
        if (normal.lengthSqr() < 0.01) normal = direction.cross(Y).normalize();
        normal = normal.scale(width);
        // U spans the ribbon width and V stays at 0.5, so the glow texture's middle row is
        // stretched along the line.
        vertex(buffer, matrix, a.subtract(normal), 0, 0.5f, red, green, blue, alpha);
        vertex(buffer, matrix, a.add(normal), 1, 0.5f, red, green, blue, alpha);
        vertex(buffer, matrix, b.add(normal), 1, 0.5f, red, green, blue, alpha);
        vertex(buffer, matrix, b.subtract(normal), 0, 0.5f, red, green, blue, alpha);
    }

    /**
     * A camera-facing square of side size with the full texture mapped on it. The corners are
     * wound in order.
     */
    private static void glow(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                             Vec3 right, Vec3 up, double size, float red, float green,
                             float blue, float alpha) {
        for (int corner = 0; corner < 4; corner++) {
            boolean left = corner == 0 || corner == 3;
            boolean top = corner >= 2;
            var point = center.add(right.scale((left ? -0.5 : 0.5) * size))
                    .add(up.scale((top ? 0.5 : -0.5) * size));
            vertex(buffer, matrix, point, left ? 0 : 1, top ? 0 : 1, red, green, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point,
                               float u, float v, float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setUv(u, v)
                .setColor(red, green, blue, Math.clamp(alpha, 0f, 1f));
    }

    private static void draw(BufferBuilder buffer) {
        var mesh = buffer.build();
        // build() can yield no mesh when nothing was added, for example when every cast was
        // skipped, so submission is guarded.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void begin(boolean firstPerson) {
        LegacyRenderSystem.enableBlend();
        // Additive blending (source alpha, ONE), so the glow pass only brightens what lies behind
        // it.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (firstPerson) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Resets the state changed by texture() and begin(): depth test, depth writes, culling and
     * blending.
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
