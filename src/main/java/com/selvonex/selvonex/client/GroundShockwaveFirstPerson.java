/*
 * Replaces the vanilla first-person hands with the ground-shockwave pose while AnimationDirector
 * gives SHOCKWAVE to the local player and the shockwave age is within its 28-tick window. Both
 * arms are placed by GroundShockwaveVisuals.hand and drawn through FirstPersonCastArms. The batch
 * is then flushed and GroundShockwaveVisuals draws its first-person effect.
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
public final class GroundShockwaveFirstPerson {
    private GroundShockwaveFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.SHOCKWAVE, mc.player.getUUID(),
                event.getPartialTick())) {
            return;
        }
        if (mc.player == null) return;
        float ticks = GroundShockwaveVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // Outside ages 0 up to but not including 28 the event is left alone, so vanilla hands
        // render before and after the shockwave; an age of exactly 28.0 already falls through.
        if (ticks < 0.0F || ticks >= 28.0F) return;
        // Both hand events are cancelled, but only the main-hand one draws, so the pose and effect
        // appear once per frame.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Arms are skipped while the player is invisible or when the renderer is not an
        // AvatarRenderer, but the shockwave effect still draws.
        if (!mc.player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Submits the arm geometry before the shockwave effect is drawn.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch();
        GroundShockwaveVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side, boolean slim,
            PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, GroundShockwaveVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.SHOCKWAVE, ticks);
    }
}
