/*
 * Replaces the first-person hands with Cataclysm cast arms while the local player's Cataclysm
 * animation is active. Vanilla hands are left alone unless animations are enabled, the camera is
 * the player and AnimationDirector gives the Cataclysm style ownership at this partial tick. When
 * it takes over, it cancels both hand passes. On the main-hand pass only, it draws both posed
 * arms, flushes them and then applies the first-person choreography with the same age value.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CataclysmFirstPerson {
    @SubscribeEvent
    public static void hands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Third-person views and spectating another entity fail the camera check, so only the
        // player's own first-person view is changed.
        if (mc.player == null || mc.getCameraEntity() != mc.player || !AnimationDirector.owns(AnimationDirector.Style.CATACLYSM, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }

        // One age value, read at this partial tick, drives both arm poses and the choreography, so
        // they stay in step within a frame.
        float age = CataclysmVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // Both vanilla hand passes are replaced; the cast arms are drawn once, on the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // An invisible player gets no arms, but the choreography below still runs. The skin model
        // picks the slim arm width.
        if (!mc.player.isInvisible() && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel m = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // The sign -1 marks the right arm and +1 the left; it goes to both the pose lookup and
            // the draw call.
            FirstPersonCastArms.draw(event, m.rightArm, m.rightSleeve, CataclysmChoreography.hand(age, -1), -1, slim, PlayerModelPart.RIGHT_SLEEVE, AnimationDirector.Style.CATACLYSM, age);
            FirstPersonCastArms.draw(event, m.leftArm, m.leftSleeve, CataclysmChoreography.hand(age, 1), 1, slim, PlayerModelPart.LEFT_SLEEVE, AnimationDirector.Style.CATACLYSM, age);
        }
        // Queued arm geometry is drawn now, before the choreography step; a source that is not a
        // BufferSource is left to flush on its own.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
        CataclysmChoreography.firstPerson(event.getPoseStack(), age);
    }
}
