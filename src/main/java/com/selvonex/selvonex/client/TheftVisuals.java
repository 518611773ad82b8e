/*
 * Keeps and draws short-lived "theft" cast effects sent to the client as JSON. receive filters
 * incoming events into CASTS (at most 48, keyed by id) and LATEST (the newest cast per caster),
 * and tick expires both a few ticks after each cast's duration. Both maps are cleared whenever the
 * client level differs from the one stored in level. render draws every stored cast and nearby
 * SUN/MOON world traits in one additive batch after particles. applyPose and firstPerson use the
 * LATEST entry to bend player arms and overlay spectral fingers. Every drawing path calls begin
 * first and end in a finally block, with a single draw between them.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All state is static, so a single client-wide set of casts exists; the bus subscription drives
 * tick and render.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class TheftVisuals {
    /**
     * Bound as shader texture 0 in begin; glow quads span it with u and v from 0 to 1, while line
     * quads sample only the v = .5 row.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    /**
     * X and Y act as right and up in first-person pose space; Y is also the fallback axis in line.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    /**
     * Insertion order lets the eviction in receive drop the oldest-stored cast first; the id key
     * rejects resent duplicates.
     */
    private static final Map<String, JsonObject> CASTS = new LinkedHashMap<>();
    /**
     * Holds one cast per caster, the one with the greatest born time seen.
     */
    private static final Map<UUID, JsonObject> LATEST = new HashMap<>();
    /**
     * Compared by identity with the client level to detect a world change.
     */
    private static Object level;

    /**
     * Storing the current level here is what lets later receive, age and tick calls see a match
     * and keep their data.
     */
    public static void clear() { CASTS.clear(); LATEST.clear(); level = Minecraft.getInstance().level; }

    public static void receive(JsonObject root) {
        Minecraft mc = Minecraft.getInstance();
        // Casts from a previous level must not leak into the new one.
        if (mc.level != level) clear();
        if (mc.level == null || !root.has("events")) return;
        JsonArray events = root.getAsJsonArray("events");
        // An oversized packet is rejected whole, not truncated.
        if (events.size() > 48) return;
        long now = mc.level.getGameTime();
        for (JsonElement e : events) {
            JsonObject j = e.getAsJsonObject();
            String id = j.get("id").getAsString();
            long born = j.get("born").getAsLong();
            int duration = j.get("duration").getAsInt();
            // A cast is skipped if its id is already stored, its duration is outside 12..48, its
            // born time is more than 3 ticks ahead, it has already run out, or its anchor is not
            // finite. Example: now 100, duration 12, born 90 gives 10 < 12 and is kept; born 88
            // gives 12 >= 12 and is skipped. A missing field or malformed caster UUID throws out
            // of receive, keeping events already stored.
            if (CASTS.containsKey(id) || duration < 12 || duration > 48 || born > now + 3 || now - born >= duration || !Double.isFinite(point(j, "anchor").lengthSqr()))
                continue;
            while (CASTS.size() >= 48) CASTS.remove(CASTS.keySet().iterator().next());
            CASTS.put(id, j);
            UUID caster = UUID.fromString(j.get("caster").getAsString());
            JsonObject before = LATEST.get(caster);
            // Only a strictly older cast is ignored; an equal born time replaces the previous
            // entry.
            if (before != null && before.get("born").getAsLong() > born) continue;
            LATEST.put(caster, j);
        }
    }

    /**
     * Returns elapsed ticks plus the partial tick, or -1 when the caster has no cast or the level
     * changed since the last clear.
     */
    public static float age(UUID caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.level == null) return -1f;
        JsonObject j = LATEST.get(caster);
        return j == null ? -1f : mc.level.getGameTime() - j.get("born").getAsLong() + partial;
    }

    /**
     * Falls back to 24, the same length that t treats as the reference timeline.
     */
    public static int duration(UUID caster) {
        JsonObject j = LATEST.get(caster);
        return j == null ? 24 : j.get("duration").getAsInt();
    }

    public static int activeCount() { return CASTS.size(); }
    /**
     * Maps age onto a fixed 24-unit timeline so phases line up for any duration; duration 48 at
     * age 12 gives t = 6.
     */
    private static double t(JsonObject j, double age) { return age * 24d / j.get("duration").getAsDouble(); }
    /**
     * Reads the three components stored as nameX, nameY and nameZ.
     */
    private static Vec3 point(JsonObject j, String name) { return new Vec3(j.get(name + "X").getAsDouble(), j.get(name + "Y").getAsDouble(), j.get(name + "Z").getAsDouble()); }
    private static double ease(double v) { return AnimationKinematics.ease(v); }
    /**
     * The in-ramp argument age/2 reaches 1 at 2, and the out-ramp argument (age-18)/6 starts at 18
     * and reaches 1 at 24.
     */
    private static float fade(double age) { return (float)(ease(age / 2d) * (1d - ease((age - 18d) / 6d))); }

    /**
     * Builds the camera-local hand offset for one side from three eased phases whose arguments
     * span t 0..5 (reach), 7..16 (pull) and 19..24 (exit). The leading hand follows a per-kind
     * path, kind 4 treats both hands as leading, and the other hand rests low with a slight sway.
     */
    private static Vec3 authored(JsonObject j, float age, int side) {
        double t = t(j, age), reach = ease(t / 5d), pull = ease((t - 7d) / 9d), exit = ease((t - 19d) / 5d);
        int kind = j.get("kind").getAsInt(), lead = j.get("leading").getAsInt();
        boolean leading = side == lead || kind == 4;
        Vec3 local = !leading ? new Vec3(-side * .34d, -.56d + Math.sin(t * .15d) * .02d, -.43d)
            : kind == 5 ? new Vec3(-side * (.12d + .18d * pull), -.46d + .16d * pull, -.34d - .25d * pull)
            : kind == 6 ? new Vec3(-side * (.27d + .04d * Math.sin(t * .3d)), -.48d, -.5d)
            : (kind == 1 || kind == 3 || kind == 7 || kind == 4) ? new Vec3(-side * (.25d + .04d * reach), -.43d + .14d * reach, -.43d - .43d * reach + .14d * pull)
            : new Vec3(-side * (.29d - .06d * reach + .08d * pull), -.42d + .17d * reach - .1d * pull, -.45d - .43d * reach + .38d * pull);
        // Leading hands are pulled in toward the screen centre to 42 percent of their sideways
        // offset.
        if (leading) local = new Vec3(local.x * .42d, local.y, local.z);
        // As exit rises, both hands blend toward a lowered rest pose.
        local = local.lerp(new Vec3(-side * .42d, -.83d, -.34d), exit);
        return CameraHandMotion.follow(local, side);
    }

    /**
     * Used for the local player only; without a player or cast it returns a fixed rest offset.
     */
    public static Vec3 hand(float age, int side) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject j = mc.player == null ? null : LATEST.get(mc.player.getUUID());
        return j == null ? new Vec3(-side * .30d, -.60d, -.40d) : authored(j, age, side);
    }

    /**
     * Bends the model arms toward per-kind targets, scaled by an envelope weight over the 24-unit
     * timeline, so at weight 0 the existing pose is kept.
     */
    public static void applyPose(Player p, PlayerModel model, float partial) {
        JsonObject j = LATEST.get(p.getUUID());
        if (j == null) return;
        float age = age(p.getUUID(), partial);
        double t = t(j, age), weight = AnimationKinematics.envelope(t, 24d), pull = ease((t - 7d) / 9d);
        // A positive leading value selects the left arm as the active one.
        boolean left = j.get("leading").getAsInt() > 0;
        ModelPart arm = left ? model.leftArm : model.rightArm, support = left ? model.rightArm : model.leftArm;
        int kind = j.get("kind").getAsInt();
        boolean sword = kind == 1 || kind == 3 || kind == 4 || kind == 7;
        // For a sword-like kind with ease(t/5) = 1 and pull = 0, desired is -1.70 rad before the
        // pitch term.
        double desired = kind == 5 ? -.35d - .45d * pull : kind == 6 ? -.50d : (sword ? -.65d - 1.05d * ease(t / 5d) + .35d * pull : -.65d - 1.12d * ease(t / 5d) + .95d * pull);
        // During the reach phase the active arm follows 70 percent of the head pitch, which fades
        // out as pull rises.
        if (kind != 5 && kind != 6) desired += Math.toRadians(p.getXRot()) * .70d * ease(t / 5d) * (1d - pull);
        // Moves xRot part way toward desired; weight 1 snaps to it.
        arm.xRot += (float)((desired - arm.xRot) * weight);
        arm.yRot += (float)(((left ? .18d : -.18d) * weight) * (1d - pull));
        arm.zRot += (float)(((left ? -.13d : .13d) * weight) * pull);
        support.xRot += (float)((-.48d - support.xRot) * weight);
        support.zRot += (float)((left ? .15d : -.15d) * weight);
        // Kind 4 makes the support arm copy the active arm for a two-handed pose.
        if (kind == 4) { support.xRot = arm.xRot; support.yRot = -arm.yRot; }
        model.body.yRot += (float)((left ? .13d : -.13d) * weight * (ease(t / 5d) - pull));
        model.body.xRot += (float)(.06d * weight * (ease(t / 5d) - pull));
        // Runs last so it sees the arm rotations set above.
        CastingMotion.shoulders(model);
    }

    /**
     * Also resets when the player is missing; since clear stores the current level, the next tick
     * matches again.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) { clear(); return; }
        if (mc.level == null) return;
        TheftClient.refreshEmissions();
        long now = mc.level.getGameTime();
        // Both maps expire a cast 3 ticks after its duration: born 100 with duration 24 is removed
        // when now exceeds 127. LATEST can keep a cast that the 48-entry cap already evicted from
        // CASTS.
        CASTS.values().removeIf(j -> now - j.get("born").getAsLong() > j.get("duration").getAsInt() + 3);
        LATEST.values().removeIf(j -> now - j.get("born").getAsLong() > j.get("duration").getAsInt() + 3);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage and only when animations are enabled.
        if (!PowerSettings.b("global.gameplay.animations_enabled") || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Camera right and up vectors orient every billboard; positions below are made
        // camera-relative by subtracting camera.
        Vector3f rx = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()), uy = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rx.x, rx.y, rx.z), up = new Vec3(uy.x, uy.y, uy.z);
        begin(false);
        try {
            // One buffer collects every shape so the whole frame is a single draw.
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            int rendered = 0;
            for (JsonObject j : CASTS.values()) {
                // At most 20 casts are examined, counting ones that are skipped below.
                if (rendered++ >= 20) break;
                double age = now - j.get("born").getAsLong(), t = t(j, age);
                float alpha = fade(t) * (float)PowerSettings.d("theft.visuals.intensity");
                // Casts more than 128 blocks (16384 squared) from the camera are skipped.
                if (alpha <= 0f || point(j, "origin").distanceToSqr(camera) > 16384) continue;
                Player caster = mc.level.getPlayerByUUID(UUID.fromString(j.get("caster").getAsString()));
                int lead = j.get("leading").getAsInt(), kind = j.get("kind").getAsInt(), color = j.get("color").getAsInt();
                boolean first = caster == mc.player && mc.options.getCameraType().isFirstPerson();
                // For one's own cast in first person, the authored local offset is mapped along
                // camera right, camera up and the view vector (negative z is forward).
                Vec3 palm; if (first) { Vec3 local = authored(j, (float)age, lead); palm = mc.player.getEyePosition(partial).add(right.scale(local.x)).add(up.scale(local.y)).add(mc.player.getViewVector(partial).scale(-local.z)); }
                else palm = caster == null ? point(j, "origin") : RenderedHands.world(caster, lead, partial);
                Vec3 anchor = point(j, "anchor");
                // The anchor tracks the attached entity only when both its numeric id and UUID
                // match and it is alive, aiming at 55 percent of its height.
                Entity attached = mc.level.getEntity(j.get("entityId").getAsInt());
                if (kind != 6 && attached != null && attached.getUUID().toString().equals(j.get("entity").getAsString()) && attached.isAlive())
                    anchor = attached.getPosition(partial).add(0, attached.getBbHeight() * .55d, 0);
                // In first person, kind 5 pins the anchor just in front of and below the eyes.
                if (first && kind == 5) anchor = mc.player.getEyePosition(partial).add(mc.player.getViewVector(partial).scale(.6D)).add(up.scale(-.4D));
                boolean sword = kind == 1 || kind == 3 || kind == 4 || kind == 7;
                // Sword-like kinds travel from the palm out to the anchor; the others travel from
                // the anchor back to the palm.
                Vec3 from = sword ? palm : anchor, to = sword ? anchor : palm;
                double u = ease((t - 5d) / 12d);
                // The control point sits at the midpoint, raised .35 and pushed sideways by 12
                // percent of the span, capped at .9: a 5-block span gives .6 and a 10-block span
                // gives .9.
                Vec3 control = from.add(to).scale(.5d).add(right.scale((lead < 0 ? 1 : -1) * Math.min(.9d, from.distanceTo(to) * .12d))).add(up.scale(.35d));
                // Kind 6 draws only a ring at the palm, with no trail.
                if (kind == 6) { ring(b, matrix, palm.subtract(camera), right, up, .12d, t, color, alpha); continue; }
                Vec3 head = curve(from, control, to, u);
                double width = PowerSettings.d("theft.visuals.ribbon_width"); Vec3 previous = null;
                // Minimal particle settings halve the trail segments to 12.
                int steps = mc.options.particles().get() == ParticleStatus.MINIMAL ? 12 : 24;
                for (int i = 0; i <= steps; i++) {
                    // Samples a window .34 of the curve long behind the head; with steps 24 and u
                    // .5 it runs from .16 to .5, and samples below 0 are dropped. The sine tapers
                    // alpha at both ends.
                    double b2 = u - (1d - i / (double) steps) * .34d;
                    if (b2 < 0) continue; Vec3 at = curve(from, control, to, b2).subtract(camera);
                    if (previous != null) ribbon(b, matrix, previous, at, width, alpha * (float)Math.sin(Math.PI * (i + .5d) / (steps + 1)), color);
                    previous = at;
                }
                String trait = j.get("trait").getAsString();
                if ((trait.equals("SUN") || trait.equals("MOON")) && t < 15) {
                    // The halo starts large and shrinks toward .10 as (t-3)/9 approaches 1, and
                    // fades with (t-11)/4.
                    double appear = 1d - ease((t - 3d) / 9d), size = .10d + 2.8d * appear; float haloAlpha = alpha * (float)(1d - ease((t - 11d) / 4d)); Vec3 center = head.subtract(camera);
                    if (trait.equals("MOON")) crescent(b, matrix, center, right, up, size, color, haloAlpha);
                    else { glow(b, matrix, center, right, up, size * 2d, 1f, .55f, .12f, haloAlpha * .65f); ring(b, matrix, center, right, up, size, t, color, haloAlpha);
                        // Twelve rays spaced 30 degrees apart rotate slowly with t.
                        for (int ray = 0; ray < 12; ray++) { double a = ray * (Math.PI / 6d) + t * .06d; Vec3 dir = right.scale(Math.cos(a)).add(up.scale(Math.sin(a))); ribbon(b, matrix, center.add(dir.scale(size * .8d)), center.add(dir.scale(size * 1.2d)), .02d, haloAlpha * .7f, color); } }
                }
                // The head shard pulses around .13 in size with sin(t * .5).
                shard(b, matrix, head.subtract(camera), right, up, .13d * (.75d + Math.sin(t * .5d) * .10d), t, color, alpha);
                // Three trailing copies lag by .035 of the curve each, with alpha scaled by .35,
                // .1225 and about .043.
                for (int i = 1; i <= 3; i++) { double b2 = u - i * .035d; if (!(b2 < 0)) shard(b, matrix, curve(from, control, to, b2).subtract(camera), right, up, .12d + i * .018d, t - i * .5d, color, alpha * (float)Math.pow(.35d, i)); }
                // Inward kinds show an outline of the target before t 13, except for SUN and MOON
                // casts.
                if (!sword && t < 13d && !trait.equals("SUN") && !trait.equals("MOON")) {
                    float held = alpha * (float)(1d - ease((t - 5d) / 8d));
                    // Kind 5 in first person uses a fixed small outline in place of the sent
                    // dimensions.
                    double bodyWidth = first && kind == 5 ? .24d : j.get("width").getAsDouble(), bodyHeight = first && kind == 5 ? .32d : j.get("height").getAsDouble();
                    impression(b, matrix, anchor.subtract(camera), right, up, bodyWidth, bodyHeight, t, color, held);
                }
                // After t 15 a shrinking ring marks the destination.
                if (t > 15d) ring(b, matrix, to.subtract(camera), right, up, .10d + .15d * (1d - ease((t - 15d) / 6d)), t, color, alpha);
                // Third-person fingers are drawn only when RenderedHands supports the caster and
                // AnimationDirector owns the THEFT style for them.
                if (!first && caster != null && RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.THEFT, caster.getUUID(), partial))
                    fingers(b, matrix, palm.subtract(camera), right, up, caster.getViewVector(partial), closure(kind, t), color, alpha);
            }
            // Persistent SUN and MOON traits within 96 blocks (9216 squared) get a marker 2.2
            // blocks above their position.
            for (JsonObject j : TheftClient.worldTraits()) {
                String trait = j.get("trait").getAsString();
                if (!trait.equals("SUN") && !trait.equals("MOON")) continue;
                Vec3 at = TheftClient.visualPosition(j, false);
                if (at == null || at.distanceToSqr(camera) > 9216) continue;
                boolean moon = trait.equals("MOON");
                Vec3 center = at.add(0, 2.2D, 0).subtract(camera);
                // ribbon and shard use only the low 24 bits of these colours; the high byte is
                // ignored.
                int color = moon ? 0xFFC5E6FF : 0xFFFFCA72;
                ring(b, matrix, center, right, up, moon ? .21D : .27D, now * .3D, color, .55f);
                if (moon) crescent(b, matrix, center, right, up, .25D, color, .85f);
                else { glow(b, matrix, center, right, up, .70D, 1f, .55f, .12f, .65f); shard(b, matrix, center, right, up, .16D, now * .12D, color, .85f); }
            }
            draw(b);
        } finally { end(); }
    }

    /**
     * Draws the local player's spectral hand in the supplied pose space, using X, Y and negative Z
     * as right, up and forward.
     */
    public static void firstPerson(PoseStack pose, float age) {
        Minecraft mc = Minecraft.getInstance(); JsonObject j = mc.player == null ? null : LATEST.get(mc.player.getUUID()); if (j == null) return;
        double t = t(j, age); float alpha = fade(t) * (float)PowerSettings.d("theft.visuals.intensity");
        int lead = j.get("leading").getAsInt(), color = j.get("color").getAsInt(), kind = j.get("kind").getAsInt();
        begin(true); try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR); Matrix4f m = pose.last().pose(); Vec3 palm = hand(age, lead);
            fingers(b, m, palm, X, Y, new Vec3(0, 0, -1), closure(kind, t), color, alpha);
            // Kind 4 also draws the other hand.
            if (kind == 4) fingers(b, m, hand(age, -lead), X, Y, new Vec3(0, 0, -1), closure(kind, t), color, alpha);
            // Inward kinds show a small shard above the palm after t 13.
            if (t > 13d && !outward(kind)) shard(b, m, palm.add(0, .035D, -.045D), X, Y, .065D, t, color, alpha);
            ring(b, m, palm, X, Y, .105D, t, color, alpha * .6f);
            draw(b);
        } finally { end(); }
    }

    /**
     * Same kind set that render and applyPose call sword-like.
     */
    private static boolean outward(int kind) { return kind == 1 || kind == 3 || kind == 4 || kind == 7; }
    /**
     * Outward kinds open from fully closed as (t-4)/5 rises; inward kinds close as (t-4)/4 rises,
     * then reopen as (t-19)/5 rises.
     */
    private static double closure(int kind, double t) { return outward(kind) ? 1d - ease((t - 4d) / 5d) : ease((t - 4d) / 4d) * (1d - ease((t - 19d) / 5d)); }
    /**
     * Quadratic Bezier: t 0 gives start, t 1 gives end, and t .5 gives .25 start + .5 control +
     * .25 end.
     */
    private static Vec3 curve(Vec3 start, Vec3 control, Vec3 end, double t) { return start.scale((1 - t)*(1 - t)).add(control.scale(2 * (1 - t) * t)).add(end.scale(t*t)); }

    /**
     * Four fingers spaced .037 apart around the palm centre, each with two segments: close 0
     * points them straight up, close 1 curls them forward and down. The thumb sweeps inward as
     * close rises.
     */
    private static void fingers(BufferBuilder b, Matrix4f m, Vec3 palm, Vec3 right, Vec3 up, Vec3 forward, double close, int color, float alpha) {
        for (int i = 0; i < 4; i++) {
            double x = (i - 1.5d) * .037d; Vec3 base = palm.add(right.scale(x)).add(up.scale(.035d));
            Vec3 knuckle = base.add(up.scale(.110d * (1d - close) + .025d)).add(forward.scale(.065d * close));
            Vec3 tip = knuckle.add(up.scale(.100d * (1d - close) - .055d * close)).add(forward.scale(.055d * close));
            ribbon(b, m, base, knuckle, .012d, alpha * .7f, color); ribbon(b, m, knuckle, tip, .010d, alpha * .8f, color);
        }
        Vec3 thumb = palm.add(right.scale(.080d)).add(up.scale(-.015d));
        ribbon(b, m, thumb, thumb.add(right.scale(-.070d * close)).add(up.scale(.065d)).add(forward.scale(.040d)), .015d, alpha, color);
    }

    private static void impression(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 r, Vec3 up, double width, double height, double time, int color, float alpha) {
        if (alpha <= 0F) return;
        // Width is clamped to .20..80 and height to .40..2.50 before choosing a shape.
        width = Math.max(.20D, Math.min(.80D, width));
        height = Math.max(.40D, Math.min(2.50D, height)); Vec3 base = c.add(up.scale(-height * .55D));
        // A shape taller than 1.25 times its width gets a head, torso, two arms and two legs;
        // width .6 with height 1.8 qualifies, while width .8 with height .9 falls back to one box.
        if (height > width * 1.25D) {
            wireBox(b, m, base.add(up.scale(height * .78D)), r, up, width * .33D, height * .21D, time, color, alpha);
            wireBox(b, m, base.add(up.scale(height * .43D)), r, up, width * .37D, height * .34D, time, color, alpha * .70F);
            for (int side : new int[]{-1, 1}) {
                wireBox(b, m, base.add(r.scale(side * width * .62D)).add(up.scale(height * .40D)), r, up, width * .13D, height * .35D, time, color, alpha * .50F);
                wireBox(b, m, base.add(r.scale(side * width * .20D)).add(up.scale(height * .02D)), r, up, width * .16D, height * .39D, time, color, alpha * .55F);
            }
        } else wireBox(b, m, base, r, up, width * .5D, height, time, color, alpha * .7f);
        ring(b, m, c, r, up, width * .65D + .025D * Math.sin(time * .35D), time, color, alpha * .5f);
    }
    /**
     * Box depth is 55 percent of its half-width; corner index bit 0 selects right, bit 1 up and
     * bit 2 forward.
     */
    private static void wireBox(BufferBuilder b, Matrix4f m, Vec3 base, Vec3 right, Vec3 up, double half, double height, double time, int color, float alpha) {
        Vec3 forward = right.cross(up), center = base.add(up.scale(height * .5D)); Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) corners[i] = center.add(right.scale((i % 2 == 0 ? -1 : 1) * half)).add(up.scale((i / 2 % 2 == 0 ? -1 : 1) * height * .5D)).add(forward.scale((i < 4 ? -1 : 1) * half * .55D));
        // Joining each corner only to neighbours whose extra bit is clear draws each of the 12
        // edges exactly once.
        for (int i = 0; i < 8; i++) for (int mask : new int[]{1, 2, 4}) if ((i & mask) == 0) ribbon(b, m, corners[i], corners[i | mask], .007d, alpha, color);
    }
    /**
     * Two apexes 1.65 sizes above and below a four-point rim that spins with time in the
     * right-forward plane, plus a glow tinted by color.
     */
    private static void shard(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double size, double time, int color, float alpha) {
        Vec3 forward = right.cross(up), top = c.add(up.scale(size * 1.65D)), bottom = c.add(up.scale(-size * 1.65D));
        Vec3[] rim = new Vec3[4]; for (int i = 0; i < 4; i++) { double a = time * .16D + i * Math.PI / 2D; rim[i] = c.add(right.scale(Math.cos(a) * size)).add(forward.scale(Math.sin(a) * size)); }
        for (int i = 0; i < 4; i++) { ribbon(b, m, top, rim[i], .012d, alpha, color); ribbon(b, m, bottom, rim[i], .012d, alpha, color); ribbon(b, m, rim[i], rim[(i + 1) % 4], .009d, alpha * .8f, color); }
        glow(b, m, c, right, up, size * 2.3d, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, alpha * .45f);
    }
    private static void crescent(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double radius, int color, float alpha) {
        // A 28-segment arc covering 1.4 pi; negating the cosine leaves its gap facing camera
        // right.
        Vec3 previous = null; for (int i = 0; i <= 28; i++) { double a = -Math.PI * 0.70D + i / 28D * Math.PI * 1.4d; Vec3 at = c.add(right.scale(-Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius)); if (previous != null) ribbon(b, m, previous, at, .026d, alpha, color); previous = at; }
    }
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double radius, double time, int color, float alpha) {
        // A 32-segment ellipse squashed to 80 percent height that turns .08 rad per time unit.
        Vec3 previous = null; for (int i = 0; i <= 32; i++) { double a = i * Math.PI / 16D + time * .08D; Vec3 at = c.add(right.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius * .80D)); if (previous != null) ribbon(b, m, previous, at, .006d, alpha, color); previous = at; }
    }
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end, double width, float alpha, int color) {
        // Each ribbon layers three quads: a wide faint outer band at 2.4 times width, the cast
        // colour at width, and a thin bright core at .15 times width.
        line(b, m, start, end, width * 2.4d, .29f, .035f, .67f, alpha * .35f); line(b, m, start, end, width, ((color >> 16)&255)/255f, ((color >> 8)&255)/255f, (color&255)/255f, alpha * .75f); line(b, m, start, end, width * .15f, 1f, .72f, .22f, alpha * .90f);
    }
    private static void line(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end, double width, float r, float g, float blue, float alpha) {
        // Zero-length segments and invisible quads add no vertices.
        Vec3 tangent = end.subtract(start); if (tangent.lengthSqr() < 1.0E-10d || alpha <= 0f) return;
        // Crossing the segment with its camera-relative midpoint gives a side vector facing the
        // viewer; when the segment points at the camera, world up is used.
        Vec3 across = tangent.cross(start.add(end).scale(.5d)).normalize(); if (across.lengthSqr() < .01d) across = tangent.cross(Y).normalize(); Vec3 d = across.scale(width);
        vertex(b, m, start.subtract(d), 0f, .5f, r, g, blue, alpha); vertex(b, m, start.add(d), 1f, .5f, r, g, blue, alpha); vertex(b, m, end.add(d), 1f, .5f, r, g, blue, alpha); vertex(b, m, end.subtract(d), 0f, .5f, r, g, blue, alpha);
    }
    /**
     * Corners go lower-left, lower-right, upper-right, upper-left, with uv spanning the whole
     * texture.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double size, float r, float g, float blue, float alpha) { for (int i = 0; i < 4; i++) { boolean left = i == 0 || i == 3, high = i >= 2; Vec3 p = at.add(right.scale((left ? -.5d : .5d) * size)).add(up.scale((high ? .5d : -.5d) * size)); vertex(b, m, p, left ? 0f : 1f, high ? 0f : 1f, r, g, blue, alpha); } }
    /**
     * Alpha is clamped to 0..1 because stacked scale factors can push it outside.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) { b.addVertex(m, (float)p.x, (float)p.y, (float)p.z).setUv(u, v).setColor(r, g, blue, Math.clamp(alpha, 0F, 1F)); }
    /**
     * build may yield no mesh when nothing was added, and then nothing is drawn.
     */
    private static void draw(BufferBuilder b) { MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }

    /**
     * Uses additive blending with no depth writes so overlapping layers brighten without hiding
     * each other. Culling is off so quads show from both sides, and depth testing is off only for
     * the hand overlay.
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
     * Restores the default render state; callers run it in finally so a failed draw does not leave
     * blending or depth changes behind.
     */
    private static void end() {
        LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
    }
}
