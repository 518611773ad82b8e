/*
 * Replaces first-person hand rendering while a boost animation plays. This happens only when
 * animations are enabled, the local player is the camera, the director gives the BOOST style to
 * that player, and the boost age is in [0, 26). Both hand events are then cancelled, the main-hand
 * pass draws both arms through FirstPersonCastArms, and it flushes the buffers before
 * PowerBoostVisuals draws its first-person effect.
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
public final class PowerBoostFirstPerson {
    private PowerBoostFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Spectating another entity leaves vanilla hands untouched.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null
                || !AnimationDirector.owns(AnimationDirector.Style.BOOST, mc.player.getUUID(),
                        event.getPartialTick())) return;
        if (mc.player == null) return;
        float age = PowerBoostVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // Outside the 0 to 26 age window the vanilla hands render normally.
        if (age < 0F || age >= 26.0F) return;

        // Both vanilla hands are cancelled; the main-hand pass draws both cast arms.
        event.setCanceled(true);
        // The off-hand event is cancelled but draws nothing, so the arms are not drawn twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // An invisible player gets no arms, but the boost effect below is still drawn.
        if (!mc.player.isInvisible()) {
            var renderer = mc.getEntityRenderDispatcher().getRenderer(mc.player);
            if ((Object) renderer instanceof AvatarRenderer<?> witness) {
                PlayerModel model = witness.getModel();
                boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
                // Side −1 is the right arm and 1 is the left; hand uses it to mirror the pose.
                drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim,
                        PlayerModelPart.RIGHT_SLEEVE);
                drawArm(event, model.leftArm, model.leftSleeve, age, 1, slim,
                        PlayerModelPart.LEFT_SLEEVE);
            }
        }
        // Flushes the batched arm geometry before PowerBoostVisuals.firstPerson draws on the same
        // pose stack.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        PowerBoostVisuals.firstPerson(event.getPoseStack(), age);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm,
            ModelPart sleeve, float age, int side, boolean slim,
            PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, PowerBoostVisuals.hand(age, side), side, slim,
                sleevePart, AnimationDirector.Style.BOOST, age);
    }
}
