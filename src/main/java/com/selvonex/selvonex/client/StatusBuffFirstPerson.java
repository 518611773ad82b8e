/*
 * Takes over the first-person hand render while the buff cast animation is playing on the local
 * player. Each hand event passes several gates in turn: the animations setting, the camera being
 * the player, AnimationDirector giving the BUFF style ownership at this partial tick, and an
 * animation age in the range 0 to 32 ticks. Once all of them pass, vanilla hands are cancelled for
 * both hands. During the main-hand pass it draws both player arms posed by StatusBuffVisuals.hand,
 * flushes the buffered geometry, then draws StatusBuffVisuals.firstPerson, so the arms are
 * submitted before the effect.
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
 * Buff casting pose in first person: replaces the normal hand render with the
 * player's own arms drawn through {@link FirstPersonCastArms}, followed by the
 * buff's first-person visuals.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class StatusBuffFirstPerson {
    private StatusBuffFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        // The camera check leaves vanilla hands in place when the view is from another entity, for
        // example while spectating.
        if (!PowerSettings.b("global.gameplay.animations_enabled") || Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.BUFF, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }

        if (mc.player == null) {
            return;
        }

        // The age includes the partial tick. Outside the window from 0 up to 32, the method
        // returns before cancelling, so vanilla hands render as usual.
        float ticks = StatusBuffVisuals.age(mc.player.getUUID(), event.getPartialTick());

        if (ticks < 0.0F || ticks >= 32.0F) {
            return;
        }

        // The cancel comes before the hand check so the off-hand pass is suppressed as well, and
        // no vanilla off-hand item is drawn over the pose.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // Both arms are drawn during the main-hand pass.
            return;
        }
        // An invisible player gets no arms, but the hands stay cancelled and the buff visuals
        // below are still drawn.
        if (!mc.player.isInvisible()
                && (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> playerRenderer) {
            PlayerModel model = (PlayerModel) (Object) playerRenderer.getModel();
            // The skin's slim flag is passed on so that the arm width matches the player model.
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Right arm.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            // Left arm.
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushing here submits the arm geometry before the visuals are drawn. When the buffer
        // source is not a BufferSource, nothing is flushed.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
        StatusBuffVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Side -1 is the right arm and 1 the left. It selects that arm's pose from
     * StatusBuffVisuals.hand at the current age, and FirstPersonCastArms.draw renders it under the
     * BUFF style.
     */
    private static void drawArm(
        RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side, boolean slim, PlayerModelPart sleevePart
    ) {
        FirstPersonCastArms.draw(
            event, arm, sleeve, StatusBuffVisuals.hand(ticks, side), side, slim, sleevePart, AnimationDirector.Style.BUFF, ticks
        );
    }
}
