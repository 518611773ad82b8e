package com.selvonex.selvonex.client;

import com.selvonex.selvonex.AnimationKinematics;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Smooths first-person hand positions with one spring per hand, so that a
 * sudden change of the target position does not snap the hand in a single
 * frame. The state is reset whenever the client level changes or the hand has
 * not been sampled for a while.
 */
public final class CameraHandMotion {
   private static final class Hand {
      Vec3 value;
      Vec3 velocity = Vec3.ZERO;
      double time;
   }

   /**
    * Index 0 holds the hand with a negative side and index 1 every other side. The state is
    * static, so all callers share these two springs.
    */
   private static final Hand[] HANDS = new Hand[] {new Hand(), new Hand()};
   private static Object level;

   private CameraHandMotion() {
   }

   public static Vec3 follow(Vec3 target, int side) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.level == null) {
         return target;
      } else {
         // A new level restarts its game clock, so both springs are dropped rather than stepped
         // against unrelated times.
         if (level != mc.level) {
            for (Hand hand : HANDS) {
               hand.value = null;
               hand.velocity = Vec3.ZERO;
            }
            level = mc.level;
         }

         Hand hand = HANDS[side < 0 ? 0 : 1];
         // Time is measured on the level's game clock plus the partial tick.
         double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
         // Reseed from the rest pose when the hand was never sampled, was idle for more than 8
         // ticks, or the clock ran backwards. Starting a quarter tick back makes the first step
         // use dt 0.25 instead of 0.
         if (hand.value == null || now - hand.time > 8.0 || now < hand.time) {
            hand.value = new Vec3(-side * 0.42, -0.82, -0.36);
            hand.velocity = Vec3.ZERO;
            hand.time = now - 0.25;
         }

         // A 5-tick gap integrates only 2 ticks, which limits one frame's jump.
         double dt = Math.clamp(now - hand.time, 0.0, 2.0);
         AnimationKinematics.Spring x = AnimationKinematics.spring(hand.value.x, hand.velocity.x, target.x, dt, 5.2);
         AnimationKinematics.Spring y = AnimationKinematics.spring(hand.value.y, hand.velocity.y, target.y, dt, 5.2);
         AnimationKinematics.Spring z = AnimationKinematics.spring(hand.value.z, hand.velocity.z, target.z, dt, 5.2);
         hand.value = new Vec3(x.position(), y.position(), z.position());
         hand.velocity = new Vec3(x.velocity(), y.velocity(), z.velocity());
         hand.time = now;
         return hand.value;
      }
   }
}
