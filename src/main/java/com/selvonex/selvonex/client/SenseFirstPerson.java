/*
 * Replaces the first-person hand rendering while the local player's sense animation runs. The
 * replacement happens only when animations are enabled, the camera is the local player and
 * AnimationDirector gives SENSE ownership. It applies for animation ages from 0 up to, but not
 * including, 28. Both arms are drawn once through FirstPersonCastArms at SenseVisuals hand poses,
 * and then the sense effect is drawn.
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SenseFirstPerson {

    private SenseFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;

        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null || !AnimationDirector.owns(
                AnimationDirector.Style.SENSE, local.getUUID(), event.getPartialTick())) return;
        float age = SenseVisuals.age(local.getUUID(), event.getPartialTick());
        if (age < 0 || age >= 28.0F) return;

        // Cancelling comes before the hand check, so the off-hand event is suppressed too, while
        // only the main-hand event draws both arms.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // An invisible player, or a renderer without a player model, gets no arms but still gets
        // the sense effect.
        if (local.isInvisible()
                || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(local)
                instanceof AvatarRenderer<?> renderer)) {
            // Flushes buffered geometry before the effect draws directly with the pose stack.
            if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource bufferSource) {
                bufferSource.endBatch();
            }
            SenseVisuals.firstPerson(event.getPoseStack(), age);
            return;
        }

        PlayerModel model = renderer.getModel();
        boolean slim = local.getSkin().model() == PlayerModelType.SLIM;
        // Side -1 is the right arm and 1 the left, the same convention SenseVisuals.hand and
        // FirstPersonCastArms receive.
        drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim,
                PlayerModelPart.RIGHT_SLEEVE);
        drawArm(event, model.leftArm, model.leftSleeve, age, 1, slim,
                PlayerModelPart.LEFT_SLEEVE);
        // Submits the arm geometry batched by drawArm before the effect is layered on top.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.endBatch();
        }
        SenseVisuals.firstPerson(event.getPoseStack(), age);
    }

    /**
     * Resolves the hand pose for this age and side, then passes everything to FirstPersonCastArms
     * with the SENSE style.
     */
    private static void drawArm(
            RenderHandEvent event, ModelPart arm, ModelPart sleeve, float age, int side,
            boolean slim, PlayerModelPart sleevePart
    ) {
        FirstPersonCastArms.draw(event, arm, sleeve, SenseVisuals.hand(age, side), side, slim,
                sleevePart, AnimationDirector.Style.SENSE, age);
    }
}
