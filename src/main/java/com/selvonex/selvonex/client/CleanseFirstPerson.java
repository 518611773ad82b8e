/*
 * Replaces the first-person hands with a cleanse gesture on the client. On each hand-render event
 * it checks the animation setting, that the camera is the local player, that the animation
 * director gives this player to the cleanse style, and that the cleanse age is in range. It then
 * cancels vanilla hand rendering, draws both arms through the shared cast-arm helper with poses
 * from the cleanse visuals, flushes the buffers and draws the cleanse effect.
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
 * First-person hands for the {@link CleanseVisuals} gesture.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CleanseFirstPerson {
    private CleanseFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // While viewing from another entity the vanilla hands are left alone, since the gesture
        // belongs to the local player.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Only replace the hands while the cleanse animation owns this player.
        if (!AnimationDirector.owns(AnimationDirector.Style.CLEANSE,
                mc.player.getUUID(), event.getPartialTick())) {
            return;
        }
        // A negative age ends the gesture early; from 28 ticks on the vanilla hands return.
        float ticks = CleanseVisuals.age(mc.player.getUUID(), event.getPartialTick());
        if (ticks < 0) return;
        if (ticks >= 28.0F) return;
        // Cancelling before the hand check hides the off-hand pass too, so both arms and the
        // effect are drawn once, on the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Invisible players get no arms but still get the cleanse effect.
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player)
                        instanceof AvatarRenderer<?> avatarRenderer) {
            PlayerModel model = avatarRenderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushing submits the queued arm geometry before the effect is drawn on the same pose
        // stack.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
        CleanseVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Side -1 is the right arm and 1 the left; it picks the hand pose and is passed on to the draw
     * helper.
     */
    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks,
            int side, boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, CleanseVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.CLEANSE, ticks);
    }

}
