/*
 * Keeps a client-side table of clone-arrival casts that arrive as packets and draws them as
 * translucent geometry, along with a palm gesture for the caster. receive() admits packets into an
 * insertion-ordered map capped at 16. tick() drops casts that are 34 or more ticks old, and clears
 * everything when the client level or player changes. render() turns each cast's targets into
 * frames and draws them in two passes: amethyst-textured plates with normal blending, then
 * additive glowing seams and sparks. age(), hand() and firstPerson() reuse the same map and shapes
 * for the local player's view, and every pass resets its render state through end() in a finally
 * block.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.CloneArrivalPacket;
import com.selvonex.selvonex.CloneArrivalShape;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PlayerCloneEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Material amethyst-glass shell for arriving clones and bright clean lines for the hands. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CloneArrivalVisuals {
    /**
     * Texture bound by begin() for the additive pass; line() and glow() sample it through their
     * UVs.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes: Z is the fallback facing when a horizontal direction has no length, and X and Y
     * serve as hand-space axes in firstPerson().
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Casts keyed by packet id, shared by every method here; insertion order makes the first key
     * the oldest cast, which receive() evicts when the map is full.
     */
    private static final Map<UUID, CloneArrivalPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level the table belongs to, compared by reference so that a world change is detected and the
     * table is flushed.
     */
    private static ClientLevel level;
    private CloneArrivalVisuals() {}

    /**
     * Dropping every cast on rebind keeps casts from a previous world from being resolved against
     * the entity ids of a new one.
     */
    public static void reset() { CASTS.clear(); level = Minecraft.getInstance().level; }
    public static int count() { return CASTS.size(); }

    /** Client-local first-person hand age, or -1 when inactive. */
    public static float age(UUID caster, float partial) {
        // Takes the youngest of this caster's casts whose age lies in [0, 26). For example, game
        // time 110, start 100 and partial 0.5 give 10.5, while a cast started 30 ticks ago is
        // filtered out; with no match the result is -1.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1.0F;
        return CASTS.values().stream()
            .filter(p -> p.caster().equals(caster))
            .map(p -> (float) (mc.level.getGameTime() - p.started()) + partial)
            .filter(a -> a >= 0.0F && a < 26.0F)
            .min(Float::compare)
            .orElse(-1.0F);
    }

    /** Hand position for the given side, adapted by the shared casting motion. */
    public static Vec3 hand(float age, int side) {
        // The authored gesture is handed to CastingMotion together with the style, age and side,
        // and its result is returned unchanged.
        return CastingMotion.hand(AnimationDirector.Style.CLONE, age, side, authoredHand(age, side));
    }

    /** The authored arrival gesture before casting-motion adaptation. */
    private static Vec3 authoredHand(float age, int side) {
        // The arguments to smooth reach 1 at ages 4, 13 and 26, so lift, open and out are staged
        // in that order; negating side mirrors x, so side -1 and 1 give opposite hands.
        float lift = HellfireShape.smooth(age / 4.0F);
        float open = HellfireShape.smooth((age - 3.0F) / 10.0F);
        float out = HellfireShape.smooth((age - 18.0F) / 8.0F);
        return new Vec3(-side * (0.25 + 0.15 * open), -0.52 + 0.26 * lift - 0.26 * out, -0.43 - 0.23 * lift + 0.13 * out);
    }

    /**
     * Admits a cast only for the current level; any packet that fails validation is dropped
     * silently.
     */
    public static void receive(CloneArrivalPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Checked before validation so that a packet arriving in a new world first flushes casts
        // from the old one.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        // Age can be negative for a cast stamped slightly ahead of local game time; down to -2 is
        // tolerated, and 34 matches the expiry used by tick().
        long age = mc.level.getGameTime() - p.started();
        // Reject empty or non-finite casts and casts outside the accepted time window.
        if (p.targets().isEmpty() || !Double.isFinite(p.origin().lengthSqr())
                || p.targets().stream().anyMatch(t -> !Double.isFinite(t.spawn().lengthSqr()))
                || age < -2L || age >= 34L || CASTS.containsKey(p.id())) return;
        // When 16 casts are stored the oldest is removed first, so the map never holds more than
        // 16 entries.
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Expiry is skipped while paused, so casts survive a pause and are then judged against
        // game time when play resumes.
        if (mc.level != level || mc.player == null) reset();
        else if (mc.level != null && !mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 34L);
    }

    /**
     * One drawable target: the anchor at its feet plus the padded box width and height used to
     * size the mirror.
     */
    private record Frame(CloneArrivalPacket cast, CloneArrivalPacket.Target target, Vec3 foot,
            double width, double height) {
    }

    /** Resolve a live clone by identity or keep the stable spawn silhouette while it is absent. */
    private static Frame frame(CloneArrivalPacket p, CloneArrivalPacket.Target t, double age, float partial) {
        // Looks the clone up by numeric entity id, then checks its type, UUID and liveness so that
        // a reused id never draws on the wrong entity.
        Entity entity = Minecraft.getInstance().level.getEntity(t.entityId());
        if (entity == null) // An unloaded clone must not leave a wireframe floating in space.
            return age <= 6.0 ? new Frame(p, t, t.spawn(), 1.2, 2.55) : null;
        if (!(entity instanceof PlayerCloneEntity) || !entity.getUUID().equals(t.uuid()) || !entity.isAlive()) return null;
        // Pads the live bounding box by 0.6 in width and 0.7 in height, and follows the
        // interpolated position for smooth motion.
        return new Frame(p, t, entity.getPosition(partial), entity.getBbWidth() + 0.6, entity.getBbHeight() + 0.7);
    }

    /** Client-local count of frames safe to render, not merely still present in the bounded UI map. */
    public static int validTrackedFrames() {
        // Counts once per target per cast, so a clone listed in two casts counts twice; absent
        // clones are not counted, even though frame() still draws them briefly.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        int n = 0;
        for (CloneArrivalPacket p : CASTS.values()) for (CloneArrivalPacket.Target t : p.targets()) {
            Entity e = mc.level.getEntity(t.entityId());
            if (e instanceof PlayerCloneEntity && e.isAlive() && e.getUUID().equals(t.uuid())) n++;
        }
        return n;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick, with false as its argument, gives the sub-tick fraction added to game
        // time, so all ages below are fractional.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        // Camera-space right and up vectors, used to billboard the glow quads and the palms of
        // other casters.
        var rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        var uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);

        List<Frame> frames = new ArrayList<>();
        for (CloneArrivalPacket p : CASTS.values()) {
            double age = now - p.started();
            if (age < 0) continue;
            for (CloneArrivalPacket.Target t : p.targets()) {
                Frame f = frame(p, t, age, partial);
                // Drops frames whose chest point (55% of height) lies within 1.2 blocks of the
                // camera (1.44 is 1.2 squared), and frames whose feet are 128 or more blocks away.
                if (f != null && f.foot().add(0, f.height() * 0.55, 0).distanceToSqr(camera) > 1.44
                        && f.foot().distanceToSqr(camera) < 128 * 128) frames.add(f);
            }
        }
        // Sorting nearest first means the cap of 20 keeps the closest frames.
        frames.sort(Comparator.comparingDouble(f -> f.foot().distanceToSqr(camera)));
        if (frames.size() > 20) frames = frames.subList(0, 20);
        // With minimal particles the shard and spark loops in mirror() step by 2, which halves
        // their count.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;

        // The material pass comes first, so the additive lines are blended over the textured
        // plates.
        for (boolean material : new boolean[] { true, false }) {
            // texture() binds the block atlas with default blending, and begin() binds the glow
            // texture with additive blending.
            if (material) texture(false); else begin(false);
            try {
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (Frame f : frames) {
                    float age = (float) (now - f.cast().started()); float alpha = CloneArrivalShape.fade(age);
                    // The horizontal direction from the caster to the spawn point, with y zeroed
                    // before normalizing, sets which way the mirror faces; side is perpendicular
                    // to it on the ground.
                    Vec3 normal = f.target().spawn().subtract(f.cast().origin()).multiply(1, 0, 1).normalize();
                    // A spawn straight above or below the origin leaves the flattened vector
                    // without length, so Z is used instead.
                    if (normal.lengthSqr() < 0.01) normal = Z; Vec3 side = normal.cross(Y).normalize();
                    mirror(b, m, f.foot().subtract(camera), normal, side, f.width(), f.height(), age, alpha, material, right, up, detail);
                    if (!material) { // Ground footprint at the spawn point.
                        Vec3 origin = f.target().spawn().subtract(camera); footprint(b, m, origin, normal, side, age, alpha);
                        // Seam growing from the caster toward the spawn point.
                        if (age < 14.0F) {
                            // Both ends are lifted 0.08 so that the seam clears the ground.
                            Vec3 start = f.cast().origin().subtract(camera).add(0, 0.08, 0), end = origin.add(0, 0.08, 0);
                            Vec3 a = start.lerp(end, 0.3);
                            Vec3 z = start.lerp(end, HellfireShape.smooth(age / 8.0F));
                            // The seam runs from the 30% point to a head that advances by
                            // smooth(age/8), and appears only once the head passes that point;
                            // alpha falls linearly, for example to half at age 7 and to zero at
                            // 14.
                            if (z.distanceToSqr(start) > a.distanceToSqr(start)) seam(b, m, a, z, 0.035, alpha * (1 - age / 14.0F));
                        }
                    }
                }
                if (!material) for (CloneArrivalPacket p : CASTS.values()) { // Caster palm gestures outside own first person.
                    float age = (float) (now - p.started());
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    // Skips casters that are missing, whose hands RenderedHands does not support,
                    // whose clone style AnimationDirector does not own, whose age is outside [0,
                    // 26), or who are the camera entity in first person, since firstPerson() draws
                    // those.
                    if (caster == null || !RenderedHands.supports(caster, partial)
                            || !AnimationDirector.owns(AnimationDirector.Style.CLONE, caster.getUUID(), partial)
                            || age < 0 || age >= 26.0F
                            || (mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster)) continue;
                    Vec3 forward = caster.getViewVector(partial), flatRight = forward.cross(Y).normalize();
                    float s = HellfireShape.smooth((age - 3) / 10);
                    for (int i : new int[] { -1, 1 }) {
                        // Each palm is billboarded with the camera's right and up vectors at the
                        // hand's world position, and its brightness comes from
                        // CloneArrivalShape.gesture.
                        Vec3 world = RenderedHands.world(caster, i, partial);
                        palm(b, m, world.subtract(camera), right, up, 0.12,
                            age, CloneArrivalShape.gesture(age), false);
                    }
                }
                // A single draw call submits every quad added during this pass.
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Builds one clone's mirror: an octagonal outline, six side plates, drifting shards and rising
     * sparks; the outline and sparks appear only in the line pass.
     */
    private static void mirror(BufferBuilder b, Matrix4f m, Vec3 foot, Vec3 normal, Vec3 side, double width,
            double height, float age, float alpha, boolean material, Vec3 right, Vec3 up, int detail) {
        float open = CloneArrivalShape.opening(age), rise = HellfireShape.smooth(age / 7);
        // The shell centre sits 0.37 ahead of the feet along the facing.
        Vec3 c = foot.add(normal.scale(0.37));
        double half = width * 0.5;
        // Octagon corners as (offset along side, height), chamfered by 0.16 horizontally and 0.22
        // vertically; heights are scaled by rise, so the outline grows upward from the ground.
        double[][] ring = {{-half + 0.16, 0.03}, {half - 0.16, 0.03}, {half, 0.22},
            {half, height - 0.22}, {half - 0.16, height}, {-half + 0.16, height},
            {-half, height - 0.22}, {-half, 0.22}};
        if (!material) for (int i = 0; i < ring.length; i++) {
            Vec3 a = c.add(side.scale(ring[i][0])).add(0, ring[i][1] * rise, 0);
            Vec3 z = c.add(side.scale(ring[(i + 1) % ring.length][0])).add(0, ring[(i + 1) % ring.length][1] * rise, 0);
            // Each edge is trimmed at both ends, and the gaps widen as open grows: at open 1 the
            // segment covers 11% to 89% of the edge and is 35% dimmer.
            seam(b, m, a.lerp(z, 0.05 + open * 0.06), a.lerp(z, 0.94 - open * 0.05), 0.048, alpha * (1 - open * 0.35f));
        }
        // Two sides with three rows give six plates, which move outward and tilt further as open
        // grows, each row slightly more than the one below.
        for (int sign : new int[] { -1, 1 }) for (int row = 0; row < 3; row++) {
            Vec3 center = c.add(side.scale(sign * (half * 0.53 + open * (0.18 + row * 0.035))))
                .add(0, (0.45 + row * (height - 0.65) / 3) * rise + open * 0.12, 0);
            double angle = sign * open * (0.4 + row * 0.14) + Math.sin(age * 0.05 + row) * 0.07;
            Vec3 plateSide = side.scale(Math.cos(angle)).add(normal.scale(Math.sin(angle)));
            Vec3 plateUp = Y.add(side.scale(sign * open * 0.14)).normalize();
            plate(b, m, center, plateSide, plateUp, width * 0.32, height * 0.25,
                alpha * (0.72f + row * 0.08f), material, row + sign);
        }
        for (int i = 0; i < 12; i += detail) {
            // phase wraps from 0 to 1 as the shard climbs, and sin(phase * PI) fades it in at the
            // bottom and out at the top; taking sign from i / detail keeps the shards alternating
            // between sides even when stepping by 2.
            int sign = (i / detail) % 2 == 0 ? -1 : 1; double phase = (age * 0.025 + i * 0.618) % 1;
            Vec3 at = c.add(side.scale(sign * (half + 0.08 + open * 0.4 + Math.sin(age * 0.1 + i) * 0.05)))
                .add(0, 0.12 + phase * height + open * 0.25, 0).add(normal.scale(Math.sin(i * 2.4) * 0.15));
            double a = age * 0.04 + i; Vec3 r = side.scale(Math.cos(a)).add(normal.scale(Math.sin(a)));
            plate(b, m, at, r, Y, 0.1 + (i % 3) * 0.025, 0.18 + (i % 2) * 0.07, alpha * (float) Math.sin(phase * Math.PI), material, i);
        }
        // Billboarded sparks, scattered across up to 0.85 of the width, climb to 0.35 above the
        // top on the same fading cycle as the shards.
        if (!material) for (int i = 0; i < 14; i += detail) {
            double phase = (age * 0.035 + i * 0.618) % 1;
            Vec3 at = c.add(side.scale(Math.sin(i * 2.4) * width * 0.85)).add(0, phase * (height + 0.35), 0);
            glow(b, m, at, right, up, 0.055, 0.72f, 0.83f, 1, alpha * (float) Math.sin(phase * Math.PI));
        }
    }

    /**
     * An ellipse around the spawn point, with radius r along side and 0.65r along the facing; r
     * grows from 0.67 to 0.77 as the opening goes from 0 to 1, and the ring is lifted 0.04 above
     * the ground.
     */
    private static void footprint(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 n, Vec3 s, float age, float alpha) {
        Vec3 previous = null; double r = 0.67 + CloneArrivalShape.opening(age) * 0.1;
        for (int i = 0; i <= 32; i++) {
            double a = Math.PI * 2 * i / 32;
            Vec3 p = c.add(s.scale(Math.cos(a) * r)).add(n.scale(Math.sin(a) * r * 0.65)).add(0, 0.04, 0);
            // Skip two of every eight segments to leave gaps in the ring.
            if (previous != null && i % 8 < 6) seam(b, m, previous, p, 0.025, alpha * 0.7f);
            previous = p;
        }
    }

    private static void plate(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, double width, double height,
            float alpha, boolean material, int pane) {
        // Zero or negative alpha adds nothing; the shards reach zero alpha at each end of their
        // cycle.
        if (alpha <= 0) return;
        // An irregular quadrilateral given in winding order, with its corners offset unevenly so
        // that the plates look like broken shards.
        Vec3[] q = {
            c.add(side.scale(-width * 0.5)).add(up.scale(-height * 0.45)),
            c.add(side.scale(width * 0.42)).add(up.scale(-height * 0.55)),
            c.add(side.scale(width * 0.57)).add(up.scale(height * 0.32)),
            c.add(side.scale(-width * 0.3)).add(up.scale(height * 0.53))
        };
        if (material) {
            // In the material pass the quad maps to the amethyst block's particle sprite in the
            // block atlas, tinted violet at 35% of the given alpha.
            TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.AMETHYST_BLOCK.defaultBlockState()).sprite();
            for (int i = 0; i < 4; i++) vertex(b, m, q[i], i == 0 || i == 3 ? sprite.getU0() : sprite.getU1(),
                i < 2 ? sprite.getV1() : sprite.getV0(), 0.5f, 0.38f, 0.8f, alpha * 0.35f);
        } else {
            // Edge width scales with the smaller plate dimension and is clamped to [0.0015,
            // 0.018]; for example a 0.384 by 0.6375 plate gives 0.384 * 0.045 = 0.01728.
            double edge = Math.clamp(Math.min(width, height) * 0.045, 0.0015, 0.018);
            for (int i = 0; i < 4; i++) {
                // Alternating edges at 0.85 and 0.55 of alpha give a faceted look.
                seam(b, m, q[i], q[(i + 1) % 4], edge, alpha * (i % 2 == 0 ? 0.85f : 0.55f));
            }
            // A crease through a point near the diagonal's middle, nudged along up, is drawn as
            // two thin lines.
            Vec3 cross = q[0].lerp(q[2], 0.48).add(up.scale(0.03));
            line(b, m, q[0], cross, edge * 0.45, 0.83f, 0.62f, 1, alpha * 0.6f);
            line(b, m, cross, q[2], edge * 0.45, 0.83f, 0.62f, 1, alpha * 0.6f);
        }
    }

    /**
     * Draws the local player's two palms in hand space from the pose matrix; nothing is drawn for
     * ages outside [0, 26).
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 26.0F) return;
        float alpha = CloneArrivalShape.gesture(age);
        for (boolean material : new boolean[] { true, false }) {
            if (material) texture(true); else begin(true);
            try {
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f m = pose.last().pose();
                for (int side : new int[] { -1, 1 })
                    palm(b, m, hand(age, side).add(0, 0.24, -0.14), X, Y, 0.11, age, alpha, material);
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Three plates fan out at angles of -0.6, 0 and 0.6 radians with a slight wobble, and the
     * middle plate sits higher because i % 2 is 1 only for it.
     */
    private static void palm(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up,
            double size, float age, float alpha, boolean material) {
        for (int i = 0; i < 3; i++) {
            double a = (i - 1) * 0.6 + Math.sin(age * 0.06 + i) * 0.1;
            Vec3 r = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 u = up.scale(Math.cos(a)).subtract(right.scale(Math.sin(a)));
            Vec3 at = c.add(right.scale((i - 1) * size * 0.8)).add(up.scale(size * (0.3 + (i % 2) * 0.8)));
            plate(b, m, at, r, u, size * 0.43, size * 1.1, alpha, material, i);
        }
        if (!material) {
            seam(b, m, c.add(up.scale(-size * 0.4)), c.add(up.scale(size * 0.25)), size * 0.08, alpha);
            for (int i = 0; i < 7; i++) {
                // Seven sparks rise up to twice the palm size, fading linearly as t approaches 1.
                double t = (age * 0.04 + i * .618) % 1; Vec3 at = c.add(right.scale(Math.sin(i * 2.4) * size)).add(up.scale(t * size * 2));
                glow(b, m, at, right, up, size * 0.08, 0.72f, 0.75f, 1, alpha * (float) (1 - t));
            }
        }
    }


    private static void seam(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) {
        // Wide dim bloom, a middle line and a thin bright core.
        line(b, m, a, z, width * 3.1, 0.22f, 0.035f, 0.65f, alpha * 0.32f);
        line(b, m, a, z, width, 0.12f, 0.8f, 1, alpha * 0.78f);
        line(b, m, a, z, width * 0.2, 0.83f, 0.9f, 1, alpha * 0.72f);
    }

    private static void texture(boolean hand) {
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc();
        // Hands disable depth testing so they draw over the world; depth writes are off so
        // overlapping translucent quads do not hide each other, and culling is off so both faces
        // show.
        if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width,
            float r, float g, float blue, float alpha) {
        Vec3 tangent = z.subtract(a);
        if (tangent.lengthSqr() < 1.0E-10 || alpha <= 0) return;
        // Points are camera-relative, so the midpoint is the view direction and the cross product
        // widens the strip across the screen; a line pointing straight at the camera falls back to
        // crossing with Y.
        Vec3 across = tangent.cross(a.add(z).scale(0.5)).normalize();
        if (across.lengthSqr() < 0.01) across = tangent.cross(Y).normalize();
        Vec3 d = across.scale(width);
        // V is fixed at 0.5 and U runs from 0 to 1 across the strip, so each line samples one row
        // of the glow texture.
        vertex(b, m, a.subtract(d), 0, 0.5f, r, g, blue, alpha); vertex(b, m, a.add(d), 1, 0.5f, r, g, blue, alpha);
        vertex(b, m, z.add(d), 1, 0.5f, r, g, blue, alpha); vertex(b, m, z.subtract(d), 0, 0.5f, r, g, blue, alpha);
    }
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
            double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            // Corners are ordered bottom-left, bottom-right, top-right, top-left, with V flipped
            // so the texture stands upright.
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = at.add(right.scale((left ? -0.5 : 0.5) * size)).add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
            float r, float g, float blue, float alpha) {
        // Alpha is clamped to [0, 1] here, so callers can pass raw products of their fade factors.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
            .setColor(r, g, blue, Math.clamp(alpha, 0.0F, 1.0F));
    }
    private static void draw(BufferBuilder b) {
        // A null mesh from build() is skipped instead of being drawn.
        MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);
    }
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Additive blending (source alpha, one) makes overlapping glows brighten rather than cover
        // each other.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }
    private static void end() {
        // Restores the render state both setup methods change, so later rendering sees depth,
        // culling and blending back at their defaults.
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
    }
}
