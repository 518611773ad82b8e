/*
 * Keeps client-side ember cast visuals that arrive as packets, and draws them in the world and on
 * the local player's hands. receive() merges each packet by cast id into a capped,
 * insertion-ordered map, and moves finished casts into a second map of closed ids so that late
 * packets for them are dropped. tick() expires entries by the ticks since their last sample. Each
 * render event draws up to eight of the nearest casts twice, as textured block-atlas geometry with
 * normal blending and then as additive glow, building quads between begin() and end(). Both maps
 * and the cached level are static, and they are cleared whenever the client level changes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.EmberShape;
import com.selvonex.selvonex.EmberVisualPacket;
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

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EmberVisuals {
  /**
   * Texture bound for the additive glow pass, the one where material is false.
   */
  private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
  /**
   * Fixed basis vectors: the flat rings use them, the first-person palms use them, and across()
   * falls back on them.
   */
  private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
  /**
   * Live casts keyed by packet id, in insertion order, so the first key is the oldest when the
   * 32-entry cap evicts.
   */
  private static final Map<UUID, EmberVisualPacket> CASTS = new LinkedHashMap<>();
  /**
   * Ids of finished casts, mapped to the game time they closed. receive() ignores any packet whose
   * id is here. The map is capped at 256 entries and pruned after 240 ticks.
   */
  private static final Map<UUID, Long> CLOSED = new LinkedHashMap<>();
  /**
   * Level that both maps belong to. When Minecraft's current level differs from it, the state is
   * reset.
   */
  private static ClientLevel level;
  private EmberVisuals() {}

  /**
   * Clears all cast state and rebinds to the current level, which may be null.
   */
  public static void reset() { CASTS.clear(); CLOSED.clear(); level = Minecraft.getInstance().level; }

  public static int count() { return CASTS.size(); }
  public static int count(int kind) { return (int) CASTS.values().stream().filter(p -> p.kind() == kind).count(); }
  public static int phaseCount(int kind, int phase) {
    return (int) CASTS.values().stream().filter(p -> p.kind() == kind && p.phase() == phase).count();
  }
  public static int closedCount() { return CLOSED.size(); }
  /**
   * Returns 0 both when the caster has no active gesture and when the active one is kind 0.
   */
  public static int kind(UUID owner) {
    var p = gesture(owner, 0F);
    return p == null ? 0 : p.kind();
  }
  /**
   * Ticks since the active gesture was born, plus the partial tick, or -1 when there is none. A
   * null level already makes gesture() return null, so the level is only read when it exists.
   */
  public static float age(UUID owner, float partial) {
    var p = gesture(owner, partial);
    return p == null ? -1F : Minecraft.getInstance().level.getGameTime() - p.born() + partial;
  }

  /**
   * Among this caster's casts whose interpolated age lies in [0, gestureTicks(kind)), picks the
   * one born latest. For example, take casts born at 100 and 110, game time 112, and a 20-tick
   * gesture: both qualify, and the one born at 110 wins.
   */
  private static EmberVisualPacket gesture(UUID owner, float partial) {
    var mc = Minecraft.getInstance();
    if (mc.level == null) return null;
    return CASTS.values().stream()
        .filter(p -> p.caster().equals(owner) && mc.level.getGameTime() - p.born() + partial >= 0F
            && mc.level.getGameTime() - p.born() + partial < EmberShape.gestureTicks(p.kind()))
        .max(Comparator.comparingLong(EmberVisualPacket::born)).orElse(null);
  }

  /**
   * Merges one packet. A level change clears old state first, then packets that fail
   * EmberShape.valid and packets for closed ids are dropped.
   */
  public static void receive(EmberVisualPacket p) {
    var mc = Minecraft.getInstance();
    if (mc.level != level) reset();
    if (mc.level == null || !EmberShape.valid(p, mc.level.getGameTime())) return;
    if (CLOSED.containsKey(p.id())) return;
    var old = CASTS.get(p.id());
    // An update for a known id replaces the stored copy only under these conditions: the stored
    // copy is still phase 0, the update is not older by sampled time, and it is not a same-time
    // phase-0 repeat. It must also keep the same kind, caster, birth time and, for kind 1, the
    // same center. So a same-time packet with a nonzero phase can still replace a live one.
    if (old != null && (old.phase() != 0 || p.sampled() < old.sampled()
        || p.sampled() == old.sampled() && p.phase() == 0
        || p.kind() != old.kind() || !p.caster().equals(old.caster()) || p.born() != old.born()
        || p.kind() == 1 && !p.center().equals(old.center()))) return;
    // With 32 live casts, a new id evicts the oldest inserted one. Updates to existing ids never
    // evict.
    if (CASTS.size() >= 32 && old == null) CASTS.remove(CASTS.keySet().iterator().next());
    CASTS.put(p.id(), p);
    // A nonzero phase marks the cast finished. It stays in CASTS so its end animation can play,
    // and its id is closed so that further packets are refused.
    if (p.phase() != 0) close(p.id(), mc.level.getGameTime());
  }

  /**
   * At 256 held ids, a new id evicts the oldest. Re-closing a known id only updates its time,
   * since put on an existing key keeps its position.
   */
  private static void close(UUID id, long now) {
    if (CLOSED.size() >= 256 && !CLOSED.containsKey(id)) CLOSED.remove(CLOSED.keySet().iterator().next());
    CLOSED.put(id, now);
  }

  /**
   * Expires casts once per client tick. A level change or a missing player wipes everything
   * instead.
   */
  @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
    var mc = Minecraft.getInstance();
    if (mc.level != level || mc.player == null) { reset(); return; }
    // While paused, nothing expires.
    if (mc.isPaused()) return;
    long now = mc.level.getGameTime();
    CASTS.values().removeIf(p -> {
      // Lifetime in ticks since the last sample: phase 1 lasts 22, phase 2 lasts 8, a live kind 0
      // lasts 12 and other live kinds last 25. Kind 1 also ends 200 ticks after birth, whatever
      // its samples. For example, a live kind 0 sampled at 500 expires at 512. Each expired cast
      // is also closed.
      boolean expired = now - p.sampled() >= (p.phase() == 1 ? 22 : p.phase() == 2 ? 8
          : p.kind() == 0 ? 12 : 25) || p.kind() == 1 && now - p.born() >= 200;
      if (expired) close(p.id(), now);
      return expired;
    });
    // Closed ids are forgotten after 240 ticks. From then on, a valid packet with that id is
    // accepted again.
    CLOSED.values().removeIf(t -> now - t > 240);
  }

  /**
   * Final hand position: the authored offset is passed to CastingMotion.hand with the EMBER style.
   */
  public static Vec3 hand(float age, int sign) {
    return CastingMotion.hand(AnimationDirector.Style.EMBER, age,
        sign, authoredHand(age, sign));
  }

  /**
   * Authored offset for one hand, with sign -1 or 1. The shape depends on the local player's
   * current gesture kind. lift feeds age/3 and open feeds (age-6)/10 into HellfireShape.smooth.
   * settle is 1 minus the gesture weight, so the offsets it scales come in as the gesture fades.
   */
  private static Vec3 authoredHand(float age, int sign) {
    var mc = Minecraft.getInstance();
    int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
    float lift = HellfireShape.smooth(age / 3F);
    float open = HellfireShape.smooth((age - 6F) / 10F);
    float settle = 1F - EmberShape.gesture(age, kind);
    // Kind 0 uses fixed, different offsets for each hand. Other kinds widen both hands sideways by
    // up to 0.14 as open grows.
    return kind == 0
        ? new Vec3(-sign * (sign < 0 ? .28 : .42), -.54 + (sign < 0 ? .23 : .13) * lift - .18 * settle,
        -.43 - (sign < 0 ? .35 : .2) * lift + .16 * settle)
        : new Vec3(-sign * (.31 + open * .14), -.60 + lift * .25 - .22 * settle,
        -.43 - lift * .2 + settle * .16);
  }

  /**
   * Only live kind-0 casts are extrapolated along their velocity, by EmberShape.prediction of the
   * time since the last sample. All others sit at their stored center.
   */
  private static Vec3 center(EmberVisualPacket p, double now) {
    return p.kind() == 0 && p.phase() == 0
        ? p.center().add(p.velocity().scale(EmberShape.prediction(now - p.sampled()))) : p.center();
  }

  /**
   * Finished phases fade over the same 22 or 8 tick windows that tick() expires them in. A live
   * kind 0 fades using (elapsed-6)/6, so it starts 6 ticks after its last sample. Other kinds
   * multiply domainFade of the age since birth by a fade keyed to 18 ticks without a sample.
   */
  private static float fade(EmberVisualPacket p, double now) {
    float elapsed = (float) (now - p.sampled());
    if (p.phase() != 0) return 1F - HellfireShape.smooth(elapsed / (p.phase() == 1 ? 22F : 8F));
    return p.kind() == 0 ? 1F - HellfireShape.smooth((elapsed - 6F) / 6F)
        : EmberShape.domainFade(now - p.born()) * (1F - HellfireShape.smooth((elapsed - 18F) / 7F));
  }

  @SubscribeEvent public static void render(RenderLevelStageEvent event) {
    if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
    // Draws only in the after-particles stage, when animations are enabled and at least one cast
    // exists.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
    var mc = Minecraft.getInstance();
    if (mc.level == null) return;
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    // Interpolated time in ticks. It drives every age, fade and prediction below.
    double now = mc.level.getGameTime() + (double) partial;
    var camera = event.getCamera().position();
    var pose = event.getPoseStack().last().pose();
    // Under minimal particles, detail 2 makes most loops step their index by 2, roughly halving
    // their geometry.
    int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
    // Keeps casts whose stored center is within 128 blocks of the camera, at most the 8 nearest.
    // The list is built once, so both passes draw the same set.
    var nearest = CASTS.values().stream()
        .filter(p -> p.center().distanceToSqr(camera) < 128L * 128L)
        .sorted(Comparator.comparingDouble(p -> p.center().distanceToSqr(camera))).limit(8).toList();
    // The true pass draws textured quads from the block atlas with default blending. The false
    // pass draws additive glow. Each pass has its own begin, buffer and draw, and end() runs in
    // finally, so render state is restored even if building fails.
    for (boolean material : new boolean[] { true, false }) {
      begin(false, material);
      try {
        var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        for (var p : nearest) {
          // A fully faded cast is skipped entirely, including its hand flames.
          float alpha = fade(p, now);
          if (alpha <= 0F) continue;
          // Geometry is built relative to the camera, which line() also relies on to face its
          // quads.
          var c = center(p, now).subtract(camera);
          double age = now - p.born();
          if (p.kind() == 0) {
            // Kind 0 draws an impact burst in phase 1, timed from the final sample. In phase 0 it
            // draws a comet, with the packet age advanced by the predicted time. It draws nothing
            // in phase 2. Kind 1 draws its domain only while in phase 0.
            if (p.phase() == 1) impact(b, pose, c, p.velocity().normalize(),
                now - p.sampled(), alpha, material, detail);
            else comet(b, pose, c, p.velocity().normalize(),
                p.age() + EmberShape.prediction(now - p.sampled()), alpha, material, detail);
          } else if (p.phase() == 0) domain(b, pose, c, age, alpha, material, detail);
          var caster = mc.level.getPlayerByUUID(p.caster());
          // Hand flames are drawn on a caster only when all of these hold: the hands can be
          // rendered, the EMBER animation owns the caster, the caster is visible, and the age is
          // inside the gesture window. This packet must also be the caster's active gesture, which
          // stops a caster with several casts from being drawn twice. The caster must not be the
          // first-person camera entity, and the eyes must be at least about 1.41 blocks from the
          // camera.
          if (caster != null && RenderedHands.supports(caster, partial)
              && AnimationDirector.owns(AnimationDirector.Style.EMBER, caster.getUUID(), partial)
              && !caster.isInvisible() && !(age < 0D)
              && !(age >= EmberShape.gestureTicks(p.kind()))
              && gesture(caster.getUUID(), partial) == p
              && (!mc.options.getCameraType().isFirstPerson() || event.getCamera().entity() != caster)
              && !(caster.getEyePosition(partial).distanceToSqr(camera) < 2D)) {
            var forward = caster.getViewVector(partial);
            var side = across(forward);
            float gesture = EmberShape.gesture((float) age, p.kind());
            // One palm flame of radius 0.18 is drawn for each hand, oriented by the caster's view
            // direction.
            for (int sign : new int[] { -1, 1 }) {
              var at = RenderedHands.world(caster, sign, partial).subtract(camera);
              palm(b, pose, at, side, Y, forward, 0.18, (float) age, sign, gesture,
                  p.kind(), material);
            }
            // Kind 1 adds two helix strands, half a turn apart. Over 24 segments each rises 1
            // block from 0.12 above the caster, with its radius shrinking from 0.6 to 0.4.
            // Brightness is gesture times sin(pi t), so both ends fade to zero.
            if (p.kind() == 1)
              for (int strand = 0; strand < 2; strand++) {
                Vec3 previous = null;
                for (int j = 0; j <= 24; j++) {
                  double t = j / 24D;
                  double a = t * 5 + strand * Math.PI + age * 0.09;
                  Vec3 pos = caster.getPosition(partial).subtract(camera)
                      .add(Math.cos(a) * (0.6 - t * 0.2), 0.12 + t * 1.0, Math.sin(a) * (0.6 - t * 0.2));
                  if (previous != null) ribbon(b, pose, previous, pos, 0.025,
                      gesture * (float) Math.sin(t * Math.PI), material);
                  previous = pos;
                }
              }
          }
        }
        // A single draw per pass, after all casts have been added.
        draw(b);
      } finally { end(); }
    }
  }

  /**
   * Comet body: textured core and ribs, a glow streak, a tail of three turbulent strands, and
   * sparks along the tail.
   */
  private static void comet(BufferBuilder b, Matrix4f pose, Vec3 c, Vec3 dir, double age,
                            float alpha, boolean material, int detail) {
    // The comet is scaled by EmberShape.nearScale of its camera distance. A non-positive scale
    // hides it.
    double scale = EmberShape.nearScale(c.length());
    if (scale <= 0D) return;
    // side and up form a frame perpendicular to the flight direction.
    var side = across(dir);
    var up = dir.cross(side).normalize();
    // The textured core is a double cone on a hexagon of radius 0.29 that turns with age. It has
    // six faces up to a nose 1.18 ahead and six down to a point 0.65 behind, each a triangle
    // written as a quad with its tip repeated.
    if (material) {
      TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
          .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
      Vec3 nose = c.add(dir.scale(1.18 * scale));
      Vec3 back = c.add(dir.scale(-0.65 * scale));
      for (int i = 0; i < 6; i++) {
        double a = Math.PI * i / 3 + age * 0.09;
        double z = Math.PI * (i + 1) / 3 + age * 0.09;
        var q = c.add(side.scale(Math.cos(a) * 0.29 * scale)).add(up.scale(Math.sin(a) * 0.29 * scale));
        var r = c.add(side.scale(Math.cos(z) * 0.29 * scale)).add(up.scale(Math.sin(z) * 0.29 * scale));
        coreFace(b, pose, nose, q, r, sprite, alpha, 0.55F + (i % 3) * 0.12F);
        coreFace(b, pose, back, r, q, sprite, alpha, 0.24F + (i % 3) * 0.08F);
      }
    }
    // Six ribs run from 1.20 ahead to 0.90 behind, since 1.20 minus 2.10 is -0.90. Each bulges out
    // to 0.44 at its middle by sin(pi t) and twists 0.65 rad along its length. In the textured
    // pass, each strip's side is tangent to the rib's circle.
    for (int rib = 0; rib < 6; rib++) {
      double roll = Math.PI * rib / 3 + age * 0.09;
      Vec3 previous = null;
      for (int j = 0; j <= 12; j++) {
        double t = j / 12D;
        double r = Math.sin(t * Math.PI) * 0.44 * scale;
        double a = roll + t * 0.65;
        Vec3 pos = c.add(dir.scale((1.20 - t * 2.10) * scale))
            .add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
        if (previous != null) {
          if (material) strip(b, pose, previous, pos, side.scale(-Math.sin(a)).add(up.scale(Math.cos(a))),
              0.095 * scale, 0.28F, 0.018F, 0.008F, alpha);
          else ribbon(b, pose, previous, pos, 0.018 * scale, alpha, false);
        }
        previous = pos;
      }
    }
    // The glow pass adds a wide streak through the core and a thin one out to the nose.
    if (!material) {
      ribbon(b, pose, c.add(dir.scale(-0.50 * scale)), c.add(dir.scale(1.24 * scale)),
          0.150 * scale, alpha, false);
      ribbon(b, pose, c, c.add(dir.scale(1.35 * scale)), 0.040 * scale, alpha, false);
    }

    double length = EmberShape.tail(age, c.length());
    // Three tail strands, 120 degrees apart, start 0.45 behind the center. Their radius (0.28 +
    // 0.40 sin(pi t))(1 - t) reaches zero at the tip. Turbulence shear grows with t, and a t
    // squared term bends the tail upward by up to 0.22.
    for (int strand = 0; strand < 3; strand++) {
      Vec3 previous = null;
      for (int j = 0; j <= 40; j += detail) {
        double t = j / 40D;
        double a = strand * Math.PI * 2 / 3;
        double r = (0.28 + 0.40 * Math.sin(t * Math.PI)) * (1 - t) * scale;
        double shear = AnimationKinematics.turbulence(age, t * length, strand * 2.3) * t * 0.24 * scale;
        var pos = c.add(dir.scale(-0.45 * scale - t * length))
            .add(side.scale(Math.cos(a) * r + shear))
            .add(up.scale(Math.sin(a) * r + shear * 0.55))
            .add(0, t * t * 0.22 * scale, 0);
        if (previous != null) {
          double width = (0.20 + 0.12 * Math.sin(t * Math.PI)) * (1 - t) * scale;
          if (material) strip(b, pose, previous, pos, side.scale(Math.cos(a)).add(up.scale(Math.sin(a))),
              width, 1F, 0.20F, 0.012F, alpha * (float) (1 - t) * 0.8F);
          else ribbon(b, pose, previous, pos, width * 0.45, alpha * (float) (1 - t), false);
        }
        previous = pos;
      }
    }
    // 24 sparks, or 12 at minimal detail, cycle along the tail. Each has t = frac(age*0.037 +
    // i*0.618), so every spark wraps about every 27 ticks, staggered by index. Its brightness
    // follows AnimationKinematics.life(t).
    if (!material) for (int i = 0; i < 24; i += detail) {
      double t = (age * 0.037 + i * 0.618) % 1;
      double a = i * 2.399;
      var at = c.add(dir.scale(-t * length)).add(side.scale(Math.cos(a) * (0.4 + t * .6) * scale))
          .add(up.scale(Math.sin(a) * (0.4 + t * .6) * scale));
      ribbon(b, pose, at, at.add(dir.scale(-0.12 * scale)), 0.025 * scale,
          alpha * AnimationKinematics.life(t), false);
    }
  }

  /**
   * Impact burst: 18 tongues form a ring perpendicular to the flight direction, tilted back by
   * 0.3. They move out 0.15 per tick and are shifted vertically by AnimationKinematics.ballistic.
   * Their length and width are multiplied by alpha, so the burst shrinks as it fades.
   */
  private static void impact(BufferBuilder b, Matrix4f pose, Vec3 c, Vec3 dir, double elapsed,
                             float alpha, boolean material, int detail) {
    var side = across(dir);
    var up = dir.cross(side).normalize();
    for (int i = 0; i < 18; i += detail) {
      double a = Math.PI * 2 * i / 18;
      Vec3 ray = side.scale(Math.cos(a)).add(up.scale(Math.sin(a))).add(dir.scale(-0.3)).normalize();
      var at = c.add(ray.scale(0.3 + elapsed * 0.15)).add(0, AnimationKinematics.ballistic(elapsed, 0.10, 0.016), 0);
      double length = 0.8 + (i % 3) * 0.3;
      length *= alpha;
      tongue(b, pose, at, ray, dir.cross(ray).normalize(), length, 0.17 * alpha, elapsed + i, alpha, material);
    }
    // The glow pass adds an expanding dashed ring and 24 debris streaks thrown on ballistic paths.
    if (!material) {
      ring(b, pose, c, side, up, 0.4 + elapsed * 0.19, 0.055 * alpha, elapsed, alpha, false, detail);
      for (int i = 0; i < 24; i += detail) {
        double a = i * 2.399;
        Vec3 ray = new Vec3(Math.cos(a), -0.4 + i % 7 * 0.25, Math.sin(a)).normalize();
        var at = c.add(ray.scale(0.4 + elapsed * 0.25)).add(0, AnimationKinematics.ballistic(elapsed, 0.16, 0.02), 0);
        ribbon(b, pose, at, at.add(ray.scale(0.18)), 0.025, alpha, false);
      }
    }
  }

  /**
   * Domain effect laid flat around the center on the X-Z plane, with its edge at radius 20.
   */
  private static void domain(BufferBuilder b, Matrix4f pose, Vec3 c, double age, float alpha,
                             boolean material, int detail) {
    // Two dashed rings: a brighter one at radius 20, and a thinner one at 19.75 that turns 0.01
    // rad per tick.
    ring(b, pose, c.add(0, 0.09, 0), X, Z, 20, 0.055, 0, alpha * 0.75F, material, detail);
    ring(b, pose, c.add(0, 0.14, 0), X, Z, 19.75, 0.018, age * 0.01, alpha * 0.38F, material, detail);

    // 96 upright tongues stand on the edge. The base height is 2.9 on every fifth index, 2.3 on
    // every other third, and 1.5 otherwise; i = 15 takes the fifth case, 2.9. Turbulence then
    // scales it between 0.56 and 1.0, if turbulence stays within -1 to 1. Every third index also
    // gets an inner tongue, set 0.15 inward, that sways radially.
    for (int i = 0; i < 96; i += detail) {
      double a = Math.PI * 2 * i / 96;
      Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
      Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
      double height = (1 + (i % 5 == 0 ? 1.9 : i % 3 == 0 ? 1.3 : 0.5))
          * (0.78 + 0.22 * AnimationKinematics.turbulence(age, i * 0.19, 0));
      var at = c.add(radial.scale(20));
      tongue(b, pose, at, Y, tangent, height, 0.34, age + i * 2.1, alpha, material);
      if (i % 3 == 0)
        tongue(b, pose, at.add(radial.scale(-0.15)), Y, radial, height * 0.75, 0.20, age + i * 3, alpha * 0.85F, material);
    }

    // 12 cracks, 30 degrees apart, run from radius 2.6 to 19.6 over 22 segments and wobble
    // slightly. A heat pulse travels along each crack. At full detail only, segment 17 (radius
    // about 15.74) sprouts a 2-block branch at +0.5 rad.
    for (int i = 0; i < 12; i += detail) {
      double a = Math.PI * i / 6;
      Vec3 previous = null;
      for (int j = 0; j <= 22; j++) {
        double t = j / 22D;
        double r = 2.6 + t * 17.0;
        double angle = a + 0.04 * Math.sin(j * 1.8 + i) + 0.018 * Math.sin(age * 0.06 + i);
        var at = c.add(Math.cos(angle) * r, 0.045, Math.sin(angle) * r);
        if (previous != null) {
          float heat = (float) (0.18 + 0.34 * Math.pow(0.5 + 0.5 * Math.sin(t * 11 - age * 0.24 + i), 3));
          ribbon(b, pose, previous, at, material ? 0.026 : 0.012, alpha * heat, material);
        }
        if (j == 17 && detail == 1) {
          var branch = at.add(Math.cos(angle + 0.5) * 2.0, 0.01, Math.sin(angle + 0.5) * 2.0);
          ribbon(b, pose, at, branch, 0.020, alpha * 0.4F, material);
        }
        previous = at;
      }
    }

    // 64 rising embers, or 32 at minimal detail, each cycling upward on a fixed radial spot.
    if (!material) for (int i = 0; i < 64; i += detail) {
      double t = (age * 0.019 + i * 0.618) % 1;
      double a = i * 2.399;
      // Radius runs from 3 to 19.4. The square root spreads the embers more evenly across the
      // disc's area than a linear spread would.
      double r = 3 + Math.sqrt((i * 0.381) % 1) * 16.4;
      var at = c.add(Math.cos(a) * r + Math.sin(t * 4 + i) * 0.2 + t * t * 0.12,
          0.12 + t * (i % 4 == 0 ? 3.6 : 1.4), Math.sin(a) * r);
      ribbon(b, pose, at, at.add(0, 0.08 + 0.10 * t, 0), 0.028,
          alpha * AnimationKinematics.life(t), false);
    }
  }

  /**
   * Triangle sent as a quad by repeating the tip. The tip color is fixed and hot, while the base
   * uses the heat value as its green channel.
   */
  private static void coreFace(BufferBuilder b, Matrix4f pose, Vec3 tip, Vec3 a, Vec3 z,
                               TextureAtlasSprite sprite, float alpha, float heat) {
    vertex(b, pose, tip, sprite.getU0(), sprite.getV0(), 1F, .9F, .38F, alpha);
    vertex(b, pose, a, sprite.getU0(), sprite.getV1(), 1F, heat, .015F, alpha);
    vertex(b, pose, z, sprite.getU1(), sprite.getV1(), 1F, heat, .015F, alpha);
    vertex(b, pose, tip, sprite.getU0(), sprite.getV0(), 1F, .9F, .38F, alpha);
  }

  /**
   * Textured flame segment that samples fire_0. V goes from 1-t0 to 1-t1, so the texture flips
   * relative to t, and the width tapers from w0 to w1.
   */
  private static void flameSurface(BufferBuilder b, Matrix4f pose, Vec3 a, Vec3 z, Vec3 side,
                                   double w0, double w1, double t0, double t1, float alpha) {
    TextureAtlasSprite sprite = BlockSprites.sprite(Identifier.withDefaultNamespace("block/fire_0"));
    var d = side.scale(w0);
    var e = side.scale(w1);
    float v0 = sprite.getV((float) (1 - t0));
    float v1 = sprite.getV((float) (1 - t1));
    vertex(b, pose, a.subtract(d), sprite.getU0(), v0, 1F, .85F, .60F, alpha);
    vertex(b, pose, a.add(d), sprite.getU1(), v0, 1F, .85F, .60F, alpha);
    vertex(b, pose, z.add(e), sprite.getU1(), v1, 1F, .93F, .72F, alpha);
    vertex(b, pose, z.subtract(e), sprite.getU0(), v1, 1F, .93F, .72F, alpha);
  }

  /**
   * Eight segments run up the axis. Sideways sway of sin(6t - 0.19 age) * width * t keeps the foot
   * still and moves the tip most. Width tapers as (1-t)^0.7 plus 0.003. In the textured pass,
   * tongues taller than 0.45 use the fire sprite and shorter ones use two quartz strips, with the
   * brighter inner strip offset 0.002 along the axis.
   */
  private static void tongue(BufferBuilder b, Matrix4f pose, Vec3 foot, Vec3 axis, Vec3 side,
                             double height, double width, double age, float alpha, boolean material) {
    Vec3 previous = foot;
    for (int j = 1; j <= 8; j++) {
      double t = j / 8D;
      var at = foot.add(axis.scale(t * height)).add(side.scale(Math.sin(t * 6 - age * 0.19) * width * t));
      double w = width * Math.pow(1 - t, 0.7) + 0.003;
      if (material && height > 0.45) {
        double t0 = (j - 1) / 8D;
        double w0 = width * Math.pow(1 - t0, 0.7) + 0.003;
        flameSurface(b, pose, previous, at, side, w0 * 1.5, w * 1.5, t0, t, alpha * .9F);
      } else if (material) {
        strip(b, pose, previous, at, side, w, .95F, .12F + (float) t * .20F, 0.006F, alpha * (1F - (float) t * .25F));
        strip(b, pose, previous.add(axis.scale(0.002)), at.add(axis.scale(0.002)), side, w * .48,
            1F, .60F + (float) t * .18F, 0.055F, alpha * .82F);
      } else ribbon(b, pose, previous, at, w * .31, alpha * (1F - (float) t * .25F), false);
      previous = at;
    }
  }

  /**
   * First-person hand flames are drawn into the given pose with depth testing off, so they show
   * over the scene. Each palm sits 0.22 above and 0.12 toward -Z from hand(). Alpha is the gesture
   * weight, and the left hand is larger for kind 0.
   */
  public static void firstPerson(PoseStack pose, float age) {
    var mc = Minecraft.getInstance();
    if (mc.player == null) return;
    int kind = kind(mc.player.getUUID());
    float alpha = EmberShape.gesture(age, kind);
    for (boolean material : new boolean[] { true, false }) {
      begin(true, material);
      try {
        var b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        var m = pose.last().pose();
        for (int sign : new int[] { -1, 1 })
          palm(b, m, hand(age, sign).add(0, 0.22, -0.12), X, Y, Z,
              kind == 0 && sign < 0 ? 0.16 : 0.14, age, sign, alpha, kind, material);
        draw(b);
      } finally { end(); }
    }
  }

  /**
   * Kind 0 gets five lobes and other kinds get four, spaced 2.39996 rad apart and rotated by sign
   * so the hands mirror. Lobe distance runs from 0.34 to 0.84 of radius, and feet sit 0.045 below
   * c. Tongue height is 0.15 to 0.24, times a turbulence flicker.
   */
  private static void palm(BufferBuilder b, Matrix4f pose, Vec3 c, Vec3 side, Vec3 up, Vec3 normal,
                           double radius, float age, int sign, float alpha, int kind, boolean material) {
    int lobes = kind == 0 ? 5 : 4;
    for (int i = 0; i < lobes; i++) {
      double a = i * 2.39996 + sign * 0.35;
      double r = radius * (0.34 + 0.5 * ((i * 0.618) % 1));
      Vec3 radial = side.scale(Math.cos(a)).add(normal.scale(Math.sin(a)));
      var foot = c.add(radial.scale(r)).add(up.scale(-0.045));
      double flicker = 0.82 + 0.18 * AnimationKinematics.turbulence(age, i * 0.57, sign + 2);
      tongue(b, pose, foot, up, radial, (0.15 + (i % 3) * 0.045) * flicker, 0.043,
          age + i * 2.3, alpha, material);
    }
    // The glow pass adds a short streak across the palm and 8 sparks that rise 0.32 as they cycle.
    if (!material) {
      ribbon(b, pose, c.add(side.scale(-radius * .62)), c.add(side.scale(radius * .48)), 0.026, alpha * .62F, false);
      for (int i = 0; i < 8; i++) {
        double t = (age * 0.045 + i * 0.618) % 1;
        double a = i * 2.39996;
        var at = c.add(side.scale(Math.sin(a) * radius * (0.65 + t * .4)))
            .add(normal.scale(Math.cos(a) * radius * .7)).add(up.scale(t * .32));
        ribbon(b, pose, at, at.add(up.scale(.025)), 0.008, alpha * AnimationKinematics.life(t), false);
      }
    }
  }

  /**
   * 96 steps make the full circle. Indices with i mod 12 at 9 or above are skipped, which leaves 8
   * gaps and a dashed ring. Each segment ends at i+detail, so at detail 2 the drawn segments still
   * touch.
   */
  private static void ring(BufferBuilder b, Matrix4f pose, Vec3 c, Vec3 u, Vec3 v, double radius,
                           double width, double turn, float alpha, boolean material, int detail) {
    for (int i = 0; i < 96; i += detail) {
      if (i % 12 >= 9) continue;
      double a = turn + i * Math.PI / 48;
      double z = turn + (i + detail) * Math.PI / 48;
      var at = c.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
      var end = c.add(u.scale(Math.cos(z) * radius)).add(v.scale(Math.sin(z) * radius));
      ribbon(b, pose, at, end, width, alpha, material);
    }
  }

  /**
   * Horizontal perpendicular to dir. When dir is nearly vertical, with a squared cross length
   * under 0.01, it falls back to the cross with X.
   */
  private static Vec3 across(Vec3 dir) {
    var side = dir.cross(Y);
    return side.lengthSqr() < 0.01 ? dir.cross(X).normalize() : side.normalize();
  }

  /**
   * The textured pass uses one quad at 1.8 times the width. The glow pass stacks three: a faint
   * halo at 2.7 times, a core, and a hot center at 0.13 times.
   */
  private static void ribbon(BufferBuilder b, Matrix4f pose, Vec3 a, Vec3 z, double width,
                             float alpha, boolean material) {
    if (material) line(b, pose, a, z, width * 1.8, 0.45F, 0.025F, 0.004F, alpha, true);
    else {
      line(b, pose, a, z, width * 2.7, 0.95F, 0.055F, 0.003F, alpha * 0.25F, false);
      line(b, pose, a, z, width, 1F, 0.34F, 0.012F, alpha * 0.85F, false);
      line(b, pose, a, z, width * 0.13, 1F, 0.85F, 0.34F, alpha * 0.9F, false);
    }
  }

  /**
   * Degenerate segments, zero width and zero alpha are skipped. Coordinates are camera-relative,
   * so the tangent crossed with the midpoint is perpendicular to the view, which turns the quad
   * toward the camera. When that cross vanishes, across() supplies a side.
   */
  private static void line(BufferBuilder b, Matrix4f pose, Vec3 a, Vec3 z, double width,
                           float r, float g, float blue, float alpha, boolean material) {
    var tangent = z.subtract(a);
    if (tangent.lengthSqr() < 1.0e-10 || width <= 0 || alpha <= 0F) return;
    var side = tangent.cross(a.add(z).scale(0.5));
    if (side.lengthSqr() < 1.0e-10) side = across(tangent.normalize());
    else side = side.normalize();
    strip(b, pose, a, z, side, width, r, g, blue, alpha, material);
  }

  /**
   * Shorthand that always samples the quartz sprite.
   */
  private static void strip(BufferBuilder b, Matrix4f pose, Vec3 a, Vec3 z, Vec3 side, double width,
                            float r, float g, float blue, float alpha) {
    strip(b, pose, a, z, side, width, r, g, blue, alpha, true);
  }

  /**
   * Emits quad a-d, a+d, z+d, z-d. Without material, V stays at 0.5, so the glow samples one
   * horizontal line of the GLOW texture. With material, it spans the whole quartz particle sprite.
   */
  private static void strip(BufferBuilder b, Matrix4f pose, Vec3 a, Vec3 z, Vec3 side, double width,
                            float r, float g, float blue, float alpha, boolean material) {
    var d = side.scale(width);
    float u0 = 0F, u1 = 1F, v0 = 0.5F, v1 = 0.5F;
    if (material) {
      var sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
          .getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
      u0 = sprite.getU0(); u1 = sprite.getU1(); v0 = sprite.getV0(); v1 = sprite.getV1();
    }
    vertex(b, pose, a.subtract(d), u0, v0, r, g, blue, alpha);
    vertex(b, pose, a.add(d), u1, v0, r, g, blue, alpha);
    vertex(b, pose, z.add(d), u1, v1, r, g, blue, alpha);
    vertex(b, pose, z.subtract(d), u0, v1, r, g, blue, alpha);
  }

  /**
   * Alpha is clamped because callers multiply fades and factors that can fall outside 0 to 1.
   */
  private static void vertex(BufferBuilder b, Matrix4f pose, Vec3 p, float u, float v,
                             float r, float g, float blue, float alpha) {
    b.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
        .setUv(u, v).setColor(r, g, blue, Math.clamp(alpha, 0F, 1F));
  }

  /**
   * A null mesh is skipped, so a pass with nothing added draws nothing.
   */
  private static void draw(BufferBuilder b) {
    var mesh = b.build();
    if (mesh != null) BufferUploader.drawWithShader(mesh);
  }

  /**
   * The hand flag disables the depth test for first-person flames. Depth writes are off so
   * overlapping translucent layers don't hide each other, and culling is off so the quads show
   * from both sides.
   */
  private static void begin(boolean hand, boolean material) {
    LegacyRenderSystem.enableBlend();
    if (material) LegacyRenderSystem.defaultBlendFunc();
    else LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
        GlStateManager.DestFactor.ONE);
    if (hand) LegacyRenderSystem.disableDepthTest();
    else LegacyRenderSystem.enableDepthTest();
    LegacyRenderSystem.depthMask(false);
    LegacyRenderSystem.disableCull();
    LegacyRenderSystem.setShader(() -> "position_tex_color");
    LegacyRenderSystem.setShaderTexture(0, material ? TextureAtlas.LOCATION_BLOCKS : GLOW);
    LegacyRenderSystem.setShaderColor(1F, 1F, 1F, 1F);
  }

  /**
   * Restores the default depth, cull and blend state that begin() changed.
   */
  private static void end() {
    LegacyRenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    LegacyRenderSystem.enableDepthTest();
    LegacyRenderSystem.depthMask(true);
    LegacyRenderSystem.enableCull();
    LegacyRenderSystem.defaultBlendFunc();
    LegacyRenderSystem.disableBlend();
  }
}
