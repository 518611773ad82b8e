/*
 * Keeps client-side state for hellfire volleys from server snapshots and draws it in the world.
 * receive sorts each snapshot into live volleys, short bursts and per-caster hand gestures, and
 * records seen and closed ids so that repeated or late snapshots are ignored. tick ages these maps
 * out by game time, and render draws the nearest entries in two passes: a textured pass, then an
 * additive glow pass, each built into one quad buffer. Every drawing shape reduces to strand, fire
 * or face quads, which end in vertex. All maps are static and are wiped whenever the client level
 * changes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.VolleyShape;
import com.selvonex.selvonex.VolleyVisualPacket;
import com.selvonex.selvonex.fabric.client.BlockSprites;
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
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client presentation of the Hellfire Volley, driven by server snapshots
 * (VolleyVisualPacket): live volleys, short-lived bursts and the casting
 * hands of each caster.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class VolleyVisuals {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private VolleyVisuals() {
    }

    /**
     * Unit axes used as fixed bases and as fallbacks when a derived direction has no usable
     * length.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /**
     * Texture bound by begin for the additive glow pass; the textured pass uses the block atlas
     * instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/hellfire_glow.png");

    /** id → latest snapshot of each live volley. */
    private static final Map<UUID, VolleyVisualPacket> LIVE = new LinkedHashMap<>();

    /** id → short-lived burst snapshots. */
    private static final Map<UUID, VolleyVisualPacket> BURSTS = new LinkedHashMap<>();

    /**
     * born is the game tick of the cast; kind is copied from the announcing volley and picks the
     * palm shape.
     */
    private record Gesture(long born, int kind) {
    }

    /** Caster UUID → latest cast gesture. */
    private static final Map<UUID, Gesture> HANDS = new LinkedHashMap<>();

    /** Volley ids whose cast announcement has already been handled. */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();

    /** Volley ids already burst or expired; later snapshots of them are ignored. */
    private static final Map<UUID, Long> CLOSED = new LinkedHashMap<>();

    /**
     * The level the maps were filled for; receive and tick compare it with the current level and
     * call reset on a mismatch, so entries never carry over between levels.
     */
    private static ClientLevel level;

    /**
     * Clears all five maps and rebinds level to the current client level, which may be null when
     * no world is loaded.
     */
    public static void reset() {
        LIVE.clear();
        BURSTS.clear();
        HANDS.clear();
        SEEN.clear();
        CLOSED.clear();
        level = Minecraft.getInstance().level;
    }

    /** Live-volley count of one kind. */
    public static int count(int kind) {
        // Scans the live map, which bounded keeps at 48 entries or fewer.
        return (int) LIVE.values().stream().filter(p -> p.kind() == kind).count();
    }

    /** Burst count of one kind. */
    public static int bursts(int kind) {
        return (int) BURSTS.values().stream().filter(p -> p.kind() == kind).count();
    }

    /**
     * Never more than 16, the cap that receive passes to bounded.
     */
    public static int hands() {
        return HANDS.size();
    }

    /**
     * Never more than 256; entries also expire 240 ticks after closing.
     */
    public static int closed() {
        return CLOSED.size();
    }

    /**
     * Returns an unmodifiable copy in LIVE's insertion order, so callers cannot change the live
     * map through it.
     */
    public static List<VolleyVisualPacket> samples() {
        return List.copyOf(LIVE.values());
    }

    /**
     * A caster with no gesture reads as kind 0, the same as a kind 0 gesture.
     */
    public static int kind(UUID owner) {
        Gesture g = HANDS.get(owner);
        return g == null ? 0 : g.kind();
    }

    /**
     * Gives the gesture age in ticks with the partial tick added, or -1 when there is no level or
     * gesture.
     */
    public static float age(UUID owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Gesture g = HANDS.get(owner);
        if (mc.level == null || g == null) {
            return -1;
        }
        float a = mc.level.getGameTime() - g.born() + partial;
        // Only ages in [0, 32) count, the window that tick and receive also use. Example: born
        // 100, game time 110, partial 0.5 gives 10.5; at game time 132 it gives -1.
        return a >= 0 && a < 32 ? a : -1;
    }

    /**
     * Puts with a size cap. A new key in a full map first evicts the map's first key; for these
     * LinkedHashMaps that is the earliest inserted key still present. Replacing an existing key
     * keeps its place and evicts nothing. Example: LIVE at 48 entries plus a new id drops the
     * oldest id and stays at 48.
     */
    private static <T> void bounded(Map<UUID, T> map, UUID id, T value, int max) {
        if (!map.containsKey(id) && map.size() >= max) {
            map.remove(map.keySet().iterator().next());
        }
        map.put(id, value);
    }

    /**
     * Accepts one server snapshot. A repeated, older or inconsistent snapshot of a known volley is
     * dropped. Terminal phases move the volley to the burst map, and the first announcement of an
     * id may raise the caster's hands.
     */
    public static void receive(VolleyVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A level change (including leaving the world) must clear state before this snapshot is
        // filed against it.
        if (mc.level != level) {
            reset();
        }
        // A closed id is rejected here, so once a volley has burst or gone stale no later snapshot
        // can bring it back while CLOSED remembers it.
        if (mc.level == null || !VolleyShape.valid(p, mc.level.getGameTime()) || CLOSED.containsKey(p.id())) {
            return;
        }
        long now = mc.level.getGameTime();
        // The consistency check runs only against LIVE; an id not in LIVE (never seen, evicted, or
        // a phase 4 snapshot) is accepted as given.
        VolleyVisualPacket old = LIVE.get(p.id());
        // Rejects a snapshot that is older in sample time or age, or that changes birth tick,
        // kind, caster or anchor, or that goes from phase 2 back to phase 0; && binds tighter than
        // || here.
        if (old != null && (p.sampled() < old.sampled() || p.age() < old.age() || p.born() != old.born()
                || p.kind() != old.kind() || !p.caster().equals(old.caster())
                || old.phase() == 2 && p.phase() == 0
                || old.anchor() != p.anchor() || !old.anchorUuid().equals(p.anchorUuid()))) {
            return;
        }
        // Phases 1 and 3 end the volley: it leaves LIVE, joins BURSTS (cap 32) for its fade-out,
        // and is closed (cap 256).
        if (p.phase() == 1 || p.phase() == 3) {
            LIVE.remove(p.id());
            bounded(BURSTS, p.id(), p, 32);
            bounded(CLOSED, p.id(), now, 256);
        } else if (p.phase() != 4) {
            bounded(LIVE, p.id(), p, 48);
        }
        // SEEN is marked even when the cast is too old to raise the hands, so each id's
        // announcement is handled once.
        if (p.announce() && !SEEN.containsKey(p.id())) {
            bounded(SEEN, p.id(), now, 256);
            // Only a recent cast raises the hands, and an older cast never replaces a newer one.
            if (now - p.born() < 32) {
                Gesture before = HANDS.get(p.caster());
                // The <= lets a cast from the same tick replace the stored gesture and its kind.
                if (before == null || before.born() <= p.born()) {
                    bounded(HANDS, p.caster(), new Gesture(p.born(), p.kind()), 16);
                }
            }
        }
    }

    /**
     * Expires state once per client tick by game time. A level change or missing player resets
     * everything; while paused nothing expires.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        // A live volley without fresh snapshots is dropped and closed.
        LIVE.values().removeIf(p -> {
            // Example: a volley last sampled at tick 100 is kept through tick 113 and dropped and
            // closed at 114; render fades it out between 9 and 14 ticks after its sample.
            if (now - p.sampled() < 14) {
                return false;
            }
            bounded(CLOSED, p.id(), now, 256);
            return true;
        });
        // Bursts live for 18 ticks after their sample, the span over which render fades them.
        BURSTS.values().removeIf(p -> now - p.sampled() > 18);
        // Matches the 32-tick window in age and receive.
        HANDS.values().removeIf(g -> now - g.born() >= 32);
        // After 240 ticks an id is forgotten; a later snapshot with that id would be handled as
        // new.
        SEEN.values().removeIf(t -> now - t > 240);
        CLOSED.values().removeIf(t -> now - t > 240);
    }

    /**
     * Current drawn centre: relative to the anchor entity while it is alive,
     * otherwise the snapshot centre, advanced by its velocity while live.
     */
    public static Vec3 center(VolleyVisualPacket p, float partial) {
        // Follows the anchor only for non-terminal phases with an anchor id of 0 or more, and only
        // while that entity is alive and its UUID matches the snapshot, which guards against a
        // reused entity id.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && p.phase() != 1
                && p.phase() != 3 && p.anchor() >= 0) {
            Entity live = mc.level.getEntity(p.anchor());
            if (live != null && live.isAlive() && live.getUUID().equals(p.anchorUuid())) {
                // The stored offset is subtracted from the interpolated entity position.
                return live.getPosition(partial).subtract(p.offset());
            }
        }
        // Extrapolation time is ticks since the sample plus partial, clamped to [0, 2]. Example:
        // sampled at 100, game time 101, partial 0.5 gives dt 1.5, so a phase 0 velocity of (0, 0,
        // 0.4) moves the centre 0.6 along z. Without a level dt is 0.
        double dt = mc.level == null ? 0.0
                : Math.clamp(mc.level.getGameTime() - p.sampled() + partial, 0.0F, 2.0F);
        // Only phase 0 moves with velocity; other phases stay at the snapshot centre.
        return p.center().add(
                p.phase() == 0 ? p.velocity().scale(dt) : Vec3.ZERO);
    }

    /** Casting hand position for the given gesture age and side. */
    public static Vec3 hand(float age, int sign) {
        // Passes the authored pose below to CastingMotion with the volley style as its default.
        return CastingMotion.hand(AnimationDirector.Style.VOLLEY, age, sign, authoredHand(age, sign));
    }

    /**
     * Builds a hand offset from three gesture curves. lift raises the hand and pushes it forward,
     * open spreads the hands sideways, and settle, which grows as gesture falls, lowers the hand
     * and pulls it back. Example: with lift, open and settle all 0 the result is (-sign * 0.31,
     * -0.60, -0.40).
     */
    private static Vec3 authoredHand(float age, int sign) {
        Minecraft mc = Minecraft.getInstance();
        // The kind comes from the local player's gesture, so this pose follows that player's last
        // cast.
        int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
        float lift = HellfireShape.smooth(age / 4f);
        float open = VolleyShape.opening(age);
        float settle = 1f - VolleyShape.gesture(age);
        // sign -1 gives a positive x; kind 0 spreads the hands by 0.03 at full opening, other
        // kinds by 0.10.
        double side = -sign * (0.31 + open * (kind == 0 ? 0.03 : 0.10));
        // For kind 0 the two hands split vertically by opening (sign -1 up 0.09, sign +1 down
        // 0.09); other kinds drop both by 0.015.
        double up = -0.60 + lift * 0.32
                + (kind == 0
                ? sign < 0 ? 0.09 : -0.09 : -0.015) * open
                - 0.22 * settle;
        // Kind 0's sign -1 hand reaches further forward (0.30 per unit of lift) than the other
        // hands (0.17).
        double forward = -0.40 - lift
                * (kind == 0 && sign < 0 ? 0.30 : 0.17)
                + settle * 0.15;
        return new Vec3(side, up, forward);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // The animations setting turns off all world drawing here; state keeps updating in receive
        // and tick.
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        // Draws once per frame, at the after-particles stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // now includes the partial tick, so ages and fades advance smoothly between ticks.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = e.getCamera().position();
        Matrix4f matrix = e.getPoseStack().last().pose();
        var status = mc.options.particles().get();
        // d is the loop step for detail: 2 on minimal particles, 1 otherwise. Example: a 0..24
        // loop with step 2 visits 13 points instead of 25.
        int d = status == ParticleStatus.MINIMAL ? 2 : 1;

        // Keeps the 12 nearest live volleys and the 8 nearest bursts within 192 blocks, measured
        // from the snapshot centre, not the drawn one.
        List<VolleyVisualPacket> live = LIVE.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 192 * 192)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera)))
                .limit(12)
                .toList();
        List<VolleyVisualPacket> bursts = BURSTS.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 192 * 192)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera)))
                .limit(8)
                .toList();

        // The textured pass runs first with normal blending, then the same geometry is rebuilt for
        // the additive glow pass over it.
        for (boolean material : new boolean[]{true, false}) {
            // end runs in finally, so render state is restored even if building throws.
            begin(false, material);
            try {
                BufferBuilder buffer = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (VolleyVisualPacket p : live) {
                    // Positions are taken relative to the camera, which line relies on to face its
                    // quads toward the viewer.
                    Vec3 at = center(p, partial).subtract(camera);
                    if (at.length() < 0.65) {
                        // Too close to the camera to draw.
                        continue;
                    }
                    // Age advances the snapshot age by at most 2 ticks since the sample, the same
                    // clamp center uses.
                    float age = (float) (p.age() + Math.clamp(now - p.sampled(), 0.0, 2.0));
                    // The fade argument runs from 0 to 1 between 9 and 14 ticks after the sample,
                    // where tick drops the volley.
                    float alpha = 1f - HellfireShape.smooth((float) (now - p.sampled() - 9.0) / 5f);
                    // near scales size with distance and floors at 0.15. Example: 1.6 blocks gives
                    // (1.6 - 0.6) / 2 = 0.5; 2.6 blocks or more gives 1.0.
                    double near = Math.clamp((at.length() - 0.6) / 2.0, 0.15, 1.0);
                    if (p.kind() == 0) {
                        // Kind 0 volleys also fade with age, the argument going from 0 at age 210
                        // to 1 at age 240.
                        alpha *= 1f - HellfireShape.smooth((age - 210f) / 30f);
                        if (p.phase() == 0) {
                            pod(buffer, matrix, at, p.velocity(), 0.38 * near, age, alpha, material, d);
                        } else {
                            // The normal is stored as a Direction data value; other live phases of
                            // kind 0 draw a bloom.
                            bloom(buffer, matrix, at, Direction.from3DDataValue(p.normal()).getUnitVec3(),
                                    0.35, age, alpha * 0.55f, material, d);
                        }
                    } else {
                        meteor(buffer, matrix, at, p.velocity(), age, alpha, (float) near, material, d);
                    }
                }
                for (VolleyVisualPacket p : bursts) {
                    // Bursts age from their last sample and fade across the same 18 ticks tick
                    // keeps them.
                    float age = (float) (now - p.sampled());
                    float fade = 1f - HellfireShape.smooth(age / 18f);
                    Vec3 at = p.center().subtract(camera);
                    // Phase 3 draws only a faint upward bloom for kind 0, growing 0.015 per tick;
                    // other kinds draw nothing.
                    if (p.phase() == 3) {
                        if (p.kind() == 0) {
                            bloom(buffer, matrix, at, Y, 0.35 + age * 0.015,
                                    age, fade * 0.30f, material, d);
                        }
                        continue;
                    }
                    if (p.kind() == 0) {
                        // The bloom is nudged 0.04 along the surface normal, and its height grows
                        // from 0.3 by up to 2.6 over the first 8 ticks.
                        Vec3 n = Direction.from3DDataValue(p.normal()).getUnitVec3();
                        bloom(buffer, matrix, at.add(n.scale(0.04)), n,
                                0.3 + 2.6 * HellfireShape.smooth(age / 8f), age, fade, material, d);
                        // At most 12 / d targets are tried (12, or 6 on minimal). n0 also counts
                        // skipped targets and offsets each strand's wave.
                        int n0 = 0;
                        for (var t : p.targets()) {
                            if (n0++ >= 12 / d) {
                                break;
                            }
                            Entity victim = mc.level.getEntity(t.entity());
                            // Skips targets that are gone or dead, or whose entity id now belongs
                            // to another UUID.
                            if (victim == null || !victim.getUUID().equals(t.uuid()) || !victim.isAlive()) {
                                continue;
                            }
                            Vec3 to = victim.getPosition(partial)
                                    .add(0, victim.getBbHeight() * 0.5, 0).subtract(camera);
                            Vec3 prev = at;
                            // Each link is 16 segments from the bloom to the victim's mid-height,
                            // bowed vertically by up to 0.5 with a time-varying sine.
                            int segs = 16;
                            for (int j = 1; j <= segs; j++) {
                                double f = j / (double) segs;
                                Vec3 q = at.lerp(to, f).add(0, Math.sin(f * Math.PI) * 0.5
                                        * Math.sin(age * 0.12 + n0), 0);
                                // Link opacity rises with sin over the first 4 ticks and then
                                // follows the burst fade.
                                strand(buffer, matrix, prev, q, 0.015, fade * (float) Math.sin(
                                        Math.min(1f, age / 4f) * Math.PI / 2), 0, material);
                                prev = q;
                            }
                        }
                    } else {
                        impact(buffer, matrix, at, age, fade, material, d);
                    }
                }
                // The casting hands of other players (and of the local player outside first person).
                int palms = 0;
                // Draws at most 8 pairs of palms, in HANDS insertion order; palms counts only
                // casters actually drawn.
                for (var entry : HANDS.entrySet()) {
                    if (palms >= 8) {
                        break;
                    }
                    // Casters must be loaded players and must pass RenderedHands.supports and
                    // AnimationDirector.owns for the volley style.
                    Player owner = mc.level.getPlayerByUUID(entry.getKey());
                    float age = (float) (now - entry.getValue().born());
                    if (owner == null || !RenderedHands.supports(owner, partial)
                            || !AnimationDirector.owns(AnimationDirector.Style.VOLLEY,
                            owner.getUUID(), partial)) {
                        continue;
                    }
                    // Also skips invisible casters, ages outside [0, 32), casters more than 160
                    // blocks away, the camera entity in first person, and eyes within about 1.41
                    // blocks of the camera.
                    if (owner.isInvisible() || age < 0 || age >= 32
                            || owner.distanceToSqr(camera) > 160 * 160
                            || mc.options.getCameraType().isFirstPerson()
                            && e.getCamera().entity() == owner
                            || owner.getEyePosition(partial).distanceToSqr(camera) < 2.0) {
                        continue;
                    }
                    palms++;
                    Vec3 forward = owner.getViewVector(partial);
                    // right is perpendicular to the view and the world up; a near-vertical view
                    // leaves it with no usable length, so X is used.
                    Vec3 right = forward.cross(Y).normalize();
                    if (right.lengthSqr() < 0.01) {
                        right = X;
                    }
                    // Both palms get the gesture curve as alpha, with right, world up and the view
                    // direction as their axes.
                    for (int sign : new int[]{-1, 1}) {
                        Vec3 palm = RenderedHands.world(owner, sign, partial).subtract(camera);
                        palm(buffer, matrix, palm, right, Y, forward, 0.17,
                                age, sign, VolleyShape.gesture(age), entry.getValue().kind(), material);
                    }
                }
                // One build and upload per pass covers every volley, burst and palm.
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Returns a unit vector perpendicular to n and the world up, or X when n is within about 5.7
     * degrees of vertical (|n x Y|^2 < 0.01 for unit n).
     */
    private static Vec3 perpendicular(Vec3 n) {
        Vec3 u = n.cross(Y);
        return u.lengthSqr() < 0.01 ? X : u.normalize();
    }

    /** Live fang volley: a spindle of six curved strands, a triple helix and, when large enough, a tail. */
    private static void pod(BufferBuilder buffer,
                            Matrix4f pose,
                            Vec3 c, Vec3 velocity, double radius, float age, float alpha,
                            boolean material, int detail) {
        // The axis follows the velocity (Z when nearly still); u and v span its cross-section.
        Vec3 n = velocity.lengthSqr() < 0.01 ? Z : velocity.normalize();
        Vec3 u = perpendicular(n);
        Vec3 v = n.cross(u).normalize();
        // Six strands sit 60 degrees apart and turn 0.085 rad per tick. Each spans 2.7 radii along
        // the axis and bulges to about 0.85 radii at its middle; strands 0 and 3 use colour kind
        // 1.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + age * 0.085;
            Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 prev = null;
            // With detail 2 every other point is used, giving 12 longer segments per strand.
            for (int j = 0; j <= 24; j += detail) {
                double t = j / 24.0;
                Vec3 q = c.add(n.scale((t - 0.5) * radius * 2.7))
                        .add(radial.scale(Math.sin(t * Math.PI) * radius
                                * (0.85 + 0.13 * Math.sin(t * 8 + age * 0.15 + i))));
                if (prev != null) {
                    strand(buffer, pose, prev, q, radius * 0.045, alpha,
                            i % 3 == 0 ? 1 : 0, material);
                }
                prev = q;
            }
        }

        // Three phase-offset helices winding along the axis.
        for (int h = 0; h < 3; h++) {
            Vec3 prev = null;
            for (int j = 0; j <= 40; j += detail) {
                double t = j / 40.0;
                // Each helix makes two full turns over 2.4 radii, 120 degrees from its neighbours,
                // and turns against the strands.
                double a = t * Math.PI * 4.0 + h * Math.PI * 2.0 / 3.0 - age * 0.09;
                double girth = Math.sin(t * Math.PI);
                Vec3 q = c.add(n.scale((t - 0.5) * radius * 2.4))
                        .add(u.scale(Math.cos(a) * radius * girth))
                        .add(v.scale(Math.sin(a) * radius * girth));
                if (prev != null) {
                    strand(buffer, pose, prev, q, radius * 0.024, alpha, 0, material);
                }
                prev = q;
            }
        }

        // Tail of three spiralling strands trailing behind the direction of travel.
        if (radius > 0.2) {
            // Render passes 0.38 * near, so the tail appears only past about 1.65 blocks from the
            // camera (near > 0.526); palm radii of 0.17 or less never get one.
            for (int h = 0; h < 3; h++) {
                Vec3 prev = c.subtract(n.scale(radius));
                // c is camera-relative, so c.length() is the distance to the viewer; the length is
                // capped at 3.8.
                double length = Math.min(3.8, VolleyShape.tail(c.length()));
                // Strands start one radius behind the centre and widen and fade toward the end;
                // with detail 2 the last point is t = 17/18.
                for (int j = 1; j <= 18; j += detail) {
                    double t = j / 18.0;
                    double a = h * 2.09 + age * 0.10 - t * 4.0;
                    Vec3 q = c.subtract(n.scale(radius + t * length))
                            .add(u.scale(Math.cos(a) * radius * t))
                            .add(v.scale(Math.sin(a) * radius * t));
                    strand(buffer, pose, prev, q, 0.012 * (1.0 - t) + 0.002,
                            alpha * (float) (1.0 - t), 1, material);
                    prev = q;
                }
            }
        }
    }

    /** Eight petals of three ribs each around the normal, plus small rings at the base. */
    private static void bloom(BufferBuilder buffer,
                              Matrix4f pose,
                              Vec3 c, Vec3 n, double height, float age, float alpha,
                              boolean material, int detail) {
        // Each petal rib starts and ends at the centre, because sin(t * pi) returns to 0 at t = 1
        // (with detail 1).
        Vec3 u = perpendicular(n);
        Vec3 v = n.cross(u).normalize();
        // Eight petals 45 degrees apart sway together by up to 0.07 rad.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0 + 0.07 * Math.sin(age * 0.10);
            Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 side = radial.cross(n).normalize();
            // The centre rib uses colour kind 0 and the two side ribs kind 1, offset to either
            // side by up to 0.075 heights.
            for (int rib = -1; rib <= 1; rib++) {
                Vec3 prev = c;
                for (int j = 1; j <= 24; j += detail) {
                    double t = j / 24.0;
                    // Each point rises 0.42 heights along the normal and weaves sideways with a
                    // full sine over the rib.
                    Vec3 q = c.add(radial.scale(Math.sin(t * Math.PI) * height))
                            .add(side.scale(Math.sin(t * Math.PI * 2) * height * 0.22
                                    + rib * Math.sin(t * Math.PI) * height * 0.075))
                            .add(n.scale(Math.sin(t * Math.PI) * height * 0.42));
                    strand(buffer, pose, prev, q, height * 0.009 + 0.004,
                            alpha, rib == 0 ? 0 : 1, material);
                    prev = q;
                }
            }
        }
        // Three small rings stack 0.035 apart up the normal, with radii of 0.08, 0.12 and 0.16
        // heights.
        for (int i = 0; i < 3; i++) {
            ring(buffer, pose, c.add(n.scale(i * 0.035)), u, v, height * (0.08 + i * 0.04),
                    0.014, age * 0.015, alpha, 0,
                    material, detail);
        }
    }

    /** Second volley kind in flight: a swept head of strands and a flame tail, with sparks in the glow pass. */
    private static void meteor(BufferBuilder buffer,
                               Matrix4f pose,
                               Vec3 c, Vec3 velocity, float age, float alpha, float near,
                               boolean material, int detail) {
        // The axis follows the velocity, with world up as the fallback, unlike pod's Z.
        Vec3 n = velocity.lengthSqr() < 0.01 ? Y : velocity.normalize();
        Vec3 u = perpendicular(n);
        Vec3 v = n.cross(u).normalize();
        // The head radius runs from 0.3375 to 2.25 blocks as near goes from 0.15 to 1.
        double radius = 2.25 * near;
        double length = VolleyShape.tail(c.length());
        // Detail 2 keeps only 3 of the 6 sweeps, and every one of those is even, so glow tails all
        // use colour kind 2.
        for (int i = 0; i < 6; i += detail) {
            double a = i * Math.PI / 3 + age * 0.035;
            Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 side = radial.cross(n).normalize();
            Vec3 prev = c.add(n.scale(radius * 1.2));
            for (int j = 1; j <= 20; j += detail) {
                double t = j / 20.0;
                // Each head strand runs from 1.2 radii ahead to 1.1 radii behind the centre,
                // flaring out by up to one radius.
                Vec3 q = c.add(n.scale(radius * (1.2 - t * 2.3)))
                        .add(radial.scale(Math.sin(t * Math.PI * 0.75) * radius));
                strand(buffer, pose, prev, q, 0.06 * near,
                        alpha * (float) (1.0 - t * 0.55), 4, material);
                prev = q;
            }

            // Twisting flame tail behind the head.
            prev = c.add(radial.scale(radius * 0.95));
            for (int j = 1; j <= 24; j += detail) {
                double t = j / 24.0;
                // The tail turns 2.3 rad along its length with a flicker of up to 0.18 rad, and
                // narrows to the axis at its end.
                double turn = a + t * 2.3
                        + Math.sin(age * 0.14 + t * 9 + i) * 0.18;
                Vec3 q = c.subtract(n.scale(t * length))
                        .add(u.scale(Math.cos(turn) * radius * (1.0 - t)))
                        .add(v.scale(Math.sin(turn) * radius * (1.0 - t)));
                // Fire quads replace tail strands in the textured pass; the glow pass draws thin
                // strands along the same path.
                if (material) {
                    fire(buffer, pose, prev, q, side,
                            0.65 * near * (1.0 - t) + 0.015,
                            alpha * (float) (1.0 - t * 0.8));
                } else {
                    strand(buffer, pose, prev, q, 0.07 * near * (1.0 - t) + 0.003,
                            alpha * (float) (1.0 - t), i % 2 == 0 ? 2 : 3, false);
                }
                prev = q;
            }
        }
        // Sparks are glow-only.
        if (material) {
            return;
        }
        // Sparks drifting along the tail
        for (int i = 0; i < 12; i += detail) {
            // Each spark moves down the tail and wraps about every 22 ticks (1 / 0.045), staggered
            // by 0.618 of the tail per spark.
            double t = (age * 0.045 + i * 0.618) % 1.0;
            double a = i * 2.399 + age * 0.03;
            Vec3 q = c.subtract(n.scale(t * length))
                    .add(u.scale(Math.cos(a) * (1.8 + t) * near))
                    .add(v.scale(Math.sin(a) * (1.8 + t) * near));
            strand(buffer, pose, q, q.add(n.scale(0.16)), 0.016,
                    alpha * (float) Math.sin(t * Math.PI), 2, false);
            // Each spark is a short streak of 0.16 along the axis crossed by one 0.18 wide, fading
            // in and out with sin over its trip.
            strand(buffer, pose, q.subtract(u.scale(0.09)), q.add(u.scale(0.09)), 0.01,
                    alpha * (float) Math.sin(t * Math.PI), 2, false);
        }
    }

    private static void impact(BufferBuilder buffer,
                               Matrix4f pose,
                               Vec3 c, float age, float alpha, boolean material, int detail) {
        // The burst radius grows from 0.5 by up to 1.8 over the first 7 ticks.
        double radius = 0.5 + 1.8 * HellfireShape.smooth(age / 7f);
        // Ten arcs thrown outward from the centre, plus a ground ring.
        for (int i = 0; i < 10; i += detail) {
            // Arcs lie 36 degrees apart in the horizontal plane; side is their horizontal tangent,
            // used to widen fire quads.
            double a = i * Math.PI / 5.0;
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = radial.cross(Y);
            Vec3 prev = c.add(radial.scale(radius * 0.45));
            for (int j = 1; j <= 10; j++) {
                double t = j / 10.0;
                // Each arc runs from 0.45 to 0.95 radii and peaks 2.2 * (1 - age / 24) high.
                // Example: at age 12 the peak is 1.1. This inner loop ignores detail.
                Vec3 q = c.add(radial.scale(radius * (0.45 + t * 0.50)))
                        .add(0, Math.sin(t * Math.PI) * 2.2
                                * (1f - age / 24f), 0);
                if (material) {
                    fire(buffer, pose, prev, q, side,
                            0.24 * (1.0 - t) + 0.01, alpha);
                } else {
                    strand(buffer, pose, prev, q, 0.025, alpha, 2, false);
                }
                prev = q;
            }
        }
        // The dashed ring lies flat in the XZ plane 0.12 above the centre, at 1.2 radii, in colour
        // kind 3.
        ring(buffer, pose, c.add(0, 0.12, 0), X, Z, radius * 1.2, 0.025,
                age * 0.02, alpha, 3, material, detail);
    }

    /**
     * One casting palm. Kind 0: a pod in the left hand, a bloom in the right.
     * Other kinds: two counter-rotating rings with three orbiting prisms.
     */
    private static void palm(BufferBuilder buffer,
                             Matrix4f pose,
                             Vec3 c, Vec3 u, Vec3 v, Vec3 n, double radius, float age, int sign,
                             float alpha, int kind, boolean material) {
        // Kind 0 reuses the live shapes at full detail, with a pod in the sign -1 palm and a bloom
        // 1.4 times larger in the other.
        if (kind == 0) {
            if (sign < 0) {
                pod(buffer, pose, c, n, radius, age, alpha, material, 1);
            } else {
                bloom(buffer, pose, c, n, radius * 1.4, age, alpha, material, 1);
            }
            return;
        }
        // The two rings lie in different planes (u-v and u-n) and turn in opposite directions,
        // each mirrored by sign.
        ring(buffer, pose, c, u, v, radius * 1.35, radius * 0.055,
                sign * age * 0.06, alpha, 2, material, 1);
        ring(buffer, pose, c, u, n, radius * 1.10, radius * 0.040,
                -sign * age * 0.045, alpha, 3, material, 1);
        // Three prisms orbit 2.094 rad apart in the u-n plane at 0.6 radii and bob up to 0.04
        // along v.
        for (int i = 0; i < 3; i++) {
            double a = i * 2.094 + age * 0.04 * sign;
            prism(buffer, pose,
                    c.add(u.scale(Math.cos(a) * radius * 0.60))
                            .add(n.scale(Math.sin(a) * radius * 0.60))
                            .add(v.scale(0.04 * Math.sin(age * 0.17 + i))),
                    u, v, n, radius * 0.65, alpha, material);
        }
    }

    /**
     * A double pyramid along v: apex one radius up, base 0.75 radii down, and a square waist of
     * 0.32 radii in the u-n plane.
     */
    private static void prism(BufferBuilder buffer,
                              Matrix4f pose,
                              Vec3 c, Vec3 u, Vec3 v, Vec3 n, double radius, float alpha,
                              boolean material) {
        Vec3 apex = c.add(v.scale(radius));
        Vec3 base = c.subtract(v.scale(radius * 0.75));
        // In the textured pass face receives the apex or base twice, so each quad collapses to a
        // triangle. The glow pass draws only the edges to the waist.
        for (int i = 0; i < 4; i++) {
            // Four sides, each an upper face to the apex and a lower face to the base.
            double a = i * Math.PI / 2.0;
            double b = (i + 1) * Math.PI / 2.0;
            Vec3 p = c.add(u.scale(Math.cos(a) * radius * 0.32))
                    .add(n.scale(Math.sin(a) * radius * 0.32));
            Vec3 q = c.add(u.scale(Math.cos(b) * radius * 0.32))
                    .add(n.scale(Math.sin(b) * radius * 0.32));
            if (material) {
                // Upper faces shift colour with i, so the four sides shade differently.
                face(buffer, pose, apex, p, q, apex, 0.28f + i * 0.08f,
                        0.08f, 0.52f + i * 0.10f, alpha);
                face(buffer, pose, base, q, p, base, 0.18f, 0.055f, 0.32f, alpha);
            } else {
                strand(buffer, pose, apex, p, radius * 0.035, alpha, 3, false);
                strand(buffer, pose, p, base, radius * 0.022, alpha, 2, false);
            }
        }
    }

    /**
     * First-person casting palms of the local player, drawn with the given
     * pose and without depth testing.
     */
    public static void firstPerson(PoseStack pose, float age) {
        // Without a local player there is no gesture kind to pick, so nothing is drawn.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Uses the local player's stored gesture; with none it draws kind 0 shapes.
        int kind = kind(mc.player.getUUID());
        for (boolean material : new boolean[]{true, false}) {
            // Hand mode turns the depth test off, so the palms draw over whatever is already on
            // screen.
            begin(true, material);
            try {
                BufferBuilder buffer = Tesselator.getInstance().begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // Points are in the given pose's space, and X, Y, Z serve as the palm axes.
                Matrix4f matrix = pose.last().pose();
                for (int sign : new int[]{-1, 1}) {
                    Vec3 hand = hand(age, sign);
                    // The palm effect sits slightly above and ahead of the hand.
                    palm(buffer, matrix, hand.add(0, 0.18, -0.10), X, Y, Z,
                            kind == 0 ? 0.12 : 0.15, age, sign,
                            VolleyShape.gesture(age), kind, material);
                }
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Draws a dashed circle of 40 steps of 9 degrees (pi / 20), starting at angle turn.
     */
    private static void ring(BufferBuilder buffer,
                             Matrix4f pose,
                             Vec3 c, Vec3 u, Vec3 v, double radius, double width, double turn,
                             float alpha, int kind, boolean material, int detail) {
        // With detail 2 each segment spans two steps, so the ring keeps the same 40-step sweep.
        for (int j = 0; j < 40; j += detail) {
            // Skipping steps 7 to 9 of every ten leaves four 63-degree dashes with 27-degree gaps;
            // with detail 2 only step 8 is skipped, giving 72-degree dashes and 18-degree gaps.
            if (j % 10 >= 7) {
                continue;
            }
            // b advances by detail steps, so consecutive drawn segments meet without overlap.
            double a = turn + j * Math.PI / 20.0;
            double b = turn + (j + detail) * Math.PI / 20.0;
            strand(buffer, pose, c.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius)),
                    c.add(u.scale(Math.cos(b) * radius)).add(v.scale(Math.sin(b) * radius)),
                    width, alpha, kind, material);
        }
    }

    /** One fire-textured quad segment, narrowing toward its end. */
    private static void fire(BufferBuilder buffer,
                             Matrix4f pose,
                             Vec3 a, Vec3 b, Vec3 right, double width, float alpha) {
        // The sprite comes from the block atlas that begin binds for the textured pass.
        TextureAtlasSprite sprite = BlockSprites.sprite(
                Identifier.withDefaultNamespace("block/fire_0"));
        // The quad is width wide on each side at a and narrows to 0.75 of that at b, which also
        // gets the lighter tint.
        Vec3 offset = right.scale(width);
        vertex(buffer, pose, a.subtract(offset), sprite.getU0(), sprite.getV0(), 1f, 0.83f, 0.55f, alpha);
        vertex(buffer, pose, a.add(offset), sprite.getU1(), sprite.getV0(), 1f, 0.83f, 0.55f, alpha);
        vertex(buffer, pose, b.add(offset.scale(0.75)), sprite.getU1(), sprite.getV1(), 1f, 0.92f, 0.64f, alpha);
        vertex(buffer, pose, b.subtract(offset.scale(0.75)), sprite.getU0(), sprite.getV1(), 1f, 0.92f, 0.64f, alpha);
    }

    /**
     * Draws one segment in the current pass; kind picks the colour.
     */
    private static void strand(BufferBuilder buffer,
                               Matrix4f pose,
                               Vec3 a, Vec3 b, double width, float alpha, int kind,
                               boolean material) {
        // Colour per strand kind
        float red = kind < 2 ? (kind == 0 ? 0.94f : 0.60f)
                : (kind == 2 ? 1.0f : kind == 4 ? 1.0f : 0.63f);
        // Colours by kind: 0 near white, 1 pale blue, 2 orange, 3 violet, 4 warm yellow; any kind
        // above 4 gets kind 3's colour.
        float green = kind < 2 ? (kind == 0 ? 0.93f : 0.72f)
                : (kind == 4 ? 0.86f : kind == 2 ? 0.48f : 0.25f);
        float blue = kind < 2 ? 1.0f : (kind == 4 ? 0.47f : kind == 2 ? 0.07f : 1.0f);
        // Example for width 0.01: textured pass half-width 0.0165; glow halo 0.03, body 0.01, core
        // 0.0015.
        if (material) {
            // Textured pass: one darkened, slightly wider quad.
            line(buffer, pose, a, b, width * 1.65,
                    red * 0.70f, green * 0.70f, blue * 0.70f, alpha, true);
        } else {
            // Glow pass: a wide faint halo, the body, then a narrow bright core.
            line(buffer, pose, a, b, width * 3.0, red, green, blue, alpha * 0.16f, false);
            line(buffer, pose, a, b, width, red, green, blue, alpha * 0.80f, false);
            line(buffer, pose, a, b, width * 0.15, 1f, 0.96f, 0.84f, alpha * 0.80f, false);
        }
    }

    /**
     * Emits one quad from a to b; width is the half-width, so the quad is twice width across.
     */
    private static void line(BufferBuilder buffer,
                             Matrix4f pose,
                             Vec3 a, Vec3 b, double width, float red, float green,
                             float blue, float alpha, boolean material) {
        Vec3 direction = b.subtract(a);
        // Zero-length segments and non-positive widths or alphas emit nothing, which also keeps
        // normalize away from a zero vector.
        if (direction.lengthSqr() < 1.0E-10 || width <= 0 || alpha <= 0) {
            return;
        }
        // For camera-relative points the midpoint is the line of sight, so crossing it with the
        // segment gives a side vector facing the viewer.
        Vec3 side = direction.cross(a.add(b).scale(0.5));
        // When the segment points at the camera the cross product degenerates;
        // fall back to another axis instead of dropping the strand.
        if (side.lengthSqr() < 1.0E-10) {
            side = direction.cross(Y);
        }
        if (side.lengthSqr() < 1.0E-10) {
            side = X;
        }
        // Textured quads go through face for sandstone UVs; glow quads map u from 0 to 1 across
        // the width on the texture's middle row.
        Vec3 offset = side.normalize().scale(width);
        if (material) {
            face(buffer, pose, a.subtract(offset), a.add(offset),
                    b.add(offset), b.subtract(offset), red, green, blue, alpha);
            return;
        }
        vertex(buffer, pose, a.subtract(offset), 0f, 0.5f, red, green, blue, alpha);
        vertex(buffer, pose, a.add(offset), 1f, 0.5f, red, green, blue, alpha);
        vertex(buffer, pose, b.add(offset), 1f, 0.5f, red, green, blue, alpha);
        vertex(buffer, pose, b.subtract(offset), 0f, 0.5f, red, green, blue, alpha);
    }

    /**
     * Maps the four corners in order to the sprite's corners, so callers must pass them around the
     * quad's edge.
     */
    private static void face(BufferBuilder buffer,
                             Matrix4f pose,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green,
                             float blue, float alpha) {
        // Uses the sandstone particle sprite from the block atlas bound for the textured pass,
        // looked up on every call.
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet()
                .getParticleMaterial(Blocks.SANDSTONE.defaultBlockState())
                .sprite();
        vertex(buffer, pose, a, sprite.getU0(), sprite.getV0(), red, green, blue, alpha);
        vertex(buffer, pose, b, sprite.getU1(), sprite.getV0(), red, green, blue, alpha);
        vertex(buffer, pose, c, sprite.getU1(), sprite.getV1(), red, green, blue, alpha);
        vertex(buffer, pose, d, sprite.getU0(), sprite.getV1(), red, green, blue, alpha);
    }

    /**
     * Transforms p by the pose and writes position, UV and colour, matching POSITION_TEX_COLOR.
     */
    private static void vertex(BufferBuilder buffer,
                               Matrix4f pose,
                               Vec3 p, float u, float v, float red, float green, float blue,
                               float alpha) {
        // Alpha is clamped because callers can produce values outside [0, 1], for example sums or
        // products of fade curves.
        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v).setColor(red, green, blue, Math.clamp(alpha, 0f, 1f));
    }

    /**
     * Uploads and draws the built mesh with the shader set in begin.
     */
    private static void draw(BufferBuilder buffer) {
        // build returns null when no vertex was added, for example when every shape was skipped.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /**
     * Sets up one pass: hand mode turns depth testing off for first-person palms, and world mode
     * keeps it on.
     */
    private static void begin(boolean hand, boolean material) {
        // The textured pass uses normal alpha blending; the glow pass adds colour scaled by alpha.
        LegacyRenderSystem.enableBlend();
        if (material) {
            LegacyRenderSystem.defaultBlendFunc();
        } else {
            // Additive blending for the glow pass.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        }
        // World shapes stay hidden behind terrain, while first-person palms draw over everything.
        if (hand) {
            LegacyRenderSystem.disableDepthTest();
        } else {
            LegacyRenderSystem.enableDepthTest();
        }
        // Neither pass writes depth.
        LegacyRenderSystem.depthMask(false);
        // Culling is off because line quads have no fixed winding and may be seen from either
        // side.
        LegacyRenderSystem.disableCull();
        // This shader matches the buffer's POSITION_TEX_COLOR format.
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        // Texture unit 0 gets the block atlas for fire and sandstone quads, or the glow texture
        // for strands.
        LegacyRenderSystem.setShaderTexture(0,
                material ? TextureAtlas.LOCATION_BLOCKS : GLOW);
        LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Restores depth test, depth writes, culling and default blending off; called from finally
     * after each pass.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
