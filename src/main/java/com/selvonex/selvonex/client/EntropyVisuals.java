/*
 * Keeps client-side state for entropy effects and draws it. Packets arrive through receive(), are
 * kept per effect id, are aged and expired on each client tick, and are drawn every frame as line
 * geometry in the world and near players' hands. Four insertion-ordered maps share this state:
 * live zones, recent hand gestures per caster, ids that already started a gesture, and ids that
 * have ended. All four belong to one ClientLevel and are cleared when that level changes. Each
 * frame draws two passes, a solid pass textured from the block atlas and an additive glow pass,
 * and each pass fills one quad buffer through shape helpers that end in line(), face() and
 * vertex().
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.EntropyShape;
import com.selvonex.selvonex.EntropyVisualPacket;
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
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EntropyVisuals {
    /**
     * Unit axes. They serve as the default basis for flat shapes and as fallbacks when a computed
     * direction collapses to zero.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /**
     * Texture bound for the additive glow pass. The solid pass uses the block atlas instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Latest accepted packet per effect id, capped at 16 entries. Because the map keeps insertion
     * order, the first key is always the oldest zone and is the one evicted.
     */
    private static final Map<UUID, EntropyVisualPacket> ZONES = new LinkedHashMap<>();
    /**
     * Start tick and kind of a caster's hand animation. It is only shown while fewer than 32 ticks
     * old.
     */
    private record Gesture(long born, int kind) {}
    private static final Map<UUID, Gesture> HANDS = new LinkedHashMap<>();
    /**
     * Effect ids that already started a hand gesture, so a repeated announce does not restart it.
     * Entries expire after 240 ticks.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Ids of ended or expired zones, so late or duplicate packets for them are ignored. Entries
     * expire after 240 ticks.
     */
    private static final Map<UUID, Long> CLOSED = new LinkedHashMap<>();
    /**
     * Level the maps were filled for. Any mismatch with the client's current level triggers
     * reset().
     */
    private static ClientLevel level;

    private EntropyVisuals() {}

    /**
     * Clears every map and rebinds to the current level. Effects from a previous world can never
     * carry into a new one.
     */
    public static void reset() {
        ZONES.clear();
        HANDS.clear();
        SEEN.clear();
        CLOSED.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return ZONES.size();
    }

    /**
     * Counts live zones whose packet kind matches. Kind 0 is the terrain variant drawn by
     * terrain().
     */
    public static int count(int kind) {
        return (int) ZONES.values().stream().filter(p -> p.kind() == kind).count();
    }

    public static int handCount() {
        return HANDS.size();
    }

    public static int closedCount() {
        return CLOSED.size();
    }

    /**
     * Returns 0 when the owner has no gesture. This cannot be told apart from a real kind-0
     * gesture.
     */
    public static int kind(java.util.UUID owner) {
        var p = HANDS.get(owner);
        return p == null ? 0 : p.kind();
    }

    /**
     * Ticks since the owner's gesture started, including the partial tick, or -1 when there is no
     * level, no gesture, or the value falls outside [0, 32). For example, born at 100 with game
     * time 110 and partial 0.5 gives 10.5.
     */
    public static float age(java.util.UUID owner, float partial) {
        var mc = Minecraft.getInstance();
        var p = HANDS.get(owner);
        if (mc.level == null || p == null) return -1;
        float value = mc.level.getGameTime() - p.born() + partial;
        return value >= 0 && value < 32 ? value : -1;
    }

    /**
     * Counts frontier and scar positions of all live zones that are still mud right now. A
     * position that changed block since the packet was sent is not counted.
     */
    public static int tileCount() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        return (int) ZONES.values().stream()
                .flatMap(p -> Stream.concat(p.frontier().stream(), p.scars().stream()))
                .filter(p -> mc.level.getBlockState(p).is(Blocks.MUD))
                .count();
    }

    /**
     * True only when some zone lists this UUID and its entity id still resolves to a living entity
     * with that same UUID.
     */
    public static boolean hasTarget(UUID id) {
        return ZONES.values().stream().flatMap(p -> p.targets().stream())
                .anyMatch(t -> t.uuid().equals(id) && target(t) != null);
    }

    /**
     * Multiplier of the first resolvable target with this UUID, in zone insertion order, or -1
     * when there is none.
     */
    public static float multiplier(UUID id) {
        return ZONES.values().stream().flatMap(p -> p.targets().stream())
                .filter(t -> t.uuid().equals(id) && target(t) != null)
                .map(EntropyVisualPacket.Target::multiplier)
                .findFirst()
                .orElse(-1f);
    }

    /**
     * Resolves by network entity id and then confirms the UUID. A reused id belonging to a
     * different entity, or a dead one, yields null.
     */
    private static net.minecraft.world.entity.LivingEntity target(EntropyVisualPacket.Target t) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        var e = mc.level.getEntity(t.entityId());
        return e instanceof net.minecraft.world.entity.LivingEntity living
                && living.isAlive() && living.getUUID().equals(t.uuid())
                ? living : null;
    }

    /**
     * Records a tick for an id, capped at 256 entries. A new id evicts the oldest inserted key. An
     * existing id keeps its position, because re-putting a key does not reorder a LinkedHashMap.
     */
    private static void remember(Map<UUID, Long> map, UUID id, long now) {
        if (map.size() >= 256 && !map.containsKey(id)) map.remove(map.keySet().iterator().next());
        map.put(id, now);
    }

    /**
     * Accepts a zone update, end marker or announcement for the current level.
     */
    public static void receive(EntropyVisualPacket p) {
        var mc = Minecraft.getInstance();
        // A packet can arrive before the first tick() after a world change, so the binding is
        // checked here too.
        if (mc.level != level) reset();
        if (mc.level == null || !EntropyShape.valid(p, mc.level.getGameTime())) return;
        if (CLOSED.containsKey(p.id())) return;
        long now = mc.level.getGameTime();
        var old = ZONES.get(p.id());
        // Rejects stale or inconsistent updates: an older sample, a repeat of the same sample
        // unless it is the end marker, a change to the zone's fixed identity (born, kind, caster,
        // center), or an age that went backwards.
        if (old != null && (p.sampled() < old.sampled()
                || p.sampled() == old.sampled() && !p.ended()
                || p.born() != old.born() || p.kind() != old.kind()
                || !p.caster().equals(old.caster()) || !p.center().equals(old.center())
                || p.age() < old.age())) return;
        if (p.ended()) {
            ZONES.remove(p.id());
            remember(CLOSED, p.id(), now);
        } else {
            // Only a new id can push the map past 16 entries. An update to a known id replaces its
            // value in place.
            if (old == null && ZONES.size() >= 16) ZONES.remove(ZONES.keySet().iterator().next());
            ZONES.put(p.id(), p);
        }
        // Handled even for end packets. Each id starts at most one gesture while it remains in
        // SEEN.
        if (p.announce() && !SEEN.containsKey(p.id())) {
            remember(SEEN, p.id(), now);
            // Too late to animate. For example, born at 80 with now at 100 gives 20 < 32, so a
            // gesture starts. Born at 60 gives 40, so none starts, but the id is still marked
            // seen.
            if (now - p.born() < 32) {
                Gesture previous = HANDS.get(p.caster());
                // A gesture from a newer cast by the same caster is kept. Removing before putting
                // moves the caster to the newest end of insertion order, so the 16-entry cap
                // evicts someone else.
                if (previous == null || previous.born() <= p.born()) {
                    HANDS.remove(p.caster());
                    if (HANDS.size() >= 16) HANDS.remove(HANDS.keySet().iterator().next());
                    HANDS.put(p.caster(), new Gesture(p.born(), p.kind()));
                }
            }
        }
    }

    /**
     * Per-tick expiry. It resets on a level change or a missing player, and freezes while paused.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        ZONES.values().removeIf(p -> {
            // A zone closes when no packet has refreshed it for 16 ticks, or when its age,
            // extrapolated from the last sample, reaches the kind's lifetime. For example, age 40
            // sampled at 200, now 210 and lifetime 50 gives 40 + 10 = 50, so it closes.
            boolean closed = now - p.sampled() >= 16
                    || p.age() + now - p.sampled() >= EntropyShape.lifetime(p.kind());
            if (closed) remember(CLOSED, p.id(), now);
            return closed;
        });
        // Same 32-tick window that age() enforces.
        HANDS.values().removeIf(p -> now - p.born() >= 32);
        SEEN.values().removeIf(t -> now - t > 240);
        CLOSED.values().removeIf(t -> now - t > 240);
    }

    /**
     * Hand position for the entropy style. The authored pose is handed to CastingMotion.hand,
     * which decides the final value.
     */
    public static Vec3 hand(float age, int sign) {
        return CastingMotion.hand(AnimationDirector.Style.ENTROPY, age, sign, authoredHand(age, sign));
    }

    /**
     * Authored hand offset for the local player. Sign picks the side, with -1 and 1 as used by
     * callers. Lift and opening raise and spread the hands, and settle pulls them back as the
     * gesture value falls. For example, sign 1 with open 1 gives x = -.36 for kind 0 and -.44 for
     * other kinds.
     */
    private static Vec3 authoredHand(float age, int sign) {
        var mc = Minecraft.getInstance();
        int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
        float lift = HellfireShape.smooth(age / 4f);
        float open = EntropyShape.opening(age);
        float settle = 1 - EntropyShape.gesture(age);
        return new Vec3(-sign * (.30 + (kind == 0 ? .06 : .14) * open),
                -.60 + .28 * lift - .23 * settle,
                -.43 - .18 * lift + .15 * settle);
    }

    /**
     * Draws all world-space visuals once per frame, after particles.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        var camera = e.getCamera().position();
        var m = e.getPoseStack().last().pose();
        // With minimal particles, helpers that take detail step by 2 and draw about half their
        // segments.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Only the four nearest zones within 128 blocks (16384 = 128²) are drawn.
        var nearby = ZONES.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera)))
                .limit(4).toList();
        // Solid pass first, textured from the block atlas with normal blending, then the additive
        // glow pass. Each pass builds and draws its own buffer.
        for (boolean material : new boolean[]{true, false}) {
            begin(false, material);
            try {
                var b = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                int targets = 0;
                for (var p : nearby) {
                    // Extrapolates age from the last sample so zones keep animating between
                    // packets.
                    float age = (float) p.age() + (float) (now - p.sampled());
                    // The smoothed argument moves from 0 to 1 between 10 and 16 ticks after the
                    // last sample, and tick() drops the zone at 16. A zone that stops being
                    // refreshed fades out instead of vanishing.
                    float expiry = 1 - HellfireShape.smooth((float) (now - p.sampled() - 10) / 6f);
                    float alpha = EntropyShape.fade(age, p.kind()) * expiry;
                    if (p.kind() == 0) {
                        terrain(b, m, p, age, alpha, camera, material, detail);
                        continue;
                    }
                    field(b, m, p.center().subtract(camera), age, alpha, material, detail);
                    for (var ref : p.targets()) {
                        // At most 24 resolved targets per pass across all zones. Targets skipped
                        // below still count toward the cap.
                        if (targets >= 24) break;
                        var living = target(ref);
                        if (living == null) continue;
                        targets++;
                        // In first person, no marker is drawn on the camera's own entity, and none
                        // within 1 block of the camera, where it would fill the view.
                        if (mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == living) continue;
                        var at = living.getPosition(partial).subtract(camera);
                        if (at.length() < 1) continue;
                        weightTarget(b, m, at, living.getBbWidth(), living.getBbHeight(),
                                ref.multiplier(), age, alpha, material, detail);
                    }
                }
                int hands = 0;
                for (var entry : HANDS.entrySet()) {
                    // At most 8 casters' gestures are drawn per pass.
                    if (hands >= 8) break;
                    var owner = mc.level.getPlayerByUUID(entry.getKey());
                    var cue = entry.getValue();
                    float age = (float) (now - cue.born());
                    // Skips gestures whose owner is missing, not rendered with visible hands, not
                    // animated in the entropy style, invisible, outside the 32-tick window, more
                    // than 128 blocks away, the first-person camera entity, or with eyes within
                    // about 1.4 blocks of the camera.
                    if (owner == null || !RenderedHands.supports(owner, partial)
                            || !AnimationDirector.owns(AnimationDirector.Style.ENTROPY, owner.getUUID(), partial)
                            || owner.isInvisible() || age < 0 || age >= 32
                            || owner.distanceToSqr(camera) > 16384
                            || mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == owner
                            || owner.getEyePosition(partial).distanceToSqr(camera) < 2) continue;
                    hands++;
                    var forward = owner.getViewVector(partial);
                    // Sideways axis from the view direction. Looking straight up or down makes the
                    // cross product with Y nearly zero, so X is used instead.
                    var right = forward.cross(Y).normalize();
                    if (right.lengthSqr() < .01) right = X;
                    for (int sign : new int[]{-1, 1}) {
                        var at = RenderedHands.world(owner, sign, partial).subtract(camera);
                        mechanism(b, m, at, right, Y, forward, .18, age, sign,
                                EntropyShape.gesture(age), cue.kind(), material);
                    }
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Draws marks over a kind-0 zone's blocks. Scars come first, then the frontier, with one
     * running index across both lists, so every detail-th tile is drawn. Only blocks that are
     * still mud get marks.
     */
    private static void terrain(BufferBuilder b, Matrix4f m, EntropyVisualPacket p,
                                float age, float alpha, Vec3 camera, boolean material, int detail) {
        var mc = Minecraft.getInstance();
        int index = 0;
        for (boolean front : new boolean[]{false, true}) for (BlockPos pos : front ? p.frontier() : p.scars()) {
            int i = index++;
            if (i % detail != 0 || !mc.level.getBlockState(pos).is(Blocks.MUD)) continue;
            var c = Vec3.atCenterOf(pos).add(0, .53, 0).subtract(camera);
            float tint = alpha * (front ? .9f : .34f);
            // Per-tile phase from the index, so neighbouring tiles pulse out of step, between 0.5
            // and 1.0.
            double pulse = .75 + .25 * Math.sin(age * .22 + i * 1.7);
            square(b, m, c, X, Z, front ? .42 : .27, front ? .025 : .014,
                    age * .001, tint * (float) pulse, 0, material);
            // An hourglass over every third frontier tile.
            if (front && i % 3 == 0) {
                hourglass(b, m, c.add(0, .22, 0), X, Y, Z, .12,
                        age + i, tint, material);
            }
            // Rising motes exist only in the glow pass.
            if (material) continue;
            for (int j = 0; j < (front ? 3 : 1); j++) {
                // Each mote cycles t from 0 to 1 and restarts. It rises up to 0.8 blocks over
                // frontier tiles and 0.4 over scars, and its alpha follows sin(tπ), so it fades in
                // and out at the ends.
                double t = (age * .025 + i * .618 + j * .33) % 1;
                var at = c.add(Math.sin(i * 2.4 + j) * .25, t * (front ? .8 : .4),
                        Math.cos(i * 2.4 + j) * .25);
                line(b, m, at, at.add(0, .045, 0), .012, .68f, .62f, .50f,
                        tint * (float) Math.sin(t * Math.PI), false);
            }
        }
    }

    /**
     * Field box offsets from the zone center, ordered min x, min y, min z, max x, max y, max z.
     * The mins are negated settings. field() relies on this order.
     */
    public static double[] fieldBounds() {
        return new double[]{
                -PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB"),
                -PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB_2"),
                -PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB_3"),
                PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity"),
                PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity_2"),
                PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity_3")};
    }

    /**
     * Draws the field box around a non-terrain zone. c is the zone center relative to the camera.
     */
    private static void field(BufferBuilder b, Matrix4f m, Vec3 c, float age,
                              float alpha, boolean material, int detail) {
        var bounds = fieldBounds();
        for (int side = 0; side < 4; side++) {
            boolean alongX = side < 2;
            // Sides 0 and 1 run along X at min and max z. Sides 2 and 3 run along Z at min and max
            // x. All four sit 0.1 above the center.
            double fixed = alongX ? bounds[side % 2 == 0 ? 2 : 5] : bounds[side % 2 == 0 ? 0 : 3];
            double start = bounds[alongX ? 0 : 2];
            double end = bounds[alongX ? 3 : 5];
            // Each side is cut into 10 slots, and each dash covers 0.53 of a slot, leaving a gap.
            // With detail 2, every other dash is skipped.
            for (int j = 0; j < 10; j += detail) {
                double at = start + (end - start) * j / 10;
                double next = start + (end - start) * (j + .53) / 10;
                var one = alongX ? new Vec3(at, .1, fixed) : new Vec3(fixed, .1, at);
                var two = alongX ? new Vec3(next, .1, fixed) : new Vec3(fixed, .1, next);
                ribbon(b, m, c.add(one), c.add(two), .035, alpha * .65f, 1, material);
            }
        }
        // Runs for each of the four bottom corners in x and z.
        for (int ix : new int[]{0, 3}) for (int iz : new int[]{2, 5}) {
            var foot = c.add(bounds[ix], .12, bounds[iz]);
            // Vertical post 2.6 tall. A gem bobs on it at 1.2 ± 0.16, with a phase that differs
            // per corner.
            ribbon(b, m, foot, foot.add(0, 2.6, 0), .025, alpha * .7f, 3, material);
            gem(b, m, foot.add(0, 1.2 + Math.sin(age * .07 + ix + iz) * .16, 0),
                    X, Y, Z, .13, alpha, 3, material);
            for (int iy : new int[]{1, 4}) {
                var top = c.add(bounds[ix], bounds[iy], bounds[iz]);
                // At each corner, at both the min and max y offsets, three 2.1-long arms point
                // inward along x, y and z, drawing corner brackets of the box.
                for (var axis : new Vec3[]{new Vec3(ix == 0 ? 1 : -1, 0, 0),
                        new Vec3(0, iy == 1 ? 1 : -1, 0), new Vec3(0, 0, iz == 2 ? 1 : -1)}) {
                    ribbon(b, m, top, top.add(axis.scale(2.1)), .035, alpha * .55f, 1, material);
                }
            }
        }
        // The c length is the camera's distance to the center. The mechanism above the zone is
        // drawn only while young and when the camera is more than 2 blocks away.
        if (age < 32 && c.length() > 2) {
            mechanism(b, m, c.add(0, 1.35, 0), X, Y, Z, .70, age, 1,
                    EntropyShape.gesture(age) * .65f, 1, material);
        }
    }

    /**
     * Marker on an affected entity. mult below 1 gives kind 2, above 2 gives kind 4, and anything
     * from 1 to 2 inclusive gives kind 1.
     */
    private static void weightTarget(BufferBuilder b, Matrix4f m, Vec3 c, float width,
                                     float height, float mult, float age,
                                     float alpha, boolean material, int detail) {
        int kind = mult < 1 ? 2 : mult > 2 ? 4 : 1;
        // For example, width 0.6 gives max(.42, .42) = .42, scaled to .483 when mult < 1 and to
        // .378 otherwise.
        double radius = Math.max(.42, width * .7) * (mult < 1 ? 1.15 : .9);
        var waist = c.add(0, Math.min(.7, height * .5), 0);
        ring(b, m, waist, X, Z, radius, .025, age * .045,
                alpha * .7f, kind, material, detail);
        var head = c.add(0, height + .28, 0);
        // Chevrons point up (+1) when mult < 1, down (-1) when mult > 2, and are omitted
        // otherwise.
        double direction = mult < 1 ? 1 : mult > 2 ? -1 : 0;
        ribbon(b, m, head.add(0, -.05, 0), head.add(0, .5, 0),
                .014, alpha * .65f, 3, material);
        gem(b, m, head.add(0, .25 + (mult < 1 ? .08 : -.08), 0),
                X, Y, Z, .085, alpha, kind, material);
        if (direction == 0) return;
        for (int i = 0; i < 2; i++) {
            // Two stacked chevrons above the head. Each arm runs from a point offset against
            // direction up to the tip, so the pair points along direction.
            var tip = head.add(0, (.10 + i * .22) * direction + .16, 0);
            ribbon(b, m, tip.add(-.12, -direction * .10, 0), tip,
                    .025, alpha, kind, material);
            ribbon(b, m, tip, tip.add(.12, -direction * .10, 0),
                    .025, alpha, kind, material);
        }
    }

    /**
     * Draws both hands' mechanisms in the caller's pose space using hand() positions. begin(true,
     * …) disables depth testing so they show over the world.
     */
    public static void firstPerson(PoseStack pose, float age) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int kind = kind(mc.player.getUUID());
        for (boolean material : new boolean[]{true, false}) {
            begin(true, material);
            try {
                var b = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                var m = pose.last().pose();
                for (int sign : new int[]{-1, 1}) {
                    mechanism(b, m, hand(age, sign).add(0, .27, -.14), X, Y, Z,
                            .15, age, sign, EntropyShape.gesture(age), kind, material);
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Hand or field mechanism. u, v and n form the local basis and size scales every part. Kind 0
     * draws an hourglass with falling grains. Any other kind draws a spinning frame, a vertical
     * rod with arrowheads, and a tilting beam.
     */
    private static void mechanism(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u,
                                  Vec3 v, Vec3 n, double size, float age,
                                  int sign, float alpha, int kind, boolean material) {
        if (kind == 0) {
            // Multiplying age by sign spins the left and right hands in opposite directions.
            hourglass(b, m, c, u, v, n, size, age * sign, alpha, material);
            for (int i = 0; i < 8; i++) {
                // Each of the 8 grains cycles t from 0 to 1. It moves from 0.8·size above c to
                // 0.8·size below, widening outward, and fades at both ends.
                double t = (age * .05 + i * .618) % 1;
                double angle = i * 2.399 + age * .05 * sign;
                var at = c.add(u.scale(Math.cos(angle) * size * (.7 + t * .5)))
                        .add(n.scale(Math.sin(angle) * size * (.7 + t * .5)))
                        .add(v.scale((0.8 - t * 1.6) * size));
                gem(b, m, at, u, v, n, size * .07, alpha * (float) Math.sin(t * Math.PI), 0, material);
            }
            return;
        }
        // Spins the frame about v. across and facing stay perpendicular, and the gems below are
        // oriented to match.
        double turn = age * .055 * sign;
        var across = u.scale(Math.cos(turn)).add(n.scale(Math.sin(turn)));
        var facing = n.scale(Math.cos(turn)).subtract(u.scale(Math.sin(turn)));
        square(b, m, c, across, v, size, .018, 0, alpha, 1, material);
        ribbon(b, m, c.subtract(v.scale(size * 1.5)), c.add(v.scale(size * 1.5)),
                .009, alpha, 3, material);
        gem(b, m, c.add(v.scale(Math.sin(age * .15 + sign) * size * .45)),
                across, v, facing, size * .31, alpha, 3, material);
        // The beam ends move up and down in opposite directions by sin(age·.13)·.32·size, so the
        // beam tilts. The gems at its two ends take kinds 2 and 4.
        var left = c.subtract(across.scale(size * .72)).add(v.scale(Math.sin(age * .13) * size * .32));
        var right = c.add(across.scale(size * .72)).subtract(v.scale(Math.sin(age * .13) * size * .32));
        ribbon(b, m, left, right, .010, alpha, 3, material);
        gem(b, m, left, across, v, facing, size * .13, alpha, 2, material);
        gem(b, m, right, across, v, facing, size * .13, alpha, 4, material);
        for (int s : new int[]{-1, 1}) {
            // Arrowheads at both rod ends point outward. The top one uses kind 2 and the bottom
            // one kind 4.
            var tip = c.add(v.scale(s * size * 1.5));
            ribbon(b, m, tip.subtract(across.scale(size * .18)).subtract(v.scale(s * size * .18)),
                    tip, .012, alpha, s > 0 ? 2 : 4, material);
            ribbon(b, m, tip, tip.add(across.scale(size * .18)).subtract(v.scale(s * size * .18)),
                    .012, alpha, s > 0 ? 2 : 4, material);
        }
    }

    /**
     * Two rings at ±size along v, each with six spokes from c to a hexagon on its ring. The solid
     * pass fills each spoke as a triangle, since face() gets c twice. The glow pass draws spoke
     * lines plus a center gem.
     */
    private static void hourglass(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u,
                                  Vec3 v, Vec3 n, double size, float age,
                                  float alpha, boolean material) {
        double turn = age * .025;
        for (int sign : new int[]{-1, 1}) {
            var end = c.add(v.scale(sign * size));
            ring(b, m, end, u, n, size * .62, size * .075, turn, alpha,
                    0, material, 1);
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3 + turn;
                double nextAngle = (i + 1) * Math.PI / 3 + turn;
                var p = end.add(u.scale(Math.cos(angle) * size * .52))
                        .add(n.scale(Math.sin(angle) * size * .52));
                var q = end.add(u.scale(Math.cos(nextAngle) * size * .52))
                        .add(n.scale(Math.sin(nextAngle) * size * .52));
                if (material) face(b, m, c, p, q, c, .58f, .54f, .45f, alpha * .42f);
                else ribbon(b, m, c, p, size * .025, alpha * .75f, 0, false);
            }
        }
        if (!material) gem(b, m, c, u, v, n, size * .10, alpha, 0, false);
    }

    /**
     * Four corner brackets of a square of half-width radius in the u/v plane, rotated by turn.
     * Each bracket has two arms 0.48·radius long pointing back along the edges.
     */
    private static void square(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v,
                               double radius, double width, double turn,
                               float alpha, int kind, boolean material) {
        var rotU = u.scale(Math.cos(turn)).add(v.scale(Math.sin(turn)));
        var rotV = v.scale(Math.cos(turn)).subtract(u.scale(Math.sin(turn)));
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
            var corner = c.add(rotU.scale(sx * radius)).add(rotV.scale(sz * radius));
            ribbon(b, m, corner, corner.subtract(rotU.scale(sx * radius * .48)),
                    width, alpha, kind, material);
            ribbon(b, m, corner, corner.subtract(rotV.scale(sz * radius * .48)),
                    width, alpha, kind, material);
        }
    }

    /**
     * Dashed circle in 10° steps (π/18) where, out of every six steps, the last two are skipped.
     * With detail 2, each segment spans 20° and j takes only even values, so the pattern stays 40°
     * drawn and 20° gap.
     */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v,
                             double radius, double width, double turn,
                             float alpha, int kind, boolean material, int detail) {
        for (int j = 0; j < 36; j += detail) {
            if (j % 6 >= 4) continue;
            double angle = turn + j * Math.PI / 18;
            double nextAngle = turn + (j + detail) * Math.PI / 18;
            ribbon(b, m,
                    c.add(u.scale(Math.cos(angle) * radius))
                            .add(v.scale(Math.sin(angle) * radius)),
                    c.add(u.scale(Math.cos(nextAngle) * radius))
                            .add(v.scale(Math.sin(nextAngle) * radius)),
                    width, alpha, kind, material);
        }
    }

    /**
     * Double pyramid with apexes at ±size along v and four equator points at 0.65·size. The solid
     * pass fills eight triangular faces, with the lower ones darker. The glow pass draws the
     * edges.
     */
    private static void gem(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v,
                            Vec3 n, double size, float alpha, int kind, boolean material) {
        var top = c.add(v.scale(size));
        var bottom = c.subtract(v.scale(size));
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2;
            double nextAngle = (i + 1) * Math.PI / 2;
            var p = c.add(u.scale(Math.cos(angle) * size * .65))
                    .add(n.scale(Math.sin(angle) * size * .65));
            var q = c.add(u.scale(Math.cos(nextAngle) * size * .65))
                    .add(n.scale(Math.sin(nextAngle) * size * .65));
            if (material) {
                float[] color = color(kind);
                face(b, m, top, p, q, top, color[0] * .65f,
                        color[1] * .65f, color[2] * .65f, alpha);
                face(b, m, bottom, q, p, bottom, color[0] * .45f,
                        color[1] * .45f, color[2] * .45f, alpha);
            } else {
                ribbon(b, m, top, p, size * .06, alpha, kind, false);
                ribbon(b, m, p, bottom, size * .04, alpha * .8f, kind, false);
            }
        }
    }

    /**
     * Kinds 0, 2, 3 and 4 have fixed tints. Every other value, including 1, gets the default.
     */
    private static float[] color(int kind) {
        return switch (kind) {
            case 2 -> new float[]{.55f, 1, .75f};
            case 3 -> new float[]{.68f, .48f, 1};
            case 4 -> new float[]{1, .40f, .22f};
            case 0 -> new float[]{.92f, .67f, .29f};
            default -> new float[]{.20f, .86f, 1};
        };
    }

    /**
     * Solid pass: one strip 1.8× wide at half brightness. Glow pass: a faint strip 3× wide, a core
     * strip, and a thin near-white center line, layered additively.
     */
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end,
                               double width, float alpha, int kind, boolean material) {
        float[] rgb = color(kind);
        if (material) {
            line(b, m, start, end, width * 1.8,
                    rgb[0] * .5f, rgb[1] * .5f, rgb[2] * .5f, alpha, true);
            return;
        }
        line(b, m, start, end, width * 3, rgb[0], rgb[1], rgb[2], alpha * .20f, false);
        line(b, m, start, end, width, rgb[0], rgb[1], rgb[2], alpha * .85f, false);
        line(b, m, start, end, width * .12, .95f, .94f, .83f, alpha * .80f, false);
    }

    /**
     * Emits a flat quad from start to end, offset sideways by width on each side.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end,
                             double width, float r, float g, float blue, float alpha,
                             boolean material) {
        var tangent = end.subtract(start);
        if (tangent.lengthSqr() < 1.0E-10 || alpha <= 0 || width <= 0) return;
        // Points are relative to the camera, so the midpoint is the viewing direction, and
        // crossing it with the tangent makes the strip face the camera. When that product is near
        // zero, Y and then X serve as fallbacks.
        var side = tangent.cross(start.add(end).scale(.5));
        if (side.lengthSqr() < 1.0E-10) side = tangent.cross(Y);
        if (side.lengthSqr() < 1.0E-10) side = X;
        var offset = side.normalize().scale(width);
        if (material) {
            face(b, m, start.subtract(offset), start.add(offset), end.add(offset),
                    end.subtract(offset), r, g, blue, alpha);
        } else {
            // Glow quads take u from 0 to 1 across the strip's width at v 0.5, sampling one row of
            // the glow texture.
            vertex(b, m, start.subtract(offset), 0, .5f, r, g, blue, alpha);
            vertex(b, m, start.add(offset), 1, .5f, r, g, blue, alpha);
            vertex(b, m, end.add(offset), 1, .5f, r, g, blue, alpha);
            vertex(b, m, end.subtract(offset), 0, .5f, r, g, blue, alpha);
        }
    }

    /**
     * Textured quad using the corners of the quartz block's particle sprite in the block atlas.
     * Passing the same point twice makes a triangle.
     */
    private static void face(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 b1, Vec3 c,
                             Vec3 d, float r, float g, float blue, float alpha) {
        var sprite = Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState())
                .sprite();
        vertex(b, m, a, sprite.getU0(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, b1, sprite.getU1(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, c, sprite.getU1(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, d, sprite.getU0(), sprite.getV1(), r, g, blue, alpha);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u,
                               float v, float r, float g, float blue, float alpha) {
        // Callers multiply several fade factors that can leave [0, 1], so alpha is clamped here.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0f, 1f));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // build() yields null when no vertex was added, for example when nothing is nearby, and
        // then nothing is drawn.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Sets state for one pass. The solid pass uses normal alpha blending and the block atlas. The
     * glow pass blends additively with the glow texture. Depth writes stay off so overlapping
     * translucent strips do not hide one another, and culling is off because quad winding varies.
     */
    private static void begin(boolean hand, boolean material) {
        LegacyRenderSystem.enableBlend();
        if (material) {
            LegacyRenderSystem.defaultBlendFunc();
        } else {
            LegacyRenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        }
        if (hand) {
            LegacyRenderSystem.disableDepthTest();
        } else {
            LegacyRenderSystem.enableDepthTest();
        }
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0,
                material ? TextureAtlas.LOCATION_BLOCKS : GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Puts back the state that begin() changed. It runs after each pass in a finally block.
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
