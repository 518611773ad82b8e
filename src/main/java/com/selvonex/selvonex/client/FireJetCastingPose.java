/*
 * Builds the casting pose by aiming each arm from its shoulder pivot at a hand target, then copies
 * the result onto the sleeve layers so they stay aligned.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.fabric.client.ModelParts;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Casting pose: both arms rotated to point at their fire jet hand targets.
public final class FireJetCastingPose {
    private FireJetCastingPose() {}

    public static void arms(PlayerModel model, float ticks, float pitch, boolean crouching, boolean slim) {
        // side is -1 for the right arm and 1 for the left; it mirrors both the target and the
        // shoulder pivot.
        arm(model.rightArm, ticks, pitch, -1, crouching, slim);
        arm(model.leftArm, ticks, pitch, 1, crouching, slim);
        ModelParts.copy(model.rightSleeve, model.rightArm);
        ModelParts.copy(model.leftSleeve, model.leftArm);
    }

    private static void arm(ModelPart arm, float ticks, float pitch, int side, boolean crouching, boolean slim) {
        Vec3 target = HellfireShape.handTarget(ticks, pitch, side);
        // from is the arm's rest direction, with a smaller sideways lean for slim arms. toward is
        // the target measured from the pivot at x = side × 5, and the shortest rotation between
        // the two gives the Euler angles.
        Vector3f from = new Vector3f(side * (slim ? 0.5F : 1.0F), 8.0F, 0.0F).normalize();
        Vector3f toward = new Vector3f((float) target.x - side * 5, (float) target.y, (float) target.z).normalize();
        Vector3f angles = new Quaternionf().rotationTo(from, toward).getEulerAnglesZYX(new Vector3f());
        // Crouching moves the pivot down to y 5.6 instead of 2.0.
        arm.setPos(side * 5, crouching ? 5.6F : 2.0F, 0.0F);
        arm.setRotation(angles.x, angles.y, angles.z);
    }
}
