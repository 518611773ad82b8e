/*
 * Stores client-side records from explosion visual packets and draws them as shapes each frame.
 * receive sorts each packet by kind into one of three insertion-ordered maps: short-lived moving
 * points (kind 1), per-player emitters keyed by caster, and timed bursts that carry a ground point
 * found by a downward ray. tick runs once per game time to expire entries, start fading emitters
 * that stop updating, ease their boost and record a short position trail. render picks the nearest
 * entries and replays them through up to four ExplosionMaterial passes, where drawBurst, drawShot
 * and drawEmitter each choose what to emit in each pass. All state is cleared when the client
 * level changes or animations are switched off.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ExplosionVisualPacket;
import com.selvonex.selvonex.ExplosionVisualTiming;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class ExplosionVisuals {
    /**
     * Vertical unit vector, used as the floor ring normal, to build a horizontal side vector, and
     * negated as the fallback downward jet direction.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 WHITE = new Vec3(1.0, 1.0, 1.0);
    /**
     * Eight RGB triples in 0..1; kind 5 bursts use entry i for lobe i in pass 3, so that lobe loop
     * of eight must not exceed this length.
     */
    private static final float[][] SPECTRUM = {
        {1.0f, 0.11f, 0.025f}, {1.0f, 0.48f, 0.025f}, {1.0f, 0.94f, 0.12f}, {0.16f, 1.0f, 0.36f},
        {0.045f, 0.88f, 1.0f}, {0.12f, 0.28f, 1.0f}, {0.62f, 0.12f, 1.0f}, {1.0f, 0.1f, 0.57f}
    };

    /**
     * Burst entry holding the packet plus the ground point worked out once in receive, so
     * rendering never repeats the ray cast.
     */
    private record Burst(ExplosionVisualPacket packet, Vec3 ground) {}

    /**
     * Live state for one caster's continuous effect, replaced in place by newer packets and
     * advanced in tick.
     */
    private static final class Emitter {
        ExplosionVisualPacket packet;
        /**
         * Game time of the last accepted packet; tick marks the emitter stopped once this is more
         * than 12 ticks old.
         */
        double seen;
        /**
         * Game time the emitter began fading, or -1 while active; tick drops it 10 ticks later,
         * matching the 10-tick fade in drawEmitter.
         */
        double stopped = -1.0;
        /**
         * Smoothed 0..1 follower of flag bit 2, starting at its target so a new emitter does not
         * ramp up.
         */
        double boost;
        /**
         * Recent caster positions, oldest first, capped at 12 in tick.
         */
        final Deque<Vec3> history = new ArrayDeque<>();

        Emitter(ExplosionVisualPacket packet, double seen) {
            this.packet = packet;
            this.seen = seen;
            this.boost = (packet.flags() & 2) != 0 ? 1.0 : 0.0;
        }
    }

    /**
     * Insertion order lets limit evict the earliest entry; bursts and shots are keyed by packet
     * id, emitters by caster.
     */
    private static final Map<UUID, Burst> BURSTS = new LinkedHashMap<>();
    private static final Map<UUID, ExplosionVisualPacket> SHOTS = new LinkedHashMap<>();
    private static final Map<UUID, Emitter> EMITTERS = new LinkedHashMap<>();
    /**
     * Level the stored state belongs to; a mismatch with the client's current level triggers
     * reset.
     */
    private static Object world;
    /**
     * Last game time processed by tick, -1 after reset so the next tick always runs.
     */
    private static long tick = -1;
    /**
     * Per-kind counts of what the last frame drew, indexed 0..10.
     */
    private static final int[] rendered = new int[11];

    private ExplosionVisuals() {}
    /**
     * Also rebinds world to the current level, so later calls on the same level keep their state.
     */
    public static void reset() { BURSTS.clear(); SHOTS.clear(); EMITTERS.clear(); world = Minecraft.getInstance().level; tick = -1; Arrays.fill(rendered, 0); }
    public static int count() { return BURSTS.size() + SHOTS.size() + EMITTERS.size(); }
    public static int shots() { return SHOTS.size(); }
    public static int emitters() { return EMITTERS.size(); }
    /**
     * Out-of-range kinds read as 0 rather than throwing.
     */
    public static int rendered(int kind) { return kind >= 0 && kind < rendered.length ? rendered[kind] : 0; }

    public static void receive(ExplosionVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // State from another level is discarded before anything is stored.
        if (world != mc.level) reset();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Packets failing their own validity check for this time and dimension, or arriving while
        // animations are disabled, are dropped.
        if (!p.valid(now, mc.level.dimension().identifier().toString()) || !PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Kind 10 only cancels the shot with the same id.
        if (p.kind() == 10) { SHOTS.remove(p.id()); return; }
        if (p.kind() == 9) {
            Emitter old = EMITTERS.get(p.caster());
            // Emitters are matched by caster, so a packet sampled earlier than the current one is
            // stale and ignored.
            if (old != null && p.sampled() < old.packet.sampled()) return;
            if (old == null) {
                // A flags value of 0 cannot create an emitter, only stop an existing one.
                if (p.flags() == 0) return;
                limit(EMITTERS, 32);
                old = new Emitter(p, now);
                EMITTERS.put(p.caster(), old);
            }
            old.packet = p;
            old.seen = now;
            // The first zero-flag packet sets the fade start and later ones keep it; any nonzero
            // flags revive the emitter and cancel fading.
            if (p.flags() == 0) { if (old.stopped < 0) old.stopped = now; } else old.stopped = -1.0;
            return;
        }
        if (p.kind() == 1) {
            ExplosionVisualPacket old = SHOTS.get(p.id());
            // Equal sample times replace the stored shot; only strictly older ones are dropped.
            if (old != null && old.sampled() > p.sampled()) return;
            // Eviction only runs for new ids, since replacing an existing key does not grow the
            // map.
            if (old == null) limit(SHOTS, 128);
            SHOTS.put(p.id(), p);
            return;
        }
        // Duplicate ids and packets already past their kind's lifetime are ignored.
        if (BURSTS.containsKey(p.id()) || now - p.sampled() >= ExplosionVisualTiming.lifetime(p.kind())) return;
        limit(BURSTS, 192);
        // Fallback ground 0.6 below the origin, kept when there is no player, the chunk is not
        // loaded or the ray misses.
        Vec3 ground = p.origin().add(0, -0.6, 0);
        if (mc.player != null && mc.level.hasChunkAt(BlockPos.containing(p.origin()))) {
            // Casts from 1 block above to 14 below the origin against block colliders, ignoring
            // fluids; a hit is raised 0.045 so floor rings sit just above the surface.
            BlockHitResult hit = mc.level.clip(new ClipContext(p.origin().add(0, 1, 0), p.origin().add(0, -14, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() != HitResult.Type.MISS) ground = hit.getLocation().add(0, 0.045, 0);
        }
        BURSTS.put(p.id(), new Burst(p, ground));
    }

    /**
     * Removes the first key in iteration order when the map is at max, so adding one more keeps
     * size at max; with a LinkedHashMap that is the oldest insertion, e.g. a 129th shot id evicts
     * the first.
     */
    private static <K, V> void limit(Map<K, V> map, int max) { if (map.size() >= max) map.remove(map.keySet().iterator().next()); }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a level or losing the player wipes state, which also rebinds world.
        if (world != mc.level || mc.player == null) { reset(); return; }
        if (mc.isPaused()) return;
        if (!PowerSettings.b("global.gameplay.animations_enabled")) { reset(); return; }
        long now = mc.level.getGameTime();
        // Each game time is processed once, even if the event fires again before time advances.
        if (tick == now) return;
        tick = now;
        // Expiry windows: bursts at their kind's lifetime, shots after 8 ticks without an update,
        // emitters 10 ticks after stopping.
        BURSTS.values().removeIf(b -> now - b.packet.sampled() >= ExplosionVisualTiming.lifetime(b.packet.kind()));
        SHOTS.values().removeIf(p -> now - p.sampled() > 8);
        EMITTERS.values().removeIf(e -> e.stopped >= 0 && now - e.stopped > 10);
        for (Emitter e : EMITTERS.values()) {
            // An emitter with no packet for over 12 ticks starts fading as if told to stop.
            if (now - e.seen > 12 && e.stopped < 0) e.stopped = now;
            double target = (e.packet.flags() & 2) != 0 ? 1.0 : 0.0;
            // Moves a quarter of the remaining gap each tick: from 0 toward 1 it reads 0.25,
            // 0.4375, 0.578.
            e.boost += (target - e.boost) * 0.25;
            Player caster = mc.level.getPlayerByUUID(e.packet.caster());
            // Without a loaded caster the packet origin stands in for the trail position.
            Vec3 at = caster == null ? e.packet.origin() : caster.position();
            // Records only moves over about 0.07 blocks (squared distance 0.005), so standing
            // still does not fill the trail with copies.
            if (e.history.isEmpty() || e.history.getLast().distanceToSqr(at) > 0.005) {
                e.history.addLast(at);
                while (e.history.size() > 12) e.history.removeFirst();
            }
        }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Counts are reset only at this stage, so they describe one frame's drawing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Arrays.fill(rendered, 0);
        // Called before the early return, so the material is notified on every after-particles
        // stage even when nothing is drawn.
        ExplosionMaterial.frame();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || world != mc.level || !PowerSettings.b("global.gameplay.animations_enabled") || count() == 0) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time makes ages and animations move smoothly between ticks.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        // Keeps the 24 nearest bursts within 160 blocks (25600 is 160 squared); shots and emitters
        // below use 112 blocks and caps of 40 and 8.
        List<Burst> bursts = BURSTS.values().stream()
            .filter(b -> b.packet.origin().distanceToSqr(camera) < 25600)
            .sorted(Comparator.comparingDouble(b -> b.packet.origin().distanceToSqr(camera))).limit(24).toList();
        List<ExplosionVisualPacket> shots = SHOTS.values().stream()
            .filter(p -> p.origin().distanceToSqr(camera) < 12544)
            .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(40).toList();
        List<Emitter> emitters = EMITTERS.values().stream()
            .filter(e -> e.packet.origin().distanceToSqr(camera) < 12544)
            .sorted(Comparator.comparingDouble(e -> e.packet.origin().distanceToSqr(camera))).limit(8).toList();
        // Minimal particles double the detail divisor, which halves spark counts.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        var pose = event.getPoseStack().last().pose();
        // Fixed pass order; a pass whose begin returns false is skipped, and end runs in finally
        // for each pass that began.
        for (int mode : new int[]{1, 0, 3, 2}) {
            if (!ExplosionMaterial.begin((float)now, mode)) continue;
            try {
                for (Burst b : bursts) {
                    // Kinds 5 and 8 are drawn first in each pass, before emitters and shots; other
                    // bursts come last.
                    if (b.packet.kind() != 5 && b.packet.kind() != 8) continue;
                    drawBurst(pose, b, camera, now, mode, detail);
                    // Counting only in pass 0 makes each drawn item count once per frame.
                    if (mode == 0) rendered[b.packet.kind()]++;
                }
                for (Emitter e : emitters) drawEmitter(pose, e, camera, now, partial, mode, detail);
                // Shots only have geometry in pass 0.
                if (mode == 0) for (ExplosionVisualPacket p : shots) { drawShot(pose, p, camera, now, detail); rendered[1]++; }
                for (Burst b : bursts) {
                    if (b.packet.kind() == 5 || b.packet.kind() == 8) continue;
                    // Kinds 2 and 3 always use detail 2, regardless of the particle setting.
                    int burstDetail = b.packet.kind() == 3 || b.packet.kind() == 2 ? 2 : detail;
                    drawBurst(pose, b, camera, now, mode, burstDetail);
                    if (mode == 0) rendered[b.packet.kind()]++;
                }
            } finally { ExplosionMaterial.end(); }
        }
    }

    /**
     * White-tinted wrapper around ExplosionMaterial.body taking the three radii separately.
     */
    private static void body(Matrix4f pose, Vec3 c, double rx, double ry, double rz, float alpha, int detail, double seed) {
        ExplosionMaterial.body(pose, c, new Vec3(rx, ry, rz), alpha, 1, 1, 1, detail, seed);
    }

    private static void colored(Matrix4f pose, Vec3 c, double rx, double ry, double rz, float alpha, float[] color, int detail, double seed) {
        ExplosionMaterial.body(pose, c, new Vec3(rx, ry, rz), alpha, color[0], color[1], color[2], detail, seed);
    }

    private static void plume(Matrix4f pose, Vec3 root, Vec3 direction, double length, double radius,
                              float alpha, int detail, double seed) {
        ExplosionMaterial.plume(pose, root, direction, length, radius, alpha, 1, 1, 1, detail, seed);
    }
    /**
     * Rings always use a fixed warm pale tint.
     */
    private static void ring(Matrix4f pose, Vec3 c, Vec3 normal, double radius, double thickness, float alpha, int detail) {
        ExplosionMaterial.ring(pose, c, normal, radius, thickness, alpha, .95f, .91f, .82f, detail);
    }

    /**
     * Spreads total unit vectors over a sphere: heights step evenly from near +1 to near -1 and
     * each index turns by a fixed angle; for total 3 the heights are 2/3, 0 and -2/3, and r keeps
     * each vector unit length.
     */
    private static Vec3 direction(int i, int total) {
        double y = 1 - 2 * (i + .5) / total;
        double a = i * 2.399963229728653;
        double r = Math.sqrt(1 - y * y);
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    private static void drawBurst(Matrix4f pose, Burst burst, Vec3 camera, double now, int mode, int detail) {
        ExplosionVisualPacket p = burst.packet;
        int kind = p.kind();
        double age = now - p.sampled();
        double life = ExplosionVisualTiming.lifetime(kind);
        // Age uses fractional frame time and can be briefly negative if the sample time is ahead;
        // such bursts are skipped.
        if (age < 0 || age >= life) return;
        Vec3 c = p.origin().subtract(camera);
        Vec3 floor = burst.ground.subtract(camera);
        Vec3 axis = ExplosionMaterial.safe(p.motion());
        double grow = ExplosionVisualTiming.growth(age, kind);
        // Scale is floored at 0.55 and kind 0 shrunk by 0.68; growth maps 0..1 to 18%..100% of
        // size, e.g. scale 2, kind 1 gives 0.36 at grow 0 and 2 at grow 1.
        double radius = Math.max(.55, p.scale()) * (kind == 0 ? .68 : 1) * (.18 + .82 * grow);
        float flame = ExplosionVisualTiming.fire(age, kind);
        float smoke = ExplosionVisualTiming.smoke(age, kind);
        // Kind 5 smoke keeps 18% plus 82% of an eased ramp starting at age 12 over 20 ticks.
        if (kind == 5) smoke *= .18f + .82f * (float)ExplosionVisualTiming.ease((age - 12) / 20);
        boolean grand = kind == 5 || kind == 8;
        // Kinds 4, 6 and 7 get only a core and rearward plume in pass 0 and a ring around the
        // motion axis in pass 1.
        if (kind == 4 || kind == 6 || kind == 7) {
            if (mode == 0) {
                body(pose, c, .22 + age * .035, .25 + age * .02, .22 + age * .035, flame * .65f, detail, p.id().getLeastSignificantBits() % 61);
                plume(pose, c, axis.scale(-1), .6 + age * .12, .13, flame, detail, 0);
            }
            if (mode == 1) ring(pose, c, axis, .2 + age * .065, .025, flame * .45f, detail);
            return;
        }
        // Pass 2 draws rising smoke groups: 9 for kind 8, 6 for kind 5, 3 otherwise, lifted
        // further and enlarged up to 60% as age approaches life.
        if (mode == 2) {
            int groups = kind == 8 ? 9 : grand ? 6 : 3;
            for (int i = 0; i < groups; i++) {
                double a = i * 2.399963 + Math.sin(i * 7.1) * .25;
                double r = radius * (kind == 8 ? .45 + .35 * Math.sin(i * 4.7) : .55);
                double rise = age / life * radius * (kind == 8 ? 1.7 : 1.3);
                Vec3 at = c.add(Math.cos(a) * r, radius * (kind == 8 ? 1.8 : kind == 5 ? .85 : .45) + rise + Math.sin(a * 2) * radius * .18, Math.sin(a) * r);
                double size = radius * (kind == 8 ? .62 + .13 * Math.sin(i * 2.7) : grand ? .6 : .5) * (1 + age / life * .6);
                body(pose, at, size, size * .8, size, smoke * (grand ? .7f : .46f), detail, i * 1.7);
            }
            return;
        }
        // Pass 1 draws a floor ring expanding with growth and age, faded out over 15, 10 or 6
        // ticks; kinds 5 and 8 add a tilted second ring and kinds 0 and 5 a ring around the motion
        // axis at the centre.
        if (mode == 1) {
            double pressure = grow * (kind == 8 ? 2.15 : grand ? 1.8 : 1.45) * p.scale() + age * (grand ? .12 : .035);
            float alpha = (float)(1 - ExplosionVisualTiming.ease(age / (kind == 8 ? 15 : grand ? 10 : 6)));
            // Radii are floored at 0.1 so an early ring never collapses to nothing.
            ring(pose, floor, UP, Math.max(.1, pressure), grand ? .1 : .045, alpha * .65f, detail);
            if (grand) ring(pose, floor.add(0, .35, 0), new Vec3(.25, 1, .15), Math.max(.1, pressure * .7), .08, alpha * .45f, detail);
            if (kind == 0 || kind == 5) ring(pose, c, axis, Math.max(.1, pressure * .6), .055, alpha * .5f, detail);
            return;
        }
        // Kind 5 has a core and sparks in pass 0 and eight coloured lobes with matching plumes in
        // pass 3; the code after this block never handles it.
        if (kind == 5) {
            if (mode == 0) {
                body(pose, c, radius * .52, radius * .55, radius * .52, flame * .9f, detail, 0);
                sparks(pose, c, radius, age, life, flame, detail, grand ? 24 : 12);
            }
            if (mode == 3) {
                // Lobes sit every 45 degrees with slight jitter, each tilted upward by 0.2 to 0.68
                // and tinted by its SPECTRUM entry.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + .19 * Math.sin(i * 4.7);
                    Vec3 dir = new Vec3(Math.cos(a), .2 + .48 * (.5 + .5 * Math.sin(i * 2.3)), Math.sin(a));
                    Vec3 at = c.add(dir.scale(radius * .78));
                    double size = radius * (.36 + .12 * (.5 + .5 * Math.sin(i * 3.1)));
                    colored(pose, at, size, size * 1.3, size, flame * .76f, SPECTRUM[i], detail, i * 1.4);
                    ExplosionMaterial.plume(pose, c, dir, radius * 1.9, size * .48, flame * .6f, SPECTRUM[i][0], SPECTRUM[i][1], SPECTRUM[i][2], detail, i);
                }
            }
            return;
        }
        // The remaining geometry exists only in pass 0.
        if (mode != 0) return;
        // Kind 8: a tall central body, nine bodies clustered above it, four around its base and 36
        // sparks.
        if (kind == 8) {
            body(pose, c.add(0, radius * .75, 0), radius * .62, radius * 1.2, radius * .62, flame * .8f, detail, 0);
            for (int i = 0; i < 9; i++) {
                double a = i * 2.399963;
                double r = (.3 + .33 * (.5 + .5 * Math.sin(i * 7.3))) * radius;
                double size = radius * (.46 + .18 * (.5 + .5 * Math.sin(i * 3.7)));
                Vec3 at = c.add(Math.cos(a) * r, radius * (1.3 + .55 * (.5 + .5 * Math.sin(i * 4.1))) + age * .025, Math.sin(a) * r);
                body(pose, at, size, size * (.9 + .3 * Math.sin(i)), size, flame * .8f, detail, i * 1.4);
            }
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2;
                body(pose, c.add(Math.cos(a) * radius * .7, radius * .4, Math.sin(a) * radius * .7), radius * .5, radius * .65, radius * .5, flame * .7f, detail, i);
            }
            sparks(pose, c, radius, age, life, flame, detail, 36);
            return;
        }
        // Other kinds: a core plus 3 lobes for kind 2 or 5 otherwise, with kind 0 lobes pushed
        // along the motion axis.
        body(pose, c, radius * .55, radius * .58, radius * .55, flame * .8f, detail, 1);
        int lobes = kind == 2 ? 3 : 5;
        for (int i = 0; i < lobes; i++) {
            Vec3 d = direction(i, lobes);
            if (kind == 0) d = d.add(axis.scale(.65));
            Vec3 at = c.add(d.scale(radius * .58)).add(0, age * .012, 0);
            body(pose, at, radius * .5, radius * (.55 + .1 * Math.sin(i)), radius * .5, flame * .66f, detail, i * 1.3);
        }
        sparks(pose, c, radius, age, life, flame, detail, kind == 2 ? 6 : 12);
    }

    private static void sparks(Matrix4f pose, Vec3 c, double radius, double age, double life, float alpha, int detail, int count) {
        // Integer division by detail, e.g. 12 sparks at detail 2 become 6; a count below detail
        // yields none.
        count /= detail;
        for (int i = 0; i < count; i++) {
            Vec3 d = direction(i, count);
            double speed = .6 + i % 5 * .13;
            // Sparks move out from 0.2 to 2.0 times radius over the life, scaled by speed 0.6 to
            // 1.12, and sag by age squared times 0.0008, e.g. 0.32 blocks at age 20.
            Vec3 at = c.add(d.scale(radius * (.2 + age / life * 1.8) * speed)).add(0, -age * age * .0008, 0);
            // Each streak points back toward the centre and shortens from 0.42 to 0.14 of radius
            // as the burst ages, in a fixed orange tint.
            ExplosionMaterial.plume(pose, at, d.scale(-1), radius * (.14 + .28 * (1 - age / life)), Math.max(.008, radius * .012), alpha * .8f, 1, .65f, .2f, 2, i);
        }
    }

    private static void drawShot(Matrix4f pose, ExplosionVisualPacket p, Vec3 camera, double now, int detail) {
        // Extrapolates at most one tick of motion past the last sample.
        double age = Math.max(0, Math.min(1, now - p.sampled()));
        Vec3 at = p.origin().add(p.motion().scale(age));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Stops the drawn position at the first block between the sampled origin and the
            // extrapolated point.
            BlockHitResult hit = mc.level.clip(new ClipContext(p.origin(), at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() != HitResult.Type.MISS) at = hit.getLocation();
        }
        Vec3 c = at.subtract(camera);
        Vec3 axis = ExplosionMaterial.safe(p.motion());
        body(pose, c, .17, .17, .17, .95f, 2, p.id().getLeastSignificantBits() % 91);
        plume(pose, c, axis.scale(-1), .9, .15, .8f, detail, 0);
    }

    private static void drawEmitter(Matrix4f pose, Emitter e, Vec3 camera, double now, float partial, int mode, int detail) {
        Minecraft mc = Minecraft.getInstance();
        // Emitters draw at the interpolated caster position, so an unloaded caster draws nothing.
        Player caster = mc.level.getPlayerByUUID(e.packet.caster());
        if (caster == null) return;
        // Full strength while active; after stopping it eases to zero over 10 ticks, the span
        // after which tick removes it.
        double fade = e.stopped < 0 ? 1 : 1 - ExplosionVisualTiming.ease((now - e.stopped) / 10);
        if (fade <= 0) return;
        int flags = e.packet.flags();
        Vec3 at = caster.getPosition(partial).subtract(camera);
        Vec3 look = ExplosionMaterial.safe(caster.getViewVector(partial));
        // Horizontal vector across the look direction, falling back to +X when looking nearly
        // straight up or down, where the cross product vanishes.
        Vec3 side = look.cross(UP);
        if (side.lengthSqr() < .001) side = new Vec3(1, 0, 0); else side = side.normalize();
        // Flag bit 1: twin jets at the feet, counted under kind 7 when boost is over half and kind
        // 6 otherwise.
        if ((flags & 1) != 0) {
            if (mode == 0) rendered[e.boost > .5 ? 7 : 6]++;
            double fast = e.boost;
            double speed = Math.min(3, caster.getDeltaMovement().length());
            // Jet length grows with speed (capped at 3) and boost, e.g. 1.7 at rest without boost
            // and (1.7+2.55)*2.25 = 9.5625 at full speed and boost.
            double length = (1.7 + speed * .85) * (1 + fast * 1.25);
            // With tiny movement (squared speed under 0.015) jets point straight down, otherwise
            // opposite the motion and tilted down.
            Vec3 rear = caster.getDeltaMovement().lengthSqr() < .015 ? UP.scale(-1) : ExplosionMaterial.safe(caster.getDeltaMovement().scale(-1).add(0, -.45, 0));
            for (int sign : new int[]{-1, 1}) {
                Vec3 foot = at.add(side.scale(sign * .18)).add(0, .04, 0);
                double pulse = .9 + .1 * Math.sin(now * 1.35 + sign * 1.5);
                double width = (.26 + .23 * fast) * pulse;
                if (mode == 0) {
                    plume(pose, foot, rear, length, width, (float)(fade * .86), detail, sign);
                    body(pose, foot.add(rear.scale(.12)), width * .7, width * .7, width * .7, (float)fade, 2, sign);
                }
                // Pass 3 adds a tinted outer layer only once boost exceeds 0.05, so it fades with
                // the eased boost.
                if (mode == 3 && fast > .05) ExplosionMaterial.plume(pose, foot.add(side.scale(sign*.05)), rear, length * 1.04, width * 1.08, (float)(fade * fast * .24), .22f, .78f, 1, detail, sign);
            }
            // Trail draws every second stored position, skipping at least the newest two, with
            // opacity and width rising toward newer samples; 12 samples give indices 0, 2, 4, 6,
            // 8.
            if (mode == 0 && e.history.size() > 3) {
                var trail = List.copyOf(e.history);
                for (int i = 0; i < trail.size() - 2; i += 2) {
                    Vec3 c = trail.get(i).subtract(camera).add(0, -.1, 0);
                    double t = (double)i / trail.size();
                    body(pose, c, .08 + .12 * t, .09, .08 + .12 * t, (float)(fade * t * .25), 2, i);
                }
            }
        }
        // Flag bit 4: a pulsing glow and short plume ahead of the caster's eye line, plus a ring
        // whose radius cycles 0.15 to 0.29 every 2 ticks in pass 1.
        if ((flags & 4) != 0) {
            Vec3 muzzle = at.add(0, caster.getEyeHeight() - .27, 0).add(look.scale(.95)).add(side.scale(.25));
            if (mode == 0) {
                double pulse = .16 + .09 * (.5 + .5 * Math.sin(now * Math.PI));
                body(pose, muzzle, pulse, pulse, pulse, (float)(fade * .8), detail, e.packet.caster().getLeastSignificantBits() % 61);
                plume(pose, muzzle, look, .5, .14, (float)(fade * .7), detail, 0);
            }
            if (mode == 1) ring(pose, muzzle.add(look.scale(.2)), look, .15 + .07 * (now % 2), .017, (float)(fade * .45), detail);
        }
        // Flag bit 16: two long plumes from points beside the caster, pointing against the packet
        // motion, with a tinted overlay in pass 3.
        if ((flags & 16) != 0) {
            Vec3 rear = ExplosionMaterial.safe(e.packet.motion()).scale(-1);
            for (int sign : new int[]{-1, 1}) {
                Vec3 hand = at.add(0, 1.1, 0).add(side.scale(sign * .4)).add(look.scale(.35));
                if (mode == 0) plume(pose, hand, rear, 5.5, .45, (float)(fade * .83), detail, sign);
                if (mode == 3) ExplosionMaterial.plume(pose, hand.add(side.scale(sign*.06)), rear, 6, .25, (float)(fade * .2), sign < 0 ? .7f : .1f, .25f, 1, detail, sign);
            }
        }
        // Flag bit 8: a three-armed spiral of seven bodies each, linked by plumes, plus ten
        // orbiting pulsing bodies in pass 0 and six slow faint clouds in pass 2, all spread by the
        // packet scale.
        if ((flags & 8) != 0) {
            double radius = e.packet.scale();
            if (mode == 0) rendered[3]++;
            if (mode == 0) {
            for (int arm = 0; arm < 3; arm++) for (int i = 0; i < 7; i++) {
                double angle = now * .17 + arm * Math.PI * 2 / 3 - i * .31;
                // Arm bodies step outward from 0.2 to 0.83 of radius and lag back 0.31 radians per
                // step.
                double r = radius * (.2 + i * .105);
                Vec3 c = at.add(Math.cos(angle) * r, .65 + .28 * Math.sin(angle * 2), Math.sin(angle) * r);
                double size = .23 + i * .085;
                body(pose, c, size, size * 1.5, size, (float)(fade * .78), 2, arm + i);
                if (i > 0) {
                    // Recomputes the previous body's position so each plume spans exactly from it
                    // to the current body.
                    double before = angle + .31;
                    double rr = radius * (.2 + (i - 1) * .105);
                    var previous = at.add(Math.cos(before) * rr, .65 + .28 * Math.sin(before * 2), Math.sin(before) * rr);
                    var span = c.subtract(previous);
                    plume(pose, previous, span, span.length(), size * .6, (float)(fade * .65), 2, arm + i);
                }
            }
            for (int i = 0; i < 10; i++) {
                double a = now * .055 + i * 2.399963;
                double pulse = .5 + .5 * Math.sin(now * .27 + i * 4.1);
                double r = radius * (.65 + .22 * Math.sin(i * 3.7));
                Vec3 c = at.add(Math.cos(a) * r, .65 + pulse * .9, Math.sin(a) * r);
                body(pose, c, .6 + pulse * .6, .8 + pulse * .9, .6 + pulse * .6, (float)(fade * .8), 2, i);
            }
            }
            if (mode == 2) for (int i = 0; i < 6; i++) {
                double angle = now * .018 + i * Math.PI / 3;
                Vec3 c = at.add(Math.cos(angle) * radius * .95, 2.4 + .4 * Math.sin(angle * 3), Math.sin(angle) * radius * .95);
                body(pose, c, 1.3, 1.8, 1.3, (float)(fade * .28), 2, i);
            }
        }
    }

}
