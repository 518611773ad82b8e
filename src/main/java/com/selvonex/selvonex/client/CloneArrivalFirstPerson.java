/*
 * Replaces the local player's first-person hands while the clone arrival runs, gated by the
 * animations setting, the camera being the player and AnimationDirector granting the clone style.
 * The age from CloneArrivalVisuals picks the window: from 0 up to but not including 26 the vanilla
 * hands are cancelled. Both arms and the arrival effect are drawn only from the main-hand event.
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

/**
 * Replaces the first-person hands with the clone-arrival pose while the local player's
 * arrival animation runs, then draws the arrival effect in first person.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CloneArrivalFirstPerson {

    private CloneArrivalFirstPerson() {}

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Watching through another entity leaves its hands alone; with no player and no camera
        // entity this passes and the next line returns.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        if (Minecraft.getInstance().player == null) return;
        // Only while the animation director assigns this player to the clone style.
        if (!AnimationDirector.owns(
                AnimationDirector.Style.CLONE,
                Minecraft.getInstance().player.getUUID(), event.getPartialTick())) return;

        float age = CloneArrivalVisuals.age(Minecraft.getInstance().player.getUUID(), event.getPartialTick());
        // Outside the window the hands render normally: age 25.9 is still replaced, age 26 returns
        // before cancelling.
        if (age < 0f || age >= 26f) return;

        // Cancelled before the hand check, so the off-hand event is suppressed too and nothing is
        // drawn twice.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Arms are skipped while invisible; the arrival effect still draws below.
        if (!Minecraft.getInstance().player.isInvisible()
                && Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(
                        Minecraft.getInstance().player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            // The slim flag is passed down so the arm width matches the skin's model type.
            boolean slim = Minecraft.getInstance().player.getSkin().model() == PlayerModelType.SLIM;
            // Side -1 is the right arm and 1 the left; the same value selects the hand pose and is
            // passed to the draw.
            drawArm(event, model.rightArm, model.rightSleeve, age, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
            drawArm(event, model.leftArm,  model.leftSleeve,  age,  1, slim, PlayerModelPart.LEFT_SLEEVE);
        }
        // Flush the hand batch before the arrival effect is drawn.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            // Only a BufferSource is flushed; any other source goes straight on to the effect.
            buffers.endBatch();
        }
        CloneArrivalVisuals.firstPerson(event.getPoseStack(), age);
    }

    private static void drawArm(RenderHandEvent event, ModelPart arm,
                                ModelPart sleeve, float age, int side,
                                boolean slim, PlayerModelPart sleeveFlag) {
        FirstPersonCastArms.draw(event, arm, sleeve, CloneArrivalVisuals.hand(age, side), side,
                slim, sleeveFlag,
                AnimationDirector.Style.CLONE,
                age);
    }

}
