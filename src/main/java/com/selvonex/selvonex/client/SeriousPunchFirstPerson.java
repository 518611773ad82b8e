/*
 * Replaces the vanilla first-person hands while the local player's serious-punch animation is
 * running. It checks that animations are enabled, that the camera is the player, that the
 * animation director assigns the player to the punch style, and that the punch age is below 18
 * ticks. When all hold, it cancels both hand events but draws only on the main-hand one. That draw
 * poses both arms through `FirstPersonCastArms` and then adds the punch effect from
 * `SeriousPunchVisuals`.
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

@EventBusSubscriber(value = Dist.CLIENT, modid = "selvonex")
public final class SeriousPunchFirstPerson {
    private SeriousPunchFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.PUNCH,
                mc.player.getUUID(), event.getPartialTick())) return;
        if (mc.player == null) return;
        float ticks = SeriousPunchVisuals.age(
                mc.player.getUUID(), event.getPartialTick());
        if (ticks < 0 || ticks >= 18.0F) return;
        // Both hand events are cancelled so vanilla draws neither hand. The steps below run only
        // once per frame, on the main hand.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Arms are skipped for an invisible player or a renderer that is not an avatar renderer,
        // but the effect is still drawn.
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Side -1 is the right arm and 1 is the left, matching the sign convention of
            // `SeriousPunchVisuals.hand`.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim,
                    PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim,
                    PlayerModelPart.LEFT_SLEEVE);
        }
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            // Flushes the batched arm geometry first, so it reaches the screen before the effect
            // is drawn over it.
            buffers.endBatch();
        }
        SeriousPunchVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve,
            float ticks, int side, boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, SeriousPunchVisuals.hand(ticks, side), side, slim, sleevePart, AnimationDirector.Style.PUNCH, ticks);
    }
}
