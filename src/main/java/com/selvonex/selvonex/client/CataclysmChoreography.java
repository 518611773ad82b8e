/*
 * Drives the Cataclysm cast from the phase clock in CataclysmVisuals: phase 0 is the charge, keyed
 * to chargeProgress, phase 1 is the release, keyed to phaseAge, and any later phase settles back
 * to rest over 12 ticks. handTarget gives the raw first-person hand layout, and hand smooths it
 * through CameraHandMotion. applyPose blends the arm angles toward per-phase targets through arm,
 * and during a grounded charge it plants the legs and pins each sole to the floor through
 * keepSole. settleSoles reapplies that grounding, and firstPerson draws the core, shards and
 * ribbons at the smoothed hand positions in two renderer passes.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.CataclysmGrounding;
import com.selvonex.selvonex.ClientGravityState;
import com.selvonex.selvonex.PowerSettings;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CataclysmChoreography {
   private CataclysmChoreography() {
   }

   private static double ease(double value) {
      return AnimationKinematics.ease(value);
   }

   private static Vec3 rest(int side) {
      return new Vec3(-side * 0.43, -0.84, -0.38);
   }

   /**
    * Samples Cataclysm's first-person hand layout from the phase clock,
    * smoothed through {@link CameraHandMotion}.
    */
   public static Vec3 hand(float age, int side) {
      Minecraft mc = Minecraft.getInstance();
      // With no local player or no Cataclysm state, the hand is steered toward rest so the
      // smoothing can still ease out.
      CataclysmVisuals.State state = mc.player == null ? null : CataclysmVisuals.state(mc.player.getUUID());
      if (state == null) {
         return CameraHandMotion.follow(rest(side), side);
      }

      return CameraHandMotion.follow(handTarget(state, side), side);
   }

   /** Unsmoothed hand position for the given phase state and side. */
   public static Vec3 handTarget(CataclysmVisuals.State state, int side) {
      int phase = state.packet().phase();
      // The argument to open reaches 1 at p = 0.46 and the argument to close reaches 1 at p =
      // 0.93, so the hands first spread wide and then press inward. The ±0.015 y offsets keep the
      // two hands off a single level.
      if (phase == 0) {
         double p = state.chargeProgress();
         double open = ease((p - 0.10) / 0.36);
         double close = ease((p - 0.55) / 0.38);
         Vec3 gather = new Vec3(-side * 0.34, -0.43 + (side < 0 ? 0.015 : -0.015), -0.65);
         Vec3 wide = new Vec3(-side * 0.56, -0.25 + (side < 0 ? -0.015 : 0.015), -0.76);
         Vec3 compressed = new Vec3(-side * 0.235, -0.34, -0.90);
         Vec3 position = gather.lerp(wide, open).lerp(compressed, close);
         // A small tremor that grows with the charge and fades out as it
         // completes.
         double settle = 1.0 - ease((p - 0.82) / 0.14);
         position = position.add(0.0, Math.sin(state.age() * 0.09 + side * 0.4) * 0.003 * p * settle, 0.0);
         // The layout is blended in from rest over the first five ticks of the state's age.
         return rest(side).lerp(position, ease(state.age() / 5.0));
      } else if (phase == 1) {
         double release = ease(state.phaseAge() / 3.5);
         double stream = ease((state.phaseAge() - 4.0) / 6.0);
         Vec3 thrust = new Vec3(-side * 0.29, -0.27, -1.04);
         // The release starts at the phase 0 compressed point, thrusts forward to z = -1.04 over
         // 3.5 ticks, then from tick 4 pulls over six ticks to (-0.49, -0.40, -0.63). The later
         // phase starts from that same point, so no phase change jumps.
         return new Vec3(-side * 0.235, -0.34, -0.90).lerp(thrust, release)
               .lerp(new Vec3(-side * 0.49, -0.40, -0.63), stream);
      } else {
         return new Vec3(-side * 0.49, -0.40, -0.63).lerp(rest(side), ease(state.phaseAge() / 12.0));
      }
   }

   public static void applyPose(Player player, PlayerModel model, float partial) {
      CataclysmVisuals.State state = CataclysmVisuals.state(player.getUUID(), partial);
      if (state == null) {
         return;
      }

      double entry = ease(state.age() / 5.0);
      double p = state.chargeProgress();
      int phase = state.packet().phase();
      if (phase == 0) {
         double open = ease((p - 0.10) / 0.36);
         double close = ease((p - 0.55) / 0.38);
         // Pitch raises the arms further as both open and close grow. Spread is 0.18 at rest, 0.61
         // when fully open and 0.12 when fully compressed.
         float pitch = (float) (-1.10 - 0.19 * open - 0.20 * close);
         float spread = (float) ((0.18 + 0.43 * open) * (1.0 - close) + 0.12 * close);
         arm(model.rightArm, pitch - 0.035f, -0.17f, spread, entry);
         arm(model.leftArm, pitch + 0.035f, 0.17f, -spread, entry);
         model.body.xRot += (float) ((0.09 + 0.14 * close - 0.05 * open) * entry);
         model.body.yRot += (float) (0.045 * (1.0 - close) * entry);
         // Lower and push the upper body forward as the charge compresses.
         float load = (float) ((0.45 + 0.85 * close) * entry);
         model.body.y += load;
         model.head.y += load;
         model.body.z += (float) (0.35 * close * entry);
         model.head.z += (float) (0.35 * close * entry);
         // The legs are planted only when every grounding condition holds.
         if (grounded(player, partial)) {
            plantedStance(player, model, entry, close);
         }
      } else if (phase == 1) {
         double thrust = ease(state.phaseAge() / 3.5);
         double streamline = ease((state.phaseAge() - 4.0) / 6.0);
         float pitch = (float) ((-1.46 - 0.20 * thrust) * (1.0 - streamline) + 0.27 * streamline);
         // A weight of 1.0 sets the release angles outright, with no entry fade.
         arm(model.rightArm, pitch, -0.12f, 0.12f, 1.0);
         arm(model.leftArm, pitch + 0.025f, 0.12f, -0.12f, 1.0);
         model.body.xRot += (float) (0.13 * (1.0 - streamline));
         model.rightLeg.xRot -= (float) (0.09 * (1.0 - streamline));
         model.leftLeg.xRot += (float) (0.07 * (1.0 - streamline));
      } else {
         // The settle weight falls with phaseAge over 12 ticks and is also scaled by entry.
         double settle = (1.0 - ease(state.phaseAge() / 12.0)) * entry;
         arm(model.rightArm, -0.52f, -0.12f, 0.18f, settle);
         arm(model.leftArm, -0.47f, 0.12f, -0.18f, settle);
         model.body.xRot += (float) (0.18 * settle);
         model.body.y += (float) (0.6 * settle);
         model.head.y += (float) (0.6 * settle);
      }
   }

   private static void plantedStance(Player player, PlayerModel model, double weight, double compression) {
      // Spread and stagger the legs, straighten their swing, turn them slightly
      // and then keep their soles on the ground.
      ModelPart right = model.rightLeg;
      ModelPart left = model.leftLeg;
      right.x -= (float) (1.20 * weight);
      left.x += (float) (1.20 * weight);
      // The stagger grows from 0.75 to 1.0 with compression.
      right.z -= (float) ((0.75 + 0.25 * compression) * weight);
      left.z += (float) ((0.75 + 0.25 * compression) * weight);
      // Scaling xRot and zRot by 1 - weight removes the walk swing entirely at full weight.
      // keepSole runs last because it reads the final rotations.
      right.xRot *= (float) (1.0 - weight);
      left.xRot *= (float) (1.0 - weight);
      right.zRot *= (float) (1.0 - weight);
      left.zRot *= (float) (1.0 - weight);
      right.yRot += (float) (-0.17 * weight);
      left.yRot += (float) (0.21 * weight);
      keepSole(player, right);
      keepSole(player, left);
   }

   /**
    * Re-applies the sole grounding of both legs during the charge phase, for
    * grounded players whose animation is owned by Cataclysm.
    */
   public static void settleSoles(Player player, PlayerModel model, float partial) {
      // Runs only for a grounded player whose animation Cataclysm owns, and only in the charge
      // phase.
      if (!grounded(player, partial)
            || !AnimationDirector.owns(AnimationDirector.Style.CATACLYSM, player.getUUID(), partial)) {
         return;
      }

      CataclysmVisuals.State state = CataclysmVisuals.state(player.getUUID(), partial);
      if (state == null || state.packet().phase() != 0) {
         return;
      }

      keepSole(player, model.rightLeg);
      keepSole(player, model.leftLeg);
   }

   private static boolean grounded(Player player, float partial) {
      // All four conditions must hold: the setting, RenderedHands support, gravity that is not
      // flipped, and CataclysmGrounding support.
      return PowerSettings.b("frostfire.cataclysm.grounded_charge")
            && RenderedHands.supports(player, partial)
            && !ClientGravityState.isEntityFlipped(player)
            && CataclysmGrounding.supported(player);
   }

   /** Moves the leg's pivot so that its rotated lowest point rests on the floor. */
   private static void keepSole(Player player, ModelPart leg) {
      double sx = Math.sin(leg.xRot), cx = Math.cos(leg.xRot);
      double sy = Math.sin(leg.yRot), cy = Math.cos(leg.yRot);
      double sz = Math.sin(leg.zRot), cz = Math.cos(leg.zRot);
      // Extent is how far the rotated leg box reaches below its pivot: the vertical components of
      // its 2-unit half-widths and its 12-unit length, each scaled. The length term stops at zero,
      // so a leg turned upward adds nothing. An unrotated leg at scale 1 gives 0 + 12 + 0 = 12.
      double extent = 2.0f * leg.xScale * Math.abs(sz * cy)
            + Math.max(0.0, 12.0f * leg.yScale * (sz * sy * sx + cz * cx))
            + 2.0f * leg.zScale * Math.abs(sz * sy * cx - cz * sx);
      double floor = player.isCrouching() ? 24.2 : 24.0;
      double hip = floor - 12.0;
      // That unrotated leg lands at 24 - 12 = 12, which is the hip, or at 12.2 when crouching. The
      // clamp keeps any pose within 2 units of the hip.
      leg.y = (float) Math.clamp(floor - extent, hip - 2.0, hip + 2.0);
   }

   private static void arm(ModelPart arm, float x, float y, float z, double weight) {
      // Each angle moves toward its target by weight: 1 sets the target exactly, and 0 leaves the
      // angle unchanged.
      arm.xRot += (x - arm.xRot) * (float) weight;
      arm.yRot += (y - arm.yRot) * (float) weight;
      arm.zRot += (z - arm.zRot) * (float) weight;
   }

   /**
    * Renders the first-person Cataclysm effects around the hands: the charge
    * core and hand shapes first, then the ribbons and palm effects.
    */
   public static void firstPerson(PoseStack pose, float age) {
      Minecraft mc = Minecraft.getInstance();
      CataclysmVisuals.State state = mc.player == null ? null : CataclysmVisuals.state(mc.player.getUUID());
      // The effects are drawn only when the camera entity is the local player.
      if (state == null || mc.getCameraEntity() != mc.player) {
         return;
      }

      int phase = state.packet().phase();
      double p = state.chargeProgress();
      double compression = ease((p - 0.55) / 0.38);
      // Fade is 1 in phases 0 and 1 and eases out over 12 ticks in any later phase.
      float fade = phase >= 2 ? (float) (1.0 - ease(state.phaseAge() / 12.0)) : 1.0f;
      float entry = (float) ease(state.age() / 5.0);
      float alpha = state.alpha() * fade * entry;
      if (alpha <= 0.001f) {
         return;
      }

      // Detail 2 is used at minimal particle settings; below, it also cuts the ribbon lanes from
      // four to three.
      int detail = mc.options.particles().get() == ParticleStatus.MINIMAL ? 2 : 1;
      // Side -1 is the right hand and side 1 the left, matching their order in the ribbon loop.
      Vec3 right = hand(age, -1);
      Vec3 left = hand(age, 1);
      Vec3 center = right.add(left).scale(0.5).add(0.0, -0.015, -0.09);
      Matrix4f matrix = pose.last().pose();
      float materialTime = (float) state.age();

      // The core grows in phase 0 from p = 0.16 over a span of 0.48, shrinks over the first four
      // ticks of phase 1, and is zero after that.
      double chargeCore = phase == 0 ? ease((p - 0.16) / 0.48)
            : phase == 1 ? 1.0 - ease(state.phaseAge() / 4.0) : 0.0;
      double radius = (0.085 + 0.115 * compression) * Math.max(0.0, chargeCore);
      // Each renderer pass is bracketed by try/finally, so end runs even if a draw throws. The
      // third argument selects pass 0 here and pass 1 below.
      CataclysmRenderer.begin(materialTime, (float) (0.35 + 0.65 * p), 0, true);
      try {
         if (radius > 0.003) {
            CataclysmRenderer.sphere(matrix, center, radius, alpha * 0.94f, detail);
            for (int i = 0; i < 7; i++) {
               // The seven shards span angles from 0.13π to 0.88π in steps of 0.125π around the
               // upper side of the core, and compression turns them slightly.
               double angle = Math.PI * (0.13 + i * 0.125) + compression * 0.13;
               Vec3 direction = new Vec3(Math.cos(angle), Math.sin(angle) * 0.90, -0.22).normalize();
               Vec3 shard = center.add(direction.scale(radius * 1.02));
               CataclysmRenderer.crystal(matrix, shard, direction,
                     radius * (0.40 + (i % 3) * 0.12), radius * 0.17, alpha * 0.75f, true);
            }
         }

         if (phase == 0) {
            CataclysmRenderer.ellipsoid(matrix, right.add(0.0, 0.025, -0.025),
                  new Vec3(0.052, 0.075 + 0.035 * p, 0.052), alpha * 0.65f, detail);
            CataclysmRenderer.crystal(matrix, left.add(0.0, 0.02, -0.025), new Vec3(0.05, 1.0, -0.15),
                  0.11 + 0.055 * p, 0.042, alpha * 0.85f, true);
         }
      } finally {
         CataclysmRenderer.end();
      }

      CataclysmRenderer.begin(materialTime, (float) (0.35 + 0.65 * p), 1, true);
      try {
         // The right hand (side -1) draws fire ribbons and the left hand (side 1) draws ice
         // ribbons.
         for (int side : new int[]{-1, 1}) {
            boolean ice = side > 0;
            Vec3 palm = (side < 0 ? right : left).add(0.0, 0.015, -0.025);
            int lanes = detail > 1 ? 3 : 4;
            for (int lane = 0; lane < lanes; lane++) {
               ArrayList<Vec3> points = new ArrayList<>();
               double offset = lane * 2.399 + side * 0.9;
               // Each ribbon has 13 points, with f running from 0 to 1.
               for (int step = 0; step <= 12; step++) {
                  double f = step / 12.0;
                  Vec3 point;
                  if (phase == 0) {
                     // Arc from the palm into the charge core.
                     Vec3 destination = center.add(-side * radius * 0.3, radius * 0.2, 0.0);
                     // sin(πf) is zero at both ends, so every ribbon starts at the palm and ends
                     // at the destination, with its bulge peaking halfway.
                     double arc = Math.sin(Math.PI * f);
                     // Ice lanes turn more slowly (0.035 per tick) than fire lanes (0.055).
                     double turn = offset + f * 2.6 - state.age() * (ice ? 0.035 : 0.055);
                     point = palm.lerp(destination, f)
                           .add(Math.cos(turn) * arc * (0.022 + 0.035 * (1.0 - compression)),
                                 arc * (0.075 + 0.025 * p) + Math.sin(turn) * arc * 0.027,
                                 Math.sin(turn) * arc * 0.045);
                  } else if (phase == 1) {
                     // During release the ribbons trail outward, down and toward +z, with a wobble
                     // that grows along f.
                     point = palm.add(-side * (0.08 * f + 0.13 * f * f), -0.08 * f, 0.25 * f)
                           .add(Math.sin(offset + f * 6.0 - state.age() * 0.30) * f * 0.012,
                                 Math.cos(offset + f * 4.0) * f * 0.015, 0.0);
                  } else {
                     point = palm.add(Math.cos(offset) * 0.04 * f, 0.11 * f, -0.015 * f);
                  }
                  points.add(point);
               }

               CataclysmRenderer.ribbon(matrix, points, 0.009 + 0.004 * compression,
                     alpha * (phase == 0 ? 0.72f : 0.52f), ice, detail);
            }

            // In the charge phase the ice palm gets four fanned crystals and the fire palm gets
            // four nine-point tongue ribbons.
            if (phase == 0) {
               if (ice) {
                  for (int i = 0; i < 4; i++) {
                     Vec3 direction = new Vec3((i - 1.5) * 0.22, 1.0, -0.18 - i * 0.04).normalize();
                     CataclysmRenderer.crystal(matrix, palm.add((i - 1.5) * 0.021, 0.018, -0.015), direction,
                           0.060 + 0.035 * p + 0.012 * Math.sin(i * 2.1), 0.013, alpha * 0.72f, true);
                  }
               } else {
                  for (int i = 0; i < 4; i++) {
                     ArrayList<Vec3> tongue = new ArrayList<>();
                     for (int j = 0; j <= 8; j++) {
                        double f = j / 8.0;
                        tongue.add(palm.add((i - 1.5) * 0.022
                                    + Math.sin(state.age() * 0.16 - f * 4.0 + i) * 0.018 * f,
                              (0.080 + 0.065 * p + i * 0.012) * f,
                              -0.010 * f - 0.025 * f * f));
                     }
                     CataclysmRenderer.ribbon(matrix, tongue, 0.011, alpha * 0.70f, false, detail);
                  }
               }
            }
         }
      } finally {
         CataclysmRenderer.end();
      }
   }
}
