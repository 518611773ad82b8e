/*
 * Client-side rendering of a speed-casting effect: a rising three-strand helix around the caster,
 * spinning six-blade impellers at the hands, and trailing streaks behind the body. Packets arrive
 * through receive and are kept in a small map keyed by packet id; tick prunes them and clears
 * everything when the client level changes. Each world render draws the newest cast per caster in
 * two passes: tinted block-atlas quads with normal blending, then additive glow lines. firstPerson
 * draws the same impellers in view space for the local player, taking hand placement from hand and
 * tier from latestTier.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.TimeSpeedShape;
import com.selvonex.selvonex.TimeSpeedVisualPacket;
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
public final class TimeSpeedVisuals {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes; Y is the world up used in cross products, and firstPerson passes X, Y, Z as the
     * view-space basis.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Keyed by packet id, not caster, so one caster may hold several entries; insertion order lets
     * receive evict the oldest.
     */
    private static final Map<UUID, TimeSpeedVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * The level the cache was filled for; a mismatch with the current client level triggers reset.
     */
    private static ClientLevel level;

    private TimeSpeedVisuals() {}

    public static void reset() { CASTS.clear(); level = Minecraft.getInstance().level; }
    public static int count() { return CASTS.size(); }

    /**
     * Returns the smallest age in [0, 28) over this caster's casts, counting partial ticks, or -1
     * when none qualifies or no level is loaded.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return CASTS.values().stream().filter(p -> p.caster().equals(caster))
                .map(p -> mc.level.getGameTime() - p.started() + partial)
                .filter(a -> a >= 0 && a < 28F).min(Float::compare).orElse(-1F);
    }
    /**
     * Picks the cast with the greatest start tick; with equal starts the one met later in
     * insertion order wins, and with no cast the tier is 1.
     */
    public static int latestTier(UUID caster) {
        TimeSpeedVisualPacket latest = null;
        for (TimeSpeedVisualPacket p : CASTS.values()) if (p.caster().equals(caster) && (latest == null || p.started() >= latest.started())) latest = p;
        return latest == null ? 1 : latest.tier();
    }

    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.SPEED, age, side, authoredHand(age, side));
    }
    /**
     * Authored hand path: with lift and out both 0 the hand sits at (-side*0.31, -0.53, -0.43);
     * full lift moves it to (-side*0.35, -0.28, -0.66), and full out then brings y back to -0.53
     * and z to -0.51.
     */
    private static Vec3 authoredHand(float age, int side) {
        float lift = HellfireShape.smooth(age / 4F);
        float out = HellfireShape.smooth((age - 20F) / 8F);
        return new Vec3(-side * (0.31 + 0.04 * lift), -0.53 + 0.25 * lift - 0.25 * out, -0.43 - 0.23 * lift + 0.15 * out);
    }

    public static void receive(TimeSpeedVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // A packet from a previous world would carry another clock, so the cache is cleared before
        // the age check.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        // Rejects a non-finite origin, a non-positive tier, a start more than 2 ticks ahead or 36
        // or more ticks old, and a repeated id.
        if (!Double.isFinite(p.origin().lengthSqr())
                || p.tier() <= 0 || age < -2 || age >= 36 || CASTS.containsKey(p.id())) return;
        // Holds at most 16 entries by dropping the first-inserted one, which is not always the
        // earliest started.
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    /**
     * Runs after each client tick; with no player or a changed level the cache is dropped.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) { reset(); return; }
        // Entries live while age is below 36, matching the upper bound in receive; nothing is
        // pruned while paused.
        if (!mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 36);
    }

    /**
     * Draws in the after-particles stage, positioning everything relative to the camera.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Kept in double so the long game time keeps its fractional part until the start tick is
        // subtracted.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        // Camera right and up in world space; impellers in the world lie in this plane so they
        // face the viewer.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        // Reduces the cache to the newest cast per caster, with later entries winning ties as in
        // latestTier.
        Map<UUID, TimeSpeedVisualPacket> latest = new LinkedHashMap<>();
        for (TimeSpeedVisualPacket p : CASTS.values()) {
            TimeSpeedVisualPacket prior = latest.get(p.caster());
            if (prior == null || p.started() >= prior.started()) latest.put(p.caster(), p);
        }
        // Only casters within 128 blocks are drawn, and at most the 8 nearest.
        List<TimeSpeedVisualPacket> nearest = latest.values().stream()
                .filter(p -> p.origin().distanceToSqr(camera) < 128 * 128)
                .sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(8).toList();
        // detail doubles every loop step below, roughly halving vertex counts on minimal particle
        // settings.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // First pass draws textured surfaces with normal blending, second pass draws additive glow
        // lines; each pass builds and draws its own buffer, and end restores state even if drawing
        // throws.
        for (boolean material : new boolean[] {true, false}) {
            if (material) texture(false); else begin(false);
            try {
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (TimeSpeedVisualPacket p : nearest) {
                    float age = (float) (now - p.started());
                    float alpha = TimeSpeedShape.fade(age) * TimeSpeedShape.intensity(p.tier());
                    // fade and intensity combine multiplicatively, so either reaching zero hides
                    // the cast in both passes.
                    if (alpha <= 0) continue;
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    // The camera entity seen in first person is skipped here because firstPerson
                    // draws its effect in view space.
                    boolean first = caster != null && mc.options.getCameraType().isFirstPerson() && event.getCamera().entity() == caster;
                    if (caster == null || first) continue;
                    double yaw = Math.toRadians(caster.getYRot());
                    // Horizontal facing from yaw; with yaw 0 this is (0, 0, 1), and side = forward
                    // × Y is then (-1, 0, 0).
                    Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                    Vec3 side = forward.cross(Y).normalize();
                    Vec3 foot = caster.getPosition(partial).subtract(camera);
                    helix(b, m, foot, side, forward, age, alpha, material, detail);
                    // Hand impellers appear only when hand positions are available and the
                    // animation director gives this caster's current animation to the speed style;
                    // gesture shapes their alpha over the cast.
                    if (RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.SPEED, caster.getUUID(), partial)) for (int sign : new int[] {-1, 1}) impeller(b, m, RenderedHands.world(caster, sign, partial).subtract(camera), right, up, forward, age, alpha * TimeSpeedShape.gesture(age), 1.15, sign, material, detail);
                    // The wake has no textured surface, so it is drawn in the glow pass only, its
                    // length from the caster's current speed.
                    if (!material) wake(b, m, foot, side, forward, age, alpha, TimeSpeedShape.wakeLength(caster.getDeltaMovement().length()), detail);
                }
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Point on the unit circle spanned by side and up at angle a.
     */
    private static Vec3 radial(Vec3 side, Vec3 up, double a) { return side.scale(Math.cos(a)).add(up.scale(Math.sin(a))); }
    /**
     * Three stacked ribbons per edge: a wide dim halo at 3.5 times width, the core, and a thin
     * bright centre at 0.2 times width.
     */
    private static void gold(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) { line(b, m, a, z, width * 3.5, 0.72F, 0.25F, 0.025F, alpha * 0.3F); line(b, m, a, z, width, 1F, 0.66F, 0.13F, alpha * 0.85F); line(b, m, a, z, width * 0.2, 1F, 0.96F, 0.71F, alpha * 0.9F); }
    private static void cyan(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float alpha) { line(b, m, a, z, width * 3, 0.015F, 0.39F, 0.66F, alpha * 0.35F); line(b, m, a, z, width, 0.11F, 0.85F, 1F, alpha * 0.85F); line(b, m, a, z, width * 0.2, 0.87F, 1F, 1F, alpha * 0.9F); }

    /**
     * Quartz texture when blue exceeds green, else gold block; the colour arguments then tint it.
     */
    private static void surface(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 v, Vec3 w, float r, float g, float blue, float alpha) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial((blue > g ? Blocks.QUARTZ_BLOCK : Blocks.GOLD_BLOCK).defaultBlockState()).sprite();
        quad(b, m, a, z, v, w, sprite, r, g, blue, alpha);
    }

    /**
     * Six blades 60 degrees apart around c, each a strip from the hub outward with a ridge pushed
     * back along -normal; sign mirrors the spin for the two hands.
     */
    private static void impeller(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, Vec3 normal, float age, float alpha, double scale, int sign, boolean material, int detail) {
        // Spin accelerates with age: at age 10 the turn is sign * (0.9 + 0.3) = 1.2 radians.
        double open = TimeSpeedShape.opening(age), rotation = sign * (age * 0.09 + age * age * 0.003);
        for (int i = 0; i < 6; i++) {
            Vec3 oldL = null, oldR = null, oldRidge = null;
            for (int j = 0; j <= 16; j+=detail) {
                // Along a blade, radius grows from 0.061 to 0.203 times scale*open while the angle
                // sweeps 0.8 radians in the spin direction.
                double t = j / 16.0, a = rotation + i * Math.PI / 3 + sign * t * 0.8, r = scale * (0.061 + 0.142 * t) * open;
                Vec3 dir = radial(side, up, a), tangent = radial(side, up, a + Math.PI / 2), center = c.add(dir.scale(r));
                // The sine makes width zero at both blade ends, so each blade tapers to points.
                double width = scale * 0.039 * Math.pow(Math.sin(t * Math.PI), 0.75) * open;
                Vec3 left = center.add(tangent.scale(-width)), right = center.add(tangent.scale(width)), ridge = center.add(normal.scale(-scale * 0.017 * Math.sin(t * Math.PI) * open));
                // Segments start at the second sample; material draws two quads per segment,
                // left-to-ridge and ridge-to-right, otherwise the glow pass traces both edges and
                // the ridge.
                if (oldL != null) { if (material) {
                        surface(b, m, oldL, oldRidge, ridge, left, 1F, 0.83F, 0.47F, alpha * 0.85F); surface(b, m, oldRidge, oldR, right, ridge, 0.46F, 0.32F, 0.12F, alpha * 0.78F);
                    } else {
                        gold(b, m, oldL, left, scale * 0.0018, alpha); cyan(b, m, oldR, right, scale * 0.003, alpha); line(b, m, oldRidge, ridge, scale * 0.001, 1F, 0.96F, 0.77F, alpha * 0.55F);
                    } }
                oldL = left; oldR = right; oldRidge = ridge;
            }
            // Glow-only tip arc at radius 0.211 running back from the blade tip, fading with each
            // step.
            if (!material) { Vec3 prev = null; for (int j = 0; j <= 8; j+=detail) { double a = rotation + i * Math.PI / 3 + sign * (0.8 - j * 0.025); Vec3 at = c.add(radial(side, up, a).scale(scale * 0.211 * open)); if (prev != null) gold(b, m, prev, at, scale * 0.0016, alpha * (1F - j / 10F) * 0.6F); prev = at; } }
        }
        // Hub ring: six arcs of 8 * 0.095 = 0.76 radians between radii 0.05 and 0.064, spun with
        // the blades.
        for (int hub = 0; hub < 6; hub++) { Vec3 oldInner = null, oldOuter = null; for (int j = 0; j <= 8; j+=detail) { double a = rotation + hub * Math.PI / 3 + j * 0.095; Vec3 inner = c.add(radial(side, up, a).scale(scale * 0.05 * open)), outer = c.add(radial(side, up, a).scale(scale * 0.064 * open)); if (oldInner != null) { if (material) surface(b, m, oldInner, oldOuter, outer, inner, 0.7F, 0.53F, 0.24F, alpha * 0.88F); else { gold(b, m, oldInner, inner, scale * 0.0018, alpha); cyan(b, m, oldOuter, outer, scale * 0.0015, alpha * 0.75F); } } oldInner = inner; oldOuter = outer; } }
        // Core sparks counter-rotate at 0.65 of blade speed; with detail 2 only i = 0 and 2 run,
        // so two sparks instead of three.
        if (!material) for (int i = 0; i < 3; i+=detail) { double a = -rotation * 0.65 + i * Math.PI * 2 / 3; Vec3 at = c.add(radial(side, up, a).scale(scale * 0.045 * open)); glow(b, m, at, side, up, scale * 0.023, 0.08F, 0.85F, 1F, alpha); glow(b, m, at, side, up, scale * 0.008, 0.9F, 1F, 1F, alpha); }
    }

    /**
     * Three strands 120 degrees apart wind 1.45π around the caster while rising from 0.12 to 0.12
     * + 2.35*open above the feet.
     */
    private static void helix(BufferBuilder b, Matrix4f m, Vec3 foot, Vec3 side, Vec3 forward, float age, float alpha, boolean material, int detail) {
        double open = TimeSpeedShape.opening(age);
        for (int strand = 0; strand < 3; strand++) {
            Vec3 oldTop = null, oldMid = null, oldBottom = null;
            for (int j = 0; j <= 48; j+=detail) {
                // Radius bulges from 0.57 at the ends to 0.71 midway, and the whole helix turns
                // 0.14 radians per tick.
                double t = j / 48.0, a = strand * Math.PI * 2 / 3 + age * 0.14 + t * Math.PI * 1.45, r = (0.57 + 0.14 * Math.sin(t * Math.PI)) * open;
                Vec3 dir = side.scale(Math.cos(a)).add(forward.scale(Math.sin(a))), center = foot.add(0, 0.12 + t * 2.35 * open, 0).add(dir.scale(r));
                double width = 0.075 * open * Math.sin(Math.PI * (0.08 + t * 0.84));
                Vec3 top = center.add(0, width, 0), mid = center.add(0, width * 0.3, 0).add(dir.scale(0.016)), bottom = center.add(0, -width, 0);
                // Segments whose sample index mod 16 is 13 to 15 are skipped, leaving gaps so each
                // strand reads as dashes.
                if (oldTop != null && j%16<13) { if (material) { surface(b, m, oldTop, oldMid, mid, top, 0.95F, 0.73F, 0.32F, alpha * 0.72F); surface(b, m, oldMid, oldBottom, bottom, mid, 0.16F, 0.66F, 0.85F, alpha * 0.33F); } else { gold(b, m, oldTop, top, 0.006, alpha); cyan(b, m, oldBottom, bottom, 0.012, alpha); } } oldTop = top; oldMid = mid; oldBottom = bottom;
            }
        }
    }

    /**
     * Streaks trailing behind the caster, scaled by length; skipped when the envelope gives no
     * alpha.
     */
    private static void wake(BufferBuilder b, Matrix4f m, Vec3 foot, Vec3 side, Vec3 forward, float age, float alpha, double length, int detail) {
        // Eases in after age 8 and fades out after age 21.
        float active = alpha * HellfireShape.smooth((age - 8F) / 6F) * (1F - HellfireShape.smooth((age - 21F) / 10F));
        if (active <= 0) return;
        for (int i = 0; i < 6; i+=detail) {
            // Dividing by detail keeps alternate trails on alternate sides: with detail 2 the
            // trails i = 0, 2, 4 get sides -1, +1, -1.
            double sign = (i / detail) % 2 == 0 ? -1 : 1;
            // Integer division by 2 gives roots at heights 0.45, 1.02 and 1.59, offset sideways by
            // 0.35 to 0.55 and 0.28 behind.
            Vec3 root = foot.add(side.scale(sign * (0.35 + (i % 3) * 0.10))).add(0, 0.45 + (i / 2) * 0.57, 0).add(forward.scale(-0.28));
            // Nine streaks per trail, each 0.065*length long, pushed further back by t and a
            // repeating drift, with width and alpha tapering by 1 - t; the two nearest also get a
            // raised gold line.
            for (int j = 0; j < 9; j++) { double t = j / 9.0, drift = (age * 0.055 + i * 0.17) % 1.0; Vec3 a = root.add(forward.scale(-length * (t + drift * 0.13))).add(side.scale(sign * t * 0.10)), z = a.add(forward.scale(-length * 0.065)); cyan(b, m, a, z, 0.014 * (1 - t), active * (float) (1 - t)); if (j < 2) gold(b, m, a.add(0, 0.025, 0), z.add(0, 0.025, 0), 0.006, active * 0.8F); }
        }
    }

    /**
     * Ages outside [0, 28) draw nothing, matching the window used by age.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 28F) return;
        Minecraft mc = Minecraft.getInstance();
        int tier = mc.player == null ? 1 : latestTier(mc.player.getUUID());
        float alpha = TimeSpeedShape.gesture(age) * TimeSpeedShape.intensity(tier);
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        for (boolean material : new boolean[] {true, false}) {
            if (material) texture(true); else begin(true);
            try {
                BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f m = pose.last().pose();
                // Impellers sit 0.24 above and 0.15 beyond each animated hand, in view-space axes
                // at scale 1.0.
                for (int sign : new int[] {-1, 1}) impeller(b, m, hand(age, sign).add(0, 0.24, -0.15), X, Y, Z, age, alpha, 1.0, sign, material, detail);
                draw(b);
            } finally { end(); }
        }
    }

    /**
     * Maps the four corners to the sprite's UV corners so the quad shows the whole sprite.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 v, Vec3 w, TextureAtlasSprite sprite, float r, float g, float blue, float alpha) { vertex(b, m, a, sprite.getU0(), sprite.getV1(), r, g, blue, alpha); vertex(b, m, z, sprite.getU1(), sprite.getV1(), r, g, blue, alpha); vertex(b, m, v, sprite.getU1(), sprite.getV0(), r, g, blue, alpha); vertex(b, m, w, sprite.getU0(), sprite.getV0(), r, g, blue, alpha); }
    /**
     * Normal blending on the block atlas; depth test is off for the hand view and on in the world,
     * with depth writes and culling off.
     */
    private static void texture(boolean hand) { LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc(); if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS); LegacyRenderSystem.setShaderColor(1, 1, 1, 1); }
    /**
     * Ribbon from a to z, widened across the cross product of the segment and its midpoint so it
     * faces the origin, where the camera sits; when that cross product collapses it falls back to
     * the segment crossed with Y.
     */
    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, double width, float r, float g, float blue, float alpha) { Vec3 tangent = z.subtract(a); if (tangent.lengthSqr() < 1e-10 || alpha <= 0) return; Vec3 across = tangent.cross(a.add(z).scale(0.5)).normalize(); if (across.lengthSqr() < 0.01) across = tangent.cross(Y).normalize(); Vec3 d = across.scale(width); vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha); vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha); vertex(b, m, z.add(d), 1, 0.5F, r, g, blue, alpha); vertex(b, m, z.subtract(d), 0, 0.5F, r, g, blue, alpha); }
    /**
     * Square of side size centred at at, spanning the full texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) { boolean left = i == 0 || i == 3, high = i >= 2; Vec3 p = at.add(right.scale((left ? -0.5 : 0.5) * size)).add(up.scale((high ? 0.5 : -0.5) * size)); vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha); }
    }
    /**
     * Alpha is clamped into [0, 1] because callers multiply several factors.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) { b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, blue, Math.clamp(alpha, 0F, 1F)); }
    /**
     * build may return null when no vertex was added, for example when every cast was skipped.
     */
    private static void draw(BufferBuilder b) { MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }
    /**
     * Additive blending with the glow texture, so overlapping lines brighten.
     */
    private static void begin(boolean hand) { LegacyRenderSystem.enableBlend(); LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1, 1, 1, 1); }
    /**
     * Restores depth writes, depth test, culling and default blending after either pass.
     */
    private static void end() { LegacyRenderSystem.setShaderColor(1, 1, 1, 1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
