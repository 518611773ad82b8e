/*
 * Takes over first-person hand drawing while the local player's LITHIC gesture plays. Each
 * RenderHandEvent passes four gates: the animations setting, the camera being the player,
 * AnimationDirector granting LITHIC ownership, and the gesture age lying inside the kind's gesture
 * length. Once all four pass, the vanilla hand is cancelled for both hand passes. Only the
 * main-hand pass then draws both arms, posed by LithicVisuals.hand through FirstPersonCastArms. It
 * flushes the buffered geometry and finishes with LithicVisuals.firstPerson on the same pose
 * stack.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.LithicShape;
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

/** First-person hands for {@code AnimationDirector.Style.LITHIC}. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class LithicFirstPerson {
    private LithicFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // When the view is from another entity, vanilla hands are left alone.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.LITHIC, mc.player.getUUID(),
                event.getPartialTick())) return;
        if (mc.player == null) return;
        float ticks = LithicVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // The window is [0, gestureTicks(kind)). For a kind lasting 20 ticks, an age of 19.9 is
        // drawn here, while an age of 20 returns early and lets vanilla hands render again.
        if (ticks < 0.0F || ticks >= LithicShape.gestureTicks(LithicVisuals.kind(mc.player.getUUID()))) return;
        // Cancelling comes before the hand check, so the off-hand pass is suppressed too. Both
        // arms are then drawn once, in the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // An invisible player gets no arms, but the gesture effect below is still drawn.
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            // The cast goes through Object so it compiles whatever getModel declares, and it
            // relies on the model being a PlayerModel at run time.
            PlayerModel model = (PlayerModel) (Object) renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Side is -1 for the right arm and 1 for the left. It picks the pose from
            // LithicVisuals.hand and is passed on to FirstPersonCastArms.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Ending the batch draws the queued arm geometry before LithicVisuals.firstPerson renders.
        // This only happens when the source is a BufferSource.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        LithicVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Joins the arm pose for this tick and side with the LITHIC style and forwards both to the
     * shared arm drawer.
     */
    private static void drawArm(RenderHandEvent event,
                                ModelPart arm,
                                ModelPart sleeve, float ticks, int side, boolean slim,
                                PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, LithicVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.LITHIC, ticks);
    }
}
