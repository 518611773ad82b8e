/*
 * Swaps the first-person hands for volley-animation arms and the volley effect while the local
 * player's volley is running. The handler returns early unless animations are enabled, the camera
 * is the player, VOLLEY owns the player and the age falls in [0, 32). It then cancels every hand
 * event and draws only from the main-hand one, so both arms are drawn a single time per frame.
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
public final class VolleyFirstPerson {
    private VolleyFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        // The animations key decides whether any replacement happens.
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        // Other camera entities keep their normal first-person view.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Frames owned by a different style are left to that style's handler or to vanilla.
        if (mc.player == null ||
                !AnimationDirector.owns(AnimationDirector.Style.VOLLEY, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }
        if (mc.player == null) {
            return;
        }
        float ticks = VolleyVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // Outside 0 to just under 32 ticks, the normal hands are drawn.
        if (ticks < 0.0F || ticks >= 32.0F) {
            return;
        }
        // Cancels before the hand filter, so neither hand's item shows during the volley.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Arms are skipped for an invisible player; the effect is still drawn.
        if (!mc.player.isInvisible() &&
                (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = (PlayerModel) (Object) renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Right arm gets side -1, left gets 1; hand() receives the same value.
            drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Submits pending arm vertices before the effect draws.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
        VolleyVisuals.firstPerson(event.getPoseStack(), ticks);
    }

    /**
     * Hands the volley pose for this side and tick to the shared arm renderer.
     */
    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks,
                                int side, boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve,
                VolleyVisuals.hand(ticks, side), side, slim, sleevePart,
                AnimationDirector.Style.VOLLEY, ticks);
    }
}
