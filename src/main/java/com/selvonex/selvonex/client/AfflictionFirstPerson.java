/*
 * Replaces the vanilla first-person hands with the affliction cast gesture while the local
 * player's affliction animation owns the arms. Each hand event passes through several gates in
 * turn: the animation setting, a camera on the player, AnimationDirector choosing AFFLICTION, and
 * an AfflictionVisuals age in [0, 32). After that the vanilla hand is cancelled for both hands,
 * but drawing happens only on the main-hand event. That event draws both arms through
 * FirstPersonCastArms, flushes the buffered geometry, and then adds the affliction's own
 * first-person visuals on the same pose stack.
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
public final class AfflictionFirstPerson {
    private AfflictionFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Skips the effect when the view belongs to another entity, such as while spectating, so
        // vanilla hands stay.
        if (minecraft.getCameraEntity() != minecraft.player) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // select is cached per tick and partial tick, so this check and the other styles' checks
        // in the same frame agree on a single owner.
        if (!AnimationDirector.owns(AnimationDirector.Style.AFFLICTION, mc.player.getUUID(), event.getPartialTick())) {
            return;
        }
        float age = AfflictionVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // 32 matches AFFLICTION's duration in AnimationDirector, so from age 32 on the vanilla
        // hands come back.
        if (age < 0.0F || age >= 32.0F) {
            return;
        }
        // Cancelling before the hand test suppresses the off-hand's vanilla render as well, while
        // both custom arms are drawn once, on the main-hand event.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // An invisible player gets no arms but still gets the affliction visuals below.
        if (!mc.player.isInvisible()
            && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            // The right arm uses side -1 and the left 1, and AfflictionVisuals.hand receives the
            // same sign to mirror each arm's offset.
            drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm, model.leftSleeve, age, 1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flushing here submits the arm geometry before the effect draws on the same pose stack.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
            source.endBatch();
        }
        AfflictionVisuals.firstPerson(event.getPoseStack(), age);
    }

    private static void drawArm(
        RenderHandEvent event,
        ModelPart arm,
        ModelPart sleeve,
        float age,
        int side,
        boolean slim,
        PlayerModelPart sleevePart
    ) {
        FirstPersonCastArms.draw(event, arm, sleeve, AfflictionVisuals.hand(age, side), side, slim, sleevePart,
            AnimationDirector.Style.AFFLICTION, age);
    }
}
