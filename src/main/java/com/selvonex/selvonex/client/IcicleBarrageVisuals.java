/*
 * Keeps client-side records of icicle barrage events and draws them in the world and in first
 * person. Packets come in through receive, are checked, and are stored in two capped,
 * insertion-ordered caches: casts (phase 0) and shatter bursts (phases 1 and 2). tick drops
 * expired entries and clears both caches when the client world changes. Each frame, render picks
 * the nearest living icicle entities, the newest cast per caster and the nearest bursts. It draws
 * them twice into a quad buffer: first as textured ice facets with normal blending, then as
 * additive glowing edges, trails and flares.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.IcicleBarrageShape;
import com.selvonex.selvonex.IcicleBarrageVisualPacket;
import com.selvonex.selvonex.IcicleEntity;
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class IcicleBarrageVisuals {
    /**
     * Texture for the additive pass that begin binds; the textured pass uses the block atlas
     * instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Insertion order is what receive relies on when it evicts the first key from a full cache.
     */
    private static final Map<UUID, IcicleBarrageVisualPacket> CASTS = new LinkedHashMap<>();
    private static final Map<UUID, IcicleBarrageVisualPacket> SHATTERS = new LinkedHashMap<>();
    /**
     * The world the caches were filled in; a mismatch with the current client world clears them.
     */
    private static ClientLevel level;

    private IcicleBarrageVisuals() {
    }

    public static void reset() {
        CASTS.clear();
        SHATTERS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    public static int burstCount() {
        return SHATTERS.size();
    }

    /**
     * Phase 0 counts every stored cast, whatever its age; other phases count only bursts whose
     * phase matches.
     */
    public static int phaseCount(int phase) {
        return phase == 0 ? CASTS.size() : (int) SHATTERS.values().stream()
                .filter(p -> p.phase() == phase).count();
    }

    /**
     * Gives the largest age in ticks among bursts of the given phase, or -1 when there are none or
     * no world is loaded.
     */
    public static float phaseAge(int phase) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return SHATTERS.values().stream()
                .filter(p -> p.phase() == phase)
                .map(p -> (float) (mc.level.getGameTime() - p.started()))
                .max(Float::compare).orElse(-1f);
    }

    /**
     * Counts living icicle entities among those the client renders, with no distance or camera
     * filtering.
     */
    public static int trackedCount() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        int n = 0;
        for (var e : mc.level.entitiesForRendering())
            if (e instanceof IcicleEntity && e.isAlive()) n++;
        return n;
    }

    /**
     * Of this caster's stored casts, picks the youngest whose age plus partial tick lies in [0,
     * 28). It returns -1 when none fits, which firstPerson treats as nothing to draw.
     */
    public static float age(UUID caster, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return CASTS.values().stream()
                .filter(p -> p.caster().equals(caster))
                .map(p -> (float) (mc.level.getGameTime() - p.started()) + partial)
                .filter(a -> a >= 0 && a < 28.0F)
                .min(Float::compare)
                .orElse(-1f);
    }

    /**
     * Hands the authored pose to CastingMotion as its fallback input, together with the style, age
     * and side.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.ICICLES, age, side, authoredHand(age, side));
    }

    /**
     * prepare is driven by the first 4 ticks and release by ticks 20 to 28. side is -1 or 1 and
     * mirrors only x, so both hands share height and depth. Each offset is linear in the two eased
     * values.
     */
    private static Vec3 authoredHand(float age, int side) {
        float prepare = HellfireShape.smooth(age / 4.0F);
        float release = HellfireShape.smooth((age - 20.0F) / 8.0F);
        return new Vec3(
                -side * (0.30 + 0.06 * prepare),
                -0.53 + 0.27 * prepare - 0.27 * release,
                -0.43 - 0.23 * prepare + 0.15 * release);
    }

    /**
     * A world change since the last packet clears both caches before the new one is considered.
     */
    public static void receive(IcicleBarrageVisualPacket p) {
        var mc = Minecraft.getInstance();
        if (mc.level != level) reset();
        if (mc.level == null) return;
        // Negative ages are possible when the packet's start tick is ahead of the client clock.
        long age = mc.level.getGameTime() - p.started();
        // Rejects unknown phases, non-finite origins, packets more than two ticks in the future or
        // already past their phase lifetime, and ids already stored in either cache.
        if (p.phase() < 0 || p.phase() > 2 || !Double.isFinite(p.origin().lengthSqr())
                || age < -2 || age >= IcicleBarrageShape.lifetime(p.phase())
                || CASTS.containsKey(p.id()) || SHATTERS.containsKey(p.id())) return;
        var cache = p.phase() == 0 ? CASTS : SHATTERS;
        // Casts are capped at 16 entries and bursts at 32.
        int limit = p.phase() == 0 ? 16 : 32;
        // Evict the oldest entry once the cache is full
        if (cache.size() >= limit) cache.remove(cache.keySet().iterator().next());
        cache.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // With no player or a different world, stored events are dropped rather than carried
        // across.
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        // Skipping expiry while paused keeps effects from vanishing during the pause.
        if (mc.isPaused()) return;
        for (var cache : List.of(CASTS, SHATTERS)) cache.values().removeIf(p ->
                mc.level.getGameTime() - p.started() >= IcicleBarrageShape.lifetime(p.phase()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick smooths motion between game ticks; now is the fractional game time that
        // all ages below are measured against.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        // Geometry is built relative to the camera: positions have the camera subtracted and are
        // transformed by this pose matrix.
        var m = event.getPoseStack().last().pose();
        // Camera right and up vectors in world space, used to face flares toward the viewer.
        var rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        var uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        var projectiles = new ArrayList<IcicleEntity>();
        // Only living icicles within 128 blocks that do not enclose the camera are kept; the
        // nearest 32 remain after sorting.
        for (var e : mc.level.entitiesForRendering()) if (e instanceof IcicleEntity icicle
                && e.isAlive() && clearOfCamera(icicle, camera, partial)
                && e.distanceToSqr(camera) < 128 * 128) projectiles.add(icicle);
        projectiles.sort(Comparator.comparingDouble(e -> e.distanceToSqr(camera)));
        if (projectiles.size() > 32) projectiles.subList(32, projectiles.size()).clear();
        // Keeps one cast per caster: the one with the latest start tick. On equal start ticks the
        // later-inserted cast replaces the earlier one, since only strictly older casts are
        // skipped.
        Map<UUID, IcicleBarrageVisualPacket> latest = new LinkedHashMap<>();
        for (var p : CASTS.values()) {
            var prior = latest.get(p.caster());
            if (prior != null && p.started() < prior.started()) continue;
            latest.put(p.caster(), p);
        }
        // At most the 8 nearest casts and 12 nearest bursts within 128 blocks are drawn.
        var casts = latest.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 128 * 128)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera)))
                .limit(8).toList();
        var bursts = SHATTERS.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 128 * 128)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera)))
                .limit(12).toList();
        if (projectiles.isEmpty() && casts.isEmpty() && bursts.isEmpty()) return;
        // MINIMAL particle setting sets detail to 2, which halves the loop steps in every shape
        // builder.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Two passes over the same geometry: true builds textured ice surfaces, false builds
        // additive edges, trails and flares. end in the finally block restores render state even
        // when building throws.
        for (boolean material : new boolean[]{true, false}) {
            if (material) texture(false);
            else begin(false);
            try {
                var b = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (var entity : projectiles)
                    flight(b, m, entity.getPosition(partial).subtract(camera),
                            entity.tickCount + partial, entity.getId(), material, detail);
                for (var p : casts) {
                    // Age includes the partial tick; casts whose fade has reached zero add no
                    // geometry.
                    float age = (float) (now - p.started());
                    float alpha = IcicleBarrageShape.fade(age);
                    if (alpha <= 0) continue;
                    var caster = mc.level.getPlayerByUUID(p.caster());
                    // Casts are skipped here when the camera is the caster's own first-person
                    // view. They are also skipped when the caster is absent, its hands are not
                    // supported, or the icicle style does not own its animation.
                    boolean first = caster != null && mc.options.getCameraType().isFirstPerson()
                            && event.getCamera().entity() == caster;
                    if (caster == null || !RenderedHands.supports(caster, partial)
                            || !AnimationDirector.owns(
                            AnimationDirector.Style.ICICLES, caster.getUUID(), partial) || first) continue;
                    // Facing is the caster's horizontal look direction; looking nearly straight up
                    // or down gives a near-zero vector, so Z is used instead.
                    var facing = caster.getViewVector(partial).multiply(1, 0, 1).normalize();
                    if (facing.lengthSqr() < 1.0E-2) facing = Z;
                    var side = facing.cross(Y).normalize();
                    // One fan of branches per hand, with sign -1 and 1 choosing the hand and
                    // offsetting the spin.
                    for (int sign : new int[]{-1, 1}) {
                        var palm = RenderedHands.world(caster, sign, partial).subtract(camera);
                        branches(b, m, palm, right, up, facing, age,
                                alpha * IcicleBarrageShape.gesture(age), 0.88,
                                sign, material, detail);
                    }
                }
                for (var p : bursts) {
                    // Phase 1 bursts are contact bursts, lifted out of solid ground by
                    // contactAnchor and drawn with the larger shard set.
                    var anchor = p.phase() == 1
                            ? contactAnchor(p.origin()) : p.origin();
                    shatter(b, m, anchor.subtract(camera), (float) (now - p.started()),
                            p.phase() == 1, right, up, material, detail);
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Tests the icicle's vertical line at the camera's height, clamped to 0.15 below and 2.5 above
     * the icicle, and requires more than 0.8 blocks of clearance. Example: camera 1 block directly
     * above an icicle gives height 1 and distance 0, so the icicle is hidden.
     */
    private static boolean clearOfCamera(IcicleEntity entity, Vec3 camera, float partial) {
        var pos = entity.getPosition(partial);
        double height = Math.clamp(camera.y - pos.y, -0.15, 2.5);
        return pos.add(0, height, 0).distanceToSqr(camera) > 0.64;
    }

    /**
     * Returns origin unchanged unless it sits inside a solid block. Otherwise it climbs through up
     * to three more solid blocks and puts y just above the last one. Example: origin y 64.3 in
     * solid block 64, block 65 solid, 66 not, gives y 66.02.
     */
    private static Vec3 contactAnchor(Vec3 origin) {
        var mc = Minecraft.getInstance();
        var block = BlockPos.containing(origin);
        if (mc.level == null || !mc.level.getBlockState(block).isSolid()) return origin;
        for (int i = 0; i < 3 && mc.level.getBlockState(block.above()).isSolid(); i++)
            block = block.above();
        return new Vec3(origin.x, Math.max(origin.y, block.getY() + 1.02), origin.z);
    }

    /**
     * Draws one triangle by repeating a as the fourth quad vertex. The core uses the quartz block
     * particle sprite with a fixed tint; the shell uses blue ice, tinted by shade.
     */
    private static void iceSurface(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 v,
                                   boolean core, float shade, float alpha) {
        var sprite = Minecraft.getInstance()
                .getModelManager()
                .getBlockStateModelSet()
                .getParticleMaterial((core ? Blocks.QUARTZ_BLOCK : Blocks.BLUE_ICE).defaultBlockState())
                .sprite();
        quad(b, m, a, z, v, a, sprite,
                core ? 0.66F : shade,
                core ? 0.93F : 0.82F + shade * 0.15F,
                1F, alpha);
    }

    /**
     * Three stacked ribbons along the same segment: a wide dim halo, a mid blue band and a thin
     * near-white core.
     */
    private static void edge(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) {
        line(b, m, a, z, width * 3.2, 0.025F, 0.35F, 0.70F, alpha * 0.28F);
        line(b, m, a, z, width, 0.22F, 0.80F, 1F, alpha * 0.75F);
        line(b, m, a, z, width * 0.20, 0.91F, 1F, 1F, alpha * 0.85F);
    }

    /**
     * Two hexagonal pyramids sharing a ring at 73% of length: one points to tip and one to rear.
     * With detail 1 there are six facets of 60 degrees each; with detail 2, facets at i = 0, 2 and
     * 4 each span 120 degrees. Edges are drawn only for even i, so both detail levels draw three
     * edge pairs.
     */
    private static void crystal(BufferBuilder b, Matrix4f m, Vec3 tip, Vec3 axis, Vec3 side,
                                Vec3 across, double length, double radius, double spin, float alpha,
                                boolean material, int detail, boolean core) {
        var waist = tip.add(axis.scale(length * 0.73));
        var rear = tip.add(axis.scale(length));
        for (int i = 0; i < 6; i += detail) {
            double a = spin + i * Math.PI / 3;
            double z = spin + (i + detail) * Math.PI / 3;
            var v = waist.add(side.scale(Math.cos(a) * radius)).add(across.scale(Math.sin(a) * radius));
            var w = waist.add(side.scale(Math.cos(z) * radius)).add(across.scale(Math.sin(z) * radius));
            if (material) {
                iceSurface(b, m, tip, v, w, core, 0.56F + i % 3 * 0.16F, alpha * (core ? 0.72F : 0.82F));
                iceSurface(b, m, rear, w, v, core, 0.48F + i % 3 * 0.12F, alpha * 0.70F);
            } else if (i % 2 == 0) {
                edge(b, m, tip, v, radius * 0.035, alpha);
                edge(b, m, v, rear, radius * 0.022, alpha * 0.65F);
            }
        }
    }

    private static void flight(BufferBuilder b, Matrix4f m, Vec3 pos, float age, int identity,
                               boolean material, int detail) {
        // Entity id parity picks the spin direction and the id offsets the phase, so neighbouring
        // icicles turn differently.
        double spin = age * (identity % 2 == 0 ? 0.028 : -0.023) + identity * 0.47;
        var tip = pos.add(0, -0.15, 0);
        // The main shell points down at tip and extends 2.5 upward, with a thinner
        // counter-spinning core inside it.
        crystal(b, m, tip, Y, X, Z, 2.5, 0.27, spin, 1F, material, detail, false);
        crystal(b, m, tip.add(0, 0.08, 0), Y, X, Z, 1.9, 0.085, -spin, 0.70F, material, detail, true);
        // Up to three small crystals ring the body at radius 0.39; detail 2 keeps those at i = 0
        // and 2.
        for (int i = 0; i < 3; i += detail) {
            double a = spin + i * Math.PI * 2 / 3;
            var at = tip.add(Math.cos(a) * 0.39, 0.80 + i % 2 * 0.22, Math.sin(a) * 0.39);
            crystal(b, m, at, Y, X, Z, 0.82, 0.10, spin + i, 0.88F, material, detail, false);
        }
        if (material) return;
        // Two trail strands on opposite sides rise from 2.3 to 5.3 above the tip. They narrow and
        // fade toward the top, and turbulence drift grows with t. With detail 2, j steps 0, 2, …,
        // 12, giving seven points.
        for (int strand = 0; strand < 2; strand++) {
            Vec3 previous = null;
            for (int j = 0; j <= 12; j += detail) {
                double t = j / 12.0;
                double a = identity * 0.47 + strand * Math.PI;
                double drift = AnimationKinematics.turbulence(age, t * 3.0, identity * 0.31 + strand)
                        * 0.055 * t;
                var at = tip.add(Math.cos(a) * 0.16 * (1 - t) + drift, 2.3 + t * 3.0,
                        Math.sin(a) * 0.16 * (1 - t) + drift * 0.60);
                if (previous != null) {
                    line(b, m, previous, at, 0.11 * (1 - t), 0.08F, 0.43F, 0.86F,
                            (float) (0.15 * (1 - t)));
                    edge(b, m, previous, at, 0.012 * (1 - t), (float) (0.44 * (1 - t)));
                }
                previous = at;
            }
        }
    }

    /**
     * Three crystals fan out at -0.40, 0 and 0.40 radians from up toward side; the middle one is
     * longer. Each crystal's axis is reversed so its rear sits at the base near the palm and its
     * point reaches outward by length.
     */
    private static void branches(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up,
                                 Vec3 normal, float age, float alpha, double scale, int sign,
                                 boolean material, int detail) {
        double grow = HellfireShape.smooth(age / 5F);
        for (int i = 0; i < 3; i++) {
            double a = (i - 1) * 0.40;
            var axis = up.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
            var r = side.scale(Math.cos(a)).subtract(up.scale(Math.sin(a)));
            double length = (i == 1 ? 0.28 : 0.20) * scale * grow;
            var base = c.add(side.scale((i - 1) * 0.026 * scale));
            var tip = base.add(axis.scale(length));
            crystal(b, m, tip, axis.scale(-1), r, normal, length, 0.031 * scale * grow,
                    age * 0.02 + sign * i, alpha, material, detail, false);
        }
        if (material) return;
        // Rising motes: t wraps every 25 ticks of age, staggered by i. Each mote climbs 0.30 times
        // scale and fades through AnimationKinematics.life.
        for (int i = 0; i < 5; i += detail) {
            double t = (age * 0.04 + i * 0.19) % 1;
            var at = c.add(side.scale(Math.sin(i * 2.4) * 0.10 * scale)).add(up.scale(t * 0.30 * scale));
            glow(b, m, at, side, up, 0.014 * scale, 0.65F, 0.93F, 1F,
                    alpha * AnimationKinematics.life(t));
        }
    }

    private static void shatter(BufferBuilder b, Matrix4f m, Vec3 origin, float age,
                                boolean contact, Vec3 right, Vec3 up, boolean material, int detail) {
        // t normalises age over 22 ticks and drives shard spread and shrink.
        float alpha = IcicleBarrageShape.shatter(age);
        if (alpha <= 0) return;
        double t = Math.clamp(age / 22.0, 0, 1);
        int count = contact ? 12 : 6;
        for (int i = 0; i < count; i += detail) {
            // Steps of about 2.4 radians around the circle spread the shards without lining them
            // up.
            double a = i * 2.39996;
            var direction = new Vec3(Math.cos(a),
                    contact ? 0.55 + i % 5 * 0.32 : 0.35 + i % 4 * 0.22,
                    Math.sin(a)).normalize();
            // Contact bursts use 12 long shards, alternating 0.90 and 0.36 in length, that travel
            // up to 1.73 outward. Other bursts use 6 small shards that travel up to 0.40.
            // Horizontal travel uses only x and z of the direction; height comes from the
            // ballistic term.
            double travel = contact ? 0.18 + t * 1.55 : 0.05 + t * 0.35;
            double length = (contact ? i % 2 == 0 ? 0.90 : 0.36 : 0.12) * (1 - t * 0.45);
            var center = origin.add(direction.multiply(1, 0, 1).scale(travel));
            center = center.add(0, 0.12 + AnimationKinematics.ballistic(
                    age, contact ? 0.16 + i % 5 * 0.05 : 0.045, contact ? 0.020 : 0.008), 0);
            // The shard tilts further downward as age grows. A near-vertical axis makes the cross
            // product with Y degenerate, so X is used as side.
            var tumble = direction.add(0, -age * 0.018, 0).normalize();
            var tip = center.add(tumble.scale(length * 0.50));
            var axis = tumble.scale(-1);
            var side = axis.cross(Y).normalize();
            if (side.lengthSqr() < 1.0E-2) side = X;
            var across = axis.cross(side).normalize();
            crystal(b, m, tip, axis, side, across, length, contact ? 0.075 : 0.025,
                    age * 0.09 + i, alpha * (contact ? 1F : 0.45F), material, detail, false);
        }
        if (material) return;
        glow(b, m, origin.add(0, 0.12, 0), right, up, contact ? 0.45 : 0.12,
                0.55F, 0.88F, 1F, alpha * (contact ? 0.35F : 0.20F));
        // Contact bursts add a faint wide flare that grows from 0.90 to 1.40 as t goes from 0 to
        // 1.
        if (contact) glow(b, m, origin.add(0, 0.18, 0), right, up, 0.90 + t * 0.50,
                0.08F, 0.35F, 0.65F, alpha * 0.09F);
    }

    /**
     * Uses the same 28-tick window as age. Geometry is given in the pose stack's space, with X, Y
     * and Z as side, up and normal, and depth testing off so the branches draw over the scene.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 28.0F) return;
        float alpha = IcicleBarrageShape.gesture(age);
        var mc = Minecraft.getInstance();
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        for (boolean material : new boolean[]{true, false}) {
            if (material) texture(true);
            else begin(true);
            try {
                var b = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                var m = pose.last().pose();
                for (int sign : new int[]{-1, 1})
                    branches(b, m, hand(age, sign).add(0, 0.22, -0.15), X, Y, Z, age, alpha,
                            1.0, sign, material, detail);
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * UVs map the sprite corners in order; iceSurface passes its first point twice, which
     * collapses the quad into a triangle.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 v, Vec3 w,
                             TextureAtlasSprite sprite, float r, float g, float blue, float alpha) {
        vertex(b, m, a, sprite.getU0(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, z, sprite.getU1(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, v, sprite.getU1(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, w, sprite.getU0(), sprite.getV0(), r, g, blue, alpha);
    }

    /**
     * Textured pass: block atlas with normal alpha blending. Depth writes and culling are off, so
     * facets show from both sides without hiding each other. hand turns depth testing off
     * entirely.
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
     * Widens the segment along the cross product of its direction and its midpoint. Because
     * positions are camera-relative, the ribbon faces the viewer. The Y fallback covers segments
     * pointing straight at the camera. Skipped segments add no vertices, so the four-vertex quad
     * grouping stays aligned.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width,
                             float r, float g, float blue, float alpha) {
        var tangent = z.subtract(a);
        if (tangent.lengthSqr() < 1.0E-10 || alpha <= 0) return;
        var across = tangent.cross(a.add(z).scale(0.5)).normalize();
        if (across.lengthSqr() < 1.0E-2) across = tangent.cross(Y).normalize();
        var d = across.scale(width);
        vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.subtract(d), 0, 0.5F, r, g, blue, alpha);
    }

    /**
     * Camera-facing square centred on at, visited bottom-left, bottom-right, top-right, top-left,
     * with u 0 on the left and v 0 at the top.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
                             double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            var p = at.add(right.scale((left ? -0.5 : 0.5) * size))
                    .add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
                               float r, float g, float blue, float alpha) {
        // Alpha is clamped to [0, 1] here, so callers may pass products outside that range.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0, 1));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // build gives null when nothing was added, for example when every shape was filtered out,
        // and nothing is drawn then.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Glow pass: additive source-alpha-plus-one blending with the glow texture, so overlapping
     * ribbons brighten rather than cover each other.
     */
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Undoes the state set by texture or begin, returning depth writes, depth testing, culling and
     * the default blend to their usual settings.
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
