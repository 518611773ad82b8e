/*
 * Keeps a per-player cache of world-space hand points taken from the posed player model while it
 * renders, and answers hand-position queries from that cache or from a view-based guess. capture
 * runs with a posed model, converts each arm's tip to world space through point, and stores both
 * hands with the player's position and the render time. world reuses a stored pose for up to two
 * ticks, shifting it by how far the player has moved since, and between averages both hands. The
 * cache and the remembered level are shared static state, cleared whenever the client's level
 * object changes.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ClientGravityState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RenderedHands {

    /**
     * Both hand points, the player position when they were taken and the game time plus partial
     * tick, so later reads can measure age and movement.
     */
    private record Hands(Vec3 right, Vec3 left, Vec3 origin, double time) {
    }

    /**
     * Insertion order lets the eviction in capture drop the oldest captured player first.
     */
    private static final Map<UUID, Hands> POSES = new LinkedHashMap<>();

    private static Object level;

    private RenderedHands() {
    }

    public static boolean supports(Player player, float partial) {
        return player.isAlive()
                && player.deathTime == 0
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isAutoSpinAttack()
                && player.getSwimAmount(partial) <= 0.0001F
                && (player.getPose() == Pose.STANDING || player.getPose() == Pose.CROUCHING);
    }

    public static void capture(Player player, PlayerModel model, float partial) {
        Minecraft client = Minecraft.getInstance();
        // Entering or leaving a world drops every cached pose, so one level's points never leak
        // into another.
        if (client.level != level) {
            POSES.clear();
            level = client.level;
        }
        if (client.level == null) return;
        if (!supports(player, partial)) {
            POSES.remove(player.getUUID());
            return;
        }
        // Caps the cache at 128 players: a new player evicts the earliest inserted entry, while
        // re-capturing a known player keeps its slot.
        if (POSES.size() >= 128 && !POSES.containsKey(player.getUUID())) {
            POSES.remove(POSES.keySet().iterator().next());
        }
        POSES.put(player.getUUID(), new Hands(
                point(player, model.rightArm, -1, partial),
                point(player, model.leftArm, 1, partial),
                player.getPosition(partial),
                client.level.getGameTime() + (double) partial));
    }

    public static Vec3 point(Player player, ModelPart part, int side, float partial) {
        boolean slim = player instanceof AbstractClientPlayer client
                && client.getSkin().model() == PlayerModelType.SLIM;
        // Builds the arm tip in model pixels: 10.5 down the arm and one pixel outward, or half a
        // pixel for slim arms. It then applies the part's scale, rotation and pivot, and divides
        // by 16 to reach blocks.
        Vector3f local = new Vector3f(side * (slim ? 0.5F : 1.0F), 10.5F, 0.0F)
                .mul(part.xScale, part.yScale, part.zScale)
                .rotate(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot))
                .add(part.x, part.y, part.z)
                .mul(0.0625F);
        float scale = player.getScale();
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        if (player.isFullyFrozen()) {
            // Frozen players get the same oscillating body yaw offset the hand point must follow,
            // so the tip stays on the shaking arm.
            yaw += (float) (Math.cos(player.tickCount * 3.25) * Math.PI * 0.4);
        }
        Matrix4f root = new Matrix4f()
                .scale(scale)
                .rotateY((float) Math.toRadians(180.0F - yaw));
        String name = ChatFormatting.stripFormatting(player.getName().getString());
        boolean namedFlip = ("Dinnerbone".equals(name) || "Grumm".equals(name))
                && player.isModelPartShown(PlayerModelPart.CAPE);
        // Upside-down rendering: flipped by name or by gravity, cancelled out when both apply
        if (namedFlip ^ ClientGravityState.isEntityFlipped(player)) {
            root.translate(0.0F, (player.getBbHeight() + 0.1F) / scale, 0.0F).rotateZ((float) Math.PI);
        }
        // Mirrors X and Y, scales by 0.9375 and lifts by 1.501 to carry model space into entity
        // space. The point is then offset from the interpolated position, and crouching lowers it
        // by an eighth of the scale.
        root.scale(-0.9375F, -0.9375F, 0.9375F).translate(0.0F, -1.501F, 0.0F)
                .transformPosition(local);
        return player.getPosition(partial).add(
                local.x,
                local.y - (player.isCrouching() ? scale * 0.125 : 0.0),
                local.z);
    }

    public static Vec3 world(Player player, int side, float partial) {
        Minecraft client = Minecraft.getInstance();
        Hands hands = POSES.get(player.getUUID());
        // The cached pose is only trusted for the same level and a pose that supports still
        // accepts.
        if (client.level == level && hands != null && supports(player, partial)) {
            double elapsed = client.level.getGameTime() + (double) partial - hands.time();
            Vec3 displacement = player.getPosition(partial).subtract(hands.origin());
            // Fresh means under two ticks old and under 16 blocks of movement (squared length
            // below 256). Otherwise the view-based fallback is used.
            if (elapsed >= 0.0 && elapsed < 2.0 && displacement.lengthSqr() < 256.0) {
                return (side < 0 ? hands.right() : hands.left()).add(displacement);
            }
        }
        Vec3 forward = player.getViewVector(partial);
        // Forward crossed with up gives the player's right. side -1 yields +0.30 along it for the
        // right hand, and side 1 yields -0.30. Both hands sit 0.55 ahead of the eyes and 0.22
        // below.
        Vec3 across = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        return player.getEyePosition(partial).add(forward.scale(0.55))
                .add(across.scale(-side * 0.30)).add(0.0, -0.22, 0.0);
    }

    public static Vec3 between(Player player, float partial) {
        return world(player, -1, partial).add(world(player, 1, partial)).scale(0.5);
    }

}
