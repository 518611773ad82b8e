/*
 * Client-side per-tick driver for a spider power set: it counts down a spider-sense timer, runs a
 * rope-pendulum swing that rewrites the local player's velocity while swinging, and otherwise
 * applies wall and ceiling clinging. All state is static and shared. setSpiderPower and
 * setSwinging change it from outside, and tickClient is expected once per client tick to advance
 * the counters and act on the latest state. Borrowed abilities from TheftClient count as having
 * the power, so a player without their own spider power can still swing or crawl.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.PowerSettingsClient;
import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ClientSpiderState {
    /**
     * The player's own power only; hasSpiderPower() also ORs in borrowed abilities.
     */
    private static boolean hasSpiderPower = false;
    /**
     * Countdown in ticks. tickClient decrements it before any early return, so it still expires
     * while time is frozen or there is no player.
     */
    private static int spiderSenseTicks = 0;
    private static boolean isSwinging = false;
    private static Vec3 swingAnchor = Vec3.ZERO;
    private static double swingRopeLength = 0.0;
    private static int swingTicks = 0;
    /**
     * Jump key state from the previous tick, used to detect the press edge that releases a swing.
     */
    private static boolean lastJumpState = false;

    public static void setSpiderPower(boolean active) {
        hasSpiderPower = active;
        // Losing the power clears the sense timer and swinging, but leaves the anchor, rope length
        // and tick count as they were.
        if (!active) {
            spiderSenseTicks = 0;
            isSwinging = false;
        }
    }

    public static boolean hasSpiderPower() {
        // Own spider power, or any borrowed spider ability.
        return hasSpiderPower
                || TheftClient.borrowed("spider.wall_crawl")
                || TheftClient.borrowed("spider.swing")
                || TheftClient.borrowed("spider.zip");
    }

    public static void setSpiderSenseDuration(int ticks) {
        spiderSenseTicks = ticks;
    }

    public static boolean isSpiderSenseActive() {
        return spiderSenseTicks > 0;
    }

    public static void setSwinging(boolean swinging) {
        setSwinging(swinging, Vec3.ZERO, 0.0);
    }

    public static void setSwinging(boolean swinging, Vec3 anchor, double ropeLength) {
        isSwinging = swinging;
        swingAnchor = anchor;
        swingRopeLength = ropeLength;
        // The tick count resets only when a swing starts, so after a swing ends getSwingTicks
        // still reports its final length.
        if (swinging) {
            swingTicks = 0;
        }
    }

    public static boolean isSwinging() {
        return isSwinging;
    }

    public static Vec3 getSwingAnchor() {
        return swingAnchor;
    }

    public static int getSwingTicks() {
        return swingTicks;
    }

    public static void tickClient(Minecraft mc) {
        if (spiderSenseTicks > 0) {
            spiderSenseTicks--;
        }

        // Frozen time or a missing player or level stops all movement changes, but the sense
        // countdown above has already run.
        if (!hasSpiderPower() || mc.player == null || mc.level == null || ClientTimeState.isFrozen()) return;

        LocalPlayer player = mc.player;

        // 1. Swinging Physics Simulation
        if (isSwinging) {
            swingTicks++;
            player.resetFallDistance();
            
            // Check for Space press to Release!
            boolean jumpPressed = mc.options.keyJump.isDown();
            // Fires only on the tick Space goes from up to down. A borrowed swing is released
            // locally; otherwise the server is asked with AbilityPacket(1, false). The method
            // returns without writing velocity and does not clear isSwinging itself.
            if (jumpPressed && !lastJumpState) {
                if (TheftClient.borrowed("spider.swing")) {
                    TheftClient.invokeBorrowed("spider.swing");
                } else {
                    PacketDistributor.sendToServer(new AbilityPacket(1, false));
                }
                lastJumpState = jumpPressed;
                return;
            }
            // Updated every tick, so holding Space through a swing fires the release only once.
            lastJumpState = jumpPressed;

            Vec3 eyePos = player.getEyePosition();
            Vec3 toPlayer = eyePos.subtract(swingAnchor);
            double dist = toPlayer.length();
            Vec3 vel = player.getDeltaMovement();

            // Apply gravity
            vel = vel.add(0, -PowerSettings.d("spider.swing.tick_swings_add"), 0);

            // Rope Constraint (pendulum radial projection)
            if (dist >= swingRopeLength) {
                // The constraint acts only when the rope is taut. Inside rope length the player
                // just falls with the added gravity. radial points from the anchor to the eyes.
                Vec3 radial = toPlayer.normalize();
                
                // Cancel velocity moving away from anchor
                double radialVel = vel.dot(radial);
                // Only the outward part is removed. For example, vel (0,-0.5,0) with radial
                // (0,-1,0) gives radialVel 0.5, so vel becomes zero, while inward motion is kept.
                if (radialVel > 0) {
                    vel = vel.subtract(radial.scale(radialVel));
                }

                // Correct rope length to prevent creeping
                double stretch = dist - swingRopeLength;
                // Overshoot beyond the tolerance is pulled back in proportion. A stretch of 0.4
                // with a force of 0.1 subtracts 0.04 along radial.
                if (stretch > PowerSettings.d("spider.swing.tick_swings_if")) {
                    vel = vel.subtract(radial.scale(stretch * PowerSettings.d("spider.swing.tick_swings_movement_force")));
                }

                // Movement-key steering along the tangent of the swing arc
                Vec3 look = player.getLookAngle();
                Vec3 horizLook = new Vec3(look.x, 0, look.z).normalize();
                Vec3 steer = horizLook;

                if (mc.options.keyLeft.isDown()) {
                    // (z, 0, -x) and (-z, 0, x) are horizLook turned a quarter turn each way.
                    // Pressing both adds opposite vectors that cancel.
                    steer = steer.add(new Vec3(horizLook.z, 0, -horizLook.x).scale(0.65));
                }
                if (mc.options.keyRight.isDown()) {
                    steer = steer.add(new Vec3(-horizLook.z, 0, horizLook.x).scale(0.65));
                }
                // After normalizing, forward raises the length to 1.2, so steer.length() is 1 or
                // 1.2 and scales the push below.
                steer = steer.normalize();
                if (mc.options.keyUp.isDown()) {
                    steer = steer.scale(1.2);
                }
                
                // Project steering input onto the tangent plane of the string
                Vec3 tangent = steer.subtract(radial.scale(steer.dot(radial)));
                // The threshold skips normalizing a near-zero tangent when the steering points
                // along the rope.
                if (tangent.lengthSqr() > 0.0001) {
                    vel = vel.add(tangent.normalize().scale(steer.length() * PowerSettings.d("spider.swing.tick_swings_movement_force_2")));
                }

                // Upward boost while hanging below the anchor
                if (radial.y < -PowerSettings.d("spider.swing.tick_swings_if_2") && vel.y > -PowerSettings.d("spider.swing.tick_swings_if_3")) {
                    // The boost applies only while the player hangs low under the anchor and is
                    // not already falling faster than the threshold.
                    vel = vel.add(0, PowerSettings.d("spider.swing.tick_swings_add_2"), 0);
                }

                // Ground contact: bounce up and shorten the rope
                BlockPos groundPos = player.blockPosition().below();
                // Checks the block under the feet. Each tick of contact bounces the player and
                // shortens the rope by a step, never below the configured minimum.
                if (player.level().getBlockState(groundPos).isSolid()) {
                    vel = vel.add(0, PowerSettings.d("spider.swing.tick_swings_add_3"), 0);
                    swingRopeLength = Math.max(PowerSettings.d("spider.swing.tick_swings_max"), swingRopeLength - PowerSettings.d("spider.swing.tick_swings_max_2"));
                }
            }

            // Damping and global speed limit
            vel = vel.scale(PowerSettings.d("spider.swing.tick_swings_movement_force_3")); 
            // Damping comes first, then the total speed is capped. The cap keeps direction and
            // only limits magnitude.
            if (vel.length() > PowerSettings.d("spider.swing.tick_swings_length")) {
                vel = vel.normalize().scale(PowerSettings.d("spider.swing.tick_swings_length"));
            }

            player.setDeltaMovement(vel);

            // Render micro speed feedback overlay
            if (swingTicks % 4 == 0) {
                // Velocity is in blocks per tick. 20 ticks per second times 3.6 gives 72, so 1
                // block per tick shows as 72 km/h when a block is taken as a metre.
                double kmh = vel.length() * 72.0;
                // Counts as apex when the player is not steeply below the anchor (radial y above
                // -0.65) and is still rising.
                boolean isApex = toPlayer.normalize().y > -0.65 && vel.y > 0.05;
                if (isApex) {
                    player.sendOverlayMessage(ControlHints.component("§c§l🕸 SWINGING §e" + String.format("%.1f", kmh) + " km/h §a▲ [Space: APEX SLINGSHOT]"));
                } else {
                    player.sendOverlayMessage(ControlHints.component("§c§l🕸 SWINGING §e" + String.format("%.1f", kmh) + " km/h §f► [Space: Speed Dart]"));
                }
            }
            // Returning here means wall-crawling never runs during a swing.
            return;
        }

        // Keep jump state updated when not swinging so first jump-press doesn't auto-fire
        lastJumpState = mc.options.keyJump.isDown();

        // 2. Wall-Crawling Simulation
        if (!PowerSettingsClient.canSustain("spider.wall_crawl") || TheftClient.locked("spider.wall_crawl")
                || (!hasSpiderPower && !TheftClient.borrowed("spider.wall_crawl"))) return;

        AABB box = player.getBoundingBox();
        // Contact is either a collision this tick or any block collision within 0.08 horizontally
        // of the bounding box.
        boolean againstWall = player.horizontalCollision || isNearSolidWall(player, box);
        boolean againstCeiling = isNearCeiling(player, box);

        if (againstWall) {
            player.resetFallDistance(); // Prevent fall damage while in wall contact
            Vec3 move = player.getDeltaMovement();

            // Sneak takes priority and zeroes vertical speed. Jump or forward climbs, backward
            // descends at the same speed, and no key slides: horizontal speed is cut to 0.6 and
            // the fall speed is capped.
            if (player.input.keyPresses.shift()) {
                // Sneaking/Crouching on wall: completely halt slide drag
                player.setDeltaMovement(move.x * PowerSettings.d("spider.wall_crawl.cling_drag"), 0D, move.z * PowerSettings.d("spider.wall_crawl.cling_drag"));
            } else if (player.input.keyPresses.jump() || player.input.keyPresses.forward()) {
                // Climb up against wall with smooth, clean grip velocity
                player.setDeltaMovement(move.x, PowerSettings.d("spider.wall_crawl.climb_speed"), move.z);
            } else if (player.input.keyPresses.backward()) {
                // Slow controlled downward crawl down the facade
                player.setDeltaMovement(move.x, -PowerSettings.d("spider.wall_crawl.climb_speed"), move.z);
            } else {
                // Slow slide down the wall
                player.setDeltaMovement(move.x * 0.6, Math.max(move.y, -PowerSettings.d("spider.wall_crawl.slide_speed")), move.z * 0.6);
            }
        } else if (againstCeiling) {
            // Stick to ceilings
            player.resetFallDistance();
            Vec3 move = player.getDeltaMovement();

            // On a ceiling only sneak or jump changes velocity. Otherwise vanilla movement is left
            // as is.
            if (player.input.keyPresses.shift() || player.input.keyPresses.jump()) {
                player.setDeltaMovement(move.x, PowerSettings.d("spider.wall_crawl.ceiling_lift"), move.z);
            }
        }
    }

    private static boolean isNearSolidWall(LocalPlayer player, AABB box) {
        double inflate = 0.08;
        return player.level().getBlockCollisions(player, box.inflate(inflate, 0, inflate)).iterator().hasNext();
    }

    private static boolean isNearCeiling(LocalPlayer player, AABB box) {
        // Samples a single block 0.15 above the top of the bounding box, in the column at the
        // player's centre.
        BlockPos headPos = BlockPos.containing(player.getX(), box.maxY + 0.15, player.getZ());
        return player.level().getBlockState(headPos).isSolid();
    }
}
