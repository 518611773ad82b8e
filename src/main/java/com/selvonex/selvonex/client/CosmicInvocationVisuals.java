/*
 * Keeps client-side state for cosmic invocation casts and draws their spinning ring mechanisms,
 * both in the world and over the local player's first-person hands. receive checks each packet and
 * removes duplicates before storing it in two insertion-ordered maps. tick expires entries older
 * than 64 game ticks, and render and firstPerson read those maps each frame. Both draw paths run
 * the same geometry builder twice: first with a quartz sprite under normal alpha blending, then
 * with a glow texture under additive blending. Render state set before each pass is restored in a
 * finally block, so a throw while building geometry still restores it.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.CosmicInvocationPacket;
import com.selvonex.selvonex.CosmicInvocationShape;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Registers tick and render as client-side event handlers; every member is static, so the two maps
 * are shared by all callers.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CosmicInvocationVisuals {
    /**
     * Glow texture bound for the non-material pass; the material pass binds the block atlas
     * instead.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes used as fixed ring planes for the main and first-person mechanisms and as a ribbon
     * fallback.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);

    /**
     * Latest packet per caster UUID. Insertion order matters: receive re-inserts a caster on every
     * update, so the first key is the least recently updated caster and is the one evicted at the
     * 16-entry cap.
     */
    private static final Map<UUID, CosmicInvocationPacket> CASTS = new LinkedHashMap<>();
    /**
     * Ids of accepted packets mapped to the game time they arrived, used to drop repeat
     * deliveries; capped at 64 ids.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Level the stored casts belong to; when the client's level differs, both maps are cleared.
     */
    private static ClientLevel level;

    private CosmicInvocationVisuals() {
    }

    /**
     * Rebinds to the current level, which may be null when no world is loaded.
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
     * Returns 0 when the caster has no cast, which cannot be told apart from a stored cast of kind
     * 0.
     */
    public static int kind(UUID caster) {
        CosmicInvocationPacket p = CASTS.get(caster);
        return p == null ? 0 : p.kind();
    }

    public static boolean enabled(UUID caster) {
        CosmicInvocationPacket p = CASTS.get(caster);
        return p != null && p.enabled();
    }

    /**
     * Ticks since the cast started, including the partial tick, or -1 when there is no world, no
     * cast, or the age lies outside the 34-tick animation. For example, started 100, game time 110
     * and partial 0.5 give 10.5; at game time 134 the age is 34 and -1 is returned.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        CosmicInvocationPacket p = CASTS.get(caster);
        if (mc.level == null || p == null) return -1;
        float a = mc.level.getGameTime() - p.started() + partial;
        return a >= 0 && a < 34f ? a : -1;
    }

    public static void receive(CosmicInvocationPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A level change means stored casts belong to another world, so state is cleared before
        // this packet is considered.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Rejects non-finite origins, kinds other than 0 and 1, and start times more than 2 ticks
        // ahead or 64 or more ticks behind; with now at 200, started must lie in 137 to 202.
        if (!Double.isFinite(p.origin().lengthSqr()) || p.kind() < 0 || p.kind() > 1 || p.started() > now + 2 || p.started() <= now - 64)
            return;
        // An id accepted within the last 64 ticks is ignored, so a repeated delivery does not
        // restart the animation.
        if (SEEN.containsKey(p.id())) return;
        CosmicInvocationPacket old = CASTS.get(p.caster());
        // A packet that started earlier than the caster's stored cast is stale and is dropped
        // without being recorded in SEEN.
        if (old != null && p.started() < old.started()) return;
        if (SEEN.size() >= 64) SEEN.remove(SEEN.keySet().iterator().next());
        SEEN.put(p.id(), now);
        // Removing first moves the caster to the end of the insertion order, and a caster
        // replacing itself lowers the size so the 16-entry eviction does not fire.
        CASTS.remove(p.caster());
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.caster(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Clears state on a level change or when there is no player; while paused, entries are
        // left untouched.
        if (mc.level != level || mc.player == null) reset();
        else if (mc.isPaused()) ;
        else {
            long now = mc.level.getGameTime();
            // Both maps expire after 64 ticks. Because a SEEN time is never earlier than its
            // packet's start, an id expires only once receive would reject that packet as too old
            // anyway.
            CASTS.values().removeIf(p -> now - p.started() >= 64);
            SEEN.values().removeIf(t -> now - t >= 64);
        }
    }

    /**
     * Passes the authored offset for the cosmic style to CastingMotion; firstPerson centres each
     * hand mechanism on the returned position.
     */
    public static Vec3 hand(float age, int sign) {
        return CastingMotion.hand(AnimationDirector.Style.COSMIC, age, sign, authoredHand(age, sign));
    }

    /**
     * Authored offset: x moves away from zero on the side given by sign (sign -1 gives positive x)
     * and widens by up to 0.10 as release grows. Lift, over the first 5 ticks, raises y by 0.27
     * when the local cast is kind 0 or absent, 0.30 otherwise, and shifts z by -0.22. Settle,
     * whose argument runs from 0 at age 25 to 1 at age 34, lowers y by 0.24 and shifts z by +0.15.
     */
    private static Vec3 authoredHand(float age, int sign) {
        Minecraft mc = Minecraft.getInstance();
        boolean time = mc.player == null || kind(mc.player.getUUID()) == 0;
        float lift = HellfireShape.smooth(age / 5), open = CosmicInvocationShape.release(age),
                settle = HellfireShape.smooth((age - 25) / 9f);
        return new Vec3(-sign * (0.30 + 0.10 * open), -0.61 + (time ? 0.27 : 0.30) * lift - 0.24 * settle,
                -0.42 - 0.22 * lift + 0.15 * settle);
    }

    /**
     * Loop step for rings and particles: 2 at the minimal particle setting halves the quads
     * emitted, 1 otherwise.
     */
    private static int detail() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (!PowerSettings.b("global.gameplay.animations_enabled"))
            return;
        // Draws only at the after-particles stage and only when a cast is stored.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so ages advance smoothly between ticks.
        double now = mc.level.getGameTime() + (double) partial;
        // Vertices are built relative to the camera, which keeps float coordinates small and lets
        // line() treat a vertex position as the view ray.
        Vec3 camera = e.getCamera().position();
        Matrix4f m = e.getPoseStack().last().pose();
        // At most the 8 nearest casts with origins within 128 blocks of the camera; 16384 is 128
        // squared.
        List<CosmicInvocationPacket> nearest = CASTS.values().stream().filter(p -> p.origin().distanceToSqr(camera) < 16384)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(8).toList();
        int detail = detail();
        // The material pass draws tinted quartz-textured faces with normal blending, then the glow
        // pass adds additive lines and sparks over them.
        for (boolean material : new boolean[] {true, false}) {
            begin(false, material);
            try {
                // One buffer per pass collects every cast, so each pass issues a single draw.
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (CosmicInvocationPacket p : nearest) {
                    float age = (float) (now - p.started());
                    float alpha = CosmicInvocationShape.fade(age);
                    if (alpha <= 0) continue;
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    if (caster == null || caster.isInvisible()) continue;
                    // The viewer's own cast in first person is drawn by firstPerson instead.
                    if (mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == caster) continue;
                    // Casters whose eyes are within 1.4 blocks of the camera are skipped.
                    if (caster.getEyePosition(partial).distanceToSqr(camera) < 1.4 * 1.4) continue;
                    Vec3 root = caster.getPosition(partial).subtract(camera);
                    // Interpolated body yaw gives a horizontal forward vector; at yaw 0, forward
                    // is (0,0,1) and side = forward × Y is (-1,0,0).
                    double yaw = Math.toRadians(Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot));
                    Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = forward.cross(Y).normalize();
                    CosmicInvocationShape.release(age);
                    // Per-hand mechanisms, radius 0.17 and lifted 0.07 above each rendered hand,
                    // appear only within the 34-tick window, when hand positions are supported and
                    // the cosmic style owns this caster.
                    if (age < 34f && RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.COSMIC, caster.getUUID(), partial))
                        for (int sign : new int[] {-1, 1}) {
                            Vec3 c = RenderedHands.world(caster, sign, partial).subtract(camera);
                            mechanism(b, m, c.add(0, 0.07, 0), side, Y, forward, 0.17, age,
                                    CosmicInvocationShape.gesture(age), p.kind(), p.enabled(), material, detail, true);
                        }
                    // Main mechanism 1.4 above the caster's feet, not turned with yaw: kind 0 lies
                    // in the horizontal X-Z plane at radius 1.15, kind 1 in the vertical X-Y plane
                    // at radius 1.3.
                    mechanism(b, m, root.add(0, 1.4, 0), X, p.kind() == 0 ? Z : Y, p.kind() == 0 ? Y : Z,
                            p.kind() == 0 ? 1.15 : 1.3, age, alpha, p.kind(), p.enabled(), material, detail, false);
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Builds one mechanism centred on c in the u-v plane with normal n. Hand mechanisms skip one
     * ring and draw half the particles. The material flag chooses which primitives each shape
     * emits.
     */
    private static void mechanism(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n,
            double radius, float age, float alpha, int kind, boolean enabled, boolean material, int detail, boolean hand) {
        double size = CosmicInvocationShape.scale(age, enabled), turn = CosmicInvocationShape.turn(age, enabled);
        if (enabled)
            turn *= 0.28 + 0.72 * AnimationKinematics.ease((age - 4) / 17.0);
        radius *= size;
        // Below 0.001 the shapes would be degenerate, so nothing is emitted.
        if (radius < 0.001) return;
        if (kind == 0) {
            // Kind 0: a dashed ring in the u-v plane, a second ring tilted toward n (0.55 v +
            // 0.835 n is nearly unit length) turning backwards at 0.65 speed, and, except on
            // hands, a third ring tilted the other way at 1.12 radius.
            ring(b, m, c, u, v, radius, age, alpha, 0, turn, material, detail);
            Vec3 tilted = v.scale(.55).add(n.scale(.835));
            ring(b, m, c, u, tilted, radius * .79, age, alpha * .85f, 0, -turn * .65, material, detail);
            if (!hand)
                ring(b, m, c, u.scale(.70).add(n.scale(.714)), v, radius * 1.12, age, alpha * .75f, 0, turn * .4, material, detail);
            // Sun gem orbiting at half radius in step with the turn; its six rays appear only in
            // the glow pass.
            Vec3 sun = c.add(u.scale(Math.cos(turn) * radius * .50)).add(v.scale(Math.sin(turn) * radius * .50));
            gem(b, m, sun, u, v, n, radius * .18, alpha, 0, material);
            for (int i = 0; i < 6; i++) {
                double a = turn + i * Math.PI / 3;
                Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                if (!material) edge(b, m, sun.add(radial.scale(radius * .20)), sun.add(radial.scale(radius * .29)), radius * .012, alpha, 0);
            }
            // Moon gem orbiting at 0.69 radius in the opposite direction at 1.7 times the speed,
            // offset by 1 radian.
            Vec3 moon = c.add(u.scale(Math.cos(-turn * 1.7 + 1) * radius * .69))
                    .add(v.scale(Math.sin(-turn * 1.7 + 1) * radius * .69));
            gem(b, m, moon, u, v, n, radius * .09, alpha, 2, material);
            // Two hands sweeping at 1.4 and 2.6 times the turn, with lengths 0.90 and 0.61 of
            // radius. The material quad's fourth corner c lies between its two base corners, so it
            // renders as a thin triangle to the tip.
            for (int i = 0; i < 2; i++) {
                double a = turn * (i == 0 ? 1.4 : 2.6);
                Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))), across = radial.cross(n).normalize(),
                        tip = c.add(radial.scale(radius * (i == 0 ? .90 : .61)));
                if (material) face(b, m, c.subtract(across.scale(radius * .035)), tip, c.add(across.scale(radius * .035)),
                        c, .85f, .55f, .12f, alpha * .85f);
                else {
                    edge(b, m, c, tip, radius * .014, alpha, 0);
                    arrow(b, m, tip, radial, across, n, radius * .065, alpha, 0, false);
                }
            }
        } else {
            // Kind 1: a and z rotate u and n about v by 0.75 of the turn; y and zz then rotate v
            // and z about a by flip, which sweeps π as release goes from 0 to 1 and runs backwards
            // when disabled. With orthonormal u, v and n, the frame (a, y, zz) is orthonormal too.
            Vec3 a = u.scale(Math.cos(turn * .75)).add(n.scale(Math.sin(turn * .75))),
                    z = n.scale(Math.cos(turn * .75)).subtract(u.scale(Math.sin(turn * .75)));
            double flip = Math.PI * CosmicInvocationShape.release(age) * (enabled ? 1 : -1);
            Vec3 y = v.scale(Math.cos(flip)).add(z.scale(Math.sin(flip))), zz = z.scale(Math.cos(flip)).subtract(v.scale(Math.sin(flip)));
            // Three rings of slightly different radii lie in the frame's three planes around a
            // central gem.
            ring(b, m, c, a, y, radius, age, alpha, 1, turn, material, detail);
            ring(b, m, c, a, zz, radius * .93, age, alpha, 1, -turn, material, detail);
            ring(b, m, c, y, zz, radius * 1.04, age, alpha, 1, turn * .6, material, detail);
            gem(b, m, c, a, y, zz, radius * .22, alpha, 1, material);
            // Six arrows point outward along ±a, ±y and ±zz at 1.24 radius; the glow pass adds
            // shafts from the ring to each tip.
            for (Vec3 axis : new Vec3[] {a, y, zz})
                for (int sign : new int[] {-1, 1}) {
                    Vec3 direction = axis.scale(sign), tip = c.add(direction.scale(radius * 1.24));
                    Vec3 across = direction.cross(v).normalize();
                    // When direction is nearly parallel to v the cross product is near zero and
                    // does not normalize to a unit vector, so u becomes the side axis.
                    if (across.lengthSqr() < 0.01) across = u;
                    arrow(b, m, tip, direction, across, direction.cross(across).normalize(), radius * .13, alpha, 1, material);
                    if (!material) edge(b, m, c.add(direction.scale(radius)), tip, radius * .01, alpha * .65f, 1);
                }
        }
        // Drifting particles: 12 per world mechanism or 6 per hand mechanism, thinned by detail.
        // Each rises from -0.70 to +1.10 radius along v as its phase t cycles every 38.5 ticks,
        // spreading from 1.10 to 1.35 radius; the 0.618 and 2.399 offsets keep neighbours apart.
        // For i = 1 at age 10, t is 0.878 and the height is 0.88 radius.
        for (int i = 0; i < (hand ? 6 : 12); i += detail) {
            double t = (age * .026 + i * .618) % 1, a = i * 2.399 + turn;
            Vec3 at = c.add(u.scale(Math.cos(a) * radius * (1.10 + t * .25)))
                    .add(n.scale(Math.sin(a) * radius * (1.10 + t * .25))).add(v.scale((-.70 + t * 1.80) * radius));
            // Kind 1 particles are small gems in both passes; kind 0 particles are glow-pass
            // sparks only.
            if (kind == 1) gem(b, m, at, u, v, n, radius * .035, alpha * AnimationKinematics.life(t) * .75f, 1, material);
            else if (!material) spark(b, m, at, u, v, radius * .035, alpha * AnimationKinematics.life(t), 0);
        }
    }

    /**
     * Ring of 48 segments of 7.5 degrees, each spanning ±3.5 percent of the radius. With detail 2
     * each quad reaches to j + detail, so coverage stays continuous with half the quads.
     */
    private static void ring(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double radius,
            float age, float alpha, int kind, double turn, boolean material, int detail) {
        double width = radius * .035;
        for (int j = 0; j < 48; j += detail) {
            // Skipping j % 8 of 6 and 7 leaves six 45-degree dashes separated by 15-degree gaps.
            if (j % 8 >= 6) continue;
            double a = j * Math.PI / 24 + turn, z = (j + detail) * Math.PI / 24 + turn;
            Vec3 p = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))), q = u.scale(Math.cos(z)).add(v.scale(Math.sin(z)));
            Vec3 pi = c.add(p.scale(radius - width)), po = c.add(p.scale(radius + width));
            Vec3 qi = c.add(q.scale(radius - width)), qo = c.add(q.scale(radius + width));
            // Material pass: in kind 0 the first two segments of each dash are gold and the rest
            // blue; kind 1 is uniform purple.
            if (material)
                if (kind == 0 && j % 8 < 2) face(b, m, pi, po, qo, qi, .74f, .40f, .075f, alpha * .82f);
                else
                    face(b, m, pi, po, qo, qi, kind == 0 ? .045f : .27f, kind == 0 ? .16f : .04f, kind == 0 ? .65f : .57f,
                            alpha * .65f);
            else {
                edge(b, m, po, qo, radius * .009, alpha, kind);
                edge(b, m, pi, qi, radius * .006, alpha * .75f, kind);
                // The cosine repeats every 12 segments, so four highlights travel around the ring;
                // the fifth power narrows them, giving an alpha factor from 0.08 between spots to
                // 0.80 at their centres.
                double hotspot = Math.pow(.5 + .5 * Math.cos(j * Math.PI / 6 - age * .39), 5);
                line(b, m, po, qo, radius * .012, kind == 0 ? .50f : .12f, .86f, 1f, alpha * (float) (0.08 + 0.72 * hotspot));
            }
            // Kind 0 adds a tick at the start of each dash reaching to 1.13 radius.
            if (kind == 0 && j % 8 == 0) {
                Vec3 out = c.add(p.scale(radius * 1.13));
                if (material) face(b, m, pi, po, out.add(v.scale(width)), out.subtract(v.scale(width)), .85f, .57f, .16f, alpha * .9f);
                else edge(b, m, pi, out, radius * .016, alpha, 0);
            }
        }
    }

    /**
     * Four-sided pyramid whose base square sits 1.8 size behind the tip, with corners 0.55 size
     * out along side and normal; material quads repeat the tip, so each renders as a triangle.
     */
    private static void arrow(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 tip, Vec3 along, Vec3 side,
            Vec3 normal, double size, float alpha, int kind, boolean material) {
        Vec3 base = tip.subtract(along.scale(size * 1.8)),
                corners[] = {base.add(side.scale(size * .55)), base.add(normal.scale(size * .55)),
                        base.subtract(side.scale(size * .55)), base.subtract(normal.scale(size * .55))};
        for (int i = 0; i < 4; i++)
            if (material) face(b, m, tip, corners[i], corners[(i + 1) % 4], tip, kind == 0 ? .78f : .08f,
                    kind == 0 ? .45f : .55f, kind == 0 ? .10f : .80f, alpha * .8f);
            else {
                edge(b, m, tip, corners[i], size * .045, alpha, kind);
                edge(b, m, corners[i], corners[(i + 1) % 4], size * .035, alpha * .7f, kind);
            }
    }

    /**
     * Double pyramid: a square rim in the u-n plane with tips 1.4 size out along ±v. Material face
     * alpha alternates between 0.55 and 0.65 for a faceted look; kind 0 is gold, 1 purple, 2 pale
     * blue.
     */
    private static void gem(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, Vec3 n,
            double size, float alpha, int kind, boolean material) {
        Vec3 rim[] = {c.add(u.scale(size)), c.add(n.scale(size)), c.subtract(u.scale(size)), c.subtract(n.scale(size))};
        for (int sign : new int[] {-1, 1}) {
            Vec3 tip = c.add(v.scale(sign * size * 1.4));
            for (int i = 0; i < 4; i++)
                if (material)
                    face(b, m, tip, rim[i], rim[(i + 1) % 4], tip, kind == 0 ? .85f : .38f,
                            kind == 0 ? .48f : kind == 1 ? .12f : .72f, kind == 0 ? .075f : kind == 1 ? .72f : 1f,
                            alpha * (.55f + .10f * (i % 2)));
                else {
                    edge(b, m, tip, rim[i], size * .035, alpha, kind);
                    edge(b, m, rim[i], rim[(i + 1) % 4], size * .03, alpha * .8f, kind);
                }
        }
    }

    /**
     * Draws the local player's mechanism over both first-person hands with the supplied pose, only
     * for age in [0, 34) with a stored cast. begin(true, …) turns off depth testing, so geometry
     * already drawn cannot hide it.
     */
    public static void firstPerson(PoseStack pose, float age) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || age < 0 || age >= 34f) return;
        CosmicInvocationPacket p = CASTS.get(mc.player.getUUID());
        if (p == null) return;
        int detail = detail();
        float alpha = CosmicInvocationShape.gesture(age);
        for (boolean material : new boolean[] {true, false}) {
            begin(true, material);
            try {
                var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (int sign : new int[] {-1, 1}) {
                    // Each centre sits 0.15 up and 0.085 along -z from its hand. The plane is
                    // tilted about X by roughly 35 degrees, since 0.82 and 0.572 are that angle's
                    // cosine and sine.
                    Vec3 c = hand(age, sign).add(0, 0.15, -0.085);
                    mechanism(b, pose.last().pose(), c, X, Y.scale(.82).add(Z.scale(.572)),
                            Z.scale(.82).subtract(Y.scale(.572)), 0.16f, age, alpha, p.kind(), p.enabled(), material, detail, true);
                }
                draw(b);
            } finally {
                end();
            }
        }
    }

    /**
     * Corner a takes UV (U0,V1), c (U1,V1), d (U1,V0) and e (U0,V0).
     */
    private static void quad(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, Vec3 d, Vec3 e,
            net.minecraft.client.renderer.texture.TextureAtlasSprite s, float r, float g, float bl, float alpha) {
        vertex(b, m, a, s.getU0(), s.getV1(), r, g, bl, alpha);
        vertex(b, m, c, s.getU1(), s.getV1(), r, g, bl, alpha);
        vertex(b, m, d, s.getU1(), s.getV0(), r, g, bl, alpha);
        vertex(b, m, e, s.getU0(), s.getV0(), r, g, bl, alpha);
    }

    /**
     * Three layers: a darkened halo 3.2 times wider at 0.22 alpha, the core in the kind colour,
     * and a near-white centre 0.2 times as wide. Kind 0 is orange, 1 violet, any other value cyan.
     */
    private static void edge(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, double w, float alpha,
            int kind) {
        float r = kind == 0 ? 1f : kind == 1 ? .58f : .38f, g = kind == 0 ? .63f : kind == 1 ? .16f : .82f,
                bl = kind == 0 ? .12f : 1f;
        line(b, m, a, c, w * 3.2, r * .60f, g * .60f, bl, alpha * .22f);
        line(b, m, a, c, w, r, g, bl, alpha * .85f);
        line(b, m, a, c, w * .20, 1, kind == 0 ? .92f : .88f, 1f, alpha * .72f);
    }

    /**
     * Star: a tinted glow 2.5 times larger at 0.2 alpha under a near-white core.
     */
    private static void spark(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 at, Vec3 side, Vec3 up,
            double size, float alpha, int kind) {
        glow(b, m, at, side, up, size * 2.5, kind == 0 ? 1f : .40f, kind == 0 ? .35f : .95f, .12f, alpha * .2f);
        glow(b, m, at, side, up, size, 1f, .97f, .72f, alpha);
    }

    /**
     * Looks up the quartz block's particle sprite on each call and textures a tinted quad with its
     * atlas region.
     */
    private static void face(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, Vec3 d, Vec3 e,
            float r, float g, float bl, float alpha) {
        var s = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
        quad(b, m, a, c, d, e, s, r, g, bl, alpha);
    }

    private static void begin(boolean hand, boolean material) {
        if (material) texture(hand);
        else begin(hand);
    }

    /**
     * Hand drawing skips depth testing; world drawing tests depth so blocks hide the mechanism.
     * Depth writes stay off so translucent faces do not hide one another, and culling is off
     * because quad winding varies with orientation.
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
     * Flat ribbon from a to c. Positions are relative to the viewer, so the cross of the tangent
     * with the midpoint is perpendicular to both the line and the view ray, turning the ribbon
     * toward the eye. When the line points nearly at the viewer that cross vanishes, and the cross
     * with Y is used.
     */
    private static void line(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, double width,
            float r, float g, float bl, float alpha) {
        Vec3 tangent = c.subtract(a);
        if (tangent.lengthSqr() < 1e-10 || alpha <= 0) return;
        Vec3 across = tangent.cross(a.add(c).scale(.5)).normalize();
        if (across.lengthSqr() < 0.01) across = tangent.cross(Y).normalize();
        Vec3 d = across.scale(width);
        // U runs 0 to 1 across the width at V 0.5, sampling a strip through the middle of the
        // texture.
        vertex(b, m, a.subtract(d), 0, .5f, r, g, bl, alpha);
        vertex(b, m, a.add(d), 1, .5f, r, g, bl, alpha);
        vertex(b, m, c.add(d), 1, .5f, r, g, bl, alpha);
        vertex(b, m, c.subtract(d), 0, .5f, r, g, bl, alpha);
    }

    /**
     * Quad in the right-up plane centred on at, with corners bottom-left, bottom-right, top-right,
     * top-left and V 0 at the top.
     */
    private static void glow(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
            double size, float r, float g, float bl, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = at.add(right.scale((left ? -.5 : .5) * size)).add(up.scale((high ? .5 : -.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, bl, alpha);
        }
    }

    private static void vertex(com.mojang.blaze3d.vertex.BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r,
            float g, float bl, float alpha) {
        // Alpha is clamped because callers multiply several factors together.
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, bl, Math.clamp(alpha, 0, 1));
    }

    private static void draw(com.mojang.blaze3d.vertex.BufferBuilder b) {
        // When nothing was appended, such as when every cast was skipped, build gives null and no
        // draw is made.
        var mesh = b.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Additive blending: overlapping glow layers brighten rather than cover each other.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Restores defaults after either pass: depth test and writes on, culling on, default blend
     * function, blending off.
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
