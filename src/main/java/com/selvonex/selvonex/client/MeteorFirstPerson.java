/*
 * Takes over first-person hand drawing during the local player's METEOR gesture. A RenderHandEvent
 * proceeds only if animations are enabled, the camera is the player, AnimationDirector gives
 * METEOR ownership, and the MeteorVisuals age is inside a fixed 30-tick window. Inside that window
 * the vanilla hand is cancelled on both hand passes. The main-hand pass alone draws both arms,
 * posed by MeteorVisuals.hand via FirstPersonCastArms, then flushes the buffered arms and draws
 * MeteorVisuals.firstPerson.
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

/** First-person hands for {@code AnimationDirector.Style.METEOR}. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class MeteorFirstPerson {
    private MeteorFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Spectating another entity leaves the vanilla hands in place.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.METEOR, mc.player.getUUID(),
                event.getPartialTick())) return;
        if (mc.player == null) return;
        float ticks = MeteorVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // The window is [0, 30). An age of 29.9 still cancels the vanilla hands, while an age of
        // 30 or a negative age returns and vanilla hands render.
        if (ticks < 0.0F || ticks >= 30.0F) return;
        // Set before the hand test, so the off-hand pass is also hidden and both arms come from
        // the single main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // If the player is invisible, the arms are skipped but the meteor effect still draws.
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            // The Object cast assumes the avatar renderer's model is a PlayerModel at run time.
            PlayerModel model = (PlayerModel) (Object) renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // -1 selects the right arm and 1 the left, both for MeteorVisuals.hand and for the arm
            // drawer.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushing here submits the arms before MeteorVisuals.firstPerson uses the pose stack.
        // Sources that are not a BufferSource are not flushed.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        MeteorVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Pairs the MeteorVisuals pose for this tick and side with the METEOR style for the shared
     * drawer.
     */
    private static void drawArm(RenderHandEvent event,
                                ModelPart arm,
                                ModelPart sleeve, float ticks, int side, boolean slim,
                                PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, MeteorVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.METEOR, ticks);
    }
}
