/*
 * Replaces the first-person hands while the Strata cast animation runs on the local player. A hand
 * event goes on only if animations are enabled, the camera is the player, AnimationDirector grants
 * the STRATA style ownership at this partial tick, and StrataVisuals reports an age from 0 up to
 * 32 ticks. Vanilla rendering is then cancelled for both hands. During the main-hand pass both
 * arms are drawn in poses from StrataVisuals.hand, the buffers are flushed, and
 * StrataVisuals.firstPerson draws last.
 */
package com.selvonex.selvonex.client;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Strata casting pose in first person: replaces the normal hand render with the
 * player's own arms drawn through {@link FirstPersonCastArms}, followed by the
 * Strata first-person visuals.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class StrataFirstPerson {
    private StrataFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        // A camera that is not the player, such as one spectating another entity, leaves normal
        // hand rendering in place.
        if (!PowerSettings.b("global.gameplay.animations_enabled") || Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.STRATA, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }

        if (mc.player == null) {
            return;
        }

        // The age includes the partial tick. Any value outside the window from 0 up to 32 returns
        // before the cancel, so vanilla hands show.
        float ticks = StrataVisuals.age(mc.player.getUUID(), event.getPartialTick());

        if (ticks < 0.0F || ticks >= 32.0F) {
            return;
        }

        // Cancelling before the hand check also blocks the off-hand pass, so no vanilla off-hand
        // item is drawn over the cast pose.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // Both arms are drawn during the main-hand pass.
            return;
        }
        // When the player is invisible no arms are drawn, yet the hands stay cancelled and the
        // Strata visuals still render.
        if (!mc.player.isInvisible()
                && (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> playerRenderer) {
            PlayerModel model = (PlayerModel) (Object) playerRenderer.getModel();
            // The slim flag passes the skin's arm width on to the arm drawing.
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushing submits the arm geometry before the Strata visuals are drawn; this happens only
        // when the source is a BufferSource.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
        StrataVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Side -1 means right and 1 means left. The pose comes from StrataVisuals.hand at this age,
     * and FirstPersonCastArms.draw renders it under the STRATA style.
     */
    private static void drawArm(
        RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side, boolean slim, PlayerModelPart sleevePart
    ) {
        FirstPersonCastArms.draw(
            event, arm, sleeve, StrataVisuals.hand(ticks, side), side, slim, sleevePart, AnimationDirector.Style.STRATA, ticks
        );
    }
}
