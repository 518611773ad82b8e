/*
 * Caches ice comet cast snapshots sent from the server and draws them on the client, both in the
 * world and on the local player's hands. receive validates each packet and stores it by cast id in
 * an insertion-ordered map capped at 32 entries, and tick expires entries by phase and wipes the
 * cache whenever the level or player changes. render takes the nearest 12 casts within 128 blocks
 * and draws them in three passes: textured crystals with depth writes, an alpha-blended mist, and
 * an additive glow layer that includes hand seals for casters seen from outside. Phase 0 is
 * flight, extrapolated from the sampled centre along its velocity; phase 1 is an impact burst;
 * phase 2 keeps the flight shape at its sampled centre while it fades. Every draw pass is
 * bracketed by texture or begin and a finally-guarded end so shared render state is restored.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.IceCometShape;
import com.selvonex.selvonex.IceCometVisualPacket;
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
public final class IceCometVisuals {
    /**
     * Texture bound by begin for the additive and mist passes; the crystal passes use the block
     * atlas instead.
     */
    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes: Z is the fallback direction for near-zero velocity, and X and Y serve as
     * reference axes for perpendiculars and flat rings.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /**
     * Keyed by cast id. Insertion order makes the first key the oldest cast, which is what
     * eviction in receive relies on; replacing an existing key keeps its original position.
     */
    private static final Map<UUID, IceCometVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level the cache was filled for; receive and tick reset the cache when the client's level
     * differs from it.
     */
    private static ClientLevel level;
    private IceCometVisuals() {}

    /**
     * Drops every cast and rebinds the cache to the current level, which may be null.
     */
    public static void reset() {
        CASTS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    /**
     * Number of cached casts in phase 2.
     */
    public static int quietEnds() {
        return (int) CASTS.values().stream().filter(p -> p.phase() == 2).count();
    }

    /**
     * Number of cached casts in phase 1.
     */
    public static int impacts() {
        return (int) CASTS.values().stream().filter(p -> p.phase() == 1).count();
    }

    /**
     * Ticks since birth, plus the partial tick, of this caster's youngest cast that is still
     * within [0, 20); -1 when there is none or no level. Example: game time 100, born 95, partial
     * .5 gives 5.5.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return (float) CASTS.values().stream()
                .filter(c -> c.caster().equals(caster))
                .map(c -> mc.level.getGameTime() - c.born() + partial)
                .filter(a -> a >= 0 && a < 20)
                .min(Float::compare)
                .orElse(-1f);
    }

    public static Vec3 hand(float age, int side) {
        // The authored pose is passed to CastingMotion as its base input.
        return CastingMotion.hand(AnimationDirector.Style.ICE, age, side, authoredHand(age, side));
    }

    /**
     * side is -1 or +1 and sets the hand's x: -(-1)*.30 = .30 for side -1 and -.40 for side +1.
     * push is driven by the first 3 ticks of age and out by ticks 12 to 20, moving the hand up and
     * forward, then back.
     */
    private static Vec3 authoredHand(float age, int side) {
        float push = HellfireShape.smooth(age / 3F);
        float out = HellfireShape.smooth((age - 12F) / 8F);
        return new Vec3(
                -side * (side < 0 ? .30D : .40D),
                -.50D + (side < 0 ? .18D : .09D) * push - .20D * out,
                -.43D - (side < 0 ? .33D : .20D) * push + .17D * out);
    }

    public static void receive(IceCometVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A level change discards casts from the previous world before anything is stored.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        // Ticks between the server's sample and now; it may be slightly negative when the clocks
        // differ.
        long elapsed = mc.level.getGameTime() - p.sampled();
        // Drop malformed or stale packets before they reach the cache.
        if (!Double.isFinite(p.center().lengthSqr()) || !Double.isFinite(p.velocity().lengthSqr())
                || p.velocity().lengthSqr() > 1e8 || p.age() < 0 || p.age() > 72_000
                || p.phase() < 0 || p.phase() > 2 || elapsed < -2 || elapsed > (p.phase() == 1 ? 21 : 10)) return;
        IceCometVisualPacket old = CASTS.get(p.id());
        // Once a cast leaves phase 0 its entry is frozen, and any later packet is ignored. A
        // sample older than the stored one is also ignored, while an equal sample time replaces
        // it.
        if (old != null && (old.phase() != 0 || p.sampled() < old.sampled())) return;
        // Evict the oldest entry once the cache is full.
        if (old == null && CASTS.size() >= 32) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Also clears the cache when there is no player, which covers leaving a world.
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        if (mc.level != null && !mc.isPaused()) {
            // Expiry counts from the sample time: 22 ticks for impacts, 8 for phase 2 and 12 for
            // flight. Nothing expires while the game is paused.
            CASTS.values().removeIf(p -> mc.level.getGameTime() - p.sampled()
                    >= (p.phase() == 1 ? 22 : p.phase() == 2 ? 8 : 12));
        }
    }

    private static Vec3 center(IceCometVisualPacket p, double now) {
        // Only flight is extrapolated, by the velocity scaled through IceCometShape.prediction of
        // the time since the sample. Impacts and phase 2 stay where they were sampled.
        return p.phase() == 0
                ? p.center().add(p.velocity().scale(IceCometShape.prediction(now - p.sampled())))
                : p.center();
    }

    private static float fade(IceCometVisualPacket p, double now) {
        float elapsed = (float) (now - p.sampled());
        // For flight the smoothing argument runs from 0 at 6 ticks to 1 at 12, the same age at
        // which tick expires it. Impacts reach 1 at 22 ticks and phase 2 at 8, again matching
        // their expiry.
        return p.phase() == 0
                ? 1 - HellfireShape.smooth((elapsed - 6) / 6)
                : 1 - HellfireShape.smooth(elapsed / (p.phase() == 1 ? 22 : 8));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Everything is drawn once per frame at the after-particles stage, and only when there are
        // cached casts.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time drives every animation below, so motion stays smooth between ticks.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        // Camera right and up in world axes, used to billboard glows and seals toward the viewer.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z);
        Vec3 up = new Vec3(uy.x, uy.y, uy.z);
        // Culling and ordering use the sampled centre, not the extrapolated one.
        List<IceCometVisualPacket> nearest = CASTS.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 128 * 128.0)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera)))
                .limit(12)
                .toList();

        // A loop step of 2 halves the shards, chips and strand points under minimal particles.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Pass 1: blue ice crystals on the block atlas, with depth test and depth writes on so
        // they occlude.
        texture(false);
        try {
            var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Sprite is looked up once per frame and shared by every crystal.
            TextureAtlasSprite sprite = ice();
            for (IceCometVisualPacket p : nearest) {
                Vec3 at = center(p, now).subtract(camera);
                Vec3 dir = p.velocity().lengthSqr() < 1e-8 ? Z : p.velocity().normalize();
                float alpha = fade(p, now);
                double elapsed = now - p.sampled();
                if (p.phase() == 1) {
                    // Impact shards follow the same fragment paths as the streaks in impact,
                    // spinning about their own velocity. Size shrinks with alpha; for i=3 the
                    // length is (.70 + 3*.24) = 1.42 times alpha.
                    for (int i = 0; i < 24; i += detail) {
                        Vec3 pos = fragment(at, i, elapsed);
                        Vec3 spinAxis = fragmentVelocity(i, elapsed).normalize();
                        crystal(b, m, pos, spinAxis, (.70D + (i % 4) * .24D) * alpha, .130D * alpha, elapsed * .05D + i, alpha, sprite);
                    }
                } else {
                    // Phase 2 adds no crystals in this pass.
                    if (p.phase() == 0) {
                        double scale = IceCometShape.nearScale(at.length());
                        // Roll follows the predicted age, so the head spins continuously while
                        // flying.
                        double roll = (p.age() + IceCometShape.prediction(elapsed)) * .10D;
                        crystal(b, m, at, dir, 2.20D * scale, .42D * scale, roll, alpha, sprite);
                        Vec3 across = across(dir);
                        Vec3 upAxis = dir.cross(across).normalize();
                        // Three smaller crystals 120 degrees apart on a ring of radius .38, set
                        // back .45 behind the head and turning with the roll.
                        for (int i = 0; i < 3; i++) {
                            double theta = i * Math.PI * 2 / 3 + roll;
                            Vec3 offset = across.scale(Math.cos(theta) * .38D * scale)
                                    .add(upAxis.scale(Math.sin(theta) * .38D * scale));
                            crystal(b, m, at.add(dir.scale(-.45D * scale)).add(offset), dir, .85D * scale, .15D * scale, theta, alpha, sprite);
                        }
                        // Tail length grows by 2 per tick of age, is capped at 9 and at 78% of the
                        // camera distance, then scaled. Example: age 3 at distance 5 gives min(6,
                        // 3.9) = 3.9 times scale.
                        double tail = Math.min(Math.min(9D, (p.age() + IceCometShape.prediction(elapsed)) * 2.0D), at.length() * .78D) * scale;
                        for (int i = 0; i < 14; i += detail) {
                            // t cycles through [0, 1) as age advances; the .618 step offsets each
                            // chip's phase so chips spread along the tail, drifting back and
                            // widening from .35 to .95 times scale.
                            double t = ((p.age() + IceCometShape.prediction(elapsed)) * .04D + i * .618D) % 1;
                            // 2.39996 radians is the golden angle, spreading chips evenly around
                            // the axis.
                            double theta = i * 2.39996D;
                            Vec3 chip = at.add(dir.scale(-tail * t))
                                    .add(across.scale(Math.cos(theta) * (.35D + t * .60D) * scale))
                                    .add(upAxis.scale(Math.sin(theta) * (.35D + t * .60D) * scale));
                            crystal(b, m, chip, upAxis, .13D * scale, .045D * scale, theta, alpha * AnimationKinematics.life(t), sprite);
                        }
                    }
                }
            }
            // If building throws, the finally still restores state through end.
            draw(b);
        } finally {
            end();
        }

        // Pass 2: the glow texture with standard alpha blending, because defaultBlendFunc replaces
        // the additive function that begin sets. Depth is tested but not written.
        begin(false);
        LegacyRenderSystem.defaultBlendFunc();
        try {
            var mist = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (IceCometVisualPacket p : nearest) {
                Vec3 at = center(p, now).subtract(camera);
                Vec3 dir = p.velocity().lengthSqr() < 1e-8 ? Z : p.velocity().normalize();
                float alpha = fade(p, now);
                if (p.phase() == 1) {
                    // Impacts get a single wide pale glow in this pass and nothing else.
                    glow(mist, m, at, right, up, 3.6D, .60F, .83F, 1.0F, alpha * .30F);
                    continue;
                }
                double age = p.age() + IceCometShape.prediction(now - p.sampled());
                double scale = IceCometShape.nearScale(at.length());
                // Same tail length rule as in pass 1 and flight, so the mist lines up with the
                // strands.
                double length = Math.min(Math.min(9D, age * 2.0D), at.length() * .78D) * scale;
                Vec3 side = across(dir);
                Vec3 vertical = dir.cross(side).normalize();
                for (int i = 0; i < 14; i += detail) {
                    // t runs from 0 at the head to 1 at the last puff. Puffs are largest
                    // mid-trail, and alpha falls linearly, reaching 0 at i=13.
                    double t = i / 13.0D;
                    double theta = i * 2.39996D + age * .06D;
                    Vec3 pos = at.add(dir.scale(-t * length))
                            .add(side.scale(Math.cos(theta) * .22D * scale))
                            .add(vertical.scale(Math.sin(theta) * .22D * scale));
                    glow(mist, m, pos, right, up, (.90D + .70D * Math.sin(t * Math.PI)) * scale, .58F, .79F, .96F, alpha * (float) (1 - t) * .22F);
                }
            }
            draw(mist);
        } finally {
            end();
        }

        // Pass 3: additive glow for the flight or impact lines, plus hand seals.
        begin(false);
        try {
            var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (IceCometVisualPacket p : nearest) {
                Vec3 at = center(p, now).subtract(camera);
                Vec3 dir = p.velocity().lengthSqr() < 1e-8 ? Z : p.velocity().normalize();
                float alpha = fade(p, now);
                double elapsed = now - p.sampled();
                if (p.phase() == 1) {
                    impact(b, m, at, dir, elapsed, alpha, right, up, detail);
                } else {
                    flight(b, m, at, dir, p.age() + IceCometShape.prediction(elapsed), alpha, right, up, detail);
                }
                // Measured from the cast's birth rather than its sample time, to match age().
                float age = (float) (now - p.born());
                Player caster = mc.level.getPlayerByUUID(p.caster());
                // A seal is drawn only when the caster is loaded and its hands can be placed, the
                // director gives the ICE style to this caster, and this packet is the cast age()
                // picked (within .001). Its age must also be below 20 ticks. The caster the camera
                // follows in first person is skipped.
                if (caster == null || !RenderedHands.supports(caster, partial)
                        || !AnimationDirector.owns(AnimationDirector.Style.ICE, caster.getUUID(), partial)
                        || Math.abs(age - age(caster.getUUID(), partial)) >= .001F || age < 0 || age >= 20
                        || mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster) continue;
                Vec3 forward = caster.getViewVector(partial);
                forward.cross(Y).normalize();
                // One seal per hand, at the hand's world position relative to the camera.
                for (int sign : new int[] { -1, 1 }) {
                    seal(b, m, RenderedHands.world(caster, sign, partial).subtract(camera), right, up,
                            .16D, age, IceCometShape.gesture(age));
                }
            }
            draw(b);
        } finally {
            end();
        }
    }

    /**
     * Flight layers: a core glow and axial band, six spokes from the nose through a shoulder ring
     * to the rear, three tapering strands, and 24 streaking chips.
     */
    private static void flight(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 dir, double age, float alpha,
                               Vec3 right, Vec3 up, int detail) {
        double scale = IceCometShape.nearScale(at.length());
        double length = Math.min(Math.min(9D, age * 2.0D), at.length() * .78D) * scale;
        Vec3 side = across(dir);
        Vec3 vertical = dir.cross(side).normalize();
        glow(b, m, at, right, up, 1.65D * scale, .08F, .47F, 1.0F, alpha * .30F);
        band(b, m, at.add(dir.scale(-.65D * scale)), at.add(dir.scale(1.05D * scale)), .10D * scale, alpha);
        if (alpha > 0) {
            for (int i = 0; i < 6; i++) {
                // Six shoulder points 60 degrees apart on radius .425, turning with age. Spokes
                // join the nose at 1.386 to each shoulder and each shoulder to the rear at -.814.
                double theta = i * Math.PI / 3 + age * .10D;
                Vec3 shoulder = at.add(side.scale(Math.cos(theta) * .425D * scale))
                        .add(vertical.scale(Math.sin(theta) * .425D * scale));
                line(b, m, at.add(dir.scale(1.386D * scale)), shoulder, .018D * scale, .56F, .88F, 1.0F, alpha * .72F);
                line(b, m, shoulder, at.add(dir.scale(-.814D * scale)), .012D * scale, .40F, .76F, 1.0F, alpha * .55F);
            }
        }
        for (int strand = 0; strand < 3; strand++) {
            Vec3 previous = null;
            // The step of 1 or 2 divides 40 evenly, so t still reaches exactly 1 at minimal
            // particles.
            for (int j = 0; j <= 40; j += detail) {
                double t = j / 40.0D;
                double angle = strand * Math.PI * 2 / 3;
                // Radius bulges mid-strand and tapers to 0 at the end; the turbulence term adds
                // sideways shedding that grows with t.
                double radius = (.28D + .18D * Math.sin(t * Math.PI)) * (1 - t) * scale;
                double shed = AnimationKinematics.turbulence(age, t * length, strand * 2.1D) * t * .16D * scale;
                Vec3 pos = at.add(dir.scale(-.50D * scale - t * length))
                        .add(side.scale(Math.cos(angle) * radius + shed))
                        .add(vertical.scale(Math.sin(angle) * radius))
                        .add(0, -t * t * .10D * scale, 0);
                // Width reaches .004 at t=1, so the last segment never has zero width; alpha falls
                // as (1 - t)^.7.
                if (previous != null) band(b, m, previous, pos, (.24D + .14D * Math.sin(t * Math.PI)) * (1 - t) * scale + .004D, alpha * (float) Math.pow(1 - t, .70D));
                // Glows at j = 0, 6, ..., 36; these are even, so minimal particles keep the same
                // puffs.
                if (j % 6 == 0) glow(b, m, pos, right, up, (.95D + .50D * Math.sin(t * Math.PI)) * scale, .10F, .42F, 1.0F, alpha * (float) (1 - t) * .32F);
                previous = pos;
            }
        }
        for (int i = 0; i < 24; i += detail) {
            // Same cycling scheme as the chips in pass 1, but with a .035 rate and 24 streaks
            // pointing backward along the flight.
            double t = (age * .035D + i * .618D) % 1;
            double theta = i * 2.39996D;
            Vec3 pos = at.add(dir.scale(-t * length))
                    .add(side.scale(Math.cos(theta) * (.40D + t * .60D) * scale))
                    .add(vertical.scale(Math.sin(theta) * (.40D + t * .60D) * scale));
            line(b, m, pos, pos.add(dir.scale(-.14D * scale)), .035D * scale, .60F, .90F, 1.0F, alpha * AnimationKinematics.life(t));
        }
    }

    /**
     * Impact layers: a wide glow, a flash that decays as exp(-.32 age) (about .20 at age 5), two
     * expanding dashed rings, and fragment streaks.
     */
    private static void impact(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 dir, double age, float alpha,
                               Vec3 right, Vec3 up, int detail) {
        Vec3 side = across(dir);
        Vec3 vertical = dir.cross(side).normalize();
        glow(b, m, at, right, up, 3.0D, .18F, .62F, 1.0F, alpha * .60F);
        glow(b, m, at, right, up, 1.1D, .85F, .97F, 1.0F, alpha * (float) Math.exp(-age * .32D));
        for (int ring = 0; ring < 2; ring++) {
            // Ring 0 lies across the flight direction and ring 1 lies flat in the X-Z plane.
            Vec3 axisA = ring == 0 ? side : X;
            Vec3 axisB = ring == 0 ? vertical : Z;
            Vec3 previous = null;
            // Radius .35 plus .15 (ring 0) or .185 (ring 1) per tick; at age 10 that is 1.85 and
            // 2.20.
            double radius = .35D + age * (.15D + ring * .035D);
            for (int j = 0; j <= 64; j += detail) {
                double angle = j * Math.PI * 2 / 64;
                double r = radius * (1 + .045D * Math.sin(j * 2.4D + ring));
                Vec3 pos = at.add(axisA.scale(Math.cos(angle) * r))
                        .add(axisB.scale(Math.sin(angle) * r));
                // Segments whose j % 11 is 8 to 10 are skipped, which breaks each ring into
                // dashes. Width shrinks with alpha toward .010.
                if (previous != null && j % 11 < 8) band(b, m, previous, pos, .13D * alpha + .010D, alpha * (ring == 0 ? .52F : .25F));
                previous = pos;
            }
        }
        for (int i = 0; i < 24; i += detail) {
            Vec3 pos = fragment(at, i, age);
            Vec3 velocity = fragmentVelocity(i, age);
            // Each streak trails behind its fragment along .7 of its current velocity.
            line(b, m, pos, pos.subtract(velocity.scale(.7D)), .032D, .65F, .92F, 1.0F, alpha * .72F);
        }
    }

    /**
     * Fragment index picks a golden-angle heading, one of five outward speeds (.12 to .26) and one
     * of seven launch values (.12 to .39). Horizontal radius starts at .22, and height comes from
     * ballistic with a .022 fall term.
     */
    private static Vec3 fragment(Vec3 origin, int index, double age) {
        double angle = index * 2.39996D;
        double speed = .12D + (index % 5) * .035D;
        double up = .12D + (index % 7) * .045D;
        return origin.add(Math.cos(angle) * (.22D + age * speed), AnimationKinematics.ballistic(age, up, .022D), Math.sin(angle) * (.22D + age * speed));
    }

    /**
     * Velocity used for shard spin axes and streak direction: horizontal speed stays constant
     * while the vertical part drops by .022 per tick of age.
     */
    private static Vec3 fragmentVelocity(int index, double age) {
        double angle = index * 2.39996D;
        double speed = .12D + (index % 5) * .035D;
        return new Vec3(Math.cos(angle) * speed, .12D + (index % 7) * .045D - .022D * age, Math.sin(angle) * speed);
    }

    /**
     * Perpendicular to dir via Y. For a unit dir within about 5.7 degrees of vertical the cross
     * product squared falls below .01, so X is used instead to avoid a degenerate axis.
     */
    private static Vec3 across(Vec3 dir) {
        Vec3 cross = dir.cross(Y);
        return cross.lengthSqr() < .01D ? dir.cross(X).normalize() : cross.normalize();
    }

    /**
     * Particle sprite of the blue ice block; its UVs refer to the block atlas that texture binds.
     */
    private static TextureAtlasSprite ice() {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.BLUE_ICE.defaultBlockState()).sprite();
    }

    /**
     * Hexagonal double pyramid: six rim points on radius around c, a front tip at .63 of length
     * and a back tip at .37. Zero size or alpha draws nothing.
     */
    private static void crystal(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 dir, double length, double radius,
                                double roll, float alpha, TextureAtlasSprite sprite) {
        if (length <= 0 || radius <= 0 || alpha <= 0) return;
        Vec3 side = across(dir);
        Vec3 vertical = dir.cross(side).normalize();
        Vec3 front = c.add(dir.scale(length * .63D));
        Vec3 back = c.add(dir.scale(-length * .37D));
        for (int i = 0; i < 6; i++) {
            double theta = i * Math.PI / 3 + roll;
            double nextTheta = (i + 1) * Math.PI / 3 + roll;
            Vec3 current = c.add(side.scale(Math.cos(theta) * radius)).add(vertical.scale(Math.sin(theta) * radius));
            Vec3 next = c.add(side.scale(Math.cos(nextTheta) * radius)).add(vertical.scale(Math.sin(nextTheta) * radius));
            // Shading cycles .62, .79, .96 around the rim; back faces are 20% darker and wound the
            // other way.
            float light = .62F + (i % 3) * .17F;
            face(b, m, front, current, next, light, alpha, sprite);
            face(b, m, back, next, current, light * .8F, alpha, sprite);
        }
    }

    private static void face(BufferBuilder b, Matrix4f m, Vec3 tip, Vec3 first, Vec3 second, float light,
                             float alpha, TextureAtlasSprite sprite) {
        // The tip is emitted twice, so each quad collapses to a triangle. The colour is tinted
        // toward blue by scaling red and green.
        vertex(b, m, tip, sprite.getU0(), sprite.getV0(), light * .78F, light * .94F, light, alpha);
        vertex(b, m, first, sprite.getU0(), sprite.getV1(), light * .78F, light * .94F, light, alpha);
        vertex(b, m, second, sprite.getU1(), sprite.getV1(), light * .78F, light * .94F, light, alpha);
        vertex(b, m, tip, sprite.getU0(), sprite.getV0(), light * .78F, light * .94F, light, alpha);
    }

    /**
     * Draws in the given view-space pose, with X and Y as billboard axes, and with depth testing
     * off so the effect sits over the hands. Ages outside [0, 20) draw nothing.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 20) return;
        float alpha = IceCometShape.gesture(age);
        texture(true);
        try {
            var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f m = pose.last().pose();
            for (int side : new int[] { -1, 1 }) {
                for (int i = 0; i < 3; i++) {
                    // Three small crystals per hand, spread .055 apart, .24 above the hand and .14
                    // forward, the same offset the seal uses.
                    Vec3 at = hand(age, side).add((i - 1) * .055D, .24D + Math.sin(i * 2.1D) * .035D, -.14D);
                    crystal(b, m, at, new Vec3(0, .5D, -1).normalize(), .13D, .026D, i + age * .05D, alpha, ice());
                }
            }
            draw(b);
        } finally {
            end();
        }
        begin(true);
        try {
            var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f m = pose.last().pose();
            for (int side : new int[] { -1, 1 }) seal(b, m, hand(age, side).add(0, .24D, -.14D), X, Y, .14D, age, alpha);
            draw(b);
        } finally {
            end();
        }
    }

    /**
     * Six arcs, each covering .72 of a 60 degree step from a .20 radian start, leave gaps between
     * them. A soft glow and nine rising sparks follow, each cycling upward to twice size.
     */
    private static void seal(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size,
                             float age, float alpha) {
        for (int i = 0; i < 6; i++) {
            double theta = i * Math.PI / 3 + .20D;
            double nextTheta = (i + .72D) * Math.PI / 3 + .20D;
            Vec3 start = c.add(right.scale(Math.cos(theta) * size)).add(up.scale(Math.sin(theta) * size));
            Vec3 end = c.add(right.scale(Math.cos(nextTheta) * size)).add(up.scale(Math.sin(nextTheta) * size));
            band(b, m, start, end, size * .11D, alpha);
        }
        glow(b, m, c, right, up, size * 2.5D, .12F, .50F, 1.0F, alpha * .28F);
        for (int i = 0; i < 9; i++) {
            double t = (age * .05D + i * .618D) % 1;
            glow(b, m, c.add(right.scale(Math.sin(i * 2.4D) * size)).add(up.scale(t * size * 2)), right, up, size * .12D, .65F, .90F, 1.0F, alpha * AnimationKinematics.life(t));
        }
    }

    /**
     * Three stacked lines: a wide dark outer glow at 2.8 times width, the core, and a thin bright
     * centre at .07.
     */
    private static void band(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end, double width, float alpha) {
        line(b, m, start, end, width * 2.8D, .025F, .18F, .75F, alpha * .45F);
        line(b, m, start, end, width, .12F, .70F, 1.0F, alpha * .82F);
        line(b, m, start, end, width * .07D, .78F, .96F, 1.0F, alpha * .60F);
    }

    /**
     * hand=true turns off both depth testing and depth writes; the world pass keeps both on so
     * crystals occlude correctly.
     */
    private static void texture(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(!hand);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private static void line(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end,
                             double width, float r, float g, float blue, float alpha) {
        Vec3 tangent = end.subtract(start);
        if (tangent.lengthSqr() < 1e-10 || alpha <= 0) return;
        // Points are camera-relative, so crossing the segment with its midpoint gives a width
        // direction facing the viewer. Y is used when the segment points at the camera.
        Vec3 across = tangent.cross(start.add(end).scale(.5D)).normalize();
        if (across.lengthSqr() < .01D) across = tangent.cross(Y).normalize();
        // Quad spans the full texture width in u, at a fixed v of .5.
        Vec3 d = across.scale(width);
        vertex(b, m, start.subtract(d), 0, .5F, r, g, blue, alpha);
        vertex(b, m, start.add(d), 1, .5F, r, g, blue, alpha);
        vertex(b, m, end.add(d), 1, .5F, r, g, blue, alpha);
        vertex(b, m, end.subtract(d), 0, .5F, r, g, blue, alpha);
    }

    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
                             double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            // Corners in order bottom-left, bottom-right, top-right, top-left; u and v cover the
            // whole texture.
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = at.add(right.scale((left ? -.5D : .5D) * size)).add(up.scale((high ? .5D : -.5D) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
                               float r, float g, float blue, float alpha) {
        // Clamping keeps derived alphas, including negative fades, within [0, 1].
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0, 1));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // A builder with no vertices, for example when every alpha was zero, yields no mesh and
        // nothing is uploaded.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Additive blending makes overlapping glows brighten; depth writes stay off so translucent
        // layers never hide each other.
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
        // Restores depth testing, depth writes, culling, the default blend function and blend off,
        // whichever pass ran.
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
