/*
 * Keeps client-side state for strata builds and draws it. Snapshots passed to receive are checked
 * against the live copy and stored in insertion-ordered maps keyed by build id, and an announce
 * flag starts a 32-tick hand gesture keyed by caster. tick ages all of this out, closes expired
 * ids so they cannot return, and queues dust where crown columns have grown. render draws the four
 * nearest builds, the queued dust and other players' palms in two passes: a block-atlas pass with
 * normal blending, then an additive glow pass. firstPerson draws the local palms the same way but
 * without depth testing, and all state is cleared when the client level changes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.StrataShape;
import com.selvonex.selvonex.StrataVisualPacket;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.ArrayDeque;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Subscribed for client-side events only; every field is static, so one shared set of maps serves
 * the whole client.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class StrataVisuals {
    /**
     * Unit axes used as basis vectors for crowns, gems and boxes, and as fallback side vectors
     * when a cross product degenerates.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Texture bound for the additive glow pass; the material pass binds the block atlas instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Active builds keyed by packet id; insertion order lets the eldest be evicted once 16 are
     * held.
     */
    private static final Map<UUID, StrataVisualPacket> LIVE = new LinkedHashMap<>();
    /**
     * Ended snapshots kept for 12 ticks after their last sample so they can fade out, also capped
     * at 16.
     */
    private static final Map<UUID, StrataVisualPacket> ENDS = new LinkedHashMap<>();
    /**
     * Game tick the gesture started and the build kind, which selects crown or compass palms.
     */
    private record Gesture(long born, int kind) {}
    /**
     * One gesture per caster UUID, capped at 16 casters.
     */
    private static final Map<UUID, Gesture> HANDS = new LinkedHashMap<>();
    /**
     * SEEN holds ids whose announce was already handled; CLOSED holds ids that ended or expired.
     * Both store the tick they were recorded, are pruned after 180 ticks and are capped at 256 by
     * remember.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>(), CLOSED = new LinkedHashMap<>();
    private record Step(int height, long tick) {}
    /**
     * seed is the block position's hashCode and only nudges the fragment angles.
     */
    private record Emission(Vec3 origin, BlockState material, long tick, int seed) {}
    /**
     * Capped at 96 entries and pruned 10 ticks after queueing.
     */
    private static final ArrayDeque<Emission> EMISSIONS = new ArrayDeque<>();
    /** Last height that emitted dust, per column of each build. */
    private static final Map<UUID, Map<BlockPos, Step>> STEPS = new LinkedHashMap<>();
    /**
     * Level the stored state belongs to; any mismatch with the current client level triggers
     * reset.
     */
    private static ClientLevel level;
    private StrataVisuals() {}
    /**
     * Also rebinds level, so the next receive or tick compares against the current level.
     */
    public static void reset() { LIVE.clear(); ENDS.clear(); HANDS.clear(); SEEN.clear(); CLOSED.clear(); STEPS.clear(); EMISSIONS.clear(); level = Minecraft.getInstance().level; }
    public static int count() { return LIVE.size(); }
    public static int count(int kind) { return (int) LIVE.values().stream().filter(p -> p.kind() == kind).count(); }
    public static int endings() { return ENDS.size(); }
    public static int handCount() { return HANDS.size(); }
    public static int closedCount() { return CLOSED.size(); }
    /**
     * Kind 0 builds count columns with a non-zero mask; other kinds count set bits of the 64-bit
     * headMask, e.g. a mask with bits 0, 4 and 8 set counts 3.
     */
    public static int visibleHeads() { return LIVE.values().stream().mapToInt(p -> p.kind() == 0 ? (int) p.columns().stream().filter(c -> c.mask() != 0).count() : Long.bitCount(p.headMask())).sum(); }
    /**
     * Largest radius among live kind 1 builds, or 0 when there are none.
     */
    public static int radius() { return LIVE.values().stream().filter(p -> p.kind() == 1).mapToInt(StrataVisualPacket::radius).max().orElse(0); }
    public static int wallHeight() { return LIVE.values().stream().filter(p -> p.kind() == 1).mapToInt(StrataVisualPacket::wallHeight).max().orElse(0); }
    /**
     * Each head sits one block above the column's height over the bottom centre of its base; null
     * when no kind 0 column has a non-zero mask.
     */
    public static Vec3 nearestHead(Vec3 from) { return LIVE.values().stream().filter(p -> p.kind() == 0).flatMap(p -> p.columns().stream()).filter(c -> c.mask() != 0).map(c -> Vec3.atBottomCenterOf(c.base()).add(0, c.height() + 1, 0)).min(Comparator.comparingDouble(c -> c.distanceToSqr(from))).orElse(null); }
    /**
     * A caster without a gesture also yields 0, the same value as a kind 0 gesture.
     */
    public static int kind(UUID owner) { Gesture g = HANDS.get(owner); return g == null ? 0 : g.kind(); }
    /**
     * Ticks since the caster's gesture began plus the partial tick, e.g. born at 100, game time
     * 110 and partial .5 give 10.5. Returns -1 with no level or gesture, or outside the 32-tick
     * window.
     */
    public static float age(UUID owner, float partial) {
        var mc = Minecraft.getInstance(); var g = HANDS.get(owner);
        if (mc.level == null || g == null) return -1;
        float a = mc.level.getGameTime() - g.born() + partial;
        return a >= 0 && a < 32 ? a : -1;
    }

    /**
     * Evicts the eldest entry only when a new id would push the map past 256. Re-putting an
     * existing id keeps its place in iteration order.
     */
    private static void remember(Map<UUID, Long> map, UUID id, long now) {
        // Capped here as well as pruned by age on tick.
        if (map.size() >= 256 && !map.containsKey(id)) map.remove(map.keySet().iterator().next());
        map.put(id, now);
    }

    /**
     * Snapshots pass through level, validity, closed-id and monotonic checks. They then land in
     * LIVE, or in ENDS when ended, and an announce may start the caster's hand gesture.
     */
    public static void receive(StrataVisualPacket p) {
        var mc = Minecraft.getInstance();
        // A snapshot for a new level first discards all state from the old one.
        if (mc.level != level) reset();
        if (mc.level == null || !StrataShape.valid(p, mc.level.getGameTime())) return;
        // Ids that ended or expired are never reopened.
        if (CLOSED.containsKey(p.id())) return;
        // The checks below run only when the id is already live; a first snapshot is taken as is.
        var old = LIVE.get(p.id());
        long now = mc.level.getGameTime();
        if (old != null) {
            // Equal or older snapshots, or ones that disagree with the live build, cannot overwrite it.
            if (p.sampled() < old.sampled() || p.sampled() == old.sampled() && !p.ended() || p.born() != old.born() || p.kind() != old.kind() || !p.caster().equals(old.caster()) || !p.origin().equals(old.origin()) || p.material() != old.material()) return;
            // Arena builds only grow: radius and wall height never shrink, and a finished floor
            // cannot become unfinished.
            if (p.kind() == 1 && (p.radius() < old.radius() || p.wallHeight() < old.wallHeight() || old.floorFinished() && !p.floorFinished())) return;
            // A column matched by base position may not lose height or change target.
            for (var pc : p.columns()) for (var op : old.columns()) if (pc.base().equals(op.base()) && (pc.height() < op.height() || pc.target() != op.target())) return;
        }
        // An ended build leaves LIVE, enters ENDS with the eldest evicted at 16, and is recorded
        // in CLOSED so later snapshots with this id are ignored.
        if (p.ended()) { LIVE.remove(p.id()); if (ENDS.size() >= 16) ENDS.remove(ENDS.keySet().iterator().next()); ENDS.put(p.id(), p); remember(CLOSED, p.id(), now); }
        else {
            // Eviction happens only for a new id; an update replaces the value in place.
            if (old == null && LIVE.size() >= 16) LIVE.remove(LIVE.keySet().iterator().next());
            LIVE.put(p.id(), p);
        }
        // Each id's announce is handled once, and SEEN is recorded before the age checks below, so
        // a late announce is also never retried.
        if (p.announce() && !SEEN.containsKey(p.id())) {
            remember(SEEN, p.id(), now);
            // Announces arriving after the gesture would have finished start nothing.
            if (now - p.born() >= 32) return;
            // A newer gesture keeps the hand when an older announce arrives late.
            var current = HANDS.get(p.caster());
            if (current != null && current.born() > p.born()) return;
            // Removing before putting moves the caster to the end of iteration order, so eviction
            // at 16 takes the caster whose gesture was stored longest ago.
            HANDS.remove(p.caster());
            if (HANDS.size() >= 16) HANDS.remove(HANDS.keySet().iterator().next());
            HANDS.put(p.caster(), new Gesture(p.born(), p.kind()));
        }
    }

    /**
     * Order matters here: expiring LIVE first records those ids in CLOSED, STEPS is pruned only
     * after LIVE and ENDS are settled, and emissions are aged after nativeDust has queued new
     * ones.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        // Everything is dropped when the level changes or the player is gone.
        var mc = Minecraft.getInstance(); if (mc.level != level || mc.player == null) { reset(); return; }
        // While paused nothing is pruned and no dust is queued.
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // A live build not resampled for 16 ticks expires and is closed, e.g. sampled at 100 and
        // removed at 116; render's live fade runs from 10 to 16 ticks after the sample.
        LIVE.values().removeIf(p -> { if (now - p.sampled() < 16) return false; remember(CLOSED, p.id(), now); return true; });
        // Matches render's ended fade, which spans 12 ticks after the final sample.
        ENDS.values().removeIf(p -> now - p.sampled() >= 12);
        // Same 32-tick window that age and render accept.
        HANDS.values().removeIf(g -> now - g.born() >= 32);
        SEEN.values().removeIf(t -> now - t > 180); CLOSED.values().removeIf(t -> now - t > 180);
        // Dust history is kept only for builds still in LIVE or ENDS.
        STEPS.keySet().removeIf(id -> !LIVE.containsKey(id) && !ENDS.containsKey(id));
        nativeDust(now);
        // constructionDust draws ages 0 to 9, so entries are dropped at 10.
        EMISSIONS.removeIf(e2 -> now - e2.tick() >= 10);
    }

    /** Palm position for the given gesture age and hand side. */
    public static Vec3 hand(float age, int sign) {
        // The authored pose is passed to CastingMotion along with the style, age and side.
        return CastingMotion.hand(AnimationDirector.Style.STRATA, age, sign, authoredHand(age, sign));
    }
    /**
     * Builds the palm offset in view space. sign mirrors x, the crown kind opens sideways by .04
     * per unit of opening against .13 for others, and lock lowers the hand by .24 while pulling it
     * back by .15. E.g. p = 1, opening = 0 and lock = 0 give (-sign*.30, -.31, -.60).
     */
    private static Vec3 authoredHand(float age, int sign) {
        var mc = Minecraft.getInstance();
        // Reads the local player's gesture kind, since hand() is used for the first-person palms.
        int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
        float p = HellfireShape.smooth(age / 4f);
        float opening = StrataShape.opening(age);
        float lock = 1f - StrataShape.gesture(age);
        return new Vec3(-sign * (.30 + opening * (kind == 0 ? .04 : .13)),
                -.60 + p * .29 + (kind == 0 ? .05 : -.04) * opening - .24 * lock,
                -.43 - p * .17 + lock * .15);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance(); if (mc.level == null) return;
        // time is fractional game time, so ages and fades move smoothly between ticks.
        float t = e.getPartialTick().getGameTimeDeltaPartialTick(false); double time = mc.level.getGameTime() + (double) t;
        Vec3 c = e.getCamera().position(); Matrix4f m = e.getPoseStack().last().pose();
        // Under minimal particles d = 2: loops over ring segments, arena slots and dust fragments
        // step by 2, and the crown budget drops from 20 to 10.
        int d = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Live and ended builds compete together; only those within 192 blocks (144 * 256 = 192²)
        // of the camera are kept, and only the nearest four.
        var visible = Stream.concat(LIVE.values().stream(), ENDS.values().stream())
                .filter(p -> p.origin().distanceToSqr(c) < 144.0 * 256)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(c))).limit(4).toList();
        // First pass draws block-textured material with normal blending, second pass additive glow.
        for (boolean material : new boolean[] {true, false}) {
            // World passes keep depth testing on; end() always restores state, even if drawing
            // throws.
            begin(false, material); try {
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // Crown budget shared across all visible builds within one pass; only columns
                // actually drawn count.
                int qc = 0;
                for (var p : visible) {
                    float age = (float) (time - p.born());
                    // Ended builds fade over 12 ticks after their last sample. Live builds hold
                    // full alpha for 10 ticks after a sample, then fade over 6, reaching smooth(1)
                    // at 16 ticks, when tick drops them.
                    float alpha = p.ended() ? 1 - HellfireShape.smooth((float) (time - p.sampled()) / 12f) : 1 - HellfireShape.smooth((float) (time - p.sampled() - 10) / 6f);
                    if (p.kind() == 0) {
                        // Crown columns are drawn within the budget, nearest first.
                        for (var col : p.columns().stream().sorted(Comparator.comparingDouble(col -> Vec3.atBottomCenterOf(col.base()).add(0, col.height() + 1, 0).distanceToSqr(c))).toList()) {
                            // q is camera-relative. Columns with an empty mask, closer than 2.4
                            // blocks or farther than 160 are skipped without using the budget.
                            if (qc >= 20 / d) break; if (col.mask() == 0) continue; var q = Vec3.atBottomCenterOf(col.base()).add(0, col.height() + 1.04, 0).subtract(c); if (q.length() < 2.4 || q.length() > 160) continue; qc++;
                            // Arms lie along X and Z with Y as the crown's up axis, at a radius of
                            // one block.
                            crown(b, m, q, X, Z, Y, 1, age, alpha, col.mask(), material, d);
                        }
                    } else arena(b, m, p, age, alpha, c, material, d);
                }
                // Every queued emission is drawn in both passes; constructionDust itself skips
                // ages outside 0 to 9.
                for (var em : EMISSIONS) constructionDust(b, m, em, (float) (time - em.tick()), c, material, d);
                int hands = 0;
                for (var en : HANDS.entrySet()) {
                    // At most 8 players' palms are drawn per pass.
                    if (hands >= 8) break;
                    var pl = mc.level.getPlayerByUUID(en.getKey()); var g = en.getValue(); float age = (float) (time - g.born());
                    // Skips players who cannot be resolved, whose hands are unsupported, who are
                    // animated by another style, or who are invisible. Also skips gestures outside
                    // 0 to 32 ticks, players over 160 blocks away, the camera's own player in
                    // first person (firstPerson draws those), and eyes within √2 blocks of the
                    // camera.
                    if (pl == null || !RenderedHands.supports(pl, t) || !AnimationDirector.owns(AnimationDirector.Style.STRATA, pl.getUUID(), t) || pl.isInvisible() || age < 0 || age >= 32 || pl.distanceToSqr(c) > 160 * 160 || mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == pl || pl.getEyePosition(t).distanceToSqr(c) < 2.0) continue; hands++;
                    // Looking straight up or down makes fwd × Y degenerate, so X is used as the
                    // side axis.
                    Vec3 fwd = pl.getViewVector(t), side = fwd.cross(Y).normalize(); if (side.lengthSqr() < .01) side = X;
                    // Palm alpha follows StrataShape.gesture, so it tracks the gesture curve
                    // rather than build fade.
                    for (int sign : new int[] {-1, 1}) { var q = RenderedHands.world(pl, sign, t).subtract(c); palm(b, m, q, side, Y, fwd, .16, age, sign, StrataShape.gesture(age), g.kind(), material); }
                }
                // A single draw submits the whole pass.
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Draws a ring-shaped build from 64 slots around the origin, each shown only when its headMask
     * bit is set. u = j·π/32, so the slots cover a full turn, and each rim ribbon spans .65 of a
     * slot, leaving gaps. With step 2 only even slots are visited.
     */
    private static void arena(BufferBuilder b, Matrix4f m, StrataVisualPacket p, float age, float alpha, Vec3 c, boolean forms, int step) {
        if (p.radius() == 0) return;
        // Camera-relative centre raised to the wall top plus .06.
        Vec3 c2 = p.origin().subtract(c).add(0, p.wallHeight() + .06, 0);
        // With a wall, pillars sit one block inward; e.g. radius 6 with a wall gives rr = 5.
        double rr = p.wallHeight() > 0 ? Math.max(0, p.radius() - 1) : p.radius();
        for (int j = 0; j < 64; j += step) {
            if ((p.headMask() & (1L << j)) == 0) continue; double u = j * Math.PI / 32, u2 = (j + .65) * Math.PI / 32;
            Vec3 out = new Vec3(Math.cos(u), 0, Math.sin(u)), side = new Vec3(-Math.sin(u), 0, Math.cos(u));
            // Slots more than 160 blocks from the camera are culled one by one.
            Vec3 base = c2.add(out.scale(rr)); if (base.length() > 160) continue;
            for (int rim : new int[] {-1, 1}) {
                var a = base.add(out.scale(rim * .38));
                var z = c2.add(Math.cos(u2) * (rr + rim * .38), 0, Math.sin(u2) * (rr + rim * .38));
                ribbon(b, m, a, z, .050, alpha, rim < 0 ? 0 : 1, forms);
            }
            // Every fourth slot carries a pillar with a bobbing gem and an upright ribbon, 1.25
            // tall when there is a wall and .65 otherwise; the remaining even slots get a smaller
            // box.
            if (j % 4 == 0) {
                box(b, m, base, side.scale(.25), Y.scale(.12), out.scale(.24), alpha, 0, forms);
                gem(b, m, base.add(0, .32 + Math.sin(age * .1 + j) * .045, 0), X, Y, Z, .12, alpha, 1, forms);
                ribbon(b, m, base, base.add(0, p.wallHeight() > 0 ? 1.25 : .65, 0), .025, alpha, 0, forms);
            } else if (j % 2 == 0) box(b, m, base, side.scale(.15), Y.scale(.055), out.scale(.23), alpha * .85f, 0, forms);
            // A small rising gem on every third pillar, glow pass only.
            if (!forms && j % 3 == 0) { double f = (age * .045 + j * .618) % 1; gem(b, m, base.add(out.scale(Math.sin(j) * .25)).add(0, f * 1.4, 0), X, Y, Z, .045, alpha * (float) Math.sin(f * Math.PI), 1, false); }
        }
    }

    /**
     * Mask bit 0 adds a centre gem and a ring turning a·.05 radians; bits 1 to 4 add arms along
     * +u, -u, +v and -v. E.g. mask 31 draws the centre and all four arms, and mask 2 draws only
     * the +u arm.
     */
    private static void crown(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double r, float a, float alpha, int mask, boolean forms, int step) {
        if ((mask & 1) != 0) { gem(b, m, c.add(n.scale(r * .38)), u, n, v, r * .3, alpha, 0, forms); ring(b, m, c.add(n.scale(r * .25)), u, v, r * .6, r * .035, a * .05, alpha, 0, forms, step); }
        Vec3[] arms = {u, u.scale(-1), v, v.scale(-1)};
        for (int i = 0; i < 4; i++) if ((mask & (1 << (i + 1))) != 0) {
            Vec3 dir = arms[i], side = dir.cross(n).normalize(), p = c.add(dir.scale(r));
            box(b, m, p.add(n.scale(r * .2)), side.scale(r * .2), n.scale(r * .14), dir.scale(r * .11), alpha, 0, forms);
            // Crossbar and spoke ribbons exist only in the glow pass.
            if (!forms) { ribbon(b, m, p.add(n.scale(r * .43)).subtract(side.scale(r * .18)), p.add(n.scale(r * .43)).add(side.scale(r * .18)), r * .022, alpha, 1, false); ribbon(b, m, c.add(n.scale(r * .2)), p.add(n.scale(r * .2)), r * .018, alpha, 0, false); }
        }
    }

    /** Queues a dust emission at the top block of each crown column that has grown. */
    private static void nativeDust(long now) {
        // Offsets indexed by mask bit: 0 the column itself, 1 +x, 2 -x, 3 +z, 4 -z, matching the
        // arm order crown gets from render. The budget caps work at 32 columns per tick across all
        // builds.
        var mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) return;
        int[] ox = {0,1,-1,0,0}, oz = {0,0,0,1,-1}; int budget = 32;
        for (var p : LIVE.values()) {
            // Only crown builds within 192 blocks of the player queue dust.
            if (p.kind() != 0 || p.origin().distanceToSqr(mc.player.position()) >= 144.0 * 256) continue;
            // History is kept for at most 16 builds.
            if (STEPS.size() >= 16 && !STEPS.containsKey(p.id())) STEPS.remove(STEPS.keySet().iterator().next()); var steps = STEPS.computeIfAbsent(p.id(), id -> new LinkedHashMap<>());
            for (var col : p.columns()) {
                // The budget is spent before the mask check, so empty columns still consume it.
                if (budget-- <= 0) return; if (col.mask() == 0) continue;
                int h = col.height(), face = -1;
                // Scans down from the column's height for the first height where a position
                // enabled by the mask is not air; the scan stops above 0, so height 0 is never
                // checked. E.g. height 5 and mask 1 with air at base+5 and a solid block at base+4
                // give h = 4 and face 0.
                while (h > 0 && face < 0) { for (int i = 0; i < 5; i++) if ((col.mask() & (1 << i)) != 0 && !mc.level.getBlockState(col.base().offset(ox[i], h, oz[i])).isAir()) { face = i; break; } if (face < 0) h--; }
                // Emits only when the found height exceeds the last recorded one, so each column
                // emits once per new height.
                if (face < 0) continue; var old = steps.get(col.base()); if (old != null && old.height() >= h) continue;
                steps.put(col.base(), new Step(h, now)); var block = col.base().offset(ox[face], h, oz[face]); var state = mc.level.getBlockState(block);
                // Past 96 queued emissions the oldest is discarded.
                if (EMISSIONS.size() >= 96) EMISSIONS.removeFirst();
                // The origin sits 1.04 above the block's bottom centre, just above its top face.
                EMISSIONS.addLast(new Emission(Vec3.atBottomCenterOf(block).add(0, 1.04, 0), state, now, block.hashCode()));
            }
        }
    }

    /** Short-lived fragments textured with the placed block, thrown out around the emission point. */
    private static void constructionDust(BufferBuilder b, Matrix4f m, Emission em, float age, Vec3 c, boolean forms, int step) {
        // The sprite comes from the emitted block's particle material, so fragments look like the
        // placed block.
        if (age < 0 || age > 9) return; var sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(em.material()).sprite();
        // Up to four fragments, each starting .35 ticks after the previous, spaced 2.399 radians
        // apart, drifting out from .35 by .065 per tick and rising along
        // AnimationKinematics.ballistic. The glow pass draws only a faint short ribbon per
        // fragment; the material pass draws a quad tinted .86 with sizes from .035 to .061.
        for (int i = 0; i < 4; i += step) { double life = age - i * .35; if (life < 0) continue; double ang = i * 2.399 + em.seed() * .0001; Vec3 p = em.origin().subtract(c).add(Math.cos(ang) * (.35 + life * .065), AnimationKinematics.ballistic(life, .18, .055), Math.sin(ang) * (.35 + life * .065)); double r = .035 + .013 * (i % 3); float alpha = (float) (1 - AnimationKinematics.ease(life / 9)); Vec3 u = new Vec3(Math.cos(ang), .35 * Math.sin(life * .4), Math.sin(ang)).normalize().scale(r), vv = new Vec3(0, r * 1.4, 0); if (!forms) { ribbon(b, m, p, p.add(0, .025, 0), .004, alpha * .25f, 0, false); continue; } var k = p.subtract(u).subtract(vv); var l = p.add(u).subtract(vv); var d = p.add(u).add(vv); var e = p.subtract(u).add(vv); vertex(b, m, k, sprite.getU0(), sprite.getV0(), .86f, .86f, .86f, alpha); vertex(b, m, l, sprite.getU1(), sprite.getV0(), .86f, .86f, .86f, alpha); vertex(b, m, d, sprite.getU1(), sprite.getV1(), .86f, .86f, .86f, alpha); vertex(b, m, e, sprite.getU0(), sprite.getV1(), .86f, .86f, .86f, alpha); }
    }

    /**
     * Non-crown palm: the frame is turned by a spread that grows with opening and flips with sign,
     * so the two hands open in mirror image, and the ring spins in opposite directions.
     */
    private static void compass(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double r, float a, int sign, float alpha, boolean forms) {
        double open = StrataShape.opening(a), spread = sign * (.35 + open * .3);
        Vec3 y = u.scale(Math.cos(spread)).add(v.scale(Math.sin(spread))), x = v.scale(Math.cos(spread)).subtract(u.scale(Math.sin(spread)));
        ring(b, m, c, y, x, r, r * .07, a * .025 * sign, alpha, 1, forms, 1); Vec3 tip = c.add(x.scale(r));
        gem(b, m, c, y, x, n, r * .22, alpha, 0, forms); ribbon(b, m, c.subtract(y.scale(r * .8)), c.add(y.scale(r * .8)), r * .05, alpha, 0, forms); ribbon(b, m, c, tip, r * .045, alpha, 0, forms);
        for (int s : new int[] {-1, 1}) box(b, m, c.add(y.scale(s * r * .82)), y.scale(r * .2), x.scale(r * .11), n.scale(r * .1), alpha, 0, forms);
    }

    private static void palm(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double r, float a, int sign, float alpha, int kind, boolean forms) {
        // Crown palms use mask 31 and rotate by a·sign, so the left and right rings turn
        // oppositely; v and n are swapped so the crown stands on the palm's forward axis.
        if (kind == 0) crown(b, m, c, u, n, v, r, a * sign, alpha, 31, forms, 1); else compass(b, m, c, u, v, n, r, a, sign, alpha, forms);
    }

    /** First-person palms, drawn with depth testing disabled. */
    public static void firstPerson(PoseStack pose, float age) {
        // The kind is read once and shared by both passes.
        var mc = Minecraft.getInstance(); if (mc.player == null) return; int kind = kind(mc.player.getUUID());
        for (boolean forms : new boolean[] {true, false}) {
            // begin(true, …) disables depth testing so the palms are not hidden by world geometry.
            begin(true, forms); try { var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR); Matrix4f m = pose.last().pose();
                // Each palm is lifted .25 and moved .13 along -Z from the animated hand position.
                for (int sign : new int[] {-1, 1}) palm(b, m, hand(age, sign).add(0, .25, -.13), X, Y, Z, .16, age, sign, StrataShape.gesture(age), kind, forms);
                draw(b);
            } finally { end(); }
        }
    }
    /**
     * Forty π/20 segments, skipping those with i % 10 ≥ 7, leave four gaps; step 1 draws 28
     * segments, while step 2 draws 16 double-length ones.
     */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double r, double w, double a, float alpha, int kind, boolean forms, int step) {
        for (int i = 0; i < 40; i += step) { if (i % 10 >= 7) continue; double x = a + i * Math.PI / 20, y = a + (i + step) * Math.PI / 20; ribbon(b, m, c.add(u.scale(Math.cos(x) * r)).add(v.scale(Math.sin(x) * r)), c.add(u.scale(Math.cos(y) * r)).add(v.scale(Math.sin(y) * r)), w, alpha, kind, forms); }
    }
    /**
     * Four side points at .6r in the u–n plane with apexes ±r along v. The material pass fills
     * upper faces in the kind's colour and lower faces darker, as quads that repeat the apex; the
     * glow pass draws only the edges.
     */
    private static void gem(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double r, float alpha, int kind, boolean forms) {
        Vec3 up = c.add(v.scale(r)), down = c.subtract(v.scale(r));
        for (int i = 0; i < 4; i++) { double x = i * Math.PI / 2, y = (i + 1) * Math.PI / 2; Vec3 p = c.add(u.scale(Math.cos(x) * r * .6)).add(n.scale(Math.sin(x) * r * .6)), q = c.add(u.scale(Math.cos(y) * r * .6)).add(n.scale(Math.sin(y) * r * .6)); if (forms) { face(b, m, up, p, q, up, kind == 0 ? .76f : .35f, kind == 0 ? .53f : .66f, kind == 0 ? .21f : .49f, alpha); face(b, m, down, q, p, down, .41f, .36f, .2f, alpha); } else { ribbon(b, m, up, p, r * .055, alpha, kind, false); ribbon(b, m, p, down, r * .04, alpha, kind, false); } }
    }
    /**
     * u and v are half-extents and n the half-depth. Each of the six faces gets its own shading
     * factor, and the glow pass outlines only the +n face.
     */
    private static void box(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, float a, int kind, boolean forms) {
        Vec3 p000 = c.subtract(u).subtract(v), p100 = c.add(u).subtract(v), p110 = c.add(u).add(v), p010 = c.subtract(u).add(v);
        if (forms) {
            float r = kind == 0 ? .65f : .3f, g = kind == 0 ? .47f : .68f, bl = kind == 0 ? .25f : .47f;
            face(b, m, p000.add(n), p100.add(n), p110.add(n), p010.add(n), r, g, bl, a); face(b, m, p100.subtract(n), p000.subtract(n), p010.subtract(n), p110.subtract(n), r * .7f, g * .7f, bl * .7f, a);
            face(b, m, p000.subtract(n), p000.add(n), p010.add(n), p010.subtract(n), r * .8f, g * .8f, bl * .8f, a); face(b, m, p100.add(n), p100.subtract(n), p110.subtract(n), p110.add(n), r * .9f, g * .9f, bl * .9f, a);
            face(b, m, p010.add(n), p110.add(n), p110.subtract(n), p010.subtract(n), r, g, bl, a); face(b, m, p000.subtract(n), p100.subtract(n), p100.add(n), p000.add(n), r * .6f, g * .6f, bl * .6f, a);
        } else {
            double w = Math.max(.003, Math.min(u.length(), v.length()) * .08); ribbon(b, m, p000.add(n), p100.add(n), w, a, 0, false); ribbon(b, m, p100.add(n), p110.add(n), w, a, kind, false); ribbon(b, m, p110.add(n), p010.add(n), w, a, 1, false); ribbon(b, m, p010.add(n), p000.add(n), w, a, kind, false);
        }
    }
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double w, float alpha, int kind, boolean forms) {
        // Kind 0 uses one colour set and any other kind a second.
        float r = kind == 0 ? 1 : .42f, g = kind == 0 ? .68f : .92f, bl = kind == 0 ? .24f : .65f;
        // The material pass draws one darker quad at 1.7× width; the glow pass stacks a 3× halo at
        // 20% alpha, a core at 86%, and a thin near-white centre line.
        if (forms) line(b, m, a, z, w * 1.7, r * .48f, g * .48f, bl * .48f, alpha, true);
        else { line(b, m, a, z, w * 3, r, g, bl, alpha * .20f, false); line(b, m, a, z, w, r, g, bl, alpha * .86f, false); line(b, m, a, z, w * .13, .96f, .95f, .75f, alpha * .8f, false); }
    }
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double w, float r, float g, float bl, float alpha, boolean forms) {
        // Zero-length segments, non-positive widths and transparent lines emit nothing.
        Vec3 d = z.subtract(a); if (d.lengthSqr() < 1.0e-10 || w <= 0 || alpha <= 0) return;
        // Positions are camera-relative, so crossing the direction with the midpoint gives a width
        // axis facing the viewer; Y and then X are fallbacks when that product vanishes.
        Vec3 s = d.cross(a.add(z).scale(.5)); if (s.lengthSqr() < 1.0e-10) s = d.cross(Y); if (s.lengthSqr() < 1.0e-10) s = X; s = s.normalize().scale(w);
        if (forms) face(b, m, a.subtract(s), a.add(s), z.add(s), z.subtract(s), r, g, bl, alpha);
        else { vertex(b, m, a.subtract(s), 0, .5f, r, g, bl, alpha); vertex(b, m, a.add(s), 1, .5f, r, g, bl, alpha); vertex(b, m, z.add(s), 1, .5f, r, g, bl, alpha); vertex(b, m, z.subtract(s), 0, .5f, r, g, bl, alpha); }
    }
    private static void face(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 p, Vec3 q, float r, float g, float bl, float alpha) {
        // Every material face uses the sandstone particle sprite, tinted by the colour given.
        var s = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(Blocks.SANDSTONE.defaultBlockState()).sprite();
        vertex(b, m, a, s.getU0(), s.getV0(), r, g, bl, alpha); vertex(b, m, z, s.getU1(), s.getV0(), r, g, bl, alpha); vertex(b, m, p, s.getU1(), s.getV1(), r, g, bl, alpha); vertex(b, m, q, s.getU0(), s.getV1(), r, g, bl, alpha);
    }
    /**
     * Alpha is clamped to 0..1, since fades and sine factors can fall outside it.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float bl, float a) { b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, bl, Math.clamp(a, 0f, 1f)); }
    /**
     * An empty buffer builds no mesh, and nothing is drawn.
     */
    private static void draw(BufferBuilder b) { var mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }
    /**
     * Depth writes stay off in both passes and culling is disabled, since faces are wound both
     * ways. Only the hand flag turns depth testing off.
     */
    private static void begin(boolean hand, boolean forms) { LegacyRenderSystem.enableBlend(); if (forms) LegacyRenderSystem.defaultBlendFunc(); else LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, forms ? TextureAtlas.LOCATION_BLOCKS : GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1); }
    /**
     * Restores the defaults that begin changed.
     */
    private static void end() { LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
