/*
 * Client-side earth-slam effect. When a packet arrives, it raycasts down onto the ground around
 * the cast origin and traces jagged cracks outward. It stores the crack segments and rock spawn
 * points for each cast in a shared static list. Each client tick removes casts older than 32 ticks
 * and throws block particles where the crack front has just arrived. Each world render after the
 * particle stage draws tumbling rocks textured from the ground block, then dust puffs, then
 * additive glowing crack strips and contact motes. It also supplies the caster's hand positions
 * and a first-person hand glow.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.EarthSlamShape;
import com.selvonex.selvonex.EarthSlamVisualPacket;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the client event bus so that tick and render run without being called directly;
 * all state is static, so every cast shares one list and one remembered level.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EarthSlamVisuals {
    /**
     * A ground point lifted just above an upward-facing block face, together with the block state
     * that was hit; rocks take their texture from that state.
     */
    public record Surface(Vec3 point, BlockState state) {
    }

    /**
     * One crack segment. The distance is the radial distance along its ray, and the segment
     * appears distance / 0.85 ticks after the cast. The salt is a small integer that varies
     * particle velocity, glow offset, strip width and flicker, and filters particles by salt % 3.
     */
    private record Fault(Vec3 from, Vec3 to, float distance, int salt) {
    }

    /**
     * A rock spawn point; its size runs from 0.22 to 0.64 as seed runs from 0 to 1.
     */
    private record Rock(Surface surface, float distance, float size, float seed) {
    }

    /**
     * The start time is the client game time at receipt, so all animation timing is measured
     * against the local clock.
     */
    private record Cast(UUID caster, Vec3 origin, long startedAt, List<Fault> faults, List<Rock> rocks) {
    }

    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Oldest cast first; receive drops index 0 when eight casts are already stored.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * The last client level seen; any change clears every cast so that no effects carry across
     * worlds.
     */
    private static ClientLevel level;
    /**
     * The game time of the last particle emission, so particles are emitted at most once per
     * game-time value.
     */
    private static long lastParticleTick = Long.MIN_VALUE;

    private EarthSlamVisuals() {
    }

    public static int activeCount() {
        return CASTS.size();
    }

    /**
     * Counts branch segments as well as main crack segments across every live cast.
     */
    public static int faultCount() {
        return CASTS.stream().mapToInt(c -> c.faults().size()).sum();
    }

    /**
     * Searches newest first and returns the age in ticks, plus the partial tick, of a cast by this
     * caster younger than 20 ticks. It returns -1 when there is no level or no such cast.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return -1F;
        }
        for (int i = CASTS.size() - 1; i >= 0; i--) {
            Cast c = CASTS.get(i);
            float age = mc.level.getGameTime() - c.startedAt() + partial;
            if (c.caster().equals(caster) && age < 20.0F) {
                return age;
            }
        }
        return -1F;
    }

    /**
     * Side is -1 or 1 and mirrors the x offset; the authored offset is handed to CastingMotion
     * under the SLAM style.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.SLAM, age, side, authoredHand(age, side));
    }

    private static Vec3 authoredHand(float age, int side) {
        float pose = EarthSlamShape.pose(age);
        float strike = HellfireShape.smooth(age / 2.0F);
        // With pose 0 the hand sits at (-side*0.38, -0.35, -0.52). With pose 1 it moves 0.08
        // inward and 0.16 forward, and drops by 0.03 plus up to a further 0.12 as the strike term
        // grows.
        return new Vec3(-side * (0.38 - 0.08 * pose), -0.35 - pose * (0.03 + 0.12 * strike), -0.52 - 0.16 * pose);
    }

    public static void receive(EarthSlamVisualPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Clears casts from a previous level before the new one is added.
        if (mc.level != level) {
            CASTS.clear();
            level = mc.level;
        }
        // Skips origins with a NaN or infinite coordinate, and origins more than 96 blocks from
        // the player, using squared distance.
        if (mc.level == null || mc.player == null || !Double.isFinite(packet.origin().lengthSqr()) || packet.origin().distanceToSqr(mc.player.position()) > 96 * 96) {
            return;
        }
        List<Fault> faults = new ArrayList<>();
        List<Rock> rocks = new ArrayList<>();
        // If no ground is found under the origin, the cast is still stored with no faults or
        // rocks, and render then shows only raised motes.
        Surface contact = surface(packet.origin(), 0, 0);
        if (contact != null) {
            for (int ray = 0; ray < 16; ray++) {
                // Sixteen rays spaced 22.5 degrees apart, each jittered by up to 0.12 radians.
                double angle = ray * Math.PI * 2 / 16 + Math.sin(ray * 4.3) * 0.12;
                // Ray length is 8 to 10 blocks; ray 0 has sin(0) = 0, so its length is 9.
                double length = 8 + 2 * (0.5 + 0.5 * Math.sin(ray * 2.9));
                Surface previous = contact;
                for (int step = 1; step <= 18; step++) {
                    // The ray is cut into 18 steps; for a length of 9, step 1 lies at d = 0.5 and
                    // step 18 at d = 9.
                    double d = length * step / 18;
                    // A sideways wobble of up to 0.23 blocks, applied perpendicular to the ray
                    // direction.
                    double sway = Math.sin(step * 1.9 + ray) * 0.23;
                    double dx = Math.cos(angle) * d - Math.sin(angle) * sway;
                    double dz = Math.sin(angle) * d + Math.cos(angle) * sway;
                    Surface next = surface(packet.origin(), dx, dz);
                    // The crack ends at the first step that has no surface, jumps more than the
                    // square root of 3 (about 1.73 blocks), or changes height by more than 1.25
                    // blocks.
                    if (next == null || next.point().distanceToSqr(previous.point()) > 3 || Math.abs(next.point().y - previous.point().y) > 1.25) {
                        break;
                    }
                    // The salt for a main segment is ray*31+step, so each segment gets its own
                    // variation.
                    faults.add(new Fault(previous.point(), next.point(), (float) d, ray * 31 + step));
                    // At steps 7 and 12 a side branch of up to three 0.4-block pieces splits off.
                    // It turns 0.8 radians one way at step 7 and 0.9 radians the other way at step
                    // 12.
                    if (step == 7 || step == 12) {
                        Surface branchPrevious = next;
                        for (int branch = 1; branch <= 3; branch++) {
                            double turn = angle + (step == 7 ? 0.8 : -0.9);
                            double bx = dx + Math.cos(turn) * branch * 0.4;
                            double bz = dz + Math.sin(turn) * branch * 0.4;
                            // Branch pieces stop past a 10-block radius (100 squared).
                            if (bx * bx + bz * bz > 100) {
                                break;
                            }
                            Surface branchNext = surface(packet.origin(), bx, bz);
                            // Branches check only the height jump, not the distance jump used on
                            // the main crack.
                            if (branchNext == null || Math.abs(branchNext.point().y - branchPrevious.point().y) > 1.25) {
                                break;
                            }
                            // Each branch piece adds 0.3 to the distance, so branches light up
                            // just after the main crack point they leave.
                            faults.add(new Fault(branchPrevious.point(), branchNext.point(), (float) (d + branch * 0.3), ray * 53 + step + branch));
                            branchPrevious = branchNext;
                        }
                    }
                    // At most two rocks per ray, at steps 6 and 13, so 16 rays can reach exactly
                    // the cap of 32.
                    if ((step == 6 || step == 13) && rocks.size() < 32) {
                        // The seed lies in 0..1 and drives the rock's size, lift, shape and spin.
                        float seed = (float) (0.5 + 0.5 * Math.sin(ray * 8.7 + step));
                        rocks.add(new Rock(next, (float) d, 0.22F + seed * 0.42F, seed));
                    }
                    previous = next;
                }
            }
        }
        // Keeps at most eight casts by dropping the oldest.
        if (CASTS.size() >= 8) {
            CASTS.removeFirst();
        }
        // The lists are stored as immutable copies, so the render loops read fixed data.
        CASTS.add(new Cast(packet.caster(), packet.origin(), mc.level.getGameTime(), List.copyOf(faults), List.copyOf(rocks)));
    }

    /**
     * Casts a ray from 1.7 above to 6 below the origin height at the offset column. It returns
     * null for unloaded chunks, misses and hits on any face other than the top. It expects
     * mc.level to be non-null.
     */
    private static Surface surface(Vec3 origin, double dx, double dz) {
        Minecraft mc = Minecraft.getInstance();
        double x = origin.x + dx;
        double z = origin.z + dz;
        if (!mc.level.hasChunkAt(BlockPos.containing(x, origin.y, z))) {
            return null;
        }
        BlockHitResult hit = mc.level.clip(new ClipContext(new Vec3(x, origin.y + 1.7, z), new Vec3(x, origin.y - 6, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) {
            // The point is raised 0.022 so that strips drawn there sit just above the block face
            // rather than inside it.
            return new Surface(hit.getLocation().add(0, 0.022, 0), mc.level.getBlockState(hit.getBlockPos()));
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A level change, or having no player, resets the casts and the particle clock together.
        if (mc.level != level || mc.player == null) {
            CASTS.clear();
            lastParticleTick = Long.MIN_VALUE;
            level = mc.level;
            return;
        }
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        // Casts expire 32 ticks after they start, which covers the longest effect: the crack glow
        // fades out by about life 20, plus the crack travel time.
        CASTS.removeIf(c -> now - c.startedAt() >= 32L);
        if (now == lastParticleTick) {
            return;
        }
        lastParticleTick = now;
        // The minimal particle setting allows 1 particle per cast per tick; otherwise 4.
        int limit = mc.options.particles().get() == ParticleStatus.MINIMAL ? 1 : 4;
        for (Cast c : CASTS) {
            int age = (int) (now - c.startedAt());
            int emitted = 0;
            for (Fault fault : c.faults()) {
                if (emitted >= limit) {
                    break;
                }
                // A segment emits when its rounded arrival tick equals the current age, and only
                // if its salt is a multiple of 3. For example, a distance of 4.25 gives 4.25/0.85
                // = 5, so it emits at age 5.
                if (Math.round(fault.distance() / 0.85F) == age && fault.salt() % 3 == 0) {
                    Vec3 at = fault.to();
                    // Samples the block just under the crack point for the particle's texture.
                    BlockState state = mc.level.getBlockState(BlockPos.containing(at.add(0, -0.05, 0)));
                    // The velocity comes from the salt: up to 0.06 horizontally and 0.06 to 0.18
                    // upward.
                    Particle particle = mc.particleEngine.createParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y + 0.08, at.z, Math.sin(fault.salt()) * 0.06, 0.12 + 0.06 * Math.cos(fault.salt()), Math.cos(fault.salt()) * 0.06);
                    if (particle != null) {
                        particle.setLifetime(10);
                        particle.scale(0.65F);
                    }
                    emitted++;
                }
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage, and only while animations are enabled in the
        // power settings.
        if (!PowerSettings.b("global.gameplay.animations_enabled") || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The partial tick makes ages continuous between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // The camera's right and up vectors orient the camera-facing glow quads.
        Vector3f cr = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f cu = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(cr.x, cr.y, cr.z);
        Vec3 up = new Vec3(cu.x, cu.y, cu.z);
        // end runs in finally, so render state is restored even if drawing throws.
        begin(false);
        try {
            // The rock pass uses the block atlas with depth writes on, so rocks hide what lies
            // behind them.
            LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            LegacyRenderSystem.defaultBlendFunc();
            LegacyRenderSystem.depthMask(true);
            BufferBuilder stones = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // The minimal particle setting draws every other rock.
            int rockStride = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
            for (Cast c : CASTS) {
                if (c.origin().distanceToSqr(camera) > 96 * 96) {
                    continue;
                }
                float age = mc.level.getGameTime() - c.startedAt() + partial;
                for (int i = 0; i < c.rocks().size(); i += rockStride) {
                    Rock rock = c.rocks().get(i);
                    // t goes from 0 to 1 over 14 ticks, starting one tick after the crack front
                    // arrives. With a distance of 4.25 the front reaches the rock at age 5, t
                    // starts at age 6 and ends at 20.
                    float t = (age - rock.distance() / 0.85F - 1) / 14;
                    if (t <= 0 || t >= 1) {
                        continue;
                    }
                    // The rock grows over the first 12% of t and shrinks over the last 35%.
                    double scale = rock.size() * Math.min(1, t / 0.12) * (1 - HellfireShape.smooth((t - 0.65F) / 0.35F));
                    double lift = EarthSlamShape.rockLift(t, 0.4 + rock.seed() * 0.9);
                    // Positions are made relative to the camera because the pose matrix is
                    // camera-relative.
                    Vec3 center = rock.surface().point().add(0, lift + scale * 0.35, 0).subtract(camera);
                    TextureAtlasSprite sprite = BlockSprites.particle(rock.surface().state());
                    stone(stones, matrix, center, sprite, scale, rock.seed(), t);
                }
            }
            MeshData mesh = stones.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
            // The dust pass turns depth writes off and switches to the glow texture under normal
            // alpha blending.
            LegacyRenderSystem.depthMask(false);
            LegacyRenderSystem.setShaderTexture(0, GLOW);
            BufferBuilder dust = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (Cast c : CASTS) {
                if (c.origin().distanceToSqr(camera) > 96 * 96) {
                    continue;
                }
                float age = mc.level.getGameTime() - c.startedAt() + partial;
                int index = 0;
                for (Fault fault : c.faults()) {
                    float life = age - fault.distance() / 0.85F;
                    // Each puff lives 9 ticks after the front passes. Because of short-circuiting,
                    // index counts only live segments, so every fourth live segment gets a puff.
                    if (life < 0 || life >= 9 || index++ % 4 != 0) {
                        continue;
                    }
                    // Puffs rise 0.045 blocks per tick and are nudged sideways by up to 0.08 using
                    // the salt.
                    Vec3 at = fault.to().add(Math.sin(fault.salt()) * 0.08, 0.16 + life * 0.045, Math.cos(fault.salt()) * 0.08).subtract(camera);
                    glow(dust, matrix, at, right, up, 0.8 + life * 0.1, 0.78F, 0.68F, 0.52F, (1 - life / 9) * 0.55F);
                }
            }
            mesh = dust.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
            // Additive blending from here, so overlapping glows brighten.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            BufferBuilder glow = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (Cast c : CASTS) {
                if (c.origin().distanceToSqr(camera) > 96 * 96) {
                    continue;
                }
                float age = mc.level.getGameTime() - c.startedAt() + partial;
                for (Fault fault : c.faults()) {
                    float life = age - fault.distance() / 0.85F;
                    if (life < 0) {
                        continue;
                    }
                    // The fade term starts at life 5 and spans 15 ticks; the flicker factor swings
                    // between 0.76 and 1.0.
                    float alpha = (1 - HellfireShape.smooth((life - 5) / 15)) * (0.88F + 0.12F * (float) Math.sin(age * 1.8 + fault.salt()));
                    if (alpha <= 0) {
                        continue;
                    }
                    Vec3 fromPoint = fault.from().subtract(camera);
                    Vec3 toPoint = fault.to().subtract(camera);
                    // A horizontal direction perpendicular to the segment, used to give the strip
                    // its width.
                    Vec3 across = toPoint.subtract(fromPoint).cross(new Vec3(0, 1, 0)).normalize();
                    // The base half-width is 0.055 to 0.09 blocks, chosen by the salt.
                    double width = 0.055 + 0.035 * (0.5 + 0.5 * Math.sin(fault.salt() * 2.3));
                    // A wide, dim orange halo at 2.4 times the width, then a narrow bright core at
                    // 0.6 times, lifted 0.002 so it draws over the halo.
                    strip(glow, matrix, fromPoint, toPoint, across, width * 2.4, 1, 0.38F, 0.035F, alpha * 0.48F);
                    strip(glow, matrix, fromPoint.add(0, 0.002, 0), toPoint.add(0, 0.002, 0), across, width * 0.6, 1, 0.92F, 0.64F, alpha * 0.95F);
                    // A small spark at the segment's end for its first 2 ticks.
                    if (life < 2) {
                        glow(glow, matrix, toPoint.add(0, 0.07, 0), right, up, 0.11, 1, 0.77F, 0.32F, (1 - life / 2) * 0.7F);
                    }
                }
                // Contact motes spiral outward for the first 8 ticks. Without ground under the
                // origin they are raised 0.65 and reduced to 10.
                if (age < 8.0F) {
                    Vec3 contact = c.origin().add(0, 0.12, 0).subtract(camera);
                    if (c.faults().isEmpty()) {
                        contact = contact.add(0, 0.65, 0);
                    }
                    int motes = c.faults().isEmpty() ? 10 : 24;
                    for (int i = 0; i < motes; i++) {
                        // 2.39996 radians is the golden angle, which spreads successive motes
                        // evenly around the circle.
                        double angle = i * 2.39996;
                        double radius = 0.22 + age * 0.14 + (i % 3) * 0.09;
                        Vec3 at = contact.add(Math.cos(angle) * radius, 0.08 + Math.sin(i * 1.7) * 0.12 + age * 0.025, Math.sin(angle) * radius);
                        glow(glow, matrix, at, right, up, 0.07, 1, 0.71F, 0.25F, 1 - age / 8.0F);
                    }
                }
            }
            mesh = glow.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            end();
        }
    }

    public static void firstPerson(PoseStack pose, float age) {
        // The hand glow lasts 12 ticks and begins fading at age 2.
        if (age < 0 || age >= 12) {
            return;
        }
        float alpha = 1 - HellfireShape.smooth((age - 2) / 10);
        // begin(true) turns the depth test off so the glow draws over everything in the hand pass.
        begin(true);
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Additive blending, set after begin, which had reset to the default blend.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Fixed axes: quads face along the supplied pose's own z axis.
            Vec3 right = new Vec3(1, 0, 0);
            Vec3 up = new Vec3(0, 1, 0);
            Matrix4f matrix = pose.last().pose();
            for (int side : new int[]{-1, 1}) {
                Vec3 at = hand(age, side).add(0, 0.06, -0.08);
                glow(buffer, matrix, at, right, up, 0.25, 1, 0.46F, 0.08F, alpha * 0.7F);
                glow(buffer, matrix, at, right, up, 0.07, 1, 0.9F, 0.61F, alpha);
                for (int i = 0; i < 9; i++) {
                    double angle = i * 2.39996;
                    // Motes spread outward and sink slightly with age, and are staggered backward
                    // by index.
                    Vec3 mote = at.add(Math.cos(angle) * (0.06 + age * 0.008), -age * 0.005 + Math.sin(angle) * 0.05, -i * 0.006);
                    glow(buffer, matrix, mote, right, up, 0.015 + (i % 3) * 0.004, 1, 0.72F, 0.29F, alpha);
                }
            }
            MeshData mesh = buffer.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            end();
        }
    }

    /**
     * Builds a box from eight corners whose bits pick the x, y and z sign. y spans -0.28 to 0.45,
     * so each rock is top-heavy. The seed stretches the width and depth, and rotation by seed and
     * t makes rocks tumble as they rise.
     */
    private static void stone(BufferBuilder b, Matrix4f m, Vec3 center, TextureAtlasSprite sprite, double size, float seed, float t) {
        Vec3[] points = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            Vec3 p = new Vec3((i & 1) == 0 ? -0.5 : 0.5, (i & 2) == 0 ? -0.28 : 0.45, (i & 4) == 0 ? -0.5 : 0.5)
                    .multiply(size * (0.8 + seed * 0.4), size, size * (1.2 - seed * 0.3))
                    .xRot(seed * 0.9F + t * 0.9F).yRot(seed * 3 + t * 1.2F).zRot(seed * 0.5F);
            points[i] = center.add(p);
        }
        // Corner quads for the six faces: bottom, top, the two z faces, then the two x faces.
        int[][] faces = {{0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int f = 0; f < 6; f++) {
            for (int corner = 0; corner < 4; corner++) {
                Vec3 p = points[faces[f][corner]];
                boolean left = corner == 0 || corner == 3;
                boolean high = corner >= 2;
                // The top face is full brightness, the bottom 0.65, the z faces 0.86 and the x
                // faces 0.76; a slight warm tint is added by scaling green and blue.
                float shade = f == 1 ? 1 : f < 2 ? 0.65F : f < 4 ? 0.86F : 0.76F;
                b.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                        .setUv(left ? sprite.getU0() : sprite.getU1(), high ? sprite.getV0() : sprite.getV1())
                        .setColor(shade, shade * 0.96F, shade * 0.88F, 1);
            }
        }
    }

    /**
     * Shared state for both passes. Depth writes are always off, and only the hand pass disables
     * the depth test.
     */
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (hand) {
            LegacyRenderSystem.disableDepthTest();
        } else {
            LegacyRenderSystem.enableDepthTest();
        }
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Restores the default state: depth test and writes on, culling on, blending off.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1, 1, 1, 1);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(true);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.disableBlend();
    }

    /**
     * A flat quad from a to z, widened by across*width on each side. v is fixed at 0.5, so it
     * samples the glow texture's middle row.
     */
    private static void strip(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 across, double width, float r, float g, float blue, float alpha) {
        Vec3 d = across.scale(width);
        vertex(b, m, a.subtract(d), 0, 0.5F, r, g, blue, alpha);
        vertex(b, m, a.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.add(d), 1, 0.5F, r, g, blue, alpha);
        vertex(b, m, z.subtract(d), 0, 0.5F, r, g, blue, alpha);
    }

    /**
     * A square of side length size centred on at and built from the right and up vectors, with UVs
     * covering the whole texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3;
            boolean high = i >= 2;
            Vec3 point = at.add(right.scale((left ? -0.5 : 0.5) * size)).add(up.scale((high ? 0.5 : -0.5) * size));
            vertex(b, m, point, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 point, float u, float v, float r, float g, float blue, float alpha) {
        // Alpha is clamped to 0..1 because callers' fade formulas can leave that range.
        b.addVertex(m, (float) point.x, (float) point.y, (float) point.z).setUv(u, v).setColor(r, g, blue, Math.clamp(alpha, 0, 1));
    }
}
