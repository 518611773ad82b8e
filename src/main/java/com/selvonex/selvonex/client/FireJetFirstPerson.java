/*
 * Replaces the vanilla first-person hands with a two-armed jet casting pose while the local player
 * is channeling the fire jet. renderHands must pass several gates: the animation setting, a camera
 * on the player, JET ownership in AnimationDirector, and an active channel. It then draws both
 * arms through FirstPersonCastArms and finishes with the flames from FireJetVisuals. Arm positions
 * come from hand, which feeds the authored pose below through CastingMotion.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ClientFireJetState;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class FireJetFirstPerson {
    private FireJetFirstPerson() {
    }

    /**
     * Side is -1 for the right arm and 1 for the left, matching the calls in renderHands.
     */
    public static Vec3 hand(float ticks, int side) {
        return CastingMotion.hand(
                AnimationDirector.Style.JET,
                ticks,
                side,
                authoredHand(ticks, side));
    }

    /**
     * Palm position in view space: x moves inward as convergence rises, so for side -1 it goes
     * from 0.38 at convergence 0 to 0.14 at 1; release lifts y slightly and pushes z from -0.72 to
     * -0.8, further ahead.
     */
    private static Vec3 authoredHand(float ticks, int side) {
        float together = HellfireShape.convergence(ticks);
        float thrust = HellfireShape.release(ticks);
        // A sine wobble scaled by release, so it is absent while release is 0; it adds a small bob
        // on y and a forward jitter on z.
        float pulse = HellfireShape.release(ticks) * (float) Math.sin(ticks * 0.43) * 0.12F;
        return new Vec3(
                -side * Mth.lerp(together, 0.38F, 0.14F),
                Mth.lerp(thrust, -0.37F, -0.36F) + pulse * 0.02,
                Mth.lerp(thrust, -0.72F, -0.8F) - pulse * 0.06);
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.JET, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }
        if (mc.player == null || !ClientFireJetState.isChanneling()) {
            return;
        }
        // Cancelling before the hand check suppresses vanilla rendering of both hands, but only
        // the main-hand event draws, so arms and flames appear once per frame.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        float ticks = ClientFireJetState.getVisualTicks(mc.player.getUUID(), event.getPartialTick());
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushes the batched arm geometry so it is submitted before the flames are drawn.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        FireJetVisuals.renderFirstPersonFlames(event.getPoseStack(), ticks);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side, boolean slim,
            PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, hand(ticks, side), side, slim, sleevePart, AnimationDirector.Style.JET,
                ticks);
    }
}
