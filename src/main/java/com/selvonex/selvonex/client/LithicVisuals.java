/*
 * Keeps and draws the client-side state of lithic effects that arrive as LithicVisualPacket
 * updates. receive() puts each packet into live groups (phase below 2) or short bursts (phase 2
 * and up), stamps ids in CLOSED and SEEN, starts a caster's hand gesture on announce, and rebuilds
 * a per-member motion index. tick() expires all of these by game-time age and clears everything
 * when the client level changes. render() draws the nearest groups, bursts and gestures twice,
 * first as textured block-material geometry and then as additive glow lines, through helpers that
 * all end in face, line and vertex. renderMaterial is shared static state that is set before an
 * item's geometry and read by face.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.LithicShape;
import com.selvonex.selvonex.LithicVisualPacket;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side lithic visuals: falling-block groups, bursts, block materials and the casting gesture. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class LithicVisuals {
    /**
     * Texture bound by begin for the glow pass, where material is false.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Fixed unit axes used as ring planes in fracture, as the palm frame in first person, and as
     * fallbacks in across.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Live groups keyed by packet id; insertion order lets receive evict the eldest once 16 are
     * held.
     */
    private static final Map<UUID, LithicVisualPacket> GROUPS = new LinkedHashMap<>();
    /**
     * Contact and quiet bursts; receive caps these at 32 and evicts the eldest first.
     */
    private static final Map<UUID, LithicVisualPacket> BURSTS = new LinkedHashMap<>();
    /**
     * Ids of groups that ended, either by becoming a burst or by timing out, with the tick they
     * ended; receive drops any later packet for them until tick forgets the entry after 150 ticks.
     */
    private static final Map<UUID, Long> CLOSED = new LinkedHashMap<>();
    /**
     * Ids whose announce has already been handled, so a resent packet cannot restart the caster's
     * gesture.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();

    /**
     * One active casting gesture per caster: the packet id, its start tick and its kind.
     */
    private record Invocation(UUID id, long born, int kind) {}
    private static final Map<UUID, Invocation> HANDS = new LinkedHashMap<>();
    /**
     * Last accepted motion of one falling-block member, plus a correction offset recorded when the
     * sample arrived, so that the drawn position eases from where it was shown onto the new
     * prediction.
     */
    private record MemberSample(int entityId, Vec3 position, Vec3 velocity, long sampled, Vec3 correction, double received) {}
    private static final Map<UUID, MemberSample> MEMBER_INDEX = new HashMap<>();
    /**
     * Block state last seen for each group id, kept so a burst can still use that block's texture
     * after the falling blocks are gone; render caps it at 64 entries.
     */
    private static final Map<UUID, BlockState> MATERIALS = new LinkedHashMap<>();
    private static TextureAtlasSprite renderMaterial;
    /**
     * Level that all this state belongs to; a mismatch makes receive and tick reset, and makes
     * renderPosition return null.
     */
    private static ClientLevel level;

    private LithicVisuals() {}

    public static void reset() {
        GROUPS.clear(); BURSTS.clear(); CLOSED.clear(); SEEN.clear(); HANDS.clear();
        MEMBER_INDEX.clear(); MATERIALS.clear(); level = Minecraft.getInstance().level;
    }

    /**
     * Counting and lookup accessors read the maps when called; in the code below phase 1 is the
     * moving group, phase 2 the contact burst and phase 3 the quiet burst.
     */
    public static int groupCount() { return GROUPS.size(); }
    public static int groupCount(int kind) { return (int) GROUPS.values().stream().filter(p -> p.kind() == kind).count(); }
    public static int phaseCount(int kind, int phase) { return (int) GROUPS.values().stream().filter(p -> p.kind() == kind && p.phase() == phase).count(); }
    /**
     * Center of the most recently sampled group of this kind, or null when there is none.
     */
    public static Vec3 groupCenter(int kind) {
        return GROUPS.values().stream().filter(p -> p.kind() == kind).max(Comparator.comparingLong(LithicVisualPacket::sampled)).map(LithicVisualPacket::center).orElse(null);
    }
    public static Vec3 contactCenter(int kind) {
        return BURSTS.values().stream()
                .filter(p -> p.kind() == kind && p.phase() == 2)
                .max(Comparator.comparingLong(LithicVisualPacket::sampled))
                .map(LithicVisualPacket::center).orElse(null);
    }
    public static int burstCount() { return BURSTS.size(); }
    public static int contactCount(int kind) {
        return (int) BURSTS.values().stream().filter(p -> p.kind() == kind && p.phase() == 2).count();
    }
    public static int quietCount() {
        return (int) BURSTS.values().stream().filter(p -> p.phase() == 3).count();
    }
    public static int closedCount() { return CLOSED.size(); }
    public static int handCount() { return HANDS.size(); }
    /**
     * Kind of the owner's active gesture, defaulting to 0 when the owner has none.
     */
    public static int kind(UUID owner) { Invocation p = HANDS.get(owner); return p == null ? 0 : p.kind(); }

    /**
     * Ticks since the gesture began, plus the partial tick; for example, born at 100, game time
     * 103 and partial .5 give 3.5. Returns -1 without a level or gesture, or when the age falls
     * outside [0, gestureTicks).
     */
    public static float age(UUID owner, float partial) {
        Minecraft mc = Minecraft.getInstance(); Invocation p = HANDS.get(owner);
        if (mc.level == null || p == null) return -1f;
        float age = mc.level.getGameTime() - p.born() + partial;
        return age >= 0f && age < LithicShape.gestureTicks(p.kind()) ? age : -1f;
    }

    /**
     * Predicted position is the sampled position plus velocity times prediction(elapsed ticks),
     * plus a correction scaled by one minus the eased time since receipt, measured in units of 2
     * ticks.
     */
    private static Vec3 presented(MemberSample s, double now) {
        double remaining = 1.0 - AnimationKinematics.ease((now - s.received()) / 2.0);
        return s.position().add(s.velocity().scale(LithicShape.prediction(now - s.sampled())))
                .add(s.correction().scale(remaining));
    }

    /**
     * Rebuilds MEMBER_INDEX from every group's members; receive and tick both call it, so the
     * index follows the groups that are currently held.
     */
    private static void indexMembers() {
        Minecraft mc = Minecraft.getInstance();
        // Uses time 0 without a level; the interpolated game time keeps corrections continuous
        // between frames.
        double now = mc.level == null ? 0
                : mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Map<UUID, MemberSample> next = new HashMap<>();
        for (var p : GROUPS.values()) for (var member : p.members()) {
            MemberSample chosen = next.get(member.uuid());
            // A member listed in several groups keeps the sample from the newest sampled group; on
            // a tie, the group iterated later wins.
            if (chosen != null && chosen.sampled() > p.sampled()) continue;
            MemberSample previous = MEMBER_INDEX.get(member.uuid());
            // An unchanged sample is reused as is, so its correction and received time keep fading
            // instead of restarting on every rebuild.
            if (previous != null && previous.entityId() == member.entityId() && previous.sampled() == p.sampled()
                    && previous.position().equals(member.position()) && previous.velocity().equals(member.velocity())) {
                next.put(member.uuid(), previous);
                continue;
            }
            Vec3 target = member.position().add(member.velocity().scale(LithicShape.prediction(now - p.sampled())));
            // The correction is where the member was being shown minus where the new sample
            // predicts, so drawing starts from the old spot. It is zero for a new member, a
            // changed entity id, or a previous sample 12 or more ticks old.
            Vec3 correction = previous == null || previous.entityId() != member.entityId() || now - previous.sampled() >= 12.0
                    ? Vec3.ZERO : presented(previous, now).subtract(target);
            // Offsets longer than 4 blocks (squared length 16) are dropped and the member snaps to
            // its new position.
            if (correction.lengthSqr() > 16.0) correction = Vec3.ZERO;
            next.put(member.uuid(), new MemberSample(member.entityId(), member.position(),
                    member.velocity(), p.sampled(), correction, now));
        }
        MEMBER_INDEX.clear();
        MEMBER_INDEX.putAll(next);
    }

    /**
     * Smoothed render position for a falling block, or null so the caller uses its own. Null comes
     * on a level mismatch, a missing sample, an entity id mismatch, a dead entity, or a sample 12
     * or more ticks old, which matches the group timeout in tick.
     */
    public static Vec3 renderPosition(FallingBlockEntity entity, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != level) return null;
        MemberSample s = MEMBER_INDEX.get(entity.getUUID());
        if (s == null || s.entityId() != entity.getId() || !entity.isAlive()
                || mc.level.getGameTime() - s.sampled() >= 12) return null;
        return presented(s, mc.level.getGameTime() + (double) partial);
    }

    public static int sampledMemberCount() { return MEMBER_INDEX.size(); }

    /**
     * Counts members that resolve to a live falling block with the same UUID; a member listed in
     * two groups is counted twice.
     */
    public static int verifiedMembers() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        return (int) GROUPS.values().stream().flatMap(p -> p.members().stream())
                .filter(member -> member(member) != null).count();
    }

    /**
     * Looks the entity up by network id and also requires a matching UUID, so a reused id does not
     * resolve to an unrelated block.
     */
    private static FallingBlockEntity member(LithicVisualPacket.Member member) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        var entity = mc.level.getEntity(member.entityId());
        return entity instanceof FallingBlockEntity fb && fb.isAlive() && fb.getUUID().equals(member.uuid())
                ? fb : null;
    }

    public static void receive(LithicVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A level change clears all stored state before the packet is checked.
        if (mc.level != level) reset();
        if (mc.level == null || !LithicShape.valid(p, mc.level.getGameTime()) || CLOSED.containsKey(p.id())) return;
        long now = mc.level.getGameTime();
        LithicVisualPacket old = GROUPS.get(p.id());
        // For a known id, the packet is accepted only if its sample is newer, or equally new with
        // a higher phase, and kind, caster and born all match, and phase does not go down. For
        // example, if the old packet has sampled 50 and phase 1, a new one with sampled 50 and
        // phase 1 is rejected, and one with sampled 51 and phase 0 is rejected as well.
        if (old != null && (p.sampled() < old.sampled() || p.sampled() == old.sampled()
                && p.phase() <= old.phase() || p.kind() != old.kind()
                || !p.caster().equals(old.caster()) || p.born() != old.born()
                || p.phase() < old.phase())) return;
        // Phase 2 and up turns the group into a burst and closes its id, so late group packets for
        // it are ignored.
        if (p.phase() >= 2) {
            GROUPS.remove(p.id());
            if (BURSTS.size() >= 32) BURSTS.remove(BURSTS.keySet().iterator().next());
            BURSTS.put(p.id(), p);
            remember(CLOSED, p.id(), now);
        } else {
            // Only a new id evicts; an update replaces its entry in place, and LinkedHashMap keeps
            // the original insertion position.
            if (old == null && GROUPS.size() >= 16) GROUPS.remove(GROUPS.keySet().iterator().next());
            GROUPS.put(p.id(), p);
        }
        indexMembers();
        // An announce starts a gesture once per id, and only while the packet is still within the
        // gesture's duration.
        if (p.announce() && !SEEN.containsKey(p.id())) {
            remember(SEEN, p.id(), now);
            if (now - p.born() < LithicShape.gestureTicks(p.kind())) {
                Invocation previous = HANDS.get(p.caster());
                // For the same caster, a packet with the same or a later born replaces the
                // gesture; an older one is ignored.
                if (previous == null || p.born() >= previous.born()) {
                    // The entry is removed first so the new one goes to the end of the insertion
                    // order and is not the next to be evicted.
                    HANDS.remove(p.caster());
                    if (HANDS.size() >= 16) HANDS.remove(HANDS.keySet().iterator().next());
                    HANDS.put(p.caster(), new Invocation(p.id(), p.born(), p.kind()));
                }
            }
        }
    }

    /**
     * Tick-stamped id set bounded at 256 distinct ids, evicting the eldest; re-stamping an
     * existing id updates its time but keeps its position.
     */
    private static void remember(Map<UUID, Long> map, UUID id, long now) {
        if (map.size() >= 256 && !map.containsKey(id)) map.remove(map.keySet().iterator().next());
        map.put(id, now);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a level, or having no player, clears everything.
        if (mc.level != level || mc.player == null) { reset(); return; }
        // Nothing expires while paused, so effects hold their state.
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // A group with no update for 12 ticks is closed, so stray packets for it cannot bring it
        // back.
        GROUPS.values().removeIf(p -> {
            if (now - p.sampled() < 12) return false;
            remember(CLOSED, p.id(), now); return true;
        });
        indexMembers();
        // Contact bursts (phase 2) last 22 ticks and others last 8; render fades burst alpha over
        // the same spans.
        BURSTS.values().removeIf(p -> now - p.sampled() >= (p.phase() == 2 ? 22 : 8));
        // Materials are kept only while their id is still a group or a burst.
        MATERIALS.keySet().removeIf(id -> !GROUPS.containsKey(id) && !BURSTS.containsKey(id));
        HANDS.values().removeIf(p -> now - p.born() >= LithicShape.gestureTicks(p.kind()));
        CLOSED.values().removeIf(t -> now - t > 150); SEEN.values().removeIf(t -> now - t > 150);
    }

    public static Vec3 hand(float age, int sign) {
        return CastingMotion.hand(AnimationDirector.Style.LITHIC, age, sign, authoredHand(age, sign));
    }

    /**
     * Uses the local player's gesture kind; sign mirrors x per hand. As lift grows, kind 0 draws
     * the hands slightly inward and kind 1 spreads them out, release adds more spread, and settle
     * lowers y and raises z.
     */
    private static Vec3 authoredHand(float age, int sign) {
        Minecraft mc = Minecraft.getInstance(); int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
        float lift = HellfireShape.smooth(age / 4f), release = LithicShape.release(age, kind);
        float settle = 1f - LithicShape.gesture(age, kind);
        return new Vec3(-sign * (kind == 0 ? .32 - .045 * lift + .035 * release : .31 + .12 * lift + .07 * release),
                -.61 + lift * .25 - .22 * settle, -.43 - .13 * lift - .1 * release + .14 * settle);
    }

    /**
     * Only moving groups (phase 1) are extrapolated along their velocity; other phases stay at the
     * sampled center.
     */
    private static Vec3 center(LithicVisualPacket p, double now) {
        return p.phase() == 1
                ? p.center().add(p.velocity().scale(LithicShape.prediction(now - p.sampled())))
                : p.center();
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        // now is the interpolated game time, used for every age and fade below.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = e.getCamera().position(); Matrix4f m = e.getPoseStack().last().pose();
        // detail is the loop stride in the helpers; minimal particles set it to 2, which about
        // halves segments, chips and wake samples.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // Only items within 128 blocks of the camera (squared 16384) are drawn: the nearest 4
        // groups and 8 bursts.
        var groups = GROUPS.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera))).limit(4).toList();
        var bursts = BURSTS.values().stream()
                .filter(p -> p.center().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera))).limit(8).toList();

        // Two passes build the same shapes: the material pass draws textured faces with normal
        // blending, and the glow pass draws lines over GLOW with additive blending.
        for (boolean material : new boolean[]{true, false}) {
            begin(false, material); try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // At most 32 members per pass, across all groups, are counted for ornaments.
            int ornaments = 0;
            for (var p : groups) {
                Vec3 c = center(p, now).subtract(camera);
                // The argument to smooth is 0 at 6 ticks after the sample and 1 at 12, the age at
                // which tick closes the group.
                float alpha = 1f - HellfireShape.smooth((float) (now - p.sampled() - 6) / 6f);
                // Groups whose center lies within 1.1 blocks of the camera are skipped.
                double age = now - p.born(); if (c.length() < 1.1) continue;
                // Material comes from the first live member's block, then from the remembered
                // state, then from stone.
                BlockState actual = p.members().stream().map(LithicVisuals::member).filter(Objects::nonNull)
                        .findFirst().map(FallingBlockEntity::getBlockState)
                        .orElse(MATERIALS.getOrDefault(p.id(), Blocks.STONE.defaultBlockState()));
                if (MATERIALS.size() >= 64 && !MATERIALS.containsKey(p.id()))
                    MATERIALS.remove(MATERIALS.keySet().iterator().next());
                MATERIALS.put(p.id(), actual);
                // renderMaterial must be set before envelope and the member ornaments so their
                // faces use this block's sprite.
                renderMaterial = mc.getModelManager().getBlockStateModelSet().getParticleMaterial(actual).sprite();
                envelope(b, m, c, p.extent(), p.velocity(), age, alpha * .38f, p.kind(), p.phase(), material, detail);
                for (var ref : p.members()) {
                    if (ornaments >= 32) break;
                    FallingBlockEntity entity = member(ref); if (entity == null) continue;
                    ornaments++;
                    // Thinning: kind 0 draws every third counted member, and kind 1 under minimal
                    // detail every second. The counter rises before this check, so skipped members
                    // still count toward the cap of 32.
                    if (p.kind() == 0 && ornaments % 3 != 0 || p.kind() == 1 && detail == 2 && ornaments % 2 != 0) continue;
                    Vec3 corrected = renderPosition(entity, partial); if (corrected == null) continue;
                    Vec3 at = corrected.add(0, .49, 0).subtract(camera);
                    double scale = LithicShape.nearScale(at.length()); if (scale <= 0) continue;
                    // Rotation grows with age, with a per-entity offset so that neighbouring
                    // blocks do not turn in step.
                    double turn = age * .07 + ref.entityId() * .618;
                    Vec3 u = new Vec3(Math.cos(turn), 0, Math.sin(turn)), v = new Vec3(.2, .96, -.2).normalize();
                    brace(b, m, at, u.scale(.68 * scale), v.scale(.68 * scale), u.cross(v).normalize(), .06 * scale,
                            .025 * scale, turn, alpha * (p.kind() == 0 ? .25f : .38f), 1, material, detail);
                    if (p.phase() == 1) {
                        Vec3 velocity = ref.velocity(); double speed = velocity.length();
                        // A trail is drawn only for a finite speed between .05 and 10, and its
                        // length is capped at 4.
                        if (Double.isFinite(speed) && speed > .05 && speed < 10)
                            wake(b, m, at, velocity.normalize(), Math.min(4, LithicShape.tail(speed, at.length())),
                                    .24 * scale, age, alpha, 1, material, detail);
                    }
                }
            }
            for (var p : bursts) {
                float t = (float) (now - p.sampled());
                // For example, a contact burst at t = 11 has smooth(0.5) subtracted from 1.
                float alpha = 1f - HellfireShape.smooth(t / (p.phase() == 2 ? 22 : 8));
                Vec3 at = p.center().subtract(camera);
                renderMaterial = mc.getModelManager().getBlockStateModelSet().getParticleMaterial(
                        MATERIALS.getOrDefault(p.id(), Blocks.STONE.defaultBlockState())).sprite();
                // Contact bursts break outward; others are drawn as a dimmed phase-3 envelope
                // unless they are within 1.1 blocks of the camera.
                if (p.phase() == 2) fracture(b, m, at, t, alpha, p.kind(), material, detail);
                else if (at.length() > 1.1) envelope(b, m, at, p.extent(), Vec3.ZERO, now - p.born(), alpha * .5f,
                        p.kind(), 3, material, detail);
            }
            // Cleared so the hand faces use the sandstone fallback in face.
            renderMaterial = null;
            int hands = 0;
            // At most 8 gestures are drawn, in HANDS insertion order.
            for (var entry : HANDS.entrySet()) {
                if (hands >= 8) break;
                var owner = mc.level.getPlayerByUUID(entry.getKey()); Invocation p = entry.getValue();
                float age = (float) (now - p.born());
                // A gesture is skipped for missing, unsupported, unowned or invisible players, an
                // age out of range, a distance over 128 blocks, the camera's own entity in first
                // person, or eyes within about 1.41 blocks of the camera (squared 2).
                if (owner == null || !RenderedHands.supports(owner, partial)
                        || !AnimationDirector.owns(AnimationDirector.Style.LITHIC, owner.getUUID(), partial)
                        || owner.isInvisible() || age < 0 || age >= LithicShape.gestureTicks(p.kind())
                        || owner.distanceToSqr(camera) > 16384
                        || mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == owner
                        || owner.getEyePosition(partial).distanceToSqr(camera) < 2) continue;
                hands++; Vec3 forward = owner.getViewVector(partial), side = across(forward);
                LithicShape.release(age, p.kind());
                // A palm is drawn at each hand's world position, framed by the view's side, world
                // up and forward, with the gesture curve as alpha.
                for (int sign : new int[]{-1, 1}) palm(b, m, RenderedHands.world(owner, sign, partial).subtract(camera), side, Y,
                        forward, .17, age, sign, LithicShape.gesture(age, p.kind()), p.kind(), material, detail);
            }
            // Each pass draws its own buffer; end runs in finally, so render state is restored
            // even if building throws.
            draw(b);
            } finally { end(); }
        }
    }

    private static void envelope(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 extent, Vec3 velocity, double age,
                                 float alpha, int kind, int phase, boolean material, int detail) {
        // nearScale shrinks or hides geometry close to the camera; 0 or less draws nothing.
        double scale = LithicShape.nearScale(c.length());
        if (scale <= 0) return;
        // Half extents padded by .18 so the rings clear the blocks.
        double x = (extent.x + .18) * scale, y = (extent.y + .18) * scale, z = (extent.z + .18) * scale;
        double turn = age * (kind == 0 ? .025 : .045);
        // Dimming factor: kind 1 while moving goes to .24, quiet bursts (phase 3) to .35, and the
        // rest stay at full.
        double quiet = phase == 1 && kind == 1 ? .24 : phase == 3 ? .35 : 1;
        brace(b, m, c, new Vec3(x, 0, 0), new Vec3(0, y * .85, z * .55), new Vec3(0, -.55, .85),
                kind == 0 ? .16 : .045, kind == 0 ? .075 : .018, turn, alpha * (float) quiet, kind, material, detail);
        brace(b, m, c, new Vec3(x * .78, y * .55, 0), new Vec3(0, 0, z), new Vec3(.55, -.78, 0).normalize(),
                kind == 0 ? .14 : .04, kind == 0 ? .065 : .018, -turn * .7, alpha * (float) quiet, kind, material, detail);
        // The third ring of kind 0 is not multiplied by the dimming factor.
        if (kind == 0) brace(b, m, c, new Vec3(x * .75, 0, z * .65), new Vec3(0, y, 0), new Vec3(-.65, 0, .75), .13, .055, turn * .55 + .7, alpha, kind, material, detail);
        if (phase == 1 && kind == 0 && velocity.lengthSqr() > .01)
            wake(b, m, c, velocity.normalize(), LithicShape.tail(velocity.length(), c.length()), Math.min(1.4, (x + y + z) / 9),
                    age, alpha, kind, material, detail);
        // 14 chips for kind 0 and 8 for kind 1, stepped by detail, so minimal detail gives 7 and
        // 4.
        for (int i = 0; i < (kind == 0 ? 14 : 8); i += detail) {
            // i * 2.399 spreads the chips around the ring; t loops within [0,1) and pushes each
            // chip out by up to 12% before its life curve fades it.
            double a = i * 2.399 + turn, t = (age * .018 + i * .618) % 1;
            Vec3 at = c.add(Math.cos(a) * x * (1.05 + t * .12), Math.sin(a * 1.7) * y * 1.1, Math.sin(a) * z * (1.05 + t * .12));
            chip(b, m, at, .065 * scale, age * .04 + i, alpha * AnimationKinematics.life(t) * .65f, kind, material);
        }
    }

    private static void wake(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 dir, double length, double radius, double age,
                             float alpha, int kind, boolean material, int detail) {
        // The trail is sampled along -dir and wobbles within a frame perpendicular to it.
        if (length <= 0) return;
        Vec3 side = across(dir), up = dir.cross(side).normalize();
        // Kind 0 gets two strands offset by a third of a turn; kind 1 gets one.
        for (int strand = 0; strand < (kind == 0 ? 2 : 1); strand++) {
            Vec3 previous = null;
            // 25 samples from t = 0 to 1 at detail 1; each segment joins consecutive samples, and
            // width, alpha and wobble shrink toward the tail.
            for (int j = 0; j <= 24; j += detail) {
                double t = j / 24.0, angle = t * 4 + age * .12 + strand * Math.PI * 2 / 3;
                double r = radius * (1 - t) * (.7 + .15 * Math.sin(t * 9 + age * .1));
                Vec3 at = c.add(dir.scale(-t * length))
                        .add(side.scale(AnimationKinematics.turbulence(age, t * 7, strand) * r * .3))
                        .add(up.scale(t * t * .18 + AnimationKinematics.turbulence(age, t * 5, strand + 3) * r * .12));
                if (previous != null)
                    ribbon(b, m, previous, at, (kind == 0 ? .075 : .05) * (1 - t) + .002,
                            alpha * (float) (1 - t) * .55f, strand % 2 == 0 ? kind : 1, material);
                previous = at;
            }
        }
    }

    /**
     * The ring radius grows linearly with age; for example, kind 0 at age 10 gives .6 + 1.3 = 1.9.
     */
    private static void fracture(BufferBuilder b, Matrix4f m, Vec3 c, float age, float alpha,
                                 int kind, boolean material, int detail) {
        double radius = (kind == 0 ? .6 : .25) + age * (kind == 0 ? .13 : .065);
        // Kind 0 gets three rings, lying in the XZ, XY (v scaled .75) and YZ planes; kind 1 gets
        // only the XZ ring.
        for (int ring = 0; ring < (kind == 0 ? 3 : 1); ring++)
            brace(b, m, c, (ring == 2 ? Y : X).scale(radius),
                    (ring == 0 ? Z : ring == 1 ? Y : Z).scale(radius * (ring == 1 ? .75 : 1)),
                    ring == 0 ? Y : ring == 1 ? Z : X, .05 * alpha, .02 * alpha, age * .025 + ring,
                    alpha, 1, material, detail);
        // Chips fly out along fixed rays whose vertical part steps by .23 with i % 7, and are
        // offset vertically by the ballistic curve.
        for (int i = 0; i < (kind == 0 ? 24 : 10); i += detail) {
            double a = i * 2.399; Vec3 ray = new Vec3(Math.cos(a), -.25 + i % 7 * .23, Math.sin(a)).normalize();
            Vec3 at = c.add(ray.scale((kind == 0 ? .35 : .18) + age * (.11 + i % 4 * .025)))
                    .add(0, AnimationKinematics.ballistic(age, .18 + i % 3 * .025, .045), 0);
            chip(b, m, at, (kind == 0 ? .13 : .075) * alpha, age * .12 + i, alpha, kind, material);
            // Motion streaks are drawn only in the glow pass.
            if (!material) ribbon(b, m, at, at.add(ray.scale(.25 * alpha)), .02, alpha, 0, false);
        }
    }

    /**
     * Draws both palms in the caller's pose space; begin(true, ...) turns depth testing off so
     * they show over the world.
     */
    public static void firstPerson(PoseStack pose, float age) {
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return;
        int kind = kind(mc.player.getUUID());
        for (boolean material : new boolean[]{true, false}) { begin(true, material); try {
        BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Matrix4f m = pose.last().pose();
        for (int sign : new int[]{-1, 1})
            palm(b, m, hand(age, sign).add(0, .25, -.14), X, Y, Z, .14, age, sign,
                    LithicShape.gesture(age, kind), kind, material, 1);
        draw(b); } finally { end(); }
        }
    }

    /**
     * The ring faces along n, and release spreads the three chips apart and pulls them back along
     * -n.
     */
    private static void palm(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double radius,
                             float age, int sign, float alpha, int kind, boolean material, int detail) {
        double turn = age * .045 * sign; float release = LithicShape.release(age, kind);
        brace(b, m, c, u.scale(radius), v.scale(radius), n, .022, .012, turn, alpha, kind, material, 1);
        // Kind 0 adds a second, smaller ring set across the first.
        if (kind == 0) brace(b, m, c.add(n.scale(-.03)), u.scale(radius * .75), n.scale(radius * .75), v, .016, .01, -turn, alpha * .75f, 0, material, 1);
        Vec3 previous = null;
        for (int i = 0; i < 3; i++) {
            double a = turn + i * 2.399;
            Vec3 at = c.add(u.scale((i - 1) * (.07 + release * .04)))
                    .add(v.scale(.02 + Math.sin(a) * .035 + release * .035)).add(n.scale(Math.cos(a) * .035 - release * .07));
            chip(b, m, at, kind == 0 ? .031 : .027, age * .06 + i * 2, alpha, kind, material);
            if (previous != null) ribbon(b, m, previous, at, .005, alpha * .65f, kind, material);
            previous = at;
        }
        // Five motes rise along v and fade as t loops; they are drawn in the glow pass only.
        for (int i = 0; i < 5; i++) {
            double t = (age * .035 + i * .618) % 1;
            Vec3 at = c.add(u.scale(Math.sin(i * 2.399) * radius * 1.2)).add(v.scale(t * .2));
            if (!material) ribbon(b, m, at, at.add(v.scale(.015)), .004, alpha * (float) (1 - t), 1, false);
        }
    }

    /**
     * Draws an elliptical ring spanned by u and v in 48 steps starting at turn. Steps with j % 8
     * at 5 or above are skipped, which leaves 6 arcs of 5 steps. With detail 2, only j % 8 of 0, 2
     * and 4 are drawn.
     */
    private static void brace(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n, double width,
                              double depth, double turn, float alpha, int kind, boolean material, int detail) {
        if (alpha <= 0 || width <= 0) return;
        n = n.normalize();
        for (int j = 0; j < 48; j += detail) {
            if (j % 8 >= 5) continue;
            double a = turn + j * Math.PI / 24, z = turn + (j + detail) * Math.PI / 24;
            Vec3 q = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))), r = u.scale(Math.cos(z)).add(v.scale(Math.sin(z)));
            // Inner and outer edges lie width away from the ring along its radial direction.
            Vec3 qi = q.normalize().scale(width), ri = r.normalize().scale(width);
            Vec3 a0 = c.add(q).subtract(qi), a1 = c.add(q).add(qi), z0 = c.add(r).subtract(ri), z1 = c.add(r).add(ri);
            // Offsetting by ±depth along n gives each segment its thickness.
            Vec3 d = n.scale(depth);
            // Material mode draws the front, back, outer and inner sides of each segment, plus a
            // cap at the start of every arc.
            if (material) {
                float red = kind == 0 ? .6f : .22f, green = kind == 0 ? .39f : .56f,
                        blue = kind == 0 ? .17f : .43f;
                face(b, m, a0.add(d), a1.add(d), z1.add(d), z0.add(d), red, green, blue, alpha);
                face(b, m, a1.subtract(d), a0.subtract(d), z0.subtract(d), z1.subtract(d),
                        red * .75f, green * .75f, blue * .75f, alpha);
                face(b, m, a1.add(d), a1.subtract(d), z1.subtract(d), z1.add(d), red * .8f, green * .8f, blue * .8f, alpha);
                face(b, m, a0.subtract(d), a0.add(d), z0.add(d), z0.subtract(d), red * .7f, green * .7f, blue * .7f, alpha);
                if (j % 8 == 0) face(b, m, a0.subtract(d), a1.subtract(d), a1.add(d), a0.add(d), red, green, blue, alpha);
            } else {
                ribbon(b, m, a1.add(d), z1.add(d), width * .13, alpha, kind, false);
                ribbon(b, m, a0.add(d), z0.add(d), width * .08, alpha * .8f, kind == 0 ? 1 : 0, false);
                if (j % 8 == 0) ribbon(b, m, a0.add(d), a1.add(d), width * .12, alpha, kind, false);
            }
        }
    }

    /**
     * Small box centered on c: u is horizontal at the given angle, v is mostly upright, and n
     * gives depth at 70% of size.
     */
    private static void chip(BufferBuilder b, Matrix4f m, Vec3 c, double size, double angle, float alpha, int kind, boolean material) {
        if (size <= 0 || alpha <= 0) return;
        Vec3 u = new Vec3(Math.cos(angle), 0, Math.sin(angle)).scale(size),
                v = new Vec3(-Math.sin(angle) * .35, .94, Math.cos(angle) * .35).normalize().scale(size),
        n = u.cross(v).normalize().scale(size * .7), a = c.subtract(u).subtract(v), z = c.add(u).subtract(v),
        p = c.add(u).add(v), q = c.subtract(u).add(v);
        if (material) {
            // A neutral grey tint lets the block sprite show, and each side gets its own
            // brightness.
            float r = .86f, g = .86f, blue = .86f;
            face(b, m, a.add(n), z.add(n), p.add(n), q.add(n), r, g, blue, alpha);
            face(b, m, z.subtract(n), a.subtract(n), q.subtract(n), p.subtract(n), r * .7f, g * .7f, blue * .7f, alpha);
            face(b, m, a.subtract(n), a.add(n), q.add(n), q.subtract(n), r * .8f, g * .8f, blue * .8f, alpha);
            face(b, m, z.add(n), z.subtract(n), p.subtract(n), p.add(n), r * .9f, g * .9f, blue * .9f, alpha);
            face(b, m, q.add(n), p.add(n), p.subtract(n), q.subtract(n), r, g, blue, alpha);
            face(b, m, a.subtract(n), z.subtract(n), z.add(n), a.add(n), r * .6f, g * .6f, blue * .6f, alpha);
        } else {
            ribbon(b, m, a.add(n), z.add(n), size * .09, alpha, kind, false);
            ribbon(b, m, z.add(n), p.add(n), size * .07, alpha, kind, false);
            ribbon(b, m, p.add(n), q.add(n), size * .07, alpha, 1, false);
        }
    }

    /**
     * Perpendicular to dir on the horizontal; when dir is nearly vertical (cross length squared
     * under .01), it falls back to a cross with X.
     */
    private static Vec3 across(Vec3 dir) {
        Vec3 a = dir.cross(Y); return a.lengthSqr() < .01 ? dir.cross(X).normalize() : a.normalize();
    }

    /**
     * Material mode is one textured strip; glow mode stacks a wide dim halo, a core and a thin
     * bright center line.
     */
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha,
                               int kind, boolean material) {
        if (material) { line(b, m, a, z, width * 1.5, .5f, .33f, .13f, alpha, true); return; }
        float r = kind == 0 ? 1 : .25f, g = kind == 0 ? .56f : .84f, blue = kind == 0 ? .12f : .6f;
        line(b, m, a, z, width * 2.8, r * .45f, g * .45f, blue * .45f, alpha * .32f, false);
        line(b, m, a, z, width, r, g, blue, alpha * .9f, false);
        line(b, m, a, z, width * .14, kind == 0 ? 1 : .77f, .94f, kind == 0 ? .64f : .85f, alpha * .85f, false);
    }

    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float r, float g,
                             float blue, float alpha, boolean material) {
        // Zero-length segments, zero width and invisible lines are skipped.
        Vec3 tangent = z.subtract(a); if (tangent.lengthSqr() < 1e-10 || width <= 0 || alpha <= 0) return;
        // Side is perpendicular to the segment and to the vector from the origin to its midpoint;
        // with camera-relative points this turns the quad toward the viewer.
        Vec3 side = tangent.cross(a.add(z).scale(.5));
        if (side.lengthSqr() < 1e-10) side = across(tangent.normalize());
        else side = side.normalize(); Vec3 d = side.scale(width);
        // Glow quads sample the middle row (v = .5) of GLOW across its full width.
        if (material) face(b, m, a.subtract(d), a.add(d), z.add(d), z.subtract(d), r, g, blue, alpha);
        else {
            vertex(b, m, a.subtract(d), 0, .5f, r, g, blue, alpha);
            vertex(b, m, a.add(d), 1, .5f, r, g, blue, alpha);
            vertex(b, m, z.add(d), 1, .5f, r, g, blue, alpha);
            vertex(b, m, z.subtract(d), 0, .5f, r, g, blue, alpha);
        }
    }

    private static void face(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 p, Vec3 q, float r, float g,
                             float blue, float alpha) {
        // The whole sprite is mapped onto the quad; with no renderMaterial, the sandstone sprite
        // is used.
        var sprite = renderMaterial != null ? renderMaterial
                : Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                        .getParticleMaterial(Blocks.SANDSTONE.defaultBlockState()).sprite();
        vertex(b, m, a, sprite.getU0(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, z, sprite.getU1(), sprite.getV0(), r, g, blue, alpha);
        vertex(b, m, p, sprite.getU1(), sprite.getV1(), r, g, blue, alpha);
        vertex(b, m, q, sprite.getU0(), sprite.getV1(), r, g, blue, alpha);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
                               float r, float g, float blue, float alpha) {
        // Alpha is clamped to [0,1] because callers multiply several fades and can go outside that
        // range.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0f, 1f));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // build returns null when nothing was added, and then nothing is drawn.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Material uses default blending and glow uses additive SRC_ALPHA/ONE. Hand drawing turns
     * depth testing off. Depth writes and culling are off, so both sides of the quads show without
     * hiding each other.
     */
    private static void begin(boolean hand, boolean material) {
        LegacyRenderSystem.enableBlend(); if (material) LegacyRenderSystem.defaultBlendFunc(); else LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, material ? TextureAtlas.LOCATION_BLOCKS : GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Restores depth, depth writes, culling and blending for later rendering.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
    }
}
