/*
 * Replaces the normal first-person hand render with levitation casting arms and hand effects while
 * the local player's levitation cast is under 26 ticks old. The handler checks the animation
 * setting, that the camera follows the local player and that the animation director gives that
 * player the levitation style, then reads the cast age from LevitationVisuals. It cancels the
 * normal render for both hands but draws both arms and the effects only on the main-hand event, so
 * they are drawn once rather than once per hand. drawArm passes the hand offset for the current
 * age to the shared cast-arm drawer.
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
/** Levitation's client-side hand motion. **/
public final class LevitationFirstPerson {
    private LevitationFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Skips while the camera follows another entity, because the age and arm pose below belong
        // to the local player.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null ||
                !AnimationDirector.owns(AnimationDirector.Style.LEVITATION, mc.player.getUUID(), event.getPartialTick()))
            return;
        if (mc.player == null) return;
        // age returns -1 when this player has no cast in its window, so the range check also
        // covers "no cast"; a cast started at tick 100, seen at game time 110 with partial 0.5,
        // gives 10.5 and is drawn.
        float ticks = LevitationVisuals.age(mc.player.getUUID(), event.getPartialTick());
        if (ticks < 0.0f || ticks >= 26.0f) return;
        // Cancels before the main-hand check, so the off-hand's normal render is suppressed as
        // well.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!mc.player.isInvisible() &&
                mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = (PlayerModel) (Object) renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // side -1 is the right arm and +1 the left; authoredHand flips the sign so the right
            // hand sits at positive x.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushes the batched arm geometry so the arms are submitted before firstPerson sets its
        // own render state and draws its mesh directly.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        LevitationVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side,
                                boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, LevitationVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.LEVITATION, ticks);
    }
}
