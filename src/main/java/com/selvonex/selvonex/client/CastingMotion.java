/*
 * Derives the first-person hand offsets and the third-person body pose for a cast from its style
 * and its age in ticks. Three predicates sort styles into kinetic, projectile and heavy families,
 * and invocation moves EMBER or VOLLEY casts whose per-player kind is 1 out of the projectile
 * family and into the heavy one. Both hand and body weight their offsets by an envelope over the
 * cast's per-player duration from AnimationDirector. hand clamps its pose and smooths it through
 * CameraHandMotion.follow, while body ends by re-seating the shoulders on the rotated body.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.AnimationKinematics;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stateless timing laws for animated casts.
 */
public final class CastingMotion {

   private CastingMotion() {
   }

   public static boolean kinetic(AnimationDirector.Style s) {
      return s == AnimationDirector.Style.PUNCH || s == AnimationDirector.Style.SLAM
            || s == AnimationDirector.Style.SHOCKWAVE;
   }

   public static boolean projectile(AnimationDirector.Style s) {
      return s == AnimationDirector.Style.ICE || s == AnimationDirector.Style.EMBER
            || s == AnimationDirector.Style.WEB || s == AnimationDirector.Style.VOLLEY
            || s == AnimationDirector.Style.ICICLES;
   }

   public static boolean heavy(AnimationDirector.Style s) {
      return s == AnimationDirector.Style.LITHIC || s == AnimationDirector.Style.STRATA
            || s == AnimationDirector.Style.MOUSETRAP || s == AnimationDirector.Style.METEOR;
   }

   public static Vec3 hand(AnimationDirector.Style style, float age, int side, Vec3 authored) {
      Minecraft mc = Minecraft.getInstance();
      // Without a local player the style's own tick count is used; otherwise the per-player
      // duration is used, and that value also drives the exit blend below.
      int end = mc.player == null ? style.ticks : AnimationDirector.duration(style, mc.player.getUUID());
      if (style == AnimationDirector.Style.JET) {
         // Keep the authored pose, adding only subtle motion once it has
         // settled.
         double load = AnimationKinematics.ease((age - 40.0f) / 4.0);
         return CameraHandMotion.follow(authored.add(
               side * Math.sin(age * 0.31) * 0.002 * load,
               Math.sin(age * 0.17) * 0.003 * load, 0.0), side);
      }
      boolean invocation = mc.player != null && invocation(style, mc.player.getUUID());
      double e = AnimationKinematics.envelope(age, end);
      double hit = AnimationKinematics.impulse(age, 2.2, 4.5);
      // The side < 0 hand leads at full strength, and the other hand mirrors it at 0.38 in the
      // opposite direction; for a kinetic hit of 1, z is -0.13 on one side and +0.0494 on the
      // other.
      double lead = side < 0 ? 1.0 : -0.38;
      double x = 0.0, y = 0.0, z = 0.0;
      // Branch order decides overlaps: kinetic wins first, and invocation casts skip the
      // projectile branch and fall into the heavy one.
      if (kinetic(style)) {
         x = -lead * 0.025 * hit;
         y = -0.035 * hit;
         z = -lead * 0.13 * hit;
      } else if (projectile(style) && !invocation) {
         x = lead * 0.028 * Math.sin(age * 0.2) * e;
         y = lead * 0.025 * hit;
         z = -lead * 0.1 * hit;
      } else if (heavy(style) || invocation) {
         // The hands lift until the release point, then drop back.
         double release = style == AnimationDirector.Style.LITHIC ? 16.0
               : style == AnimationDirector.Style.METEOR ? 6.0 : 10.0;
         double lift = AnimationKinematics.ease(age / release);
         double drop = AnimationKinematics.ease((age - release) / 7.0);
         x = -side * 0.022 * lift;
         // Once lift and drop have both saturated, y settles at 0.065 - 0.04 = 0.025 and z at
         // -0.07.
         y = 0.065 * lift - 0.04 * drop;
         z = 0.045 * (1.0 - drop) - 0.07 * drop;
      } else if (style == AnimationDirector.Style.SENSE) {
         x = -side * 0.025 * e;
         y = 0.025 * e;
         z = side * 0.025 * e;
      } else if (style == AnimationDirector.Style.FREEZE || style == AnimationDirector.Style.ANCHOR
            || style == AnimationDirector.Style.SPEED || style == AnimationDirector.Style.COSMIC) {
         x = side * 0.02 * Math.sin(age * 0.17) * e;
         y = side * 0.012 * e;
         z = lead * 0.035 * e;
      } else {
         x = -side * 0.018 * e;
         y = 0.02 * Math.sin(age * 0.13) * e;
         z = -lead * 0.035 * e;
      }
      // The offsets are scaled by e a second time here, so branches that already used e grow with
      // e squared; at e = 0.5 the default x offset is -side * 0.018 * 0.25.
      Vec3 pose = authored.add(x * e, y * e, z * e);
      if (style == AnimationDirector.Style.SENSE) {
         double focus = e;
         pose = pose.lerp(side < 0 ? new Vec3(0.43, -0.25, -0.37)
               : new Vec3(-0.32, -0.57, -0.47), focus);
      }
      if (style == AnimationDirector.Style.CLEANSE) {
         double sweep = AnimationKinematics.ease((age - 3.0f) / 12.0);
         pose = pose.lerp(new Vec3(-side * (0.21 + 0.21 * sweep),
               -0.42 - 0.14 * sweep, -0.64 + 0.16 * sweep), e);
      }
      if (style == AnimationDirector.Style.ANCHOR) {
         pose = pose.lerp(new Vec3(-side * 0.22, side < 0 ? -0.4 : -0.49, -0.6), e);
      }
      if (style == AnimationDirector.Style.MOUSETRAP) {
         double close = AnimationKinematics.ease((age - 3.0f) / 8.0);
         pose = pose.lerp(new Vec3(-side * (0.39 - 0.19 * close), -0.43, -0.62), e);
      }
      // This argument reaches 1 at the cast's end, so in the final six ticks the pose is blended
      // back toward the same rest point that CameraHandMotion resets a hand to.
      double exit = AnimationKinematics.ease((age - end + 6.0f) / 6.0);
      pose = pose.lerp(new Vec3(-side * 0.42, -0.82, -0.36), exit);
      // x is limited to [-0.68, 0.68], and y and z are capped at -0.22 and -0.31, which keeps the
      // hand below and in front of the camera.
      return CameraHandMotion.follow(new Vec3(Math.clamp(pose.x, -0.68, 0.68),
            Math.min(-0.22, pose.y), Math.min(-0.31, pose.z)), side);
   }

   public static void body(Player p, PlayerModel m, AnimationDirector.Style s, float age) {
      // A null style, JET and THEFT leave the model exactly as it was posed.
      if (s == null || s == AnimationDirector.Style.JET || s == AnimationDirector.Style.THEFT) {
         return;
      }
      boolean kinetic = kinetic(s);
      // This uses the rendered player's UUID, so other players' EMBER and VOLLEY kinds change
      // their own pose.
      boolean invocation = invocation(s, p.getUUID());
      boolean projectile = projectile(s) && !invocation;
      boolean heavy = heavy(s) || invocation;
      double end = AnimationDirector.duration(s, p.getUUID());
      double e = AnimationKinematics.envelope(age, end);
      double strike = AnimationKinematics.impulse(age, 2.2, 5.0);
      if (s == AnimationDirector.Style.SENSE) {
         // Raise the right arm high and the left arm only slightly.
         m.rightArm.xRot = (float) (m.rightArm.xRot * (1.0 - e) - 1.92 * e);
         m.leftArm.xRot = (float) (m.leftArm.xRot * (1.0 - e) - 0.58 * e);
      }
      if (s == AnimationDirector.Style.ANCHOR) {
         // Make the casting arms asymmetric: the right arm reaches forward
         // while the left arm rotates back.
         m.rightArm.xRot -= (float) (0.13 * e);
         m.leftArm.xRot += (float) (0.16 * e);
      }
      // The twist is 0.2 for kinetic, 0.13 for projectile, 0.055 for SENSE and 0.04 for anything
      // else, heavy casts included.
      float twist = (float) (e * (kinetic ? 0.2 : projectile ? 0.13
            : s == AnimationDirector.Style.SENSE ? 0.055 : 0.04));
      m.body.yRot -= twist;
      // Heavy casts lean the body back, kinetic casts lean it forward, and all other casts lean it
      // forward slightly.
      m.body.xRot += (float) (e * (heavy ? -0.1 : kinetic ? 0.1 : 0.025));
      m.rightArm.xRot -= (float) (e * strike * (kinetic ? 0.18 : projectile ? 0.09 : 0.025));
      m.leftArm.xRot += (float) (e * strike * (kinetic ? 0.15 : projectile ? 0.08 : 0.025));
      if (p.onGround()) {
         // Grounded casts crouch into the cast; airborne casts do not.
         float load = (float) (e * (heavy ? 0.8 : kinetic ? 0.45 : 0.12));
         m.body.y += load;
         m.head.y += load;
         m.rightLeg.xRot -= (float) (e * 0.09);
         m.leftLeg.xRot += (float) (e * 0.07);
      }
      // Arms rest at y=2 (normal) or 5.2 (crouching). Keeping the offset from
      // that rest height keeps both arms attached while the body rotates.
      float restY = p.isCrouching() ? 5.2f : 2.0f;
      shoulders(m, m.rightArm.y - restY, m.leftArm.y - restY);
   }

   /**
    * True only for EMBER whose EmberVisuals kind is 1, or VOLLEY whose VolleyVisuals kind is 1.
    */
   private static boolean invocation(AnimationDirector.Style s, UUID player) {
      return s == AnimationDirector.Style.EMBER && EmberVisuals.kind(player) == 1
            || s == AnimationDirector.Style.VOLLEY && VolleyVisuals.kind(player) == 1;
   }

   /** Moves the shoulder attachments to follow the rotated body. */
   public static void shoulders(PlayerModel m) {
      shoulders(m, 0, 0);
   }

   /**
    * The shoulder offsets (±5, 2 + drop, 0) are rotated by the body's Z, Y and X angles and added
    * to the body pivot, so an arm that was lowered before the call keeps that drop after the
    * rotation.
    */
   private static void shoulders(PlayerModel m, float rightDrop, float leftDrop) {
      Quaternionf rotation = new Quaternionf().rotationZYX(m.body.zRot, m.body.yRot, m.body.xRot);
      Vector3f right = new Vector3f(-5.0f, 2.0f + rightDrop, 0).rotate(rotation);
      Vector3f left = new Vector3f(5.0f, 2.0f + leftDrop, 0).rotate(rotation);
      m.rightArm.setPos(m.body.x + right.x, m.body.y + right.y, m.body.z + right.z);
      m.leftArm.setPos(m.body.x + left.x, m.body.y + left.y, m.body.z + left.z);
   }
}
