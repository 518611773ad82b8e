/*
 * Stores the latest status buff cast per player from incoming packets and draws it each frame
 * around nearby casters; a first-person variant draws the hand effects for the local player.
 * receive checks each packet and writes it into two size-capped, insertion-ordered maps: CASTS
 * keyed by caster and SEEN keyed by packet id. tick expires both maps after 48 ticks and clears
 * them when the client level changes; render and firstPerson only read them. Each draw makes two
 * passes over one quad buffer: a block-atlas material pass with normal alpha blending, then an
 * additive glow pass. Both passes are wrapped in begin/end state setup, and every shape helper
 * ends in vertex.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.StatusBuffShape;
import com.selvonex.selvonex.StatusBuffVisualPacket;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side rendering of status buff casts, driven by received visual packets.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class StatusBuffVisuals {
    /**
     * Texture bound by begin(boolean) for the additive pass; line, glow and spark vertices sample
     * it with UVs in the 0..1 range.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes. Y serves as world up and as the fallback when line builds its ribbon; X, Y and Z
     * together form the hand-space basis in firstPerson.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Holds one packet per caster. Because the map keeps insertion order, its first key is the
     * caster updated longest ago, and receive evicts that one when 16 entries are reached.
     */
    private static final Map<UUID, StatusBuffVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Maps packet id to the game time it was received. Capped at 64 by evicting the oldest
     * insertion, and used only to drop repeated ids.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * The client level the two maps belong to. When the current level differs, receive and tick
     * call reset, so casts never carry over between worlds.
     */
    private static ClientLevel level;
    private StatusBuffVisuals() {}

    /**
     * Empties both maps and rebinds to the current level, which may be null when no world is
     * loaded.
     */
    public static void reset() {
        CASTS.clear();
        SEEN.clear();
        level = Minecraft.getInstance().level;
    }
    public static int count() {
        return CASTS.size();
    }
    public static int seenCount() {
        return SEEN.size();
    }
    /**
     * Returns 0 when the caster has no stored cast, so authoredHand and firstPerson fall back to
     * the kind 0 pose and shapes.
     */
    public static int kind(UUID caster) {
        StatusBuffVisualPacket p = CASTS.get(caster);
        return p == null ? 0 : p.kind();
    }
    /**
     * Defaults to tier 1 when there is no cast; palms caps the value at 8 before using it.
     */
    public static int tier(UUID caster) {
        StatusBuffVisualPacket p = CASTS.get(caster);
        return p == null ? 1 : p.tier();
    }
    /**
     * Gives ticks since the cast started, including the partial tick, but only inside the 32-tick
     * gesture window; otherwise -1. Example: started 100, game time 110, partial 0.5 gives 10.5;
     * at game time 132 the age is 32 and -1 is returned, even though the cast stays stored until
     * tick 148.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        StatusBuffVisualPacket p = CASTS.get(caster);
        if (mc.level == null || p == null) return -1F;
        float a = mc.level.getGameTime() - p.started() + partial;
        return a >= 0F && a < 32F ? a : -1F;
    }

    public static void receive(StatusBuffVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Checks the level before anything else, so a packet arriving after a world change starts
        // from empty maps.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Rejects non-finite origins, kind/tier pairs that StatusBuffShape refuses, and start
        // times outside the window. With now = 1000, a start of 1002 passes but 1003 fails; 952
        // fails and 953 passes, matching the 48-tick expiry in tick.
        if (!Double.isFinite(p.origin().lengthSqr())
                || !StatusBuffShape.valid(p.kind(), p.tier())
                || p.started() > now + 2L || p.started() <= now - 48L) return;
        // Duplicate packets are ignored so they never restart the visible cast.
        if (SEEN.containsKey(p.id())) return;
        // A packet that started earlier than the stored one for the same caster is dropped, so
        // late arrivals cannot replace a newer cast. An equal start time with a new id does
        // replace it.
        StatusBuffVisualPacket old = CASTS.get(p.caster());
        if (old != null && p.started() < old.started()) return;
        // Evicts the oldest id before inserting, which keeps SEEN at 64 entries or fewer.
        if (SEEN.size() >= 64) SEEN.remove(SEEN.keySet().iterator().next());
        SEEN.put(p.id(), now);
        // Removing before putting moves the caster to the end of insertion order. It also frees a
        // slot, so updating an existing caster never evicts another caster at the 16 cap.
        CASTS.remove(p.caster());
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.caster(), p);
    }

    /**
     * Resets when the level has changed or there is no player. While the game is paused nothing
     * expires, because game time is frozen as well.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) { reset(); return; }
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Casts are dropped 48 ticks after their start time, the same bound receive uses for stale
        // packets.
        CASTS.values().removeIf(p -> now - p.started() >= 48L);
        // SEEN ages from receipt time rather than cast start, so a repeated id stays blocked for
        // 48 ticks after it was first received.
        SEEN.values().removeIf(t -> now - t >= 48L);
    }

    /**
     * Passes the pose from authoredHand to CastingMotion.hand together with the BUFF style and the
     * age and side, and returns that call's result.
     */
    public static Vec3 hand(float age, int sign) {
        return CastingMotion.hand(AnimationDirector.Style.BUFF, age, sign, authoredHand(age, sign));
    }
    /**
     * sign mirrors the x offset between hands. The forge pose applies when there is no player or
     * the local cast kind is 0. lift works from age/5, tight from (age-5)/7 scaled down as the
     * release opens, and settle from (age-24)/8. With every factor at 0, forge gives (-sign*0.34,
     * -0.59, -0.40) and the other pose gives (-sign*0.29, -0.59, -0.40).
     */
    private static Vec3 authoredHand(float age, int sign) {
        Minecraft mc = Minecraft.getInstance();
        boolean forge = mc.player == null || kind(mc.player.getUUID()) == 0;
        float lift = HellfireShape.smooth(age / 5F), open = StatusBuffShape.release(age),
                settle = HellfireShape.smooth((age - 24F) / 8F),
                tight = HellfireShape.smooth((age - 5F) / 7F) * (1F - open);
        double x = forge ? 0.34 - 0.085 * tight + 0.055 * open : 0.29 + 0.12 * open;
        return new Vec3(-sign * x, -0.59 + (forge ? 0.29 : 0.24) * lift - 0.24 * settle,
                -0.40 - 0.22 * lift - (forge ? 0.09 : 0.01) * open + 0.15 * settle);
    }
    /**
     * Loop step used by every shape. MINIMAL particles gives 2, which roughly halves the segments,
     * sparks and rows drawn.
     */
    private static int detail() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
    }

    /**
     * Runs only when animations are enabled, at the AFTER_PARTICLES stage, and while at least one
     * cast is stored.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so cast ages move smoothly between ticks.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = e.getCamera().position();
        // All positions below are made camera-relative, so this pose matrix only has to add
        // rotation.
        Matrix4f m = e.getPoseStack().last().pose();
        // Keeps at most the 8 nearest casts whose origin lies within 128 blocks of the camera
        // (16384 is 128 squared).
        List<StatusBuffVisualPacket> nearest = CASTS.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(8).toList();
        int detail = detail();
        // A textured material pass draws solid faces; an additive pass draws glowing edges and sparks.
        for (boolean material : new boolean[]{true, false}) {
            // World mode keeps the depth test on, so bodies and other geometry can hide the
            // effect.
            begin(false, material);
            try {
                // One buffer per pass collects every cast, so each pass issues a single draw.
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (StatusBuffVisualPacket p : nearest) {
                    // Body alpha comes from StatusBuffShape.fade; casts with nothing visible are
                    // skipped.
                    float age = (float) (now - p.started()), alpha = StatusBuffShape.fade(age);
                    if (alpha <= 0F) continue;
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    if (caster == null || caster.isInvisible()) continue;
                    // Skips the caster the camera is viewing from in first person, along with any
                    // caster whose eyes are within 1.4 blocks of the camera, so the effect does
                    // not fill the screen.
                    if (mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == caster) continue;
                    if (caster.getEyePosition(partial).distanceToSqr(camera) < 1.4 * 1.4) continue;
                    // Interpolated feet position relative to the camera is the anchor for body
                    // shapes.
                    Vec3 root = caster.getPosition(partial).subtract(camera);
                    double yaw = Math.toRadians(Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot));
                    // forward is the horizontal facing taken from the interpolated body yaw; side
                    // is perpendicular to forward and Y.
                    Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = forward.cross(Y).normalize();
                    StatusBuffShape.release(age);
                    // Palm effects draw only inside the 32-tick gesture window, and only when the
                    // caster's hands can be located and the animation director gives the BUFF
                    // style to this caster.
                    if (age < 32F && RenderedHands.supports(caster, partial)
                            && AnimationDirector.owns(AnimationDirector.Style.BUFF, caster.getUUID(), partial)) {
                        for (int sign : new int[]{-1, 1}) {
                            Vec3 c = RenderedHands.world(caster, sign, partial).subtract(camera);
                            // Palm alpha comes from StatusBuffShape.gesture rather than the body
                            // fade.
                            palms(b, m, c, side, Y, forward, age, StatusBuffShape.gesture(age),
                                    p.kind(), p.tier(), material, detail);
                        }
                    }
                    // The body shape draws in both passes; each helper picks what belongs to the
                    // current pass.
                    body(b, m, root, side, forward, age, alpha, p.kind(), material, detail);
                }
                // The end call in finally restores render state even when building the mesh
                // throws.
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Kind 1 goes to regeneration. Other kinds draw two spirals turning in opposite directions
     * (sign -1 and 1) plus a ground ring. For kind 0 with grow 1, open 0 and drift 0 the radius is
     * 0.77; other kinds start at 1.00.
     */
    private static void body(BufferBuilder b, Matrix4f m, Vec3 root, Vec3 side, Vec3 forward,
                             float age, float alpha, int kind, boolean material, int detail) {
        if (kind == 1) { regeneration(b, m, root, side, forward, age, alpha, material, detail); return; }
        double grow = HellfireShape.smooth(age / 6F), open = StatusBuffShape.release(age),
                drift = HellfireShape.smooth((age - 26F) / 22F);
        for (int sign : new int[]{-1, 1}) {
            Vec3 prev = null;
            double radius = (kind == 0 ? 0.77 : 1.00) + open * 0.20 + drift * 0.25;
            radius *= grow;
            // j runs from 0 to 48 inclusive: 49 points at detail 1 and 25 at detail 2.
            for (int j = 0; j <= 48; j += detail) {
                // t rises from 0 to 1 along the spiral, which makes one full turn plus a spin over
                // time: 0.08 rad per tick for kind 0 and 0.035 otherwise.
                double t = j / 48.0, a = sign * (t * Math.PI * 2 + age * (kind == 0 ? 0.08 : 0.035));
                Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Height climbs from 0.18 to 2.48 when grow is 1.
                Vec3 at = root.add(radial.scale(radius)).add(0, 0.18 + t * 2.30 * grow, 0);
                // sin(t*pi) fades the spiral out at both ends and makes it brightest halfway up.
                float intensity = alpha * (float) Math.sin(t * Math.PI);
                // Segments ending at j mod 12 values of 9 to 11 are left out, so the spiral is
                // dashed; at detail 2 only remainder 10 falls in that gap.
                if (prev != null && j % 12 < 9) {
                    if (kind == 0) {
                        // Kind 0 draws a band with a rim above and below the spiral.
                        Vec3 rim = Y.scale(0.065);
                        if (material) {
                            face(b, m, prev.subtract(rim), prev.add(rim), at.add(rim), at.subtract(rim),
                                    0.50F, 0.17F, 0.035F, intensity * 0.65F);
                        } else {
                            edge(b, m, prev.add(rim), at.add(rim), 0.009, intensity * .8f, 0);
                            edge(b, m, prev.subtract(rim), at.subtract(rim), 0.009, intensity * .8f, 0);
                        }
                    } else if (!material) edge(b, m, prev, at, 0.013, intensity * .55f, kind);
                }
                // Kind 0 places a crystal facet every 8 steps, at j = 0, 8, ... 48, which gives 7
                // per spiral in both passes.
                if (kind == 0 && j % 8 == 0) facet(b, m, at, Y, new Vec3(-Math.sin(a), 0.30, Math.cos(a)), radial,
                        0.19, 0.095, intensity * .8f, material);
                if (kind == 1 && !material && j % 8 == 0) {
                    double phase = ((age * 0.025) + j / 48.0) % 1.0;
                    double a2 = sign * (phase * Math.PI * 2 + age * 0.035);
                    Vec3 ring = root.add(Math.cos(a2) * radius, 0.25 + 2.40 * phase, Math.sin(a2) * radius);
                    spark(b, m, ring, X, Y, 0.055, intensity, 1);
                }
                prev = at;
            }
        }
        // The ground ring starts at age 13 with radius 0.65 and widens 0.055 per tick, reaching
        // 1.2 at age 23; from age 24 its fade is scaled down through HellfireShape.smooth.
        if (age >= 13F && !material) { // expanding, fading ring on the ground
            double r = 0.65 + (age - 13F) * 0.055;
            float fade = alpha * (1F - HellfireShape.smooth((age - 24F) / 24F));
            for (int i = 0; i < 48; i += detail) {
                // Skipping i mod 8 values of 6 and 7 splits the ring into dashes.
                if (i % 8 >= 6) continue;
                // Each segment spans detail steps of pi/24 (7.5 degrees), so the dashes stay
                // connected at either detail level.
                double a = i * Math.PI / 24, c = (i + detail) * Math.PI / 24;
                edge(b, m, root.add(Math.cos(a) * r, 0.065, Math.sin(a) * r),
                        root.add(Math.cos(c) * r, 0.065, Math.sin(c) * r), 0.016, fade * .65f, kind);
            }
        }
    }

    /**
     * Returns at once when the gesture alpha is 0 or below. Tier sets the spark count and is
     * capped at 8.
     */
    private static void palms(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, Vec3 forward,
                              float age, float alpha, int kind, int tier, boolean material, int detail) {
        if (alpha <= 0F) return;
        tier = Math.min(tier, 8);
        if (kind == 1) { healingPalm(b, m, c, side, up, forward, age, alpha, tier, material, detail); return; }
        double grow = HellfireShape.smooth(age / 6F), open = StatusBuffShape.release(age),
                drift = HellfireShape.smooth((age - 23F) / 9F);
        // Two rings turn in opposite directions; the second sits 0.07 further forward and has a
        // radius 0.018 larger.
        for (int collar = 0; collar < 2; collar++) {
            double turn = (collar == 0 ? 1 : -1) * age * 0.095;
            Vec3 center = c.add(forward.scale(collar * 0.07));
            for (int j = 0; j < 24; j += detail) {
                // Steps with j mod 8 above 5 are skipped, which breaks each ring into three arcs.
                if (j % 8 > 5) continue;
                double a = j * Math.PI / 12 + turn, next = (j + detail) * Math.PI / 12 + turn,
                        r = (0.105 + collar * 0.018) * grow;
                Vec3 p = center.add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r)),
                        q = center.add(side.scale(Math.cos(next) * r)).add(up.scale(Math.sin(next) * r));
                if (!material) edge(b, m, p, q, 0.007, alpha * .7f, kind);
            }
        }
        // Before drift, the plate offsets from (i-1.5)*0.054 are -0.081, -0.027, 0.027 and 0.081;
        // drift widens the spacing and raises the odd plates more.
        if (kind == 0) { // four plates spreading apart as the cast drifts
            for (int i = 0; i < 4; i++) {
                Vec3 at = c.add(side.scale((i - 1.5) * 0.054 * (1 + drift)))
                        .add(up.scale(0.045 + drift * (0.08 + (i % 2) * 0.05))).add(forward.scale(0.025));
                facet(b, m, at, side, up, forward, (0.072 + (i % 2) * 0.018) * grow,
                        0.037 * grow, alpha, material);
            }
            // Chevrons made of two edges each rise 0.22 over their cycle and fade in and out with
            // sin(t*pi); detail 2 keeps i = 0 and 2.
            if (!material) for (int i = 0; i < 3; i += detail) {
                double t = ((age * 0.07 + i / 3.0) % 1);
                Vec3 at = c.add(up.scale(-0.07 + t * 0.22)).add(forward.scale(-0.025));
                edge(b, m, at.add(side.scale(-0.055)).add(up.scale(-0.025)), at, 0.005,
                        alpha * (float) Math.sin(t * Math.PI), 0);
                edge(b, m, at, at.add(side.scale(0.055)).add(up.scale(-0.025)), 0.005,
                        alpha * (float) Math.sin(t * Math.PI), 0);
            }
        }
        // Kind 0 lines the tier sparks up in a centred row 0.115 below the palm, 0.040 apart (tier
        // 3 gives -0.04, 0, 0.04); other kinds circle an ellipse above it.
        if (!material) for (int i = 0; i < tier; i++) {
            double a = age * 0.06 + i * Math.PI * 2 / tier;
            Vec3 at = kind == 0
                    ? c.add(side.scale((i - (tier - 1) * 0.5) * 0.040)).add(up.scale(-0.115))
                    : c.add(side.scale(Math.cos(a) * 0.16)).add(up.scale(0.16 + Math.sin(a) * 0.09));
            spark(b, m, at, side, up, kind == 0 ? 0.027 : 0.035, alpha, kind);
        }
        // Phase offsets of 0.618 and angle steps of 2.4 rad spread the eight rising sparks so they
        // do not bunch together.
        if (!material) for (int i = 0; i < 8; i += detail) { // rising sparks around the palm
            double t = ((age * 0.04 + i * 0.618) % 1), a = i * 2.4;
            Vec3 at = c.add(side.scale(Math.cos(a) * (0.14 + t * 0.06)))
                    .add(up.scale(-0.06 + t * 0.37)).add(forward.scale(Math.sin(a) * 0.08));
            spark(b, m, at, side, up, 0.018, alpha * (float) Math.sin(t * Math.PI) * .65f, kind);
        }
    }

    /**
     * Draws stitched seams on the front and back of the body, 0.19 along forward either way. Each
     * row closes 0.85 ticks after the row below it, and the gap between the two halves shrinks
     * from 0.20 as close goes to 1.
     */
    private static void regeneration(BufferBuilder b, Matrix4f m, Vec3 root, Vec3 side,
                                     Vec3 forward, float age, float alpha, boolean material, int detail) {
        double grow = AnimationKinematics.ease(age / 5.0);
        for (int faceSign : new int[]{-1, 1}) {
            Vec3 surface = root.add(forward.scale(faceSign * 0.19));
            for (int row = 0; row < 7; row += detail) {
                double close = AnimationKinematics.ease((age - 4.0F - row * 0.85) / 12.0);
                // Row heights run from 0.30 for row 0 up to 1.47 for row 6.
                double gap = 0.20 * (1.0 - close), height = 0.30 + row * 0.195;
                Vec3 middle = surface.add(0, height, 0);
                Vec3 left = middle.subtract(side.scale(0.29)), right = middle.add(side.scale(0.29));
                // Strength peaks halfway through closing and falls back to a floor of 0.18 once
                // the row is closed.
                float strength = alpha * (float) (0.18 + 0.82 * Math.sin(close * Math.PI));
                if (material) {
                    // The material pass draws each half of a row as a thin strip 0.014 tall; the
                    // green shades differ slightly between the two halves.
                    Vec3 thickness = Y.scale(0.007 * grow);
                    face(b, m, left.subtract(thickness), middle.subtract(side.scale(gap)).subtract(thickness),
                            middle.subtract(side.scale(gap)).add(thickness), left.add(thickness),
                            0.10F, 0.43F, 0.23F, strength * .20F);
                    face(b, m, middle.add(side.scale(gap)).subtract(thickness), right.subtract(thickness),
                            right.add(thickness), middle.add(side.scale(gap)).add(thickness),
                            0.13F, 0.53F, 0.31F, strength * .17F);
                } else {
                    edge(b, m, left, middle.subtract(side.scale(gap)), 0.0045 * grow, strength, 1);
                    edge(b, m, middle.add(side.scale(gap)), right, 0.0045 * grow, strength, 1);
                    // Once close passes 0.78, a short vertical stitch grows across the middle and
                    // dims by up to 60% as it finishes.
                    if (close > 0.78) {
                        double join = AnimationKinematics.ease((close - 0.78) / 0.22);
                        edge(b, m, middle.add(0, -0.038 * join, 0), middle.add(0, 0.038 * join, 0),
                                0.006, strength * (float) (1.0 - join * 0.60), 1);
                    }
                }
            }
        }
        // The material pass ends here; the approaching motes below are glow-only.
        if (material) return;
        // Up to 10 motes drift in from 0.42 outside their target and slightly above it, each with
        // a short trailing edge behind.
        for (int i = 0; i < 10; i += detail) {
            double phase = (age * 0.030 + i * 0.61803398875) % 1.0,
                    approach = AnimationKinematics.ease(phase), angle = i * 2.3999632297;
            Vec3 radial = side.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle)));
            Vec3 target = root.add(radial.scale(0.27)).add(0, 0.35 + (i % 6) * 0.22, 0);
            Vec3 from = target.add(radial.scale(0.42 * (1.0 - approach))).add(0, 0.15 * (1.0 - approach), 0);
            float life = alpha * AnimationKinematics.life(phase);
            Vec3 behind = from.add(radial.scale(0.11 * (1.0 - approach))).add(0, 0.02, 0);
            edge(b, m, behind, from, 0.006, life * 0.65F, 1);
            spark(b, m, from, side, Y, 0.018, life * 0.65F, 1);
        }
    }

    /**
     * Three strands grow up the palm one after another, each starting 0.7 ticks after the previous
     * one; t past reveal stops a strand early. The strand offsets of -0.062, 0 and 0.062 narrow by
     * 28% toward the top.
     */
    private static void healingPalm(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up,
                                    Vec3 forward, float age, float alpha, int tier,
                                    boolean material, int detail) {
        for (int strand = 0; strand < 3; strand++) {
            double reveal = AnimationKinematics.ease((age - strand * 0.7) / 5.0),
                    offset = (strand - 1) * 0.062;
            Vec3 previous = null;
            for (int j = 0; j <= 16; j += detail) {
                double t = j / 16.0;
                if (t > reveal) break;
                // Turbulence bends each strand sideways most in the middle, since sin(t*pi) is 0
                // at both ends.
                double bend = 0.012 * Math.sin(t * Math.PI)
                        * AnimationKinematics.turbulence(age * 0.4, t * 2.0, strand + 1);
                Vec3 at = c.add(side.scale(offset * (1.0 - t * 0.28) + bend))
                        .add(up.scale(-0.12 + t * 0.27))
                        .add(forward.scale(0.018 + Math.sin(t * Math.PI) * 0.015));
                if (previous != null) {
                    if (!material) edge(b, m, previous, at, 0.004, alpha * 0.57F, 1);
                    else line(b, m, previous, at, 0.007, 0.10F, 0.45F, 0.26F, alpha * 0.13F);
                }
                previous = at;
            }
            if (!material) {
                // One spark per strand runs along the strand's centre line, with brightness given
                // by AnimationKinematics.life.
                double t = (age * 0.045 + strand / 3.0) % 1.0;
                Vec3 at = c.add(side.scale(offset * (1.0 - t * 0.28))).add(up.scale(-0.12 + t * 0.27))
                        .add(forward.scale(0.025));
                spark(b, m, at, side, up, 0.025, alpha * AnimationKinematics.life(t), 1);
            }
        }
        // Tier motes spiral inward, their radius shrinking from 0.16 as the eased phase rises.
        if (!material) for (int i = 0; i < tier; i++) {
            double phase = (age * 0.035 + i * 0.61803398875) % 1.0,
                    a = i * 2.3999632297,
                    r = 0.16 * (1.0 - AnimationKinematics.ease(phase));
            Vec3 at = c.add(side.scale(Math.cos(a) * r)).add(up.scale(0.035 + Math.sin(a) * r))
                    .add(forward.scale(0.015));
            spark(b, m, at, side, up, 0.014, alpha * AnimationKinematics.life(phase) * 0.72F, 1);
        }
    }

    /**
     * Builds a kite: top at height, bottom at 0.65 of height, sides at width, and a ridge pushed
     * back along -normal by 0.6 of width. The material pass draws two faces in different shades
     * that meet at the ridge; the glow pass draws the outline plus a thinner ridge line.
     */
    private static void facet(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up,
                              Vec3 normal, double height, double width, float alpha, boolean material) {
        Vec3 top = c.add(up.scale(height)), bottom = c.subtract(up.scale(height * 0.65)),
                left = c.subtract(side.scale(width)), right = c.add(side.scale(width)),
                ridge = c.subtract(normal.scale(width * 0.6));
        if (material) {
            face(b, m, top, left, bottom, ridge, 0.26F, 0.075F, 0.025F, alpha * .88f);
            face(b, m, top, ridge, bottom, right, 0.58F, 0.22F, 0.055F, alpha * .76f);
        } else {
            double w = 0.003 + width * 0.025;
            edge(b, m, top, left, w, alpha, 0); edge(b, m, left, bottom, w, alpha, 0);
            edge(b, m, bottom, right, w, alpha, 0); edge(b, m, right, top, w, alpha, 0);
            edge(b, m, top, ridge, w * .4, alpha, 0);
        }
    }

    /**
     * Returns unless the age lies in the 32-tick gesture window. Uses the X/Y/Z hand basis and the
     * pose matrix it is given, and begin(true, ...) turns the depth test off so the arm cannot
     * hide the palms.
     */
    public static void firstPerson(PoseStack pose, float age) {
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null || age < 0F || age >= 32F) return;
        int kind = kind(mc.player.getUUID()), tier = tier(mc.player.getUUID()), detail = detail();
        float alpha = StatusBuffShape.gesture(age);
        for (boolean material : new boolean[]{true, false}) {
            begin(true, material);
            try {
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (int sign : new int[]{-1, 1}) {
                    // Palms sit 0.07 up and 0.075 along -Z from each hand pose.
                    palms(b, pose.last().pose(), hand(age, sign).add(0, 0.07, -0.075),
                            X, Y, Z, age, alpha, kind, tier, material, detail);
                }
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Maps the sprite's corners onto p0..p3 in the order bottom-left, bottom-right, top-right,
     * top-left of UV space.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             TextureAtlasSprite sprite, float r, float g, float blue, float alpha) {
        vertex(b, m, p0, sprite.getU0(), sprite.getV1(), r, g, blue, alpha); vertex(b, m, p1, sprite.getU1(), sprite.getV1(), r, g, blue, alpha); vertex(b, m, p2, sprite.getU1(), sprite.getV0(), r, g, blue, alpha); vertex(b, m, p3, sprite.getU0(), sprite.getV0(), r, g, blue, alpha);
    }
    /**
     * Draws three stacked ribbons: a wide dim halo (3.2x width), a core, and a thin pale centre
     * (0.2x width). Kind 0 is orange and every other kind is green.
     */
    private static void edge(BufferBuilder b, Matrix4f m, Vec3 from, Vec3 to, double width, float alpha, int kind) {
        float r = kind==0?1f:.4f, g = kind==0?.33f:.94f, blue = kind==0?.035f:.42f;
        line(b, m, from, to, width * 3.2, r * .6f, g * .6f, blue, alpha * .22f);
        line(b, m, from, to, width, r, g, blue, alpha * .85f);
        line(b, m, from, to, width * .2, 1f, kind==0 ? .88f : 1f, .7f, alpha * .72f);
    }
    /**
     * Draws a halo at 2.5x size and 20% alpha, then a pale core at full alpha.
     */
    private static void spark(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 side, Vec3 up,
                              double size, float alpha, int kind) {
        glow(b, m, at, side, up, size * 2.5, kind == 0 ? 1F : .4F, kind == 0 ? .35F : .95F, .12F, alpha * .2F);
        glow(b, m, at, side, up, size, 1F, .97F, .72F, alpha);
    }

    /**
     * Material quads use the quartz block particle sprite from the block atlas, which texture
     * binds; the sprite is looked up on every call.
     */
    private static void face(BufferBuilder b, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float r, float g, float blue, float alpha) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
        quad(b, m, p0, p1, p2, p3, sprite, r, g, blue, alpha);
    }

    /**
     * The material pass uses alpha blending with the block atlas; the other pass uses additive
     * blending with GLOW.
     */
    private static void begin(boolean hand, boolean material) {
        if (material) texture(hand); else begin(hand);
    }
    /**
     * Normal alpha blending. Depth writes and culling are off, so translucent faces do not hide
     * each other and show from both sides.
     */
    private static void texture(boolean hand) {
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc();
        if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS); LegacyRenderSystem.setShaderColor(1,1,1,1);
    }
    /**
     * Skips zero-length or invisible segments. Because positions are camera-relative, crossing the
     * direction with the midpoint turns the ribbon toward the viewer. When that cross product is
     * near zero, as with a segment pointing at the camera, the code falls back to d crossed with
     * Y.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end, double width, float r, float g, float blue, float alpha) {
        Vec3 d = end.subtract(start); if (d.lengthSqr() < 1.0e-10 || alpha <= 0F) return;
        Vec3 side = d.cross(start.add(end).scale(.5)).normalize(); if (side.lengthSqr() < .01) side = d.cross(Y).normalize(); side = side.scale(width);
        // u spans 0..1 across the width at v 0.5, so the glow texture shades the ribbon from edge
        // to edge.
        vertex(b, m, start.subtract(side),0,.5f,r,g,blue,alpha); vertex(b, m, start.add(side),1,.5f,r,g,blue,alpha); vertex(b, m, end.add(side),1,.5f,r,g,blue,alpha); vertex(b, m, end.subtract(side),0,.5f,r,g,blue,alpha);
    }
    /**
     * Draws a square billboard of side s in the given x/y basis, with corners in the order
     * bottom-left, bottom-right, top-right, top-left.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 x, Vec3 y,
                             double s, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, top = i >= 2;
            Vec3 p = c.add(x.scale(s * (left ? -0.5 : 0.5))).add(y.scale(s * (top ? 0.5 : -0.5)));
            vertex(b, m, p, left ? 0F : 1F, top ? 0F : 1F, r, g, blue, alpha);
        }
    }
    /**
     * Alpha is clamped to [0, 1] because callers multiply several factors together.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) {
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0F, 1F));
    }
    /**
     * build may return null when nothing was added, and then nothing is uploaded.
     */
    private static void draw(BufferBuilder b) { MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }

    /**
     * SRC_ALPHA with ONE adds colour to the scene, so overlapping glows brighten; depth writes
     * stay off so glows never hide each other.
     */
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Hand geometry ignores depth so the arm does not hide it; world geometry stays depth-tested.
        if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }
    /**
     * Puts back the default depth test, depth writes, culling and blending, undoing both begin
     * variants.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
    }
}
