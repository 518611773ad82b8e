/*
 * Swaps the vanilla first-person hands for posed cast arms while an Entropy gesture plays.
 * renderHands passes the same gates as the Ember handler: the animation setting, a first-person
 * camera and AnimationDirector ownership, here of the ENTROPY style. The gesture window is a fixed
 * 32 ticks. Once inside it, the handler cancels the event, draws both arms on the main-hand pass,
 * flushes the buffer and draws EntropyVisuals' first-person effects.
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
 * Replaces the normal first-person hands with the Entropy cast arms while the
 * gesture plays, subject to the AnimationDirector exclusivity rule.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EntropyFirstPerson {

    private EntropyFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled"))
            return;

        Minecraft mc = Minecraft.getInstance();
        // If the camera is attached to another entity, such as in spectator view, the vanilla
        // hands render unchanged.
        if (mc.getCameraEntity() != mc.player)
            return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null)
            return;

        // If another style owns the local player's animation at this partial tick, the vanilla
        // hands are left alone.
        if (!AnimationDirector.owns(AnimationDirector.Style.ENTROPY, minecraft.player.getUUID(), event.getPartialTick()))
            return;

        float age = EntropyVisuals.age(minecraft.player.getUUID(), event.getPartialTick());
        // Unlike Ember, this window does not depend on a gesture kind: ages in [0, 32) use cast
        // arms, all others the vanilla hands.
        if (age < 0f || age >= 32.0f)
            return;

        // Cancelling before the hand check hides the vanilla hand on both passes. Only the
        // main-hand pass then draws, so the arm pair appears once per frame.
        event.setCanceled(true);

        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        // An invisible player, or a renderer that is not an AvatarRenderer, gets no arms, but the
        // flush and the effects still run.
        if (!minecraft.player.isInvisible()
                && minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player) instanceof AvatarRenderer<?> playerRenderer) {
            PlayerModel playerModel = playerRenderer.getModel();
            boolean slim = minecraft.player.getSkin().model() == PlayerModelType.SLIM;

            // Both arms, each steered for its own side.
            drawArm(event, playerModel.rightArm, playerModel.rightSleeve,
                    age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, playerModel.leftArm, playerModel.leftSleeve, age,
                    1, slim, PlayerModelPart.LEFT_SLEEVE);
        }

        // Flush the batched arm geometry before the first-person effects are drawn.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers)
            buffers.endBatch();

        EntropyVisuals.firstPerson(event.getPoseStack(), age);
    }

    /** Draws one arm in its cast pose for the given side. */
    private static void drawArm(RenderHandEvent event, ModelPart arm,
            ModelPart sleeve, float age, int side, boolean slim,
            PlayerModelPart sleevePart) {
        // A side of -1 is the right arm and 1 is the left. It selects the pose from
        // EntropyVisuals.hand and is passed along to FirstPersonCastArms.
        FirstPersonCastArms.draw(event, arm, sleeve,
                EntropyVisuals.hand(age, side), side, slim, sleevePart, AnimationDirector.Style.ENTROPY, age);
    }
}
