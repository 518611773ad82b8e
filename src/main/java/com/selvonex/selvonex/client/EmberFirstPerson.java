/*
 * Swaps the vanilla first-person hands for posed cast arms while an Ember gesture plays.
 * renderHands checks, in order, the animation setting, a first-person camera, AnimationDirector
 * ownership of the EMBER style and the gesture age. It then cancels the event, draws both arms
 * through drawArm on the main-hand pass, flushes the buffer and draws the Ember first-person
 * effects. drawArm passes each side's hand pose from EmberVisuals to the shared
 * FirstPersonCastArms drawer.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.EmberShape;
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
 * Replaces the normal first-person hands with the Ember cast arms while the
 * gesture plays, subject to the AnimationDirector exclusivity rule.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EmberFirstPerson {

    private EmberFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled"))
            return;

        // Only when the local player looks through their own eyes.
        Minecraft mc = Minecraft.getInstance();
        // Comparing identities lets a null camera with a null player through, so the null check
        // below still matters.
        if (mc.getCameraEntity() != mc.player)
            return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null)
            return;

        // If another style owns the local player's animation at this partial tick, the vanilla
        // hands are left alone.
        if (!AnimationDirector.owns(AnimationDirector.Style.EMBER, minecraft.player.getUUID(), event.getPartialTick()))
            return;

        float age = EmberVisuals.age(minecraft.player.getUUID(), event.getPartialTick());
        // Age is in ticks with partial-tick precision. The window length comes from EmberShape for
        // the gesture kind stored for this player, so outside [0, gestureTicks) the normal hands
        // render.
        if (age < 0f || age >= EmberShape.gestureTicks(EmberVisuals.kind(minecraft.player.getUUID())))
            return;

        // Cancelling before the hand check hides the vanilla hand on both the main-hand and
        // off-hand passes. Only the main-hand pass then draws, giving one pair of arms per frame.
        event.setCanceled(true);

        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        // An invisible player, or a renderer that is not an AvatarRenderer, gets no arms, but the
        // buffer flush and the effects below still run.
        if (!minecraft.player.isInvisible()
                && minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player) instanceof AvatarRenderer<?> playerRenderer) {
            PlayerModel playerModel = playerRenderer.getModel();
            // Slim skins have narrower arms, so this flag is forwarded to the arm drawing.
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

        EmberVisuals.firstPerson(event.getPoseStack(), age);
    }

    /** Same cast-arm drawing as Entropy, shared through FirstPersonCastArms. */
    private static void drawArm(RenderHandEvent event, ModelPart arm,
            ModelPart sleeve, float age, int side, boolean slim,
            PlayerModelPart sleevePart) {
        // A side of -1 is the right arm and 1 is the left. The value picks the pose from
        // EmberVisuals.hand and is also handed to the shared drawer.
        FirstPersonCastArms.draw(event, arm, sleeve,
                EmberVisuals.hand(age, side), side, slim, sleevePart, AnimationDirector.Style.EMBER, age);
    }
}
