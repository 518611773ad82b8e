/*
 * Client-side tracking and drawing of a charged cataclysm ability, driven by packets that each
 * describe one cast by id, caster, phase, timing and position. receive files each packet under its
 * caster in LIVE; a phase-2 packet also goes into AFTERMATH under its packet id, and any phase of
 * 2 or more records the id in CLOSED so later packets for that cast are dropped. tick expires
 * entries by the time since their last packet and sprays block grit under charging casters. render
 * takes up to four of the nearest tracks and draws them through charge, dash, impact or
 * cancellation by phase. state and sample turn a packet into interpolated progress, ages and a
 * fade alpha for other client code, and every map is cleared when the client level object changes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.CataclysmVisualPacket;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CataclysmVisuals {
    /**
     * How long an impact track stays in AFTERMATH after its last packet. It also sets CLOSED
     * retention, which is this plus 70, so 160 ticks.
     */
    public static final int AFTERMATH_TICKS = 90;
    /**
     * A live track that has reached phase 2 or more is dropped this many ticks after its last
     * packet, and age reports -1 from that point on.
     */
    private static final int RECOVERY_TICKS = 14;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Per-cast render state. receive swaps in newer packets, path keeps up to 24 dash trail
     * points, and chargeGround rebuilds groundSeams. lastGrit starts at -1000 so the first grit
     * check passes at once.
     */
    private static final class Track {
        CataclysmVisualPacket packet;
        /**
         * Taken once from the first packet's horizontal direction, so the ground seams keep their
         * orientation while later packets turn.
         */
        final Vec3 groundFacing;
        final ArrayDeque<Vec3> path = new ArrayDeque<>();
        final List<List<Vec3>> groundSeams = new ArrayList<>();
        long groundSampled = Long.MIN_VALUE;
        long lastGrit = -1000;
        Vec3 groundOrigin;

        Track(CataclysmVisualPacket packet) {
            this.packet = packet;
            this.groundFacing = flat(packet.direction());
        }
    }

    /**
     * chargeProgress is in 0..1, phaseAge and age are ticks since the phase started and since the
     * cast was born, and alpha is the fade computed in sample.
     */
    public record State(CataclysmVisualPacket packet, double chargeProgress, double phaseAge,
            double age, float alpha) {}

    /**
     * LIVE is keyed by caster UUID, while AFTERMATH and CLOSED are keyed by packet id. Insertion
     * order lets each full map evict its oldest key first.
     */
    private static final Map<UUID, Track> LIVE = new LinkedHashMap<>();
    private static final Map<UUID, Track> AFTERMATH = new LinkedHashMap<>();
    private static final Map<UUID, Long> CLOSED = new LinkedHashMap<>();
    /**
     * Last client level seen. It is compared by reference, so any new level object triggers reset.
     */
    private static Object level;

    private CataclysmVisuals() {}

    public static void reset() {
        LIVE.clear(); AFTERMATH.clear(); CLOSED.clear();
        level = Minecraft.getInstance().level;
    }

    /**
     * A phase-2 track sits in both LIVE and AFTERMATH as the same object, so the containsValue
     * filter counts it only once.
     */
    public static int count() {
        return LIVE.size() + (int) AFTERMATH.values().stream()
                .filter(t -> !LIVE.containsValue(t)).count();
    }

    /** Current phase of the owner's cataclysm, or -1 when none is shown. */
    public static int phase(UUID owner) {
        State s = state(owner);
        return s == null ? -1 : s.packet().phase();
    }

    public static State state(UUID owner) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the current game-time partial tick for interpolation.
        return state(owner, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Prefers the caster's live track. Otherwise it picks the caster's AFTERMATH track with the
     * latest born time. The partial tick is clamped to 0..1 before being added to the game time.
     */
    public static State state(UUID owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Track t = LIVE.get(owner);
        if (t == null) for (Track candidate : AFTERMATH.values())
            if (candidate.packet.caster().equals(owner)
                    && (t == null || candidate.packet.born() > t.packet.born())) t = candidate;
        return t == null ? null : sample(t.packet, mc.level.getGameTime() + (double) Math.clamp(partial, 0F, 1F));
    }

    /**
     * Fade depends on phase and on time since the last packet. In phase 2 the ease input runs from
     * 0 at 52 ticks to 1 at 90, which matches AFTERMATH_TICKS. In phase 3 it runs over the first
     * 12 ticks. Other phases start fading after 6 ticks without a packet and finish at 12, which
     * matches the LIVE expiry for phases below 2.
     */
    private static State sample(CataclysmVisualPacket p, double now) {
        double elapsed = now - p.sampled();
        float alpha = (float) (p.phase() == 2 ? 1 - ease((elapsed - 52) / 38)
                : p.phase() == 3 ? 1 - ease(elapsed / 12)
                : 1 - ease((elapsed - 6) / 6));
        return new State(p, progress(p, now), Math.max(0, now - p.phaseStarted()),
                Math.max(0, now - p.born()), alpha);
    }

    /**
     * Reads only LIVE, so a cast kept solely in AFTERMATH gives -1. A phase-2-or-later cast also
     * gives -1 once RECOVERY_TICKS have passed since its last packet.
     */
    public static float age(UUID owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Track t = LIVE.get(owner);
        if (mc.level == null || t == null) return -1;
        double now = mc.level.getGameTime() + (double) partial;
        if (t.packet.phase() >= 2 && now - t.packet.sampled() >= RECOVERY_TICKS) return -1;
        return (float) (now - t.packet.born());
    }

    public static int duration(UUID owner) {
        return Integer.MAX_VALUE;
    }

    /**
     * remaining is the number of charge ticks left when the packet was sampled. It is extrapolated
     * by at most 2 ticks past the sample and divided by chargeTotal, floored at 1. For example,
     * chargeTotal 40, remaining 20, 1.5 ticks later gives 1 - 18.5/40 = 0.5375. The result is
     * clamped to 0..1.
     */
    public static double progress(CataclysmVisualPacket p, double now) {
        return Math.clamp(1
                - (p.remaining() - Math.clamp(now - p.sampled(), 0, 2))
                / Math.max(1, p.chargeTotal()), 0, 1);
    }

    public static void receive(CataclysmVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A packet arriving for a new level wipes all tracks first, so state from the old world
        // cannot mix in.
        if (level != mc.level) reset();
        // Invalid packets are dropped, and so are packets whose cast already reached phase 2 or
        // more.
        if (mc.level == null || !CataclysmVisualPacket.valid(p, mc.level.getGameTime())
                || CLOSED.containsKey(p.id())) return;
        Track old = LIVE.get(p.caster());
        if (old != null) {
            CataclysmVisualPacket before = old.packet;
            // Drops stale input. That covers a cast born earlier than the caster's current one,
            // and, for the same id, an older sample, a phase going backwards, a changed born time
            // or chargeTotal, or charge remaining that grows during phase 0.
            if (p.born() < before.born() || (p.id().equals(before.id())
                    && (p.sampled() < before.sampled() || p.phase() < before.phase()
                    || p.born() != before.born() || p.chargeTotal() != before.chargeTotal()
                    || (p.phase() == 0 && p.remaining() > before.remaining())))) return;
        }
        // A new id for the caster starts a fresh Track, discarding the old trail and seams. The
        // 16-entry cap is applied only when a new caster key is added; replacing a caster's track
        // reuses its key.
        if (old == null || !old.packet.id().equals(p.id())) {
            if (old == null && LIVE.size() >= 16) LIVE.remove(LIVE.keySet().iterator().next());
            old = new Track(p); LIVE.put(p.caster(), old);
        }
        // Trail points sit 0.8 above the origin. A point is added only after moving more than 0.1
        // block (squared distance 0.01), and the oldest is dropped beyond 24.
        if (p.phase() == 1 || p.phase() == 2) {
            Vec3 at = p.origin().add(0, 0.8, 0);
            if (old.path.isEmpty() || old.path.getLast().distanceToSqr(at) > 0.01) old.path.addLast(at);
            while (old.path.size() > 24) old.path.removeFirst();
        }
        old.packet = p;
        // Closing the id makes receive ignore any further packets for this cast while CLOSED keeps
        // it (160 ticks, 128 ids at most). Phase 2 also shares the same Track with AFTERMATH,
        // capped at 12.
        if (p.phase() >= 2) {
            if (CLOSED.size() >= 128) CLOSED.remove(CLOSED.keySet().iterator().next());
            CLOSED.put(p.id(), mc.level.getGameTime());
            if (p.phase() == 2) {
                if (AFTERMATH.size() >= 12) AFTERMATH.remove(AFTERMATH.keySet().iterator().next());
                AFTERMATH.put(p.id(), old);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Losing the player or changing level resets everything before any expiry runs.
        if (level != mc.level || mc.player == null) { reset(); return; }
        // While paused nothing expires, because game time is not advancing.
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Phases 0 and 1 expire 12 ticks after the last packet, which is when their alpha reaches
        // zero. Later phases expire after RECOVERY_TICKS.
        LIVE.values().removeIf(t -> now - t.packet.sampled()
                >= (t.packet.phase() >= 2 ? RECOVERY_TICKS : 12));
        AFTERMATH.values().removeIf(t -> now - t.packet.sampled() >= AFTERMATH_TICKS);
        CLOSED.values().removeIf(t -> now - t > AFTERMATH_TICKS + 70);
        // Expiry above still runs on minimal particles; only the grit is skipped.
        if (mc.options.particles().get() == ParticleStatus.MINIMAL) return;
        int emitters = 0;
        for (Track track : LIVE.values()) {
            CataclysmVisualPacket p = track.packet;
            // Short-circuit order matters here: emitters counts only phase-0 tracks within 64
            // blocks (4096 = 64²). That count includes tracks throttled by the 8-tick lastGrit
            // gap, so at most the first four such tracks in LIVE order can emit.
            if (p.phase() != 0 || p.origin().distanceToSqr(mc.player.position()) > 4096
                    || emitters++ >= 4 || now - track.lastGrit < 8) continue;
            track.lastGrit = now;
            // Casts a ray from 0.18 above to 0.75 below the origin. Grit appears only when the
            // origin is no more than 0.12 above the hit, i.e. the caster is standing on the block.
            BlockHitResult hit = surface(p.origin().add(0, 0.18, 0), p.origin().add(0, -0.75, 0));
            if (hit == null || p.origin().y - hit.getLocation().y > 0.12) continue;
            BlockState state = mc.level.getBlockState(hit.getBlockPos());
            // Only model-rendered blocks are used, so the block particle has a texture to draw.
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
            double load = progress(p, now);
            // Four particles are spaced about 2.399 rad apart and the pattern turns 0.11 rad per
            // tick. Radii alternate 0.4 and 0.65, and outward and upward speed grow with charge
            // progress.
            for (int i = 0; i < 4; i++) {
                double angle = i * 2.399 + now * 0.11;
                double r = 0.4 + (i % 2) * 0.25;
                if (PowerSettings.b("global.gameplay.animations_enabled"))
                    mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        hit.getLocation().x + Math.cos(angle) * r,
                        hit.getLocation().y + 0.04,
                        hit.getLocation().z + Math.sin(angle) * r,
                        Math.cos(angle) * (0.015 + 0.018 * load),
                        0.04 + 0.035 * load,
                        Math.sin(angle) * (0.015 + 0.018 * load));
            }
        }
    }

    /**
     * These three methods hand off directly to CataclysmChoreography.
     */
    public static Vec3 hand(float age, int side) { return CataclysmChoreography.hand(age, side); }
    public static void applyPose(Player player, PlayerModel model, float partial) { CataclysmChoreography.applyPose(player, model, partial); }
    public static void firstPerson(PoseStack pose, float age) { CataclysmChoreography.firstPerson(pose, age); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Drawing happens only at the after-particles stage, and only when any track exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || LIVE.isEmpty() && AFTERMATH.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // detail is the step for most element loops below, so minimal particles roughly halves
        // lanes, crystals and sphere detail.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;

        ArrayList<Track> tracks = new ArrayList<>();
        // Phase-2 live tracks are skipped because the same Track object comes in from AFTERMATH,
        // which prevents drawing it twice.
        for (Track t : LIVE.values()) if (t.packet.phase() != 2) tracks.add(t);
        tracks.addAll(AFTERMATH.values());
        // Nearest first, so the limit of four keeps the closest casts.
        tracks.sort(Comparator.comparingDouble(t -> t.packet.origin().distanceToSqr(camera)));
        int shown = 0;
        for (Track t : tracks) {
            CataclysmVisualPacket p = t.packet;
            // Only tracks within 192 blocks use up one of the four slots. A slot is used even if
            // the track's alpha then hides it.
            if (p.origin().distanceToSqr(camera) > 192 * 192 || shown++ >= 4) continue;
            State state = sample(p, now);
            if (state.alpha() <= 0.001F) continue;
            Player caster = mc.level.getPlayerByUUID(p.caster());
            // While charging or dashing with the caster loaded, effects follow the caster's
            // interpolated position. Otherwise they use the packet origin. All geometry is passed
            // relative to the camera.
            Vec3 body = (caster != null && p.phase() < 2 ? caster.getPosition(partial) : p.origin()).subtract(camera);
            // True when the viewer is the caster in first person. The drawing methods then skip
            // body-centred geometry such as the core sphere and crystals.
            boolean first = caster != null && event.getCamera().entity() == caster
                && mc.options.getCameraType().isFirstPerson();
            if (p.phase() == 0) charge(matrix, t, state, caster, body, camera, partial, first, detail);
            else if (p.phase() == 1) dash(matrix, t, state, caster, body, camera, partial, first, detail);
            else if (p.phase() == 2) impact(matrix, state, body, detail);
            else cancellation(matrix, state, body, detail);
        }
    }

    private static void charge(Matrix4f m, Track t, State s, Player caster, Vec3 body,
            Vec3 camera, float partial, boolean first, int detail) {
        // compression's ease input runs from 0 at progress 0.55 to 1 at 0.98. It shrinks radius,
        // height and spread late in the charge, and alpha fades in over the first 7 ticks of age.
        double load = ease(s.chargeProgress());
        double compression = ease((s.chargeProgress() - 0.55) / 0.43);
        double age = s.age();
        float alpha = s.alpha() * (float) ease(age / 7);
        Vec3 forward = flat(s.packet().direction());
        Vec3 right = forward.cross(UP);
        Vec3 core = body.add(0, 1.35, 0).add(forward.scale(0.9));
        // Hand anchors are used only when AnimationDirector gives this caster's pose to the
        // cataclysm style and RenderedHands supports the caster. In third person the core then
        // sits midway between the hands, 0.18 forward.
        boolean owns = caster != null && AnimationDirector.owns(
                AnimationDirector.Style.CATACLYSM, caster.getUUID(), partial)
            && RenderedHands.supports(caster, partial);
        Vec3 a = null, b = null;
        if (owns && !first) {
            a = RenderedHands.world(caster, -1, partial).subtract(camera);
            b = RenderedHands.world(caster, 1, partial).subtract(camera);
            core = a.add(b).scale(0.5).add(forward.scale(0.18));
        }
        // chargeGround needs the world foot position, so body is shifted back by the camera. It
        // returns null when the caster is airborne.
        Vec3 ground = chargeGround(t, body.add(camera), camera);
        // Each begin is paired with end in a finally, so the renderer batch is closed even if
        // drawing throws.
        CataclysmRenderer.begin((float) age, (float) (0.25 + 0.75 * load), 0);
        try {
            if (!first) {
                // At full load and full compression the radius is 0.74 × 0.75 = 0.555, while at
                // zero load it is 0.12.
                double radius = (0.12 + 0.62 * load) * (1 - 0.25 * compression);
                CataclysmRenderer.sphere(m, core, radius, alpha * 0.96F, detail);
                for (int i = 0; i < 12; i += detail) {
                    double angle = i * 2.399 + age * 0.011;
                    double radiusShell = radius * (1.3 + 0.18 * Math.sin(i * 3.7));
                    Vec3 axis = right.scale(Math.cos(angle)).add(UP.scale(Math.sin(angle)))
                        .add(forward.scale(0.35 * Math.sin(i * 2.4))).normalize();
                    Vec3 at = core.add(axis.scale(radiusShell));
                    CataclysmRenderer.crystal(m, at, axis, 0.28 + 0.4 * load,
                        0.08 + 0.08 * load, alpha * 0.82F, true);
                }
            }
        } finally { CataclysmRenderer.end(); }
        CataclysmRenderer.begin((float) age, (float) (0.3 + 0.7 * load), 1);
        try {
            if (ground != null) {
                // Seams are revealed from the centre outward. limit is a fractional point index,
                // and the last segment is interpolated. For example, 7 points at reveal 0.6 give
                // limit 3.6, so points 0..3 are shown plus a point 60% of the way to point 4.
                for (int lane = 0; lane < t.groundSeams.size(); lane += detail) {
                    List<Vec3> seam = t.groundSeams.get(lane);
                    ArrayList<Vec3> visible = new ArrayList<>();
                    double reveal = ease((load - 0.08) / 0.55);
                    double limit = (seam.size() - 1) * reveal;
                    for (int j = 0; j < seam.size() && j <= limit; j++)
                        visible.add(seam.get(j).subtract(camera));
                    if (visible.size() > 1 && limit < seam.size() - 1) {
                        int j = (int) limit;
                        visible.add(seam.get(j).lerp(seam.get(j + 1), limit - j).subtract(camera));
                    }
                    CataclysmRenderer.ribbon(m, visible, 0.022 + 0.025 * load,
                        alpha * (float) (0.45 + 0.2 * Math.sin(age * 0.08 + lane)),
                        (lane % 2 == 0), detail);
                }
                // Six streams each follow a quadratic Bezier from the ground, past a control point
                // beside the body, into the core. head eases along the curve with a tail 0.34
                // behind, and a sideways wobble scaled by sin(πf) stays zero at both ends.
                for (int lane = 0; lane < 6; lane += detail) {
                    double cycle = (age * 0.022 + lane * 0.179) % 1;
                    double life = AnimationKinematics.life(cycle);
                    if (life < 0.005) continue;
                    // Alternating on lane/detail rather than lane keeps the streams switching
                    // sides when detail is 2.
                    double side = (lane / detail) % 2 == 0 ? -1 : 1;
                    double span = 3.1 + load * 2.3;
                    Vec3 start = ground.add(right.scale(side * span * (0.7 + lane % 3 * 0.13)))
                        .add(forward.scale(-span * (0.35 + lane % 3 * 0.16)));
                    Vec3 control = body.add(right.scale(side * (1.5 + load * 0.65)))
                        .add(forward.scale(0.1)).add(0, 1.8 + load * 0.65, 0);
                    ArrayList<Vec3> points = new ArrayList<>();
                    double head = ease(cycle);
                    double tail = Math.max(0, head - 0.34);
                    for (int j = 0; j <= 16; j++) {
                        double f = tail + (head - tail) * j / 16.0;
                        double inv = 1 - f;
                        Vec3 at = start.scale(inv * inv).add(control.scale(2 * inv * f))
                            .add(core.scale(f * f));
                        at = at.add(right.scale(
                            Math.sin(f * 9 - age * 0.09 + lane) * 0.1 * Math.sin(Math.PI * f)));
                        points.add(at);
                    }
                    CataclysmRenderer.ribbon(m, points, (0.07 + 0.13 * load)
                        * (1 - 0.25 * compression), alpha * (float) life * 0.76F,
                        lane % 2 == 0, detail);
                }
            }
            // Two arcs rise behind the caster, one per side, from the ground contact or from the
            // body when no ground was found. They grow taller and wider with load and are pulled
            // in by compression.
            for (int side : new int[] {-1, 1}) {
                ArrayList<Vec3> points = new ArrayList<>();
                double height = (2.3 + 4.5 * load) * (1 - 0.42 * compression);
                Vec3 root = (ground != null ? ground : body).add(right.scale(side * 0.72))
                    .add(forward.scale(-0.62));
                for (int j = 0; j <= 20; j++) {
                    double f = j / 20.0;
                    double spread = Math.sin(Math.PI * f) * (0.9 + 2.5 * load)
                        * (1 - 0.3 * compression);
                    points.add(root.add(right.scale(side * spread))
                        .add(forward.scale(-Math.sin(Math.PI * f) * 1.6
                            + 0.22 * Math.sin(f * 6 - age * 0.06)))
                        .add(0, height * f + 0.14 * Math.sin(f * 8 - age * 0.12)
                            * Math.sin(Math.PI * f), 0));
                }
                CataclysmRenderer.ribbon(m, points, 0.12 + 0.12 * load,
                    alpha * 0.5F, side > 0, detail);
            }
            // Tethers run from each rendered hand to the core, bowed 0.18 upward at the midpoint.
            if (a != null && b != null) {
                CataclysmRenderer.ribbon(m, List.of(a, a.lerp(core, 0.5).add(0, 0.18, 0), core),
                    0.1, alpha * 0.9F, false, detail);
                CataclysmRenderer.ribbon(m, List.of(b, b.lerp(core, 0.5).add(0, 0.18, 0), core),
                    0.1, alpha * 0.9F, true, detail);
            }
            // Crystals drift inward and upward as cycle grows, each pointing at the core, and
            // their span shrinks to zero at the end of the cycle.
            for (int i = 0; i < 12; i += detail) {
                double cycle = (age * 0.014 + i * 0.137) % 1;
                double side = (i / detail) % 2 == 0 ? -1 : 1;
                double span = (1.9 + load) * (1 - cycle);
                Vec3 at = core.add(right.scale(side * span)).add(forward.scale(-0.5 * (1 - cycle)))
                    .add(0, (cycle - 0.3) * (1.2 + load * 2.0), 0);
                CataclysmRenderer.crystal(m, at, core.subtract(at), 0.22 + 0.4 * cycle,
                    0.05 + 0.07 * cycle, alpha * AnimationKinematics.life(cycle) * 0.72F,
                    i % 3 != 0);
            }
        } finally { CataclysmRenderer.end(); }
    }

    /** Finds the ground under the caster and resamples the radial seams every 8 ticks or when the contact moves. */
    private static Vec3 chargeGround(Track t, Vec3 foot, Vec3 camera) {
        Vec3 forward = t.groundFacing;
        Vec3 right = forward.cross(UP);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The foot must be within 0.12 above a collider surface found between 0.15 above and 0.70
        // below it. Otherwise there is no ground and the seams are left as they were.
        BlockHitResult contact = surface(foot.add(0, 0.15, 0), foot.add(0, -0.70, 0));
        if (contact == null || foot.y - contact.getLocation().y > 0.12) return null;
        Vec3 at = contact.getLocation().add(0, 0.025, 0);
        long now = mc.level.getGameTime();
        // Seams are rebuilt when none exist yet, every 8 ticks, or when the contact moves more
        // than 0.4 block (0.16 squared).
        if (t.groundOrigin == null || now - t.groundSampled >= 8
                || t.groundOrigin.distanceToSqr(at) > 0.16) {
            t.groundOrigin = at; t.groundSampled = now; t.groundSeams.clear();
            // Eight lanes of 7 samples run from 0.35 out to 0.35 + reach, in the fixed
            // groundFacing frame. A lane stops at the first sample with no surface or with a step
            // over 0.6, so lanes can be short or empty.
            for (int lane = 0; lane < 8; lane++) {
                double angle = lane * 2.399 + 0.18 * Math.sin(lane * 4.1);
                double reach = 2.5 + (lane % 3) * 0.55;
                ArrayList<Vec3> points = new ArrayList<>();
                for (int j = 0; j <= 6; j++) {
                    double f = j / 6.0;
                    double twist = 0.10 * Math.sin(f * 7 + lane);
                    Vec3 offset = right.scale(Math.cos(angle + twist) * (0.35 + reach * f))
                        .add(forward.scale(Math.sin(angle + twist) * (0.35 + reach * f)));
                    Vec3 sample = at.add(offset);
                    BlockHitResult hit = surface(sample.add(0, 0.45, 0), sample.add(0, -0.65, 0));
                    if (hit == null) break;
                    Vec3 point = hit.getLocation().add(0, 0.025, 0);
                    if (!points.isEmpty() && Math.abs(point.y - points.getLast().y) > 0.6) break;
                    points.add(point);
                }
                t.groundSeams.add(points);
            }
        }
        // Returned relative to the camera, to match the other geometry.
        return at.subtract(camera);
    }

    /**
     * Tests collision shapes only and ignores fluids. Anything other than a block hit becomes
     * null.
     */
    private static BlockHitResult surface(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        BlockHitResult hit = mc.level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    private static void dash(Matrix4f m, Track t, State s, Player caster, Vec3 body,
            Vec3 camera, float partial, boolean first, int detail) {
        ArrayList<Vec3> path = new ArrayList<>();
        for (Vec3 at : t.path) path.add(at.subtract(camera));
        Vec3 head = body.add(0, 0.8, 0);
        // The live head is appended so the trail reaches the caster between packets.
        if (path.isEmpty() || path.getLast().distanceToSqr(head) > 0.01) path.add(head);
        Vec3 direction = s.packet().direction();
        // Near-vertical directions cross with the X axis instead of UP, which avoids a zero-length
        // right vector.
        Vec3 right = direction.cross(Math.abs(direction.y) > 0.95 ? new Vec3(1, 0, 0) : UP).normalize();
        Vec3 up = right.cross(direction).normalize();
        CataclysmRenderer.begin((float) s.age(), 1, 0);
        try {
            if (!first) {
                CataclysmRenderer.sphere(m, head.add(direction.scale(0.8)), 1, s.alpha() * 0.9F, detail);
                for (int i = 0; i < 8; i += detail) {
                    double angle = i * Math.PI / 4;
                    Vec3 out = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                    CataclysmRenderer.crystal(m, head.add(out.scale(1.0)),
                        direction.scale(-1).add(out.scale(0.35)), 1.4, 0.25, s.alpha() * 0.8F, true);
                }
            }
        } finally { CataclysmRenderer.end(); }
        CataclysmRenderer.begin((float) s.age(), 1, 1);
        try {
            // Six helical lanes wrap the trail. f reaches 1 at the newest point, so the radius
            // shrinks from near 1.65 at the oldest point to 0.4 at the head. With 4 points the
            // radii are 1.3375, 1.025, 0.7125 and 0.4.
            for (int lane = 0; lane < 6; lane += detail) {
                ArrayList<Vec3> points = new ArrayList<>();
                for (int i = 0; i < path.size(); i++) {
                    double f = (i + 1.0) / path.size();
                    double angle = lane * Math.PI / 3 + 0.16 * Math.sin(i * 0.7 - s.age() * 0.12);
                    double radius = 0.4 + 1.25 * (1 - f);
                    points.add(path.get(i).add(right.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius)));
                }
                CataclysmRenderer.ribbon(m, points, 0.18 + 0.12 * (lane % 2),
                    s.alpha() * 0.72F, lane % 2 == 0, detail);
            }
            // Five arcs run from 1.3 ahead of the head to 5.7 behind it, bulging out by up to 1.9
            // at the middle.
            if (!first) for (int lane = 0; lane < 5; lane += detail) {
                ArrayList<Vec3> points = new ArrayList<>();
                double angle = lane * 2.399;
                for (int j = 0; j <= 14; j++) {
                    double f = j / 14.0;
                    double r = Math.sin(Math.PI * f) * 1.9;
                    points.add(head.add(direction.scale(1.3 - f * 7.0)).add(right.scale(Math.cos(angle) * r))
                        .add(up.scale(Math.sin(angle) * r)));
                }
                CataclysmRenderer.ribbon(m, points, 0.19, s.alpha() * 0.65F, lane % 2 == 0, detail);
            }
        } finally { CataclysmRenderer.end(); }
    }

    private static void impact(Matrix4f m, State s, Vec3 origin, int detail) {
        double time = s.phaseAge();
        // The configured crater radius is clamped to 2..36 and divided by 15, so the scale runs
        // from about 0.133 to 2.4, and a radius of 15 draws at scale 1.
        double scale = Math.clamp(PowerSettings.d(
            "frostfire.cataclysm.detonate_thermal_crater_craterRadius"), 2, 36) / 15.0;
        float alpha = s.alpha();
        float eruption = (float) (ease(time / 3) * (1 - ease((time - 18) / 29)));
        CataclysmRenderer.begin((float) s.age(), 1, 0);
        try {
            // expansion approaches 1 with a 4-tick time constant. collapse eases from 1 toward
            // 0.36 between ticks 10 and 38 of the phase.
            double expansion = 1 - Math.exp(-time / 4);
            double collapse = 1 - 0.64 * ease((time - 10) / 28);
            double radius = (0.35 + 7.60 * expansion) * collapse * scale;
            double height = (1.0 + 5.5 * expansion + Math.min(time, 40) * 0.32) * scale;
            if (eruption > 0.001F) CataclysmRenderer.eruption(m, origin.add(0, 0.12, 0),
                radius, height, (float) time, alpha * eruption * 0.93F, detail);
        } finally { CataclysmRenderer.end(); }
        CataclysmRenderer.begin((float) s.age(), 1, 2);
        try {
            // The shock ring fades in over 1.5 ticks and out from tick 10. Its radius approaches
            // 19.5 × scale while its width shrinks.
            float shock = (float) (ease(time / 1.5) * (1 - ease((time - 10) / 20)));
            if (shock > 0.001F) CataclysmRenderer.ring(m, origin.add(0, 0.35, 0),
                (0.5 + 19.0 * (1 - Math.exp(-time / 8))) * scale,
                (0.55 + 1.15 * Math.exp(-time / 12)) * scale, alpha * shock * 0.85F, detail);
            // Thirty-two shards launch in five staggered groups up to 2.2 ticks late. They travel
            // outward at per-shard speeds and stop drawing once they fall below -0.7 or fade out.
            for (int i = 0; i < 32; i += detail) {
                double angle = i * 2.399;
                double delay = (i % 5) * 0.55;
                double elapsed = Math.max(0, time - delay);
                double speed = 0.27 + (i % 7) * 0.075;
                double y = AnimationKinematics.ballistic(elapsed,
                    0.7 + (i % 4) * 0.115, 0.042);
                double reach = elapsed * speed;
                float life = (float) (ease(elapsed / 2) * (1 - ease((elapsed - 27) / 22)));
                if (y < -0.7 || life <= 0.001F) continue;
                Vec3 at = origin.add(Math.cos(angle) * reach * scale,
                    1.0 + y * scale, Math.sin(angle) * reach * scale);
                Vec3 axis = new Vec3(Math.cos(angle + elapsed * 0.08),
                    0.35 + Math.sin(elapsed * 0.11 + i), Math.sin(angle + elapsed * 0.08));
                CataclysmRenderer.crystal(m, at, axis, (0.55 + (i % 4) * 0.28) * scale,
                    (0.10 + (i % 3) * 0.06) * scale, alpha * life * 0.88F, i % 4 != 0);
            }
            // Five plumes start 1.7 ticks apart, climb and widen with their own elapsed time, and
            // begin lifting off after 14 ticks.
            for (int lane = 0; lane < 5; lane += detail) {
                double delay = lane * 1.7;
                double elapsed = time - delay;
                double plume = ease(elapsed / 6) * (1 - ease((elapsed - 24) / 35));
                if (plume < 0.001) continue;
                ArrayList<Vec3> points = new ArrayList<>();
                double angle = lane * 2.399;
                double lift = Math.max(0, elapsed - 14) * 0.16 * scale;
                for (int j = 0; j <= 22; j++) {
                    double f = j / 22.0;
                    double height = (7.0 + Math.min(elapsed, 32) * 0.42) * f * scale;
                    double span = (0.75 + f * (3.4 + elapsed * 0.065)) * scale;
                    double roll = angle + f * 0.65 + 0.09 * Math.sin(f * 5 - elapsed * 0.045 + lane);
                    points.add(origin.add(Math.cos(roll) * span, lift + height + 0.35, Math.sin(roll) * span)
                        .add(Math.sin(f * 9 - elapsed * 0.12 + lane) * f * 0.65 * scale,
                            0.5 * Math.sin(f * 7 + lane) * f * scale,
                            Math.cos(f * 8 - elapsed * 0.10 + lane) * f * 0.65 * scale));
                }
                CataclysmRenderer.ribbon(m, points, (0.4 + 0.48 * plume) * scale,
                    alpha * (float) plume * 0.64F, false, detail);
            }
            // Low spiral bands appear only after tick 16 and fade from tick 58, drawn faintly at
            // 0.19 alpha.
            for (int lane = 0; lane < 5; lane += detail) {
                double life = ease((time - 16) / 12) * (1 - ease((time - 58) / 32));
                if (life <= 0.001) continue;
                ArrayList<Vec3> points = new ArrayList<>();
                double angle = lane * 2.399;
                for (int j = 0; j <= 14; j++) {
                    double f = j / 14.0;
                    double r = (3.0 + f * 5.0) * scale;
                    points.add(origin.add(Math.cos(angle + f * 0.5) * r,
                        (0.55 + f * (1.4 + time * 0.025)
                            + 0.22 * Math.sin(f * 9 - time * 0.07 + lane)) * scale,
                        Math.sin(angle + f * 0.5) * r));
                }
                CataclysmRenderer.ribbon(m, points, 0.30 * scale, alpha * (float) life * 0.19F,
                    true, detail);
            }
        } finally { CataclysmRenderer.end(); }
    }

    private static void cancellation(Matrix4f m, State s, Vec3 body, int detail) {
        CataclysmRenderer.begin((float) s.age(), 0.2F, 1);
        try {
            // Ten small crystals drift outward from chest height at 0.04 per tick of the phase.
            for (int i = 0; i < 10; i += detail) {
                double angle = i * 2.399;
                double elapsed = s.phaseAge();
                Vec3 out = new Vec3(Math.cos(angle), 0.5, Math.sin(angle));
                Vec3 at = body.add(0, 1.25, 0).add(out.scale(0.3 + elapsed * 0.04));
                CataclysmRenderer.crystal(m, at, out, 0.15, 0.035,
                    s.alpha() * 0.5F, i % 2 == 0);
            }
        } finally { CataclysmRenderer.end(); }
    }

    /**
     * Returns the horizontal unit direction. A vertical or zero vector falls back to +Z, so
     * normalize never sees a near-zero length.
     */
    private static Vec3 flat(Vec3 direction) {
        Vec3 flat = new Vec3(direction.x, 0, direction.z);
        return flat.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static double ease(double value) { return AnimationKinematics.ease(value); }
}
