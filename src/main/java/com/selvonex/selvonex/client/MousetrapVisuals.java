/*
 * Keeps and draws the client-side visuals of mousetrap casts that arrive as packets. receive()
 * filters each packet by age, a finite center and a duplicate id, then stores it in CASTS, which
 * holds at most 24 entries in insertion order. tick() removes casts that are 36 or more ticks old,
 * and clears everything when the client level changes or no player exists. render() draws the
 * nearest 12 casts within 128 blocks in two passes: shaded block-atlas cubes with normal blending,
 * then additive glow ribbons set up by begin() and restored by end(). age() and hand() supply cast
 * timing and hand positions, and firstPerson() draws the seals in hand space.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.MousetrapVisualPacket;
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
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class MousetrapVisuals {
    /**
     * Bound by begin() for the additive pass; line() and glow() map UVs across the whole texture
     * from 0 to 1, not into an atlas region.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes: firstPerson() uses X and Y as right and up in pose space, and line() falls back
     * to Y when its camera-based side vector degenerates.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0);
    /**
     * Keyed by packet id; insertion order makes the first key the earliest received entry, which
     * receive() evicts.
     */
    private static final Map<UUID, MousetrapVisualPacket> CASTS = new LinkedHashMap<>();
    /**
     * Level that CASTS belongs to; whenever Minecraft's current level differs, reset() clears the
     * map and rebinds this field, possibly to null.
     */
    private static ClientLevel level;

    private MousetrapVisuals() {
    }

    public static void reset() {
        CASTS.clear();
        level = Minecraft.getInstance().level;
    }

    public static int count() {
        return CASTS.size();
    }

    /**
     * Returns the smallest age of this caster's casts inside [0, 28), so the newest active cast
     * wins; returns -1 when there is none or no level. Example: game time 100, started 95, partial
     * 0.5 gives 5.5; a second cast at 30.5 is filtered out.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            return -1F;
        }

        return CASTS.values().stream()
                .filter(c -> c.caster().equals(caster))
                .map(c -> mc.level.getGameTime() - c.started() + partial)
                .filter(a -> a >= 0 && a < 28)
                .min(Float::compare)
                .orElse(-1F);
    }

    /**
     * The authored position goes through CastingMotion for the MOUSETRAP style; firstPerson()
     * places its seals relative to this result.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.MOUSETRAP, age, side, authoredHand(age, side));
    }

    private static Vec3 authoredHand(float age, int side) {
        // The easing arguments run from 0 to 1 over ages 0 to 4, 10 to 20 and 23 to 28. With close
        // at 1 the sideways offset shrinks from 0.38 to 0.22, and side (-1 or 1) mirrors it per
        // hand.
        float in = HellfireShape.smooth(age / 4), close = HellfireShape.smooth((age - 10) / 10), out = HellfireShape.smooth((age - 23) / 5);
        return new Vec3(-side * (0.38 - 0.16 * close), -0.52 + 0.19 * in - 0.11 * close - 0.18 * out, -0.42 - 0.25 * in + 0.15 * out);
    }

    public static void receive(MousetrapVisualPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // The level check runs first, so casts from a previous world are dropped before a new
        // packet is stored.
        if (mc.level != level) {
            reset();
        }

        if (mc.level == null) {
            return;
        }

        long age = mc.level.getGameTime() - p.started();
        // Accepts ages in [-2, 36), so a packet up to 2 ticks ahead of the client clock is kept.
        // Example: game time 200 and started 203 gives -3, rejected; started 165 gives 35, kept. A
        // NaN or infinite center and an already stored id are ignored.
        if (!Double.isFinite(p.center().lengthSqr()) || age < -2 || age >= 36 || CASTS.containsKey(p.id())) {
            return;
        }

        // Evict the oldest cast once the map is full.
        if (CASTS.size() >= 24) {
            // Eviction follows arrival order, not the started tick.
            CASTS.remove(CASTS.keySet().iterator().next());
        }

        CASTS.put(p.id(), p);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) {
            reset();
            return;
        }

        if (mc.level != null && !mc.isPaused()) {
            CASTS.values().removeIf(c -> mc.level.getGameTime() - c.started() >= 36);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // A disabled animation setting skips all world drawing; stored casts still expire through
        // tick().
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional time in double; each cast's age is this minus its started tick.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f m = event.getPoseStack().last().pose();
        // Camera right and up vectors rotated from the view; glow quads, diamonds and palm seals
        // use them so they face the camera.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z);
        Vec3 up = new Vec3(uy.x, uy.y, uy.z);
        // Both passes iterate this one list, so at most 12 casts are drawn, nearest first.
        List<MousetrapVisualPacket> nearest = CASTS.values().stream()
                .filter(c -> c.center().distanceToSqr(camera) < 128D * 128D)
                .sorted(Comparator.comparingDouble(c -> c.center().distanceToSqr(camera)))
                .limit(12).toList();

        // First pass: normal blending with depth writes on, so the cubes hide geometry behind
        // them; the sprite's UVs index the block atlas bound here.
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        try {
            BufferBuilder minerals = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            TextureAtlasSprite sprite = mc.getModelManager()
                    .getBlockStateModelSet()
                    .getParticleMaterial(Blocks.POLISHED_ANDESITE.defaultBlockState())
                    .sprite();
            for (MousetrapVisualPacket cast : nearest) {
                float a = (float) (now - cast.started());
                // A cast received up to 2 ticks early is stored but not drawn until its age
                // reaches 0.
                if (a < 0 || a >= 36) {
                    continue;
                }

                // Fades in over the first 3 ticks and out from age 24 to 36.
                float fade = HellfireShape.smooth(a / 3) * (1F - HellfireShape.smooth((a - 24) / 12));
                Vec3 c = cast.center().subtract(camera);
                // The frame rises 0.24 per tick from 0.25 and is capped at 4.1; at age 10 the
                // height is 2.65.
                double h = Math.min(4.1, 0.25 + a * 0.24);
                for (int x : new int[]{-1, 1}) {
                    for (int z : new int[]{-1, 1}) {
                        // Five tiers at y 0.2, 1.16, 2.12, 3.08 and 4.04 at each corner. At height
                        // 2.65 the first three show. rise grows each cube over the 0.45 blocks
                        // after the frame passes its tier.
                        for (int k = 0; k < 5; k++) {
                            double y = 0.2 + k * 0.96;
                            if (y > h) {
                                continue;
                            }

                            float rise = HellfireShape.smooth((float) (h - y) / 0.45F);
                            Vec3 at = c.add(x * 2.63, y, z * 2.63);
                            mineral(minerals, m, at, 0.54, 0.32 * rise + 0.02, 0.54, fade, sprite);
                            // The lowest and highest tiers get a smaller cap cube on top.
                            if (k == 0 || k == 4) {
                                mineral(minerals, m, at.add(x * 0.08, 0.18, z * 0.08), 0.29, 0.27 * rise, 0.29, fade, sprite);
                            }
                        }
                    }
                }

                // Fewer debris pieces when the particle setting is minimal.
                int pieces = mc.options.particles().get() == ParticleStatus.MINIMAL ? 12 : 28;
                for (int i = 0; i < pieces; i++) {
                    // phase cycles 0 to 1 over time, and the 0.618 offset per index spreads the
                    // pieces along that cycle and around the ring.
                    double phase = (a * 0.045 + i * 0.618) % 1;
                    double angle = i * 2.39996 + a * 0.015;
                    // After age 20 the ring widens 0.075 per tick, so at age 30 the radius is 0.75
                    // larger.
                    double radius = 2.8 + phase * 0.65 + (a >= 20 ? (a - 20) * 0.075 : 0);
                    Vec3 at = c.add(Math.cos(angle) * radius, 0.15 + phase * (h + 0.65), Math.sin(angle) * radius);
                    // sin(phase·π) is zero at both ends of the cycle, so a piece grows and shrinks
                    // to nothing, and mineral() skips zero sizes.
                    float scale = fade * (float) Math.sin(phase * Math.PI);
                    // Copies m so the per-piece translation and rotation do not change the matrix
                    // that the other cubes share.
                    Matrix4f spin = new Matrix4f(m).translate((float) at.x, (float) at.y, (float) at.z)
                            .rotateXYZ(a * 0.08F + i, a * 0.12F, a * 0.04F + i);
                    mineral(minerals, spin, Vec3.ZERO, 0.16 * scale, 0.11 * scale, 0.19 * scale, fade, sprite);
                }
            }

            // end() runs in finally, so GL state is restored even if building the mesh throws.
            draw(minerals);
        } finally {
            end();
        }

        // Second pass: additive glow in world space, tested against depth but not writing it.
        begin(false);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // A step of 2 halves the spark loops in cage().
            int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
            for (MousetrapVisualPacket cast : nearest) {
                float age = (float) (now - cast.started());
                if (age < 0 || age >= 36) {
                    continue;
                }

                // Fades in over 2 ticks, faster than the cube pass.
                float alpha = HellfireShape.smooth(age / 2) * (1 - HellfireShape.smooth((age - 24) / 12));
                Vec3 center = cast.center().subtract(camera);
                cage(b, m, center, age, alpha, right, up, detail);

                Player caster = mc.level.getPlayerByUUID(cast.caster());
                // Seals appear at the caster's palms only when hand rendering applies and the
                // mousetrap style owns the caster. When the camera is first person on the caster,
                // they are skipped here and firstPerson() draws them.
                if (caster != null
                        && RenderedHands.supports(caster, partial)
                        && AnimationDirector.owns(AnimationDirector.Style.MOUSETRAP, caster.getUUID(), partial)
                        && age < 28 && (!mc.options.getCameraType().isFirstPerson() || event.getCamera().entity() != caster)) {
                    Vec3 forward = caster.getViewVector(partial);
                    forward.cross(Y).normalize();
                    HellfireShape.smooth((age - 10) / 10);
                    for (int side : new int[]{-1, 1}) {
                        // Palm position in world space made camera-relative, like every other
                        // point in this pass.
                        Vec3 palm = RenderedHands.world(caster, side, partial).subtract(camera);
                        seal(b, m, palm, right, up, 0.17, age, alpha);
                    }
                }
            }

            draw(b);
        } finally {
            end();
        }
    }

    /**
     * Builds the glowing frame: a base square, a top square, zigzag corner pillars, tier crosses,
     * diamonds, lock bands after age 14, rising sparks, and a release burst after age 20.
     */
    private static void cage(BufferBuilder b, Matrix4f m, Vec3 c, float age, float alpha, Vec3 right, Vec3 up, int detail) {
        double height = Math.min(4.1, 0.25 + age * 0.24);
        square(b, m, c.add(0, 0.045, 0), 2.65, 0.08, alpha);
        square(b, m, c.add(0, Math.min(height, 4.06), 0), 2.57, 0.16, alpha * 0.8F);

        for (int x : new int[]{-1, 1}) {
            for (int z : new int[]{-1, 1}) {
                // Pillar segments step 0.52 up to the height, and odd steps push out 0.13 for a
                // zigzag. With height 1.3 the points are 0.52, 1.04 and then 1.3, where the loop
                // breaks.
                Vec3 base = c.add(x * 2.58, 0.08, z * 2.58), prev = base;
                for (int k = 1; k <= 8; k++) {
                    double y = Math.min(height, k * 0.52),
                            bend = k % 2 == 0 ? 0 : 0.13;
                    Vec3 at = c.add(x * (2.58 + bend), y, z * (2.58 + bend));
                    band(b, m, prev, at, 0.2, alpha);
                    prev = at;
                    if (y >= height) {
                        break;
                    }
                }

                for (int k = 0; k < 5; k++) {
                    double y = 0.2 + k * 0.96;
                    if (y > height) {
                        continue;
                    }
                    Vec3 at = c.add(x * 2.63, y, z * 2.63);
                    // Two crossing bands at each tier, using the same tier spacing and corner
                    // offset as the cubes in the first pass, so they overlay them.
                    band(b, m, at.add(-0.29, 0.18, z * 0.29), at.add(0.29, 0.18, z * 0.29), 0.065, alpha);
                    band(b, m, at.add(x * 0.29, 0.18, -0.29), at.add(x * 0.29, 0.18, 0.29), 0.065, alpha);
                    glow(b, m, at.add(x * 0.25, 0.13, z * 0.25), right, up, 0.7, 1, 0.42F, 0.03F, alpha * 0.25F);
                }

                diamond(b, m, base.add(0, 0.24, 0), right, up, 0.24, alpha);
                diamond(b, m, c.add(x * 2.61, height, z * 2.61), right, up, 0.21, alpha);

                // From age 14 a band grows from each top corner toward a point above the center at
                // 4.7, reaching it once lock is 1.
                if (age >= 14) {
                    float lock = HellfireShape.smooth((age - 14) / 6);
                    Vec3 corner = c.add(x * 2.57, 4.1, z * 2.57);
                    band(b, m, corner, corner.lerp(c.add(0, 4.7, 0), lock), 0.1, alpha);
                }

                // Sparks rise around each corner base and widen as t grows; with detail 2 only
                // even indices are drawn.
                for (int i = 0; i < 9; i += detail) {
                    double t = (age * 0.035 + i * 0.618) % 1;
                    double angle = i * 2.4 + x + z;
                    Vec3 at = base.add(Math.cos(angle) * (0.18 + t * 0.5), t * (height + 0.7), Math.sin(angle) * (0.18 + t * 0.5));
                    glow(b, m, at, right, up, 0.1, 1, 0.64F, 0.12F, alpha * (float) Math.sin(t * Math.PI));
                }
            }
        }

        if (age >= 20) {
            // t runs from 0 at age 20 to 1 at age 36, the render cut-off. At age 28, t is 0.5, so
            // the outer square's radius is 4.45 and its width 0.13.
            double t = (age - 20) / 16;
            square(b, m, c.add(0, 0.07, 0), 2.65 + t * 3.6, 0.22 * (1 - t) + 0.02, alpha * (float) (1 - t));
            square(b, m, c.add(0, 0.4, 0), 2.65 + Math.max(0, t - 0.15) * 2.2, 0.11, alpha * (float) (1 - t));
            // Flash above the cage decays with age; at age 22 its alpha factor is e⁻¹.
            glow(b, m, c.add(0, 4.7, 0), right, up, 1.8, 1, 0.82F, 0.42F, alpha * (float) Math.exp(-(age - 20) * 0.5));
            for (int i = 0; i < 28; i += detail) {
                double a = i * 2.39996;
                double r = 2.5 + t * 3.3;
                Vec3 at = c.add(Math.cos(a) * r, 0.4 + Math.sin(i * 4.3) * 0.25 + t * (1.8 - i % 4 * 0.3), Math.sin(a) * r);
                line(b, m, at, at.add(Math.cos(a) * 0.22, 0.09, Math.sin(a) * 0.22), 0.036, 1, 0.7F, 0.22F, alpha * (float) (1 - t));
            }
        }
    }

    /**
     * Horizontal square outline, where radius is half the side; index (i + 1) % 4 closes the loop
     * from the fourth corner back to the first.
     */
    private static void square(BufferBuilder b, Matrix4f m, Vec3 c, double radius, double width, float alpha) {
        Vec3[] v = {c.add(-radius, 0, -radius), c.add(radius, 0, -radius), c.add(radius, 0, radius), c.add(-radius, 0, radius)};
        for (int i = 0; i < 4; i++) {
            band(b, m, v[i], v[(i + 1) % 4], width, alpha);
        }
    }

    /**
     * Draws in hand pose space with depth testing off, so the seals show over the held hands; X
     * and Y serve as right and up because this pose is not camera-oriented.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 28) {
            return;
        }

        float alpha = HellfireShape.smooth(age / 3) * (1 - HellfireShape.smooth((age - 23) / 5));
        begin(true);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f m = pose.last().pose();
            for (int side : new int[]{-1, 1}) {
                seal(b, m, hand(age, side).add(0, 0.24, -0.14), X, Y, 0.14, age, alpha);
            }

            draw(b);
        } finally {
            end();
        }
    }

    /**
     * Two mirrored arcs of 20 segments each, a diamond core, three prongs above it, and nine
     * sparks that rise and fade as t goes from 0 to 1.
     */
    private static void seal(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float age, float alpha) {
        for (int sign : new int[]{-1, 1}) {
            Vec3 prev = null;
            for (int j = 0; j <= 20; j++) {
                // Each arc spans 0.75π. For sign +1 the angle runs from 0.62π at j = 0 to 1.37π at
                // j = 20.
                double angle = (j / 20D * 0.75 + 0.12) * Math.PI + sign * Math.PI / 2;
                Vec3 at = c.add(right.scale(Math.cos(angle) * size)).add(up.scale(Math.sin(angle) * size));
                if (prev != null) {
                    band(b, m, prev, at, size * 0.14, alpha);
                }
                prev = at;
            }
        }

        diamond(b, m, c, right, up, size * 0.35, alpha);
        for (int i = 0; i < 3; i++) {
            double angle = (i - 1) * 0.55;
            Vec3 start = c.add(right.scale(Math.sin(angle) * size)).add(up.scale(size * 0.8));
            band(b, m, start, start.add(right.scale(Math.sin(angle) * size * 0.4)).add(up.scale(size * 0.55)), size * 0.055, alpha);
        }
        for (int i = 0; i < 9; i++) {
            double t = (age * 0.04 + i * 0.618) % 1;
            glow(b, m, c.add(right.scale(Math.sin(i * 2.4) * size)).add(up.scale(t * size * 2)), right, up, size * 0.12, 1, 0.75F, 0.25F, alpha * (float) (1 - t));
        }
    }

    /**
     * Half-height is size and half-width is 0.6 × size, with a halo glow 2.5 times size behind it.
     */
    private static void diamond(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, float alpha) {
        Vec3 top = c.add(up.scale(size)), bottom = c.add(up.scale(-size)), left = c.add(right.scale(-size * 0.6)), r = c.add(right.scale(size * 0.6));
        band(b, m, top, left, size * 0.13, alpha);
        band(b, m, left, bottom, size * 0.13, alpha);
        band(b, m, bottom, r, size * 0.13, alpha);
        band(b, m, r, top, size * 0.13, alpha);
        glow(b, m, c, right, up, size * 2.5, 1, 0.45F, 0.03F, alpha * 0.38F);
    }

    /**
     * Three stacked ribbons: a wide dim outer one, a mid one, and a thin bright core, all drawn
     * additively.
     */
    private static void band(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 to, double width, float alpha) {
        line(b, m, a, to, width * 2.5, 0.7F, 0.22F, 0.015F, alpha * 0.42F);
        line(b, m, a, to, width, 1, 0.56F, 0.08F, alpha * 0.9F);
        line(b, m, a, to, width * 0.14, 1, 0.91F, 0.6F, alpha * 0.85F);
    }

    /**
     * Axis-aligned box around c in m's space. Returns early for non-positive alpha or sizes, so
     * shrunken debris adds no vertices.
     */
    private static void mineral(BufferBuilder b, Matrix4f m, Vec3 c, double sx, double sy, double sz, float alpha,
                                TextureAtlasSprite sprite) {
        if (alpha <= 0 || sx <= 0 || sy <= 0 || sz <= 0) {
            return;
        }

        Vec3[] v = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Corner bits: bit 0 selects x, bit 1 selects y, and i ≥ 4 selects +z. For example, i
            // = 5 gives (+0.5, −0.5, +0.5) scaled.
            v[i] = c.add((i % 2 == 0 ? -0.5 : 0.5) * sx, (i / 2 % 2 == 0 ? -0.5 : 0.5) * sy, (i < 4 ? -0.5 : 0.5) * sz);
        }

        int[][] faces = {
                {0, 1, 3, 2}, {5, 4, 6, 7}, {4, 0, 2, 6},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {4, 5, 1, 0}
        };
        // Shade per face in faces order: index 4 (corners 2, 3, 7, 6) is the top and is brightest
        // at 1, while index 5 is the bottom at 0.52; each is then tinted warm.
        float[] light = {0.72F, 0.85F, 0.65F, 0.9F, 1F, 0.52F};
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < 4; i++) {
                boolean left = i == 0 || i == 3, top = i >= 2;
                vertex(b, m, v[faces[f][i]], left ? sprite.getU0() : sprite.getU1(), top ? sprite.getV0() : sprite.getV1(),
                        light[f] * 0.83F, light[f] * 0.63F, light[f] * 0.38F, alpha);
            }
        }
    }

    private static void line(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 to, double width, float r, float g, float blue, float alpha) {
        Vec3 tangent = to.subtract(a);
        if (tangent.lengthSqr() < 1.0E-10 || alpha <= 0) {
            return;
        }
        // Points are camera-relative, so crossing the tangent with the segment's midpoint gives a
        // side vector perpendicular to the view, and the ribbon faces the camera. When that
        // product nearly vanishes, tangent × Y is used instead.
        Vec3 across = tangent.cross(a.add(to).scale(0.5)).normalize();
        if (across.lengthSqr() < 0.01) {
            across = tangent.cross(Y).normalize();
        }
        Vec3 d = across.scale(width);
        // u goes from 0 to 1 across the width and v stays at 0.5, so the texture is sampled along
        // one row.
        vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, to.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, to.subtract(d), 0, 0.5F, r, g, blue, alpha);
    }

    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            // Camera-facing square of side size, built from the right and up vectors passed in.
            Vec3 p = at.add(right.scale((left ? -0.5 : 0.5) * size)).add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, p, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) {
        // Alpha is clamped because callers multiply fades, sin terms and (1 − t) factors that can
        // fall outside [0, 1].
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0F, 1F));
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // A null mesh is skipped rather than uploaded.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        // Additive blending (source alpha, one) with depth writes off, so overlapping glows
        // brighten each other instead of hiding each other. Hand mode also disables depth testing.
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) {
            LegacyRenderSystem.disableDepthTest();
        } else {
            LegacyRenderSystem.enableDepthTest();
        }
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    private static void end() {
        // Restores the defaults both passes and firstPerson() rely on: depth test and writes on,
        // culling on, default blend function, blending off.
        LegacyRenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }
}
