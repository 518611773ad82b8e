/*
 * Replaces first-person hand rendering during the local player's earth slam animation. The gates
 * run in order: the animations setting, the camera being the player, SLAM ownership from
 * AnimationDirector at this partial tick, and an EarthSlamVisuals age within [0, 20) ticks. Once
 * past them, vanilla hands are cancelled for both hands. On the main-hand event only, both arms
 * are drawn through FirstPersonCastArms with poses from EarthSlamVisuals.hand. Buffers are
 * flushed, and EarthSlamVisuals.firstPerson adds the slam effects.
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

/**
 * The handler is registered automatically and only on the client side.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class EarthSlamFirstPerson {
    private EarthSlamFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }

        // When the view belongs to another entity, vanilla hands stay.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Ownership is checked every frame, so a competing style that takes over stops this
        // handler immediately.
        if (!AnimationDirector.owns(AnimationDirector.Style.SLAM, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }

        float age = EarthSlamVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // The slam window is shorter than the cosmic one. An age of 19.9 renders, while 20.0
        // returns control to vanilla.
        if (age < 0.0F || age >= 20.0F) {
            return;
        }

        // The off-hand event is cancelled too but draws nothing, so each arm is drawn exactly
        // once.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // Invisible players skip the arms, but the slam effects are still drawn.
        if (!mc.player.isInvisible() && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // The right arm uses side -1 and the left uses 1, which EarthSlamVisuals.hand uses to
            // mirror the pose.
            drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, age, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }

        // Flushing first makes sure the arms are committed before firstPerson draws onto the pose
        // stack.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
            source.endBatch();
        }
        EarthSlamVisuals.firstPerson(event.getPoseStack(), age);
    }

    /**
     * Thin adapter that supplies the slam pose and the SLAM style to the shared first-person arm
     * drawer.
     */
    private static void drawArm(
            RenderHandEvent event,
            net.minecraft.client.model.geom.ModelPart arm,
            net.minecraft.client.model.geom.ModelPart sleeve,
            float age,
            int side,
            boolean slim,
            PlayerModelPart sleevePart
    ) {
        FirstPersonCastArms.draw(
                event,
                arm,
                sleeve,
                EarthSlamVisuals.hand(age, side),
                side,
                slim,
                sleevePart,
                AnimationDirector.Style.SLAM,
                age
        );
    }
}
