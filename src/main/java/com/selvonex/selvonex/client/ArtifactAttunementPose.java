/*
 * Poses the arm that is using a PowerArtifactItem, in first person through pose-stack transforms
 * and in third person by rotating the model's arm. Both read progress, which is 0..1 over a
 * 32-tick use and -1 when no artifact is in use. The two curves are shaped with a smoothstep: lift
 * rises early, over the first 0.32 (first person) or 0.29 (third person), and cradle rises over
 * the last 0.22. rightHand picks the side from the used hand and the main arm, and the side's sign
 * mirrors every horizontal offset and rotation.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selvonex.selvonex.PowerArtifactItem;
import com.selvonex.selvonex.PowerSettings;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArtifactAttunementPose {
    private ArtifactAttunementPose() {}

    public static void firstPerson(Player player, InteractionHand hand, ItemStack stack, float partial, PoseStack pose) {
        // Acts only for the hand that is actually using the artifact, and only while animations
        // are enabled.
        if (player == null || !(stack.getItem() instanceof PowerArtifactItem) || hand != player.getUsedItemHand()
            || !PowerSettings.b("global.gameplay.animations_enabled")) return;
        float age = progress(player, partial);
        if (age < 0) return;
        int side = rightHand(player) ? 1 : -1;
        float lift = ease(age, 0, 0.32f);
        float cradle = ease(age, 0.78f, 1);
        // A 13-radian-per-unit sine wobble that fades in with lift and out with cradle, so it is
        // zero at both ends.
        float brace = Mth.sin(age * 13) * lift * (1 - cradle);
        pose.translate(side * (-0.29f * lift + 0.07f * cradle), 0.24f * lift + 0.06f * cradle + 0.018f * brace,
            -0.06f * lift - 0.12f * cradle);
        pose.rotate(Axis.YP.rotationDegrees(side * (28 * lift + 25 * cradle)));
        pose.rotate(Axis.ZP.rotationDegrees(side * (-16 * lift + 5 * brace)));
        pose.rotate(Axis.XP.rotationDegrees(16 * lift - 24 * cradle));
        // At full progress lift and cradle are both 1, so the item shrinks to 1 - 0.25 - 0.34 =
        // 0.41.
        float scale = 1 - 0.25f * lift - 0.34f * cradle;
        pose.scale(scale, scale, scale);
    }

    static void thirdPerson(Player player, PlayerModel model, float partial) {
        float age = progress(player, partial);
        if (age < 0) return;
        boolean right = rightHand(player);
        float side = right ? 1f : -1f;
        // Blends from the arm's current pose toward the attunement pose rather than replacing it.
        float lift = ease(age, 0, 0.29f);
        float cradle = ease(age, 0.78f, 1);
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // lift is the lerp weight, so at age 0 the arm keeps its current rotation, and from age
        // 0.29 on it takes the target fully.
        arm.xRot = Mth.lerp(lift, arm.xRot, -1.45f - 0.49f * cradle + 0.04f * Mth.sin(age * 13));
        arm.yRot = Mth.lerp(lift, arm.yRot, -side * (0.23f + 0.18f * cradle));
        arm.zRot = Mth.lerp(lift, arm.zRot, side * -0.12f);
    }

    private static float progress(Player player, float partial) {
        if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof PowerArtifactItem)) return -1;
        // With 24 ticks remaining and partial 0.5, progress is (32 - 24 + 0.5) / 32 ≈ 0.27. Longer
        // uses clamp to 1, so the pose holds at its end.
        return Mth.clamp((32 - player.getUseItemRemainingTicks() + partial) / 32f, 0, 1);
    }

    private static boolean rightHand(Player player) {
        // Comparing the two booleans means the main hand of a right-armed player and the off hand
        // of a left-armed player both count as right.
        return (player.getUsedItemHand() == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
    }

    private static float ease(float value, float start, float end) {
        // Smoothstep of the value's position between start and end.
        float a = Mth.clamp((value - start) / (end - start), 0, 1);
        // For example, ease(0.16, 0, 0.32) has a = 0.5 and returns 0.25 × 2 = 0.5, with zero slope
        // at both ends.
        return a * a * (3 - 2 * a);
    }
}
