/*
 * Draws the local player's first-person arms during a physical cast in place of the vanilla hands.
 * The hand-render handler checks three gates: animations are enabled, the camera is on the local
 * player, and the PHYSICAL style owns the player's animation. If all pass, it cancels the vanilla
 * hand for each hand event and draws both arms once, on the main-hand event. Arm positions come
 * from PhysicalCastVisuals.hand, using the cast age that PhysicalCastVisuals tracks.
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

/** First-person arms for physical cast gestures. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class PhysicalCastFirstPerson {
    /** Replaces the vanilla hands with both cast arms while a physical cast owns the animation. */
    @SubscribeEvent
    public static void render(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        // While spectating another entity, the vanilla hand is left alone, because the cast
        // visuals are keyed to the local player's UUID.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || !AnimationDirector.owns(AnimationDirector.Style.PHYSICAL, minecraft.player.getUUID(), event.getPartialTick())) {
            return;
        }
        float age = PhysicalCastVisuals.age(minecraft.player.getUUID(), event.getPartialTick());
        // The cancel runs for both hand events, so the vanilla off-hand is also hidden while the
        // cast owns the animation.
        event.setCanceled(true);
        // Both arms are drawn in one pass, so drawing only on the main-hand event keeps them from
        // being rendered twice per frame.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!minecraft.player.isInvisible()
                && minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = minecraft.player.getSkin().model() == PlayerModelType.SLIM;
            // Side -1 is the right arm and 1 the left; the same sign goes to hand() and draw() so
            // the pose and mirroring agree.
            FirstPersonCastArms.draw(event, model.rightArm, model.rightSleeve, PhysicalCastVisuals.hand(age, -1), -1,
                    slim, PlayerModelPart.RIGHT_SLEEVE, AnimationDirector.Style.PHYSICAL, age);
            FirstPersonCastArms.draw(event, model.leftArm, model.leftSleeve, PhysicalCastVisuals.hand(age, 1), 1,
                    slim, PlayerModelPart.LEFT_SLEEVE, AnimationDirector.Style.PHYSICAL, age);
        }
        // Flushes the batched arm geometry right away when the buffer source supports batching.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
    }
}
