/*
 * Replaces the first-person hands with a speed-power arm animation while that effect is active.
 * The event is ignored unless animations are enabled, the camera is the local player, the director
 * gives the SPEED style to that player, and the effect age is within its window. On the main-hand
 * pass it draws both arms and flushes buffered geometry before the first-person speed effect.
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

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class TimeSpeedFirstPerson {
    private TimeSpeedFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!AnimationDirector.owns(AnimationDirector.Style.SPEED, mc.player.getUUID(), event.getPartialTick())) return;
        if (mc.player == null) return;
        float ticks = TimeSpeedVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // The window is ages 0 up to but not including 28, so age 27.5 draws the cast arms while
        // 28 leaves the normal hand render.
        if (ticks < 0F || ticks >= 28F) return;
        // Cancelling before the hand check hides the off-hand pass too, so both arms are drawn
        // once per frame, on the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!mc.player.isInvisible()
                && (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> avatarRenderer) {
            PlayerModel model = (PlayerModel) (Object) avatarRenderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Side -1 marks the right arm and 1 the left; it picks the per-side pose from
            // TimeSpeedVisuals.hand.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushes the buffered arm geometry before the effect is drawn.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.endBatch();
        }
        TimeSpeedVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side,
                                boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, TimeSpeedVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.SPEED, ticks);
    }
}
