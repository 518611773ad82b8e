/*
 * Takes over first-person hand rendering while the icicle barrage cast plays. It acts only when
 * animations are enabled, the local player is the camera, AnimationDirector grants that player the
 * ICICLES style, and IcicleBarrageVisuals reports an age in [0, 28). Both hand events are then
 * canceled, but only the main-hand pass draws: the two arms go through FirstPersonCastArms with
 * the IcicleBarrageVisuals.hand pose, the buffer is flushed, and IcicleBarrageVisuals.firstPerson
 * draws the prop.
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
public final class IcicleBarrageFirstPerson {
    private IcicleBarrageFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Only meaningful when the player is the camera entity.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        // Each early return before the cancel below leaves vanilla hand rendering untouched.
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.ICICLES, mc.player.getUUID(), event.getPartialTick())) return;
        if (mc.player == null) return;
        float age = IcicleBarrageVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // The window is half-open: an age of 27.9 still takes over, while 28.0 or any negative age
        // hands control back to vanilla.
        if (age < 0.0F || age >= 28.0F) return;

        // Full take-over: cancel vanilla hands, draw our own arms and prop.
        event.setCanceled(true);
        // Canceling comes first, so the off-hand event is suppressed too; it then returns here and
        // leaves all drawing to the main-hand pass.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        if (!mc.player.isInvisible() && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> avatarRenderer) {
            // Casting through Object lets the compiler accept the conversion to PlayerModel; a
            // model of another type would throw ClassCastException here.
            PlayerModel playerModel = (PlayerModel) (Object) avatarRenderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // Side is -1 for the right arm and 1 for the left, and the same value feeds both the
            // pose lookup and the arm drawer.
            drawArm(event, playerModel.rightArm, playerModel.rightSleeve, age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, playerModel.leftArm, playerModel.leftSleeve, age, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }

        // Flush the player hand-render buffer before pushing the camera-space prop transform.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource bufferSource) bufferSource.endBatch();
        IcicleBarrageVisuals.firstPerson(event.getPoseStack(), age);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve,
                                float age, int side, boolean slim, PlayerModelPart sleevePart) {
        FirstPersonCastArms.draw(event, arm, sleeve, IcicleBarrageVisuals.hand(age, side), side, slim, sleevePart, AnimationDirector.Style.ICICLES, age);
    }
}
