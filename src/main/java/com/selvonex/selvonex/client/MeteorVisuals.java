/*
 * Client-side renderer for meteor spells. Server packets arrive through receive and are cached per
 * id with the client game time they arrived. tick expires them, and render draws them each frame
 * as a fireball in flight or an impact afterglow. The cache is a shared static map tied to the
 * current client level, and a level change or a missing player empties it. render takes up to 8
 * cached meteors nearest the camera and draws block-atlas flame sprites with normal alpha
 * blending, then additive glow quads and lines, including a palm glow for casters seen from
 * outside. firstPerson draws the viewer's own palm effect in hand space, while impactAge, age and
 * the count methods let other client code query the cache.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.MeteorShape;
import com.selvonex.selvonex.MeteorVisualPacket;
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

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only holder registered for client events; all state lives in static fields shared by
 * every method.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class MeteorVisuals {
    /**
     * Soft glow texture for the additive pass: glow uses its whole square and line uses its middle
     * row.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/hellfire_glow.png");
    /**
     * Unit axes: X and Y serve as fixed billboard axes in hand space, and Y also acts as world up
     * for flame orientation and as a fallback strip axis.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);

    /**
     * Keeps the last accepted packet with the client game time it was stored; received drives
     * expiry in tick, while the packet's own timestamps drive animation age.
     */
    private record State(MeteorVisualPacket packet, long received) {}
    /**
     * Insertion-ordered, so the first key is the id stored earliest; re-putting an existing id
     * keeps its place, so eviction in receive drops the id cached longest.
     */
    private static final Map<UUID, State> STATES = new LinkedHashMap<>();
    /**
     * Level the cached states belong to; receive and tick compare it by identity with the current
     * level and empty the cache when it differs.
     */
    private static ClientLevel level;

    private MeteorVisuals() {}
    /**
     * Drops every cached meteor and rebinds to whatever level the client has now, possibly null.
     */
    public static void reset() { STATES.clear(); level = Minecraft.getInstance().level; }
    /**
     * Time since the most recent impact sample: with impacts sampled at 100 and 110 and game time
     * 115 the result is 5 plus partial; -1 when no impact is cached or there is no level.
     */
    public static float impactAge(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return STATES.values().stream().map(State::packet).filter(MeteorVisualPacket::impact)
                .map(p -> (float)(mc.level.getGameTime() - p.sampled()) + partial).min(Float::compare).orElse(-1f);
    }
    /**
     * Splits cached states by the impact flag into in-flight and afterglow; cachedCount is their
     * sum.
     */
    public static int activeCount() { return (int)STATES.values().stream().filter(s -> !s.packet().impact()).count(); }
    public static int afterglowCount() { return (int)STATES.values().stream().filter(s -> s.packet().impact()).count(); }
    public static int cachedCount() { return STATES.size(); }
    /**
     * Youngest cast age for this caster, counted from born; only ages in [0, 30) count, the same
     * gesture window render and firstPerson use, and -1 means none.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        return STATES.values().stream().map(State::packet).filter(p -> p.caster().equals(caster))
                .map(p -> (float)(mc.level.getGameTime() - p.born()) + partial)
                .filter(a -> a >= 0 && a < 30).min(Float::compare).orElse(-1f);
    }
    /**
     * Final hand position for the meteor gesture; the authored pose is handed to CastingMotion as
     * its base.
     */
    public static Vec3 hand(float age, int side) {
        return CastingMotion.hand(AnimationDirector.Style.METEOR, age, side, authoredHand(age, side));
    }
    /**
     * A negative side gets a larger lift and reach, any other side a smaller motion; at pose 0 the
     * negative side sits at (.37, -.49, -.45) and the other at (-.35, -.49, -.45).
     */
    private static Vec3 authoredHand(float age, int side) {
        float pose = MeteorShape.gesture(age);
        float sweep = HellfireShape.smooth((age - 3) / 9f);
        return side < 0 ? new Vec3(.37 - .07 * pose, -.49 + pose * (.24 - .12 * sweep), -.45 - .26 * pose)
                : new Vec3(-.35 + .08 * pose, -.49 + .03 * pose, -.45 - .08 * pose);
    }

    /**
     * Validates and caches a packet, returning silently on any rejection.
     */
    public static void receive(MeteorVisualPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Keeps a packet that arrives after a world change from mixing with states of the old
        // level.
        if (mc.level != level) { STATES.clear(); level = mc.level; }
        // Rejects non-finite vectors, an anchor offset over 16 blocks, a velocity over 4 blocks
        // per tick, and a sample taken before birth; both caps compare squared lengths.
        if (mc.level == null || !Double.isFinite(packet.center().lengthSqr())
                || !Double.isFinite(packet.velocity().lengthSqr())
                || !Double.isFinite(packet.anchorOffset().lengthSqr())
                || packet.anchorOffset().lengthSqr() > 256.0
                || packet.velocity().lengthSqr() > 16.0
                || packet.sampled() < packet.born()) return;
        State old = STATES.get(packet.id());
        // Out-of-order packets are dropped: an older sample never replaces a newer one, and an
        // impact state is never turned back into a flying meteor.
        if (old != null && (old.packet().sampled() > packet.sampled()
                || (old.packet().impact() && !packet.impact()))) return;
        // Caps the cache at 32 ids; only a new id triggers eviction, so updating a known id never
        // removes another.
        if (!STATES.containsKey(packet.id()) && STATES.size() >= 32) STATES.remove(STATES.keySet().iterator().next());
        // received is refreshed on every accepted update, restarting the expiry clock in tick.
        STATES.put(packet.id(), new State(packet, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a level or losing the player empties the cache and rebinds level.
        if (mc.level != level || mc.player == null) { STATES.clear(); level = mc.level; return; }
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // A flying meteor goes once more than 12 ticks pass without an update, while an impact
        // lingers 24 ticks after its last packet; received at 100, a flying state survives tick
        // 112 and is removed at 113, and an impact is removed at 124.
        STATES.values().removeIf(s -> s.packet().impact() ? now - s.received() >= 24 : now - s.received() > 12);
    }

    /**
     * Draws in two passes at the after-particles stage: atlas fire sprites first, then additive
     * glow geometry.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || STATES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        // Camera-space X and Y rotated into the world give screen right and up, which face every
        // billboard at the viewer.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        // Only meteors within 256 blocks are drawn, nearest first and at most 8, which bounds the
        // vertex count per frame.
        List<State> nearest = STATES.values().stream()
                .filter(s -> s.packet().center().distanceToSqr(camera) < 256 * 256.0)
                .sorted(Comparator.comparingDouble(s -> s.packet().center().distanceToSqr(camera))).limit(8).toList();
        // Depth test stays on so world geometry hides the effects; the finally block restores
        // render state even if drawing throws.
        begin(false);
        try {
            // Minimal particles set a step of 2, so every detail-stepped loop draws about half its
            // elements.
            final int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
            Matrix4f matrix = event.getPoseStack().last().pose();
            // First pass uses the block atlas and standard alpha blending for the fire sprites.
            LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            LegacyRenderSystem.defaultBlendFunc();
            BufferBuilder fire = Tesselator.getInstance().begin(
                    PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            TextureAtlasSprite sprite = BlockSprites.sprite(ModelBakery.FIRE_0);
            for (State state : nearest) {
                MeteorVisualPacket p = state.packet();
                // Flight age counts from born, while impacts use time since the impact sample.
                float age = (float)(mc.level.getGameTime() - p.born()) + partial;
                if (p.impact()) impactFire(fire, matrix, sprite, p.center().subtract(camera),
                        (float)(mc.level.getGameTime() - p.sampled()) + partial, right, up, detail);
                else meteorFire(fire, matrix, sprite, center(p, camera, partial), age, right, up, detail);
            }
            draw(fire);
            // Second pass switches to the glow texture with additive blending and walks the same
            // nearest list.
            LegacyRenderSystem.setShaderTexture(0, GLOW);
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Ensures each caster's palm glow is drawn once even when several of their meteors are
            // in range.
            Set<UUID> hands = new HashSet<>();
            for (State state : nearest) {
                MeteorVisualPacket p = state.packet();
                float age = (float)(mc.level.getGameTime() - p.born()) + partial;
                float handAge = age(p.caster(), partial);
                // The palm glow shows only inside the 30-tick gesture window and when
                // AnimationDirector gives this caster's meteor style control of the hand.
                if (handAge >= 0 && handAge < 30
                        && AnimationDirector.owns(AnimationDirector.Style.METEOR, p.caster(),
                        partial) && hands.add(p.caster())) {
                    Player caster = mc.level.getPlayerByUUID(p.caster());
                    // Skipped when the viewer is this caster in first person, since firstPerson
                    // draws that view in hand space.
                    if (caster != null && (!mc.options.getCameraType().isFirstPerson()
                            || event.getCamera().entity() != caster)) {
                        Vec3 forward = caster.getViewVector(partial);
                        forward.cross(Y).normalize();
                        Vec3 palm = RenderedHands.world(caster, -1, partial).subtract(camera);
                        float gesture = MeteorShape.gesture(handAge);
                        glow(buffer, matrix, palm, right, up, .4, 1, .4f, .04f, gesture * .7f);
                        // Seven small sparks circle the palm, the ring turning slowly with hand
                        // age.
                        for (int star = 0; star < 7; star++) {
                            double angle = star * 2.39996 + handAge * .1;
                            Vec3 at = palm.add(Math.cos(angle) * .17, .05 + Math.sin(angle) * .14,
                                    Math.sin(star) * .12);
                            glow(buffer, matrix, at, right, up, .045, .75f, .46f, 1, gesture);
                        }
                    }
                }
                if (p.impact()) impact(buffer, matrix, p.center().subtract(camera),
                        (float)(mc.level.getGameTime() - p.sampled()) + partial, right, up, detail);
                else meteor(buffer, matrix, center(p, camera, partial), age, right, up, detail);
            }
            draw(buffer);
        } finally { end(); }
    }

    /**
     * Camera-relative fireball center: a live falling-block anchor is followed at its interpolated
     * position minus anchorOffset; otherwise the last sample moves along velocity by
     * MeteorShape.prediction of the time since sampling.
     */
    private static Vec3 center(MeteorVisualPacket p, Vec3 camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Entity anchor = mc.level.getEntity(p.anchor());
        if (anchor instanceof FallingBlockEntity && anchor.isAlive())
            return anchor.getPosition(partial).subtract(p.anchorOffset()).subtract(camera);
        return p.center().add(p.velocity().scale(MeteorShape.prediction(
                (float)(mc.level.getGameTime() - p.sampled()) + partial))).subtract(camera);
    }

    /**
     * Flame sprites on a sphere of radius 6.6 plus a rising tail of three sprite tongues; alpha is
     * .35 plus .65 times smooth(age / 3).
     */
    private static void meteorFire(BufferBuilder buffer, Matrix4f matrix, TextureAtlasSprite sprite, Vec3 origin,
                                   float age, Vec3 right, Vec3 up, int detail) {
        float alpha = .35f + .65f * HellfireShape.smooth(age / 3);
        // World up projected onto the screen plane; when shorter than .2, as when looking nearly
        // straight up or down, camera up is used instead so flames don't collapse.
        Vec3 flow = right.scale(Y.dot(right)).add(up.scale(Y.dot(up)));
        Vec3 flameUp = flow.lengthSqr() > .04 ? flow.normalize() : up;
        // Screen-plane perpendicular to flameUp; when flameUp equals up this is exactly right.
        Vec3 flameRight = right.scale(flameUp.dot(up)).subtract(up.scale(flameUp.dot(right)));
        // Atlas flame sprites scattered over the fireball's sphere, kept upright on screen.
        for (int i = 47; i >= 0; i -= detail) {
            // h spreads the sprites in height between about -.85 and .85 of the radius, and rr
            // keeps each on the sphere: i = 47 gives h ≈ .842 and rr ≈ 3.56.
            double h = -.87 + 1.73 * (i + .5) / 48, a = i * 2.39996 + age * .07;
            double rr = Math.sqrt(1 - h * h) * 6.6;
            Vec3 at = origin.add(Math.cos(a) * rr, h * 6.6, Math.sin(a) * rr);
            double pulse = .86 + .14 * Math.sin(age * .6 + i * 1.7);
            sprite(buffer, matrix, sprite, at, flameRight, flameUp, 1.5 * pulse,
                    (1.6 + (i % 3) * .4) * pulse, alpha * .68f);
        }
        double length = MeteorShape.tailLength(age);
        // Tail slices from tip (t = 1) down to base, 4.3 above origin; radius shrinks from 3.02 at
        // the base to .12 at the tip, where (1 - t)^.45 takes alpha to 0.
        for (int j = 36; j >= 0; j -= detail) {
            double t = j / 36.0;
            double rr = 2.9 * (1 - t) + .12;
            for (int tongue = 0; tongue < 3; tongue++) {
                double a = tongue * 2.094 + AnimationKinematics.turbulence(age, t * length, tongue * 1.7) * .32;
                Vec3 at = origin.add(Math.cos(a) * rr, 4.3 + t * length, Math.sin(a) * rr);
                double pulse = .84 + .16 * AnimationKinematics.turbulence(age, t * length, tongue * 1.9);
                double width = (2.8 * (1 - t) + .12) * pulse;
                sprite(buffer, matrix, sprite, at, flameRight, flameUp, width, width * 1.9,
                        alpha * (float)Math.pow(1 - t, .45) * .62f);
            }
        }
    }
    /**
     * Ground fire after impact: sprites in a disk of radius 2 + .3 * age, with sqrt(i / 48)
     * spreading them evenly by area; center sprites reach 6.5 in height and rim ones about 2.5,
     * before pulse and fade. Nothing is drawn before age 0 or once fade reaches 0.
     */
    private static void impactFire(BufferBuilder buffer, Matrix4f matrix, TextureAtlasSprite sprite, Vec3 origin,
                                   float age, Vec3 right, Vec3 up, int detail) {
        float fade = MeteorShape.fade(age);
        if (age < 0 || fade <= 0) return;
        for (int i = 47; i >= 0; i -= detail) {
            double a = i * 2.39996, r = Math.sqrt(i / 48.0) * (2 + age * .3);
            Vec3 at = origin.add(Math.cos(a) * r, .3, Math.sin(a) * r);
            double pulse = .88 + .12 * Math.sin(age * .6 + i);
            sprite(buffer, matrix, sprite, at, right, up, (1.4 + (i % 3) * .25) * fade,
                    (2.5 + (1 - Math.sqrt(i / 48.0)) * 4) * pulse * fade, fade * .7f);
        }
    }
    /**
     * Textured quad anchored near its base, spanning -.15 to .85 of height along up so the flame
     * rises from at; corners go low-left, low-right, high-right, high-left with the sprite's atlas
     * UVs and a fixed warm tint.
     */
    private static void sprite(BufferBuilder buffer, Matrix4f matrix, TextureAtlasSprite sprite, Vec3 at,
                               Vec3 right, Vec3 up, double width, double height, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 p = at.add(right.scale((left ? -.5 : .5) * width))
                    .add(up.scale((high ? .85 : -.15) * height));
            buffer.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z)
                    .setUv(left ? sprite.getU0() : sprite.getU1(), high ? sprite.getV0() : sprite.getV1())
                    .setColor(1, .88f, .55f, alpha);
        }
    }

    /**
     * Additive fireball in flight: broken meridian ribbons and latitude bands on a sphere of about
     * 6.5 blocks, nine tail ribbons, six filaments, looping embers and a glow below, all scaled by
     * ignition.
     */
    private static void meteor(BufferBuilder buffer, Matrix4f matrix, Vec3 origin, float age, Vec3 right, Vec3 up, int detail) {
        float ignition = .35f + .65f * HellfireShape.smooth(age / 3);
        // Interlocking spherical flame ribbons form the fireball.
        for (int ribbon = 0; ribbon < 14; ribbon += detail) {
            Vec3 previous = null;
            for (int j = 0; j <= 30; j++) {
                double t = j / 30.0, phi = -1.4451326206513049 + t * Math.PI * .83;
                double a = ribbon * Math.PI * 2 / 14 + .1 * Math.sin(t * 8 + age * .25 + ribbon) + t * .4;
                double radius = 6.45 + .22 * Math.sin(t * 12 + ribbon + age * .18);
                Vec3 point = origin.add(Math.cos(a) * Math.cos(phi) * radius, Math.sin(phi) * radius, Math.sin(a) * Math.cos(phi) * radius);
                // j % 12 < 10 leaves out 2 of every 12 segments, breaking each ribbon into dashes.
                if (previous != null && j % 12 < 10) flame(buffer, matrix, previous, point, .22 + .14 * Math.sin(t * Math.PI), ignition * .9f);
                if (j % 3 == 0) glow(buffer, matrix, point, right, up, 1.7 + .5 * Math.sin(t * 11 + age * .3 + ribbon), 1, .24f, .015f, ignition * .26f);
                previous = point;
            }
        }
        // Broken latitude bands of flame on the lower half of the fireball.
        for (int band = 0; band < 3; band++) {
            // Bands lie at latitudes -.65, -.92 and -1.19 radians on a 6.55 sphere; j % 12 < 9
            // leaves out 3 of every 12 segments.
            double phi = -.65 - band * .27, rr = Math.cos(phi) * 6.55, y = Math.sin(phi) * 6.55;
            Vec3 previous = null;
            for (int j = 0; j <= 96; j++) {
                double a = j * Math.PI * 2 / 96;
                Vec3 point = origin.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
                if (previous != null && j % 12 < 9) flame(buffer, matrix, previous, point, .15, ignition * .65f);
                previous = point;
            }
        }
        double length = MeteorShape.tailLength(age);
        for (int ribbon = 0; ribbon < 9; ribbon += detail) {
            Vec3 previous = null;
            double seed = ribbon * 2.39996;
            // Each ribbon reaches between .8 and 1 times the tail length, set by sin squared of
            // its seed.
            double reach = length * (.8 + .2 * Math.sin(seed) * Math.sin(seed));
            for (int j = 0; j <= 48; j++) {
                double t = j / 48.0;
                double a = seed + t * .35 + .14 * AnimationKinematics.turbulence(age, t * reach, seed);
                // Radius narrows from 4.8 at the base to .45 at the tip, (4.8 - 3) * .25.
                double radius = (4.8 - 3 * t) * (1 - t * .75);
                double sway = AnimationKinematics.turbulence(age, t * reach, seed + 1.4) * .65 * t;
                Vec3 point = origin.add(Math.cos(a) * radius + sway, 4.3 + t * reach,
                        Math.sin(a) * radius + Math.cos(t * 10 - age * .3) * .5 * t);
                // Width tapers with (1 - t)^.7 and keeps a .015 floor, so the tip stays a visible
                // strip.
                double width = (.58 + .4 * Math.sin(seed + 1) * Math.sin(seed + 1)) * Math.pow(1 - t, .7) + .015;
                if (previous != null) flame(buffer, matrix, previous, point, width, ignition * (float)Math.pow(1 - t, .55));
                // A glow on every third point, with a smaller, brighter core on every sixth.
                if (j % 3 == 0) {
                    float alpha = ignition * (float)Math.pow(1 - t, .65);
                    glow(buffer, matrix, point, right, up, width * 5.2, 1, .22f, .018f, alpha * .33f);
                    if (j % 6 == 0) glow(buffer, matrix, point, right, up, width * 1.8, 1, .72f, .23f, alpha * .4f);
                }
                previous = point;
            }
        }
        for (int filament = 0; filament < 6; filament += detail) {
            Vec3 previous = null;
            for (int j = 0; j <= 36; j++) {
                double t = j / 36.0;
                double a = filament * Math.PI / 3 + t * .45 + AnimationKinematics.turbulence(age, t * length, filament) * .2;
                // Radius shrinks from 6.6 at the base to 1.54 at the tip, (6.6 + 1.1) * .2, while
                // the filament climbs length + 4.
                double radius = (6.6 + 1.1 * t) * (1 - t * .8);
                Vec3 point = origin.add(Math.cos(a) * radius, 1 + t * (length + 4), Math.sin(a) * radius);
                if (previous != null) line(buffer, matrix, previous, point, .06 * (1 - t) + .015, .64f, .22f, 1, AnimationKinematics.life(t) * ignition * .65f);
                previous = point;
            }
        }
        for (int i = 0; i < 64; i += detail) {
            // fract makes each ember's t cycle from 0 to 1 as age grows, so embers rise from 6 to
            // length + 7 above origin and restart; the per-index offset staggers them.
            double t = fract(i * .618 + age * .038), a = i * 2.39996 + .1 * Math.sin(age * .17 + i);
            double radius = (3.6 + 2 * Math.sin(i * 1.9)) * Math.pow(1 - t, .45);
            Vec3 at = origin.add(Math.cos(a) * radius, 6 + t * (length + 1), Math.sin(a) * radius);
            glow(buffer, matrix, at, right, up, .13 + (i % 3) * .05, 1, .57f, .13f, AnimationKinematics.life(t) * ignition);
            if (i % 4 == 0) line(buffer, matrix, at, at.add(0, .6 + t * .9, 0), .025, .7f, .4f, 1, AnimationKinematics.life(t) * ignition * .7f);
        }
        glow(buffer, matrix, origin.add(0, -5.7, 0), right, up, 3.2, 1, .36f, .06f, ignition * .34f);
    }

    /**
     * Additive impact burst: an early flash, two expanding rings, arcing shards, sparks and six
     * rising streaks, all scaled by MeteorShape.fade; nothing before age 0 or once fade reaches 0.
     */
    private static void impact(BufferBuilder buffer, Matrix4f matrix, Vec3 origin, float age, Vec3 right, Vec3 up, int detail) {
        float fade = MeteorShape.fade(age);
        if (age < 0 || fade <= 0) return;
        // Flash lasts only 5 ticks, its alpha falling linearly from .7 to 0.
        if (age < 5) glow(buffer, matrix, origin.add(0, .6, 0), right, up, 7 + age * .5, 1, .7f, .22f, (1 - age / 5f) * .7f);
        for (int ring = 0; ring < 2; ring++) {
            // The second ring starts growing 2 ticks later: at age 4 the radii are 5.2 and 3.6.
            double radius = 2 + Math.max(0, age - ring * 2) * .8;
            Vec3 previous = null;
            // Minimal particles halve the segments to 72; j % 18 < 15 leaves out 3 of every 18.
            for (int j = 0; j <= 144 / detail; j++) {
                double a = j * Math.PI * 2 / (144 / detail), warp = .24 * Math.sin(a * 9 + ring);
                Vec3 point = origin.add(Math.cos(a) * (radius + warp), .24 + .15 * Math.sin(a * 6), Math.sin(a) * (radius + warp));
                if (previous != null && j % 18 < 15) flame(buffer, matrix, previous, point, .2, fade * (ring == 0 ? .85f : .45f));
                previous = point;
            }
        }
        // Expanding shards form a ragged detonation front.
        for (int petal = 0; petal < 14; petal += detail) {
            double a = petal * 2.39996;
            Vec3 previous = origin;
            for (int j = 1; j <= 20; j++) {
                // Shards start at origin and arc up by sin(t * pi), so height peaks halfway out,
                // and both reach and height grow with age.
                double t = j / 20.0, r = (2 + age * .32) * t;
                Vec3 point = origin.add(Math.cos(a) * r, Math.sin(t * Math.PI) * (3 + age * .2) + t * .3, Math.sin(a) * r);
                flame(buffer, matrix, previous, point, (.55 * (1 - t) + .05) * fade, fade * (float)(1 - t * .7));
                if (j % 3 == 0) glow(buffer, matrix, point, right, up, .6 + 3.5 * (1 - t), 1, .24f, .015f, fade * (float)(1 - t * .5) * .3f);
                previous = point;
            }
        }
        for (int i = 0; i < 64; i += detail) {
            // Sparks fly out at speeds from .18 to .66 chosen by i % 9, with height from
            // AnimationKinematics.ballistic; each trails a short streak inward and down.
            double a = i * 2.39996, v = .18 + (i % 9) * .06, r = age * v;
            Vec3 at = origin.add(Math.cos(a) * r, .3 + AnimationKinematics.ballistic(age, .25 + (i % 5) * .12, .028), Math.sin(a) * r);
            Vec3 tail = at.add(-Math.cos(a) * .4, -.5, -Math.sin(a) * .4);
            line(buffer, matrix, tail, at, .045, 1, .65f, .14f, fade);
            glow(buffer, matrix, at, right, up, .14, 1, .82f, .38f, fade);
        }
        for (int i = 0; i < 6; i += detail) {
            double a = i * Math.PI / 3;
            Vec3 from = origin.add(Math.cos(a) * (1.8 + age * .05), age * .16, Math.sin(a) * (1.8 + age * .05));
            line(buffer, matrix, from, from.add(Math.cos(a), 2.5, Math.sin(a)), .065, .75f, .54f, 1, fade * .32f);
        }
    }

    /**
     * First-person palm effect in the hand's pose space, drawn with depth test off so it lies over
     * whatever is already drawn; does nothing outside the 30-tick gesture window.
     */
    public static void firstPerson(PoseStack pose, float age) {
        if (age < 0 || age >= 30) return;
        float alpha = MeteorShape.gesture(age);
        // Shifts from the negative-side hand position to the palm center.
        Vec3 palm = hand(age, -1).add(-.015, .08, -.09);
        begin(true);
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f matrix = pose.last().pose();
            // Layered red-gold glow centered on the palm.
            glow(buffer, matrix, palm, X, Y, .3, 1, .36f, .04f, alpha * .7f);
            glow(buffer, matrix, palm, X, Y, .085, 1, .95f, .7f, alpha);
            // Three ribbons spiral up .21 from the palm, widening from radius .06 to .145.
            for (int ribbon = 0; ribbon < 3; ribbon++) {
                Vec3 previous = null;
                for (int j = 0; j <= 30; j++) {
                    double t = j / 30.0, a = t * 3.8 + ribbon * 2.094 + age * .035;
                    double radius = .06 + .085 * t;
                    Vec3 at = palm.add(Math.cos(a) * radius, t * .21, Math.sin(a) * radius - t * .03);
                    if (previous != null) line(buffer, matrix, previous, at, .006 * (1 - t) + .0015, .65f, .25f, 1, alpha * (float)(1 - t * .65));
                    previous = at;
                }
            }
            // Eleven sparks loop from .04 to .26 above the palm, fading as t nears 1.
            for (int i = 0; i < 11; i++) {
                double t = fract(i * .618 + age * .023), a = i * 2.39996;
                Vec3 at = palm.add(Math.cos(a) * (.1 + t * .04), .04 + t * .22, Math.sin(a) * .09);
                glow(buffer, matrix, at, X, Y, .017, .85f, .7f, 1, alpha * (float)(1 - t));
                line(buffer, matrix, at, at.add(0, .025, 0), .002, .88f, .66f, 1, alpha * (float)(1 - t));
            }
            draw(buffer);
        } finally { end(); }
    }
    /**
     * Fractional part in [0, 1), also for negative input since floor rounds down.
     */
    private static double fract(double n) { return n - Math.floor(n); }
    /**
     * Three stacked strips per segment: a wide faint red halo at 3x width, an orange body, and a
     * thin bright core at .13x.
     */
    private static void flame(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, double width, float alpha) {
        line(buffer, matrix, start, end, width * 3, 1, .12f, .015f, alpha * .18f);
        line(buffer, matrix, start, end, width, 1, .4f, .035f, alpha * .65f);
        line(buffer, matrix, start, end, width * .13, 1, .89f, .48f, alpha * .65f);
    }
    /**
     * Strip quad of total width 2 * width. Coordinates are relative to the viewer, so crossing the
     * tangent with the midpoint gives a side vector facing the eye; a segment aimed at the eye
     * falls back to crossing with world up. Zero-length segments and non-positive alpha add
     * nothing.
     */
    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end,
                             double width, float r, float g, float blue, float alpha) {
        Vec3 tangent = end.subtract(start);
        if (tangent.lengthSqr() < 1.0e-9 || alpha <= 0) return;
        Vec3 across = tangent.cross(start.add(end).scale(.5)).normalize();
        if (across.lengthSqr() < .01) across = tangent.cross(Y).normalize();
        Vec3 offset = across.scale(width);
        vertex(buffer, matrix, start.subtract(offset), 0, .5f, r, g, blue, alpha);
        vertex(buffer, matrix, start.add(offset), 1, .5f, r, g, blue, alpha);
        vertex(buffer, matrix, end.add(offset), 1, .5f, r, g, blue, alpha);
        vertex(buffer, matrix, end.subtract(offset), 0, .5f, r, g, blue, alpha);
    }
    /**
     * Square billboard of side size centered on at, spanned by right and up, using the whole glow
     * texture.
     */
    private static void glow(BufferBuilder buffer, Matrix4f matrix, Vec3 at, Vec3 right, Vec3 up,
                             double size, float r, float g, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            boolean left = i == 0 || i == 3, high = i >= 2;
            Vec3 point = at.add(right.scale((left ? -.5 : .5) * size)).add(up.scale((high ? .5 : -.5) * size));
            vertex(buffer, matrix, point, left ? 0 : 1, high ? 0 : 1, r, g, blue, alpha);
        }
    }
    /**
     * Alpha is clamped to [0, 1] before it reaches the buffer, whatever product of factors the
     * caller passes.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p,
                               float u, float v, float r, float g, float blue, float alpha) {
        buffer.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z).setUv(u, v)
                .setColor(r, g, blue, Math.clamp(alpha, 0f, 1f));
    }
    /**
     * Builds and draws the batch; a null mesh is skipped, so an empty buffer draws nothing.
     */
    private static void draw(BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }
    /**
     * Shared state for both passes: additive blending, no depth writes so overlapping translucent
     * quads don't hide each other, and no culling so quads show whatever their winding; hand =
     * true turns depth testing off for the first-person overlay.
     */
    private static void begin(boolean hand) {
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        if (hand) LegacyRenderSystem.disableDepthTest(); else LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
    /**
     * Restores the defaults begin changed; both callers run it in a finally block.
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
