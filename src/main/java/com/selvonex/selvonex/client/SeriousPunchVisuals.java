/*
 * Client-side visuals for a punch cast. Incoming packets record or drop one Cast per caster, keyed
 * by player UUID and stamped with the level's game time on arrival. Each client tick prunes casts
 * that are 24 ticks old, whose player is missing or dead, and the local player's cast when it
 * lacks punch power or time is frozen; a level change empties the map in both receive and tick. In
 * the after-particles stage, each cast within 180 blocks becomes additive quads (collars, twisting
 * strands, flecks and a fist flash) batched into one mesh, while firstPerson draws a smaller glow
 * at the hand. begin and end bracket every draw with blend, depth and shader state.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.ClientPunchState;
import com.selvonex.selvonex.ClientTimeState;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.SeriousPunchVisualPacket;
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
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SeriousPunchVisuals {
  /**
   * startedAt is the client game time when the packet arrived, not a server value; age and the
   * 24-tick lifetime are both measured from it.
   */
  public record Cast(Vec3 origin, Vec3 direction, long startedAt) {}
  /**
   * At most one cast per caster, because a new packet for the same UUID replaces the old entry.
   */
  private static final Map<UUID, Cast> CASTS = new HashMap<>();
  private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
  /**
   * Last level seen; comparing it with mc.level detects a world switch so casts from the previous
   * world never render.
   */
  private static ClientLevel level;
  private SeriousPunchVisuals() {}

  public static void receive(SeriousPunchVisualPacket packet) {
    Minecraft mc = Minecraft.getInstance();
    // This runs before the inactive branch, so even a stop packet resets the map after a world
    // change.
    if (level != mc.level) {
      CASTS.clear();
      level = mc.level;
    }
    if (!packet.active()) {
      CASTS.remove(packet.caster());
      return;
    }
    // Drops NaN or infinite vectors and directions whose squared length is more than 0.01 away
    // from 1, because render builds its frame from this axis as if it were unit length.
    if (mc.level == null || !finite(packet.origin()) || !finite(packet.direction())
        || Math.abs(packet.direction().lengthSqr() - 1.0) > 0.01) return;
    // A repeated packet from the same caster restarts the cast at the current game time.
    CASTS.put(packet.caster(), new Cast(packet.origin(), packet.direction(), mc.level.getGameTime()));
  }

  private static boolean finite(Vec3 p) {
    return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
  }

  public static int activeCount() {
    return CASTS.size();
  }

  /**
   * Whole ticks since the start plus the partial-tick fraction, so started at 100, now 105 and
   * partial 0.5 gives 5.5; -1 means no cast or no level, which callers test as age < 0.
   */
  public static float age(UUID player, float partial) {
    Minecraft mc = Minecraft.getInstance();
    Cast cast = CASTS.get(player);
    return cast == null || mc.level == null ? -1f : mc.level.getGameTime() - cast.startedAt() + partial;
  }

  // Quick jab out, a held contact, and a smoothed return.
  public static float extension(float age) {
    // The rise factor is fed age/2 and the fall factor (age - 8)/10, so the fall input only turns
    // positive after tick 8 and spans ten ticks.
    return HellfireShape.smooth(age / 2f) * (1f - HellfireShape.smooth((age - 8f) / 10f));
  }

  public static Vec3 hand(float age, int side) {
    // CastingMotion takes this authored pose and returns the final hand position; side -1 is the
    // punching hand.
    return CastingMotion.hand(AnimationDirector.Style.PUNCH, age, side, authoredHand(age, side));
  }

  private static Vec3 authoredHand(float age, int side) {
    float thrust = extension(age);
    // Only side -1 follows the thrust: at thrust 1 it reaches (0.28, -0.28, -0.85), while the
    // other hand keeps a fixed pose.
    return side == -1 ? new Vec3(0.38 - 0.10 * thrust, -0.38 + 0.10 * thrust, -0.50 - 0.35 * thrust)
        : new Vec3(-0.32, -0.38, -0.48);
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // On a level change or with no player, the map is emptied and the tick returns without
    // pruning.
    if (level != mc.level || mc.player == null) {
      CASTS.clear();
      level = mc.level;
      return;
    }
    // The 24-tick lifetime here matches the age cutoff in render.
    CASTS.entrySet().removeIf(e -> mc.level.getGameTime() - e.getValue().startedAt() >= 24L
        || mc.level.getPlayerByUUID(e.getKey()) == null || !mc.level.getPlayerByUUID(e.getKey()).isAlive());
    // The local player's own cast is dropped as soon as punch power is gone or time is frozen,
    // without waiting for a packet.
    if (!ClientPunchState.hasPunchPower() || ClientTimeState.isFrozen()) CASTS.remove(mc.player.getUUID());
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    Vec3 camera = event.getCamera().position();
    // Geometry is built relative to the camera (cast origin minus camera position), so this pose
    // matrix only has to apply the view rotation.
    Matrix4f matrix = event.getPoseStack().last().pose();
    // State is set before the builder starts, and the finally block restores it even if building
    // throws.
    begin(false);
    try {
      BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
          DefaultVertexFormat.POSITION_TEX_COLOR);
      int visible = 0;
      for (Map.Entry<UUID, Cast> entry : CASTS.entrySet()) {
        Cast cast = entry.getValue();
        // Casts farther than 180 blocks are skipped; comparing squared distances avoids a square
        // root.
        if (cast.origin().distanceToSqr(camera) > 180.0 * 180.0) continue;
        // Only in-range casts are counted, so the 13th one stops the loop; HashMap order decides
        // which twelve are drawn.
        if (++visible > 12) break;
        float age = age(entry.getKey(), partial);
        // Age can reach 24 between tick pruning and this frame, so it is checked again here.
        if (age < 0 || age >= 24.0F) continue;
        float fade = 1f - HellfireShape.smooth((age - 10f) / 14f);
        // The front advances 10 blocks per tick, clamped to [0.8, 100]: age 0.05 gives 0.8, age 5
        // gives 50, and age 12 gives 100.
        double front = Math.max(0.8, Math.min(100.0F, age * 10.0F));
        Vec3 axis = cast.direction();
        // Crossing with world up fails when the axis is nearly vertical, so X is used there;
        // right, up and axis then form the frame for every ring and strand.
        Vec3 right = axis.cross(Math.abs(axis.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(axis).normalize();
        // Effects start 0.7 blocks ahead of the cast origin.
        Vec3 origin = cast.origin().add(axis.scale(0.7)).subtract(camera);
        // Several progressively trailing fronts form a moving pressure wave
        // instead of one stiff cylinder.
        for (int collar = 0; collar < 3; collar++) {
          // Collars sit at 100%, 70% and 40% of the front, and each radius grows from 0.65 to 17.5
          // by distance 20, then shrinks 12% per collar; with front 50, collar 1 sits at 35 with
          // radius 17.5 × 0.88 = 15.4.
          double distance = front * (1.0 - collar * 0.30);
          double radius = (0.65 + 16.85 * Math.min(1.0, distance / 20.0)) * (1.0 - collar * 0.12);
          Vec3 center = origin.add(axis.scale(distance));
          // Each collar gets three rings: a wide soft band, a narrow bright core, and a broken rim
          // 0.8 blocks farther out.
          ring(builder, matrix, center, right, up, radius, collar == 0 ? 1.10 : 0.70, 0.72f, 0.82f, 0.93f,
              fade * (0.65f - collar * 0.16f), age, false);
          ring(builder, matrix, center, right, up, radius, collar == 0 ? 0.40 : 0.25, 0.94f, 0.98f, 1.0f,
              fade * (0.95f - collar * 0.20f), age, false);
          ring(builder, matrix, center, right, up, radius + 0.8, 0.16, 0.80f, 0.91f, 1.0f,
              fade * 0.46f, age, true);
        }
        for (int strand = 0; strand < 3; strand++) {
          // Turbulent twisting strands wrapped around the punch axis.
          for (int i = 0; i < 80; i++) {
            // Each strand is 80 segments, and each segment joins the points at t = i/80 and
            // (i+1)/80.
            Vec3 a = wake(origin, axis, right, up, front, i / 80.0, strand, age);
            Vec3 b = wake(origin, axis, right, up, front, (i + 1) / 80.0, strand, age);
            // The sine is near zero at both ends of the strand and largest in the middle, tapering
            // it.
            float tailFade = fade * (float) Math.sin(Math.PI * (i + 0.5) / 80.0);
            // Two strips per segment, one widened along right and one along up, so the strand has
            // width in both frame directions.
            strip(builder, matrix, a, b, right, 0.44, 0.72f, 0.84f, 0.94f, tailFade * 0.32f);
            strip(builder, matrix, a, b, up, 0.16, 0.94f, 0.98f, 1.0f, tailFade * 0.62f);
          }
        }
        int flecks = mc.options.particles().get() == ParticleStatus.MINIMAL ? 20 : 64;
        // Same formula as the leading collar's radius, so the flecks ride that collar's edge.
        double rim = 0.65 + 16.85 * Math.min(1.0, front / 20.0);
        for (int i = 0; i < flecks; i++) {
          // 2.39996 rad is the golden angle, which spreads successive flecks around the ring
          // without clustering.
          double angle = i * 2.39996 + age * 0.13;
          double radius = rim + Math.sin(i * 5.7 + age) * 1.4;
          // Flecks sit behind the front by (i % 7) × 0.8, that is 0 to 4.8 blocks, and the radius
          // jitters by up to 1.4.
          Vec3 a = origin.add(axis.scale(front - (i % 7) * 0.8)).add(right.scale(Math.cos(angle) * radius))
              .add(up.scale(Math.sin(angle) * radius));
          // Each tail extends 1 to 6 blocks back along the axis.
          Vec3 b = a.subtract(axis.scale(1.0 + (i % 6)));
          strip(builder, matrix, a, b, right.add(up).normalize(), 0.12, 0.88f, 0.95f, 1.0f, fade * 0.62f);
        }
        // The fist flash shows for the first 10 ticks, but not for the local player in first
        // person, where firstPerson draws the hand glow instead.
        if (age < 10 && !(entry.getKey().equals(mc.player.getUUID()) && mc.options.getCameraType().isFirstPerson())) {
          Vec3 fist = origin.add(axis.scale(0.2));
          ring(builder, matrix, fist, right, up, 0.25 + age * 0.035, 0.10, 0.87f, 0.94f, 1.0f, (1f - age / 10f) * 0.65f, age, true);
        }
      }
      MeshData mesh = builder.build();
      // The draw is skipped when build returns no mesh.
      if (mesh != null) BufferUploader.drawWithShader(mesh);
    } finally {
      end(false);
    }
  }

  private static Vec3 wake(Vec3 origin, Vec3 axis, Vec3 right, Vec3 up, double front, double t, int strand, float age) {
    // The radius starts at 0.12 plus an offset of front × t × 0.16, capped at 9, and is scaled by
    // sin(0.8πt): 0 at t = 0, peaking at t = 0.625, about 0.59 at t = 1.
    double radius = (0.12 + Math.min(9.0, front * t * 0.16)) * Math.sin(Math.PI * t * 0.8);
    // Strands are spaced 120 degrees apart, twist 1.1 rad along their length, and carry a
    // turbulence jitter of 0.24 × the noise value.
    double angle = strand * Math.PI * 2.0 / 3.0 + t * 1.1
        + AnimationKinematics.turbulence(age, t * 8.0, strand) * 0.24;
    return origin.add(axis.scale(front * t)).add(right.scale(Math.cos(angle) * radius))
        .add(up.scale(Math.sin(angle) * radius));
  }

  public static void firstPerson(PoseStack pose, float age) {
    // The hand glow lasts only the first 12 ticks.
    if (age > 12) return;
    begin(true);
    try {
      BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
          DefaultVertexFormat.POSITION_TEX_COLOR);
      Matrix4f matrix = pose.last().pose();
      // Anchored at the punching hand (side -1), raised 0.05 and pushed 0.12 forward along -z.
      Vec3 at = hand(age, -1).add(0, 0.05, -0.12);
      float fade = Math.min(1f, extension(age)) * (1f - HellfireShape.smooth((age - 6f) / 6f));
      Vec3 right = new Vec3(1, 0, 0), up = new Vec3(0, 1, 0);
      for (int layer = 0; layer < 2; layer++) {
        double size = layer == 0 ? 0.23 : 0.09;
        for (int corner = 0; corner < 4; corner++) {
          // Corners run bottom-left, bottom-right, top-right, top-left, which keeps the quad's
          // vertex order and maps the whole texture across it.
          boolean left = corner == 0 || corner == 3, high = corner >= 2;
          Vec3 p = at.add((left ? -.5 : .5) * size, (high ? .5 : -.5) * size, 0);
          builder.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
              .setUv(left ? 0 : 1, high ? 0 : 1)
              .setColor(layer == 0 ? 0.72f : 1f, layer == 0 ? 0.84f : 0.98f, 1f, fade * (layer == 0 ? 0.26f : 0.65f));
        }
      }
      ring(builder, matrix, at, right, up, 0.10 + age * 0.008, 0.018, 0.82f, 0.92f, 1f, fade * 0.56f, age, true);
      for (int i = 0; i < 16; i++) {
        double angle = i * 2.39996 + age * 0.08;
        double radius = 0.06 + AnimationKinematics.ease(age / 7.0) * 0.10;
        // Streaks drift 0.03 per tick along -z as the cast ages.
        Vec3 a = at.add(Math.cos(angle) * radius, Math.sin(angle) * radius, -age * 0.03);
        strip(builder, matrix, a, a.add(0, 0, -0.15), right, 0.010, 0.88f, 0.96f, 1f, fade * 0.62f);
      }
      MeshData mesh = builder.build();
      if (mesh != null) BufferUploader.drawWithShader(mesh);
    } finally {
      end(true);
    }
  }

  /**
   * SRC_ALPHA/ONE blending makes overlapping layers brighten; depth writes stay off so translucent
   * layers don't hide one another, and culling is off so quads show from both faces. For hands,
   * the depth test is disabled so the glow draws over the arm.
   */
  private static void begin(boolean hands) {
    LegacyRenderSystem.enableBlend();
    LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    if (hands) LegacyRenderSystem.disableDepthTest();
    else LegacyRenderSystem.enableDepthTest();
    LegacyRenderSystem.depthMask(false);
    LegacyRenderSystem.disableCull();
    LegacyRenderSystem.setShader(() -> "position_tex_color");
    LegacyRenderSystem.setShaderTexture(0, GLOW);
    LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
  }

  /**
   * The depth test is re-enabled whichever mode begin used.
   */
  private static void end(boolean hands) {
    LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    LegacyRenderSystem.enableDepthTest();
    LegacyRenderSystem.depthMask(true);
    LegacyRenderSystem.enableCull();
    LegacyRenderSystem.defaultBlendFunc();
    LegacyRenderSystem.disableBlend();
  }

  private static void ring(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 right, Vec3 up,
      double radius, double width, float r, float g, float blue, float alpha, float time, boolean broken) {
    // With MINIMAL particles, stepping by 2 halves the ring to 64 segments; z uses i + step, so
    // each segment still reaches the next one and the circle stays closed.
    int step = Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
    for (int i = 0; i < 128; i += step) {
      float segmentAlpha = alpha;
      if (broken) {
        // Broken rings vary segment alpha with this noise and skip segments whose eased alpha
        // falls to 0.001 or below.
        double breakup = Math.sin(i * 0.71 + Math.sin(i * 0.20) * 3.0 + time * 0.20);
        segmentAlpha *= AnimationKinematics.ease((breakup + 0.35) / 0.55);
        if (segmentAlpha <= 0.001F) continue;
      }
      double a = i * Math.PI * 2.0 / 128;
      double z = (i + step) * Math.PI * 2.0 / 128;
      // The wobble has nine lobes, with an amplitude of 2.5% of the radius.
      double wobble = broken ? Math.sin(a * 9.0 + time * 0.60) * radius * 0.025 : 0;
      Vec3 one = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
      Vec3 two = right.scale(Math.cos(z)).add(up.scale(Math.sin(z)));
      // The inner edge gets u = 0 and the outer edge u = 1, so the glow texture is sampled across
      // the band's width.
      vertex(b, m, center.add(one.scale(radius + wobble - width)), 0, segmentAlpha, r, g, blue);
      vertex(b, m, center.add(one.scale(radius + wobble + width)), 1, segmentAlpha, r, g, blue);
      vertex(b, m, center.add(two.scale(radius + wobble + width)), 1, segmentAlpha, r, g, blue);
      vertex(b, m, center.add(two.scale(radius + wobble - width)), 0, segmentAlpha, r, g, blue);
    }
  }

  private static void strip(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 across,
      double width, float r, float g, float blue, float alpha) {
    Vec3 d = across.scale(width);
    vertex(b, m, a.subtract(d), 0, alpha, r, g, blue);
    vertex(b, m, a.add(d), 1, alpha, r, g, blue);
    vertex(b, m, z.add(d), 1, alpha, r, g, blue);
    vertex(b, m, z.subtract(d), 0, alpha, r, g, blue);
  }

  private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float alpha, float r, float g, float blue) {
    // Alpha is clamped to [0, 1] because faded products can fall outside that range.
    b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, 0.5f).setColor(r, g, blue, Math.clamp(alpha, 0f, 1f));
  }
}
