/*
 * Takes over first-person hand rendering while the local player's cosmic invocation animation
 * runs. Each RenderHandEvent passes through a chain of checks: animations must be enabled, the
 * camera must be the player, AnimationDirector must hand ownership to COSMIC, and the interpolated
 * age must lie in the 0–34 tick window. If all pass, vanilla hand rendering is cancelled for both
 * hands. Only the main-hand event then draws both arms through FirstPersonCastArms, posed by
 * CosmicInvocationVisuals.hand. It then flushes buffered geometry and lets
 * CosmicInvocationVisuals.firstPerson draw the effects.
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

/** First-person hand rendering for the cosmic invocation animation. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CosmicInvocationFirstPerson {
    private CosmicInvocationFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }

        // When viewing through another entity, such as spectating, vanilla hands render untouched.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Ownership is asked per frame with the partial tick, so another style can claim the hands
        // mid-animation and this handler steps aside.
        if (!AnimationDirector.owns(AnimationDirector.Style.COSMIC, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }

        float age = CosmicInvocationVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // Outside [0, 34) ticks the event is left alone. For example, an age of 34.0 lets vanilla
        // hands return.
        if (age < 0.0F || age >= 34.0F) {
            return;
        }

        // Cancelling before the hand check suppresses vanilla drawing for the off-hand event too.
        // Both custom arms are drawn once, from the main-hand event only.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // An invisible player gets no arms, but the effects below still render.
        if (!mc.player.isInvisible() && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Side is -1 for the right arm and 1 for the left. The same value selects the pose
            // from CosmicInvocationVisuals.hand.
            drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, age, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }

        // Ending the batch here commits the arm geometry before the effects are drawn on the same
        // pose stack.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
            source.endBatch();
        }
        CosmicInvocationVisuals.firstPerson(event.getPoseStack(), age);
    }

    /**
     * Fetches the pose for this age and side, then forwards everything to the shared arm renderer
     * tagged with the COSMIC style.
     */
    private static void drawArm(
            RenderHandEvent event,
            ModelPart arm,
            ModelPart sleeve,
            float age,
            int side,
            boolean slim,
            PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(
                event,
                arm,
                sleeve,
                CosmicInvocationVisuals.hand(age, side),
                side,
                slim,
                sleevePart,
                AnimationDirector.Style.COSMIC,
                age);
    }
}
