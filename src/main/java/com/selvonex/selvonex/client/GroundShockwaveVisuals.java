/*
 * Client-side renderer for ground shockwave casts. receive stores incoming packets by id in an
 * insertion-ordered map capped at 16; tick drops casts 36 ticks old and clears everything when the
 * client level changes. On each AFTER_PARTICLES render stage it keeps the newest cast per caster
 * and picks up to 8 nearest. It then builds three quad batches: textured debris, soft dust and
 * additive glow. age and hand expose cast timing and hand poses to other animation code, and
 * firstPerson draws a small arc with chips beside the casting hand. Each batch sets up render
 * state with texture or begin and restores it with end inside a finally block.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.GroundShockwaveShape;
import com.selvonex.selvonex.GroundShockwaveVisualPacket;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class GroundShockwaveVisuals {
    /**
     * Bound by begin for the dust and glow batches; quads from line sample it only along the v =
     * .5 row, from u 0 to 1.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Y is the fallback axis in line, and X with Y orients the first-person chips in pose space.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /**
     * Active casts keyed by packet id; insertion order lets receive evict the earliest arrival
     * first when the map is full.
     */
    private static final Map<UUID, GroundShockwaveVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level the stored casts belong to; any mismatch with the client's current level makes receive
     * or tick call reset, so casts never carry into another world.
     */
    private static ClientLevel level;
    private GroundShockwaveVisuals() {
    }

    /**
     * Also rebinds to the current level, which may be null, so the next comparison against the
     * client level matches.
     */
    public static void reset() {
        CASTS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    /**
     * Finds this caster's casts whose elapsed time lies in [0, 28) and returns the smallest, or -1
     * when there is none or no level. Example: game time 100, start 95 and partial .5 give 5.5,
     * while a start of 70 gives 30.5 and is filtered out.
     */
    public static float age(UUID caster, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return CASTS.values().stream().filter(p -> p.caster().equals(caster)).map(p -> mc.level.getGameTime() - p.started() + partial).filter(elapsed -> elapsed >= 0 && elapsed < 28).min(Float::compare).orElse(-1f);
    }

    /**
     * Wraps the authored pose from authoredHand through CastingMotion; a side below zero takes
     * authoredHand's first branch and any other value the second.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.SHOCKWAVE, age, side, authoredHand(age, side));
    }

    /**
     * Mixes three weights: ready from age / 2, hit from the strike curve and out from (age - 18) /
     * 10, so out's argument is .5 at age 23. Only the side < 0 hand uses the hit weight.
     */
    private static Vec3 authoredHand(float age, int side) {
        float ready = HellfireShape.smooth(age / 2f);
        float hit = GroundShockwaveShape.strike(age);
        float out = HellfireShape.smooth((age - 18f) / 10f);
        if (side < 0) return new Vec3(.34 - .08 * ready + .13 * hit, -.53 + .34 * ready - .22 * hit, -.43 - .22 * ready + .07 * hit + .13 * out);
        return new Vec3(-.36 - .05 * ready, -.53 + .13 * ready - .13 * out, -.43 - .17 * ready + .15 * out);
    }

    /**
     * Rejects a packet whose origin has a NaN or infinite component (lengthSqr is then not
     * finite), whose age falls outside -2 to 35 ticks, or whose id is already stored. Example: at
     * game time 200 a start of 170 (age 30) is accepted and a start of 160 (age 40) is rejected.
     */
    public static void receive(GroundShockwaveVisualPacket p) {
        var mc = Minecraft.getInstance();
        // Runs before the null check so that leaving a world also clears the stored casts.
        if (mc.level != level) reset();
        if (mc.level == null) return;
        long age = mc.level.getGameTime() - p.started();
        if (!Double.isFinite(p.origin().lengthSqr()) || age < -2 || age >= 36 || CASTS.containsKey(p.id()))
            return;
        // At 16 entries the first key in iteration order, the earliest arrival, is removed to make
        // room.
        if (CASTS.size() >= 16) CASTS.remove(CASTS.keySet().iterator().next());
        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) reset();
        else if (!mc.isPaused()) CASTS.values().removeIf(p -> mc.level.getGameTime() - p.started() >= 36);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty())
            return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Fractional tick, so ages and radii advance smoothly between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Camera right and up axes from the rotation quaternion; chip spans its debris diamonds on
        // them so the debris faces the viewer.
        Vector3f cameraX = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f cameraY = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(cameraX.x, cameraX.y, cameraX.z);
        Vec3 up = new Vec3(cameraY.x, cameraY.y, cameraY.z);
        // One cast per caster: a later entry replaces the stored one unless it started strictly
        // earlier, so on equal starts the later arrival wins.
        var latest = new LinkedHashMap<UUID, GroundShockwaveVisualPacket>();
        for (var p : CASTS.values()) {
            var prior = latest.get(p.caster());
            if (prior != null && p.started() < prior.started()) continue;
            latest.put(p.caster(), p);
        }
        // 16384 is 128 squared, so only casts within 128 blocks of the camera count, and at most
        // the 8 nearest are drawn.
        var nearest = latest.values().stream().filter(p -> p.origin().distanceToSqr(camera) < 16384D).sorted(Comparator.comparingDouble(p -> p.origin().distanceToSqr(camera))).limit(8L).toList();
        // With minimal particles every ring and debris loop steps by 2, roughly halving the
        // geometry.
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        // pass 0: block-textured debris, pass 1: soft dust with normal blending, pass 2: additive glow lines
        for (int pass = 0; pass < 3; pass++) {

            // Pass 0 draws on the block atlas with normal blending; passes 1 and 2 use the glow
            // texture with additive blending, and pass 1 switches back to normal blending after
            // begin.
            boolean material = pass == 0;
            if (material) texture(false);
            else {
                begin(false);
                if (pass == 1) LegacyRenderSystem.defaultBlendFunc();
            }
            // The finally block runs end even if building throws, so depth, cull and blend state
            // are always restored.
            try {
                var buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (var p : nearest) {
                    // Can be negative, down to about -2, for casts whose start is slightly ahead
                    // of the client clock.
                    float age = (float) (now - p.started());
                    float alpha = GroundShockwaveShape.fade(age);
                    if (alpha <= 0f) continue;
                    // Geometry is built relative to the camera, which is the frame the pose matrix
                    // expects.
                    Vec3 origin = p.origin().subtract(camera);
                    // Three concentric fronts, each 26% smaller and 18% dimmer than the one
                    // before: front 2 sits at 48% of the radius with 64% of the alpha.
                    for (int front = 0; front < 3; front++)
                        pressureFront(buffer, matrix, origin, GroundShockwaveShape.radius(age) * (1.0 - front * .26), age, alpha * (1f - front * .18f), front, pass, detail);
                    // The dust pass draws only the fronts, not the debris.
                    if (pass == 1) continue;
                    // Chips are spaced by about 2.4 radians so they spread evenly around the ring.
                    // The distance from the center is 79 to 90% of the radius, and the height
                    // follows a sine over the first 30 ticks, back to its base after that.
                    // Example: i = 5 at age 15 gives a factor of .90 and a height of .14 + 1 × (.4
                    // + .22) = .76.
                    for (int i = 0; i < 36; i += detail) {
                        double a = i * 2.39996;
                        double r = GroundShockwaveShape.radius(age) * (.79 + (i % 3) * .055);
                        double h = .14 + Math.sin(Math.min(age / 30.0, 1) * Math.PI) * (.4 + (i % 4) * .22);
                        Vec3 at = origin.add(Math.cos(a) * r, h, Math.sin(a) * r);
                        chip(buffer, matrix, at, right, up, age * .12 + i, .1 + (i % 3) * .045, alpha, material);
                    }
                }
                // One draw per pass covers every selected cast.
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Three stacked ribbons: a wide, faint orange halo, a medium band and a thin near-white core.
     */
    private static void crest(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, double width, float alpha) {
        line(buffer, matrix, start, end, width * 3.2, .64f, .30f, .07f, alpha * .32f);
        line(buffer, matrix, start, end, width, 1f, .80f, .42f, alpha * .85f);
        line(buffer, matrix, start, end, width * .28, 1f, .98f, .85f, alpha);
    }

    /**
     * Looks up the particle sprite of stone or quartz on each call and maps the quad onto that
     * sprite's UV bounds in the block atlas.
     */
    private static void surface(BufferBuilder buffer, Matrix4f matrix, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, boolean stone, float red, float green, float blue, float alpha) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial((stone ? Blocks.STONE : Blocks.QUARTZ_BLOCK).defaultBlockState()).sprite();
        quad(buffer, matrix, corner1, corner2, corner3, corner4, sprite, red, green, blue, alpha);
    }

    /**
     * Walks 129 points (j from 0 to 128 inclusive), so the last segment closes the ring. Each step
     * keeps the previous crest, inner and back points so that consecutive points form ring
     * segments.
     */
    private static void pressureFront(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float age, float alpha, int front, int pass, int detail) {
        Vec3 oldCrest = null;
        Vec3 oldInner = null;
        Vec3 oldBack = null;
        int segments = 128;
        // Width is 32% of the radius but never more than 0.8 + 0.12 × front. Example: radius 2
        // gives .64, while radius 5 on front 1 is capped at .92.
        double width = Math.min(radius * 0.32, 0.8 + front * 0.12);
        for (int j = 0; j <= segments; j += detail) {
            double angle = j * Math.PI * 2.0 / segments + front * 0.13;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // The crest height varies between 0.27 and 0.49 along the ring and over time, giving a
            // choppy top edge.
            double chop = 0.27 + 0.22 * Math.pow(Math.sin(j * 0.71 + age * 0.22), 2.0);
            Vec3 top = center.add(dir.scale(radius)).add(0, chop, 0);
            Vec3 inner = center.add(dir.scale(Math.max(0.05, radius - width))).add(0, 0.045, 0);
            Vec3 back = center.add(dir.scale(Math.max(0.05, radius - width * 1.65))).add(0, 0.028, 0);
            // No segment exists at the first point. Segments with j % 16 of 13 to 15 are skipped,
            // leaving a gap after each run of 13.
            if (oldCrest != null && j % 16 < 13) {
                if (pass == 1) {
                    softQuad(buffer, matrix, oldInner, oldCrest, top, inner, .55f, .38f, .20f, alpha * .58f);
                    softQuad(buffer, matrix, oldBack, oldInner, inner, back, .46f, .32f, .18f, alpha * .28f);
                } else if (pass == 2) {
                    crest(buffer, matrix, oldCrest, top, 0.072, alpha);
                    line(buffer, matrix, oldInner, inner, 0.023, .72f, .51f, .24f, alpha * .42f);
                }
                // A fin rises once per 16-step run; j % 16 == 8 is still reached when detail steps
                // by 2.
                if (j % 16 == 8) {
                    Vec3 fin = top.add(dir.scale(-0.10)).add(0, .30 + (j % 3) * .10, 0);
                    // Repeating oldCrest as the fourth corner collapses the quad into a triangle.
                    if (pass == 0) surface(buffer, matrix, oldCrest, top, fin, oldCrest, false, .88f, .68f, .35f, alpha * .22f);
                    else if (pass == 2) crest(buffer, matrix, top, fin, 0.035, alpha * .60f);
                }
            }
            oldCrest = top;
            oldInner = inner;
            oldBack = back;
        }
        // In the dust pass, 32 plumes spaced about 2.4 radians apart, each a trapezoid built along
        // the tangent whose top is 75% as wide as its root.
        if (pass == 1) for (int plume = 0; plume < 32; plume += detail) {
            double angle = plume * 2.39996 + front * .19;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            Vec3 root = center.add(dir.scale(Math.max(.1, radius - width * .28))).add(0, .06, 0);
            double spread = .30 + (plume % 3) * .12;
            double height = .25 + (plume % 4) * .12;
            Vec3 top = root.add(dir.scale(-.12)).add(0, height, 0);
            softQuad(buffer, matrix, root.subtract(tangent.scale(spread)), root.add(tangent.scale(spread)), top.add(tangent.scale(spread * .75)), top.subtract(tangent.scale(spread * .75)), .55f, .38f, .22f, alpha * .42f);
        }
        // In the glow pass, 20 short radial streaks just inside the crest.
        if (pass == 2) for (int i = 0; i < 20; i += detail) {
            double angle = i * 2.39996 + front * .4;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 at = center.add(dir.scale(Math.max(.2, radius - width * .45))).add(0, .10, 0);
            line(buffer, matrix, at, at.add(dir.scale(width * .32)), .018, .98f, .88f, .62f, alpha * .5f);
        }
    }

    /**
     * Builds a diamond in the right/up plane, turned by rotation, with a ridge point pushed along
     * z by 55% of size. On the material pass it draws two shaded stone facets that meet at the
     * ridge; otherwise it draws two thin glow strokes on the upper edges.
     */
    private static void chip(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double rotation, double size, float alpha, boolean material) {
        Vec3 rightAxis = right.scale(Math.cos(rotation)).add(up.scale(Math.sin(rotation))).scale(size);
        Vec3 upAxis = up.scale(Math.cos(rotation)).subtract(right.scale(Math.sin(rotation))).scale(size * .75);
        Vec3 top = center.add(upAxis);
        Vec3 left = center.subtract(rightAxis);
        Vec3 bottom = center.subtract(upAxis);
        Vec3 rightPoint = center.add(rightAxis);
        Vec3 ridge = center.add(0, 0, size * .55);
        if (material) {
            surface(buffer, matrix, top, left, bottom, ridge, true, .78f, .68f, .54f, alpha * .9f);
            surface(buffer, matrix, top, ridge, bottom, rightPoint, true, .48f, .42f, .34f, alpha * .82f);
        } else {
            line(buffer, matrix, top, left, size * .035, .98f, .86f, .60f, alpha * .6f);
            line(buffer, matrix, top, rightPoint, size * .025, 1f, .94f, .78f, alpha * .5f);
        }
    }

    /**
     * Draws only for ages 0 to just under 28. The textured pass runs before the additive one, both
     * with depth testing off.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 28) return;
        float alpha = GroundShockwaveShape.gesture(age);
        var mc = Minecraft.getInstance();
        int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
        for (var material : new boolean[]{true, false}) {
            if (material) texture(true);
            else begin(true);
            try {
                var buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                Matrix4f matrix = pose.last().pose();
                // Anchored at a fixed offset from the side -1 hand.
                Vec3 center = hand(age, -1).add(-.035, .20, -.13);
                for (int arc = 0; arc < 2; arc++) {
                    Vec3 oldTop = null, oldBottom = null;
                    // Each arc sweeps 2.6 radians from -.45 and turns slowly with age. y is
                    // squashed to 65% to make an ellipse, and the bottom edge sits .014 inside the
                    // top to form a band.
                    for (int j = 0; j <= 28; j += detail) {
                        double t = j / 28.0;
                        double angle = -.45 + t * 2.6 + age * .025;
                        double r = .11 + arc * .035;
                        Vec3 at = center.add(Math.cos(angle) * r, Math.sin(angle) * r * .65, arc * .012);
                        Vec3 bottom = center.add(Math.cos(angle) * (r - .014), Math.sin(angle) * (r - .014) * .65, arc * .012);
                        if (oldTop != null)
                            if (material)
                                surface(buffer, matrix, oldBottom, oldTop, at, bottom, false, .68f, .48f, .22f, alpha * .45f);
                            else
                                crest(buffer, matrix, oldTop, at, .004, alpha * (1f - arc * .2f));
                        oldTop = at;
                        oldBottom = bottom;
                    }
                }
                for (int i = 0; i < 5; i += detail) {
                    // t cycles from 0 to 1 at .035 per tick with a per-chip offset, so each chip
                    // rises .16, and the sine alpha fades it in and out at the ends of each cycle.
                    double t = (age * .035 + i * .19) % 1.0;
                    Vec3 at = center.add(Math.cos(i * 2.4) * .13, t * .16 - .04, -.015);
                    chip(buffer, matrix, at, X, Y, age * .15 + i, .015, alpha * (float) Math.sin(t * Math.PI), material);
                }
                draw(buffer);
            } finally {
                end();
            }
        }
    }

    /**
     * Maps the full 0–1 UV range of the bound texture, unlike quad, which uses a sprite's atlas
     * bounds.
     */
    private static void softQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, corner1, 0, 1, red, green, blue, alpha);
        vertex(buffer, matrix, corner2, 1, 1, red, green, blue, alpha);
        vertex(buffer, matrix, corner3, 1, 0, red, green, blue, alpha);
        vertex(buffer, matrix, corner4, 0, 0, red, green, blue, alpha);
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, TextureAtlasSprite sprite, float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, corner1, sprite.getU0(), sprite.getV1(), red, green, blue, alpha);
        vertex(buffer, matrix, corner2, sprite.getU1(), sprite.getV1(), red, green, blue, alpha);
        vertex(buffer, matrix, corner3, sprite.getU1(), sprite.getV0(), red, green, blue, alpha);
        vertex(buffer, matrix, corner4, sprite.getU0(), sprite.getV0(), red, green, blue, alpha);
    }

    /**
     * Normal alpha blending on the block atlas. Depth writes are off in both cases; depth testing
     * is off only for first person.
     */
    private static void texture(boolean firstPerson) {

        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (firstPerson) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Builds a flat ribbon quad. In camera-relative space, crossing the tangent with the midpoint
     * gives a side direction perpendicular to the view ray, so the ribbon faces the camera.
     * Zero-length segments and non-positive alpha are skipped.
     */
    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, double width, float red, float green, float blue, float alpha) {
        Vec3 tangent = end.subtract(start);
        if (tangent.lengthSqr() < 1e-10 || alpha <= 0) return;
        Vec3 across = tangent.cross(start.add(end).scale(.5)).normalize();
        // A tangent pointing at the camera leaves a degenerate cross product that normalizes to a
        // short vector, which this check catches before falling back to world up.
        if (across.lengthSqr() < .01) across = tangent.cross(Y).normalize();
        Vec3 offset = across.scale(width);
        vertex(buffer, matrix, start.subtract(offset), 0, .5f, red, green, blue, alpha);
        vertex(buffer, matrix, start.add(offset), 1, .5f, red, green, blue, alpha);
        vertex(buffer, matrix, end.add(offset), 1, .5f, red, green, blue, alpha);
        vertex(buffer, matrix, end.subtract(offset), 0, .5f, red, green, blue, alpha);
    }

    private static void glow(BufferBuilder buffer, Matrix4f matrix, Vec3 at, Vec3 right, Vec3 up, double size, float red, float green, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3;
            boolean high = i >= 2;
            Vec3 point = at.add(right.scale((left ? -.5 : .5) * size)).add(up.scale((high ? .5 : -.5) * size));
            vertex(buffer, matrix, point, left ? 0 : 1, high ? 0 : 1, red, green, blue, alpha);
        }
    }

    /**
     * Alpha is clamped because callers scale and multiply alpha factors freely.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, float u, float v, float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setUv(u, v).setColor(red, green, blue, Math.clamp(alpha, 0f, 1f));
    }

    /**
     * Skips the upload when build returns no mesh.
     */
    private static void draw(BufferBuilder buffer) {
        var mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Additive blending (SRC_ALPHA, ONE) on the glow texture; depth handling matches texture.
     */
    private static void begin(boolean firstPerson) {

        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (firstPerson) LegacyRenderSystem.disableDepthTest();
        else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Restores default depth, depth writes, culling and blending after either setup, and resets
     * the shader color.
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
