/*
 * Replaces vanilla first-person hands while the local player owns the mantle animation. Both arms
 * are drawn through `FirstPersonCastArms` at positions from `SpatialMantleVisuals.hand`, then the
 * mantle effect is added. `renderHands` handles the hand event, and `spectator` draws ghost arms
 * into a new buffer source. Both go through `draw`, which flushes a buffer source before the
 * effect is drawn.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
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
public final class SpatialMantleFirstPerson {
    private SpatialMantleFirstPerson() {
    }

    @SubscribeEvent
    public static void renderHands(RenderHandEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Skipped when the camera follows another entity, so only the local player's own view is
        // replaced.
        if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator()
                || !AnimationDirector.owns(AnimationDirector.Style.MANTLE, mc.player.getUUID(), event.getPartialTick())) return;
        float age = SpatialMantleVisuals.age(mc.player.getUUID(), event.getPartialTick());
        // A negative age means no active mantle. Cancelling before the hand check also suppresses
        // the off-hand, while arms are drawn only once, on the main-hand event.
        if (age < 0.0F) return;
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        draw(event.getPoseStack(), event.getMultiBufferSource(), age, false);
    }

    public static void spectator(PoseStack pose, float age) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only when `SpatialMantleVisuals.kind` returns 0 for this player and the mantle
        // animation is owned.
        if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.MANTLE,
                mc.player.getUUID(), mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
                || SpatialMantleVisuals.kind(mc.player.getUUID()) != 0) return;
        draw(pose, new MultiBufferSource.BufferSource(), age, true);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, float age, boolean ghost) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Ghost mode draws arms even for an invisible player. The right arm uses side -1 and the
        // left side 1, matching the side argument of `hand`.
        if ((ghost || !mc.player.isInvisible())
                && mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof AvatarRenderer<?> renderer) {
            PlayerModel model = renderer.getModel();
            boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
            arm(pose, buffers, model.rightArm, model.rightSleeve, age, -1, slim,
                    PlayerModelPart.RIGHT_SLEEVE, ghost);
            arm(pose, buffers, model.leftArm, model.leftSleeve, age, 1, slim,
                    PlayerModelPart.LEFT_SLEEVE, ghost);
        }

        // Flushing here submits the arm geometry before `firstPerson` draws the effect with its
        // own render state.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch();
        SpatialMantleVisuals.firstPerson(pose, age);
    }

    private static void arm(PoseStack pose, MultiBufferSource buffers, ModelPart arm,
                            ModelPart sleeve, float age, int side, boolean slim, PlayerModelPart part,
                            boolean ghost) {
        FirstPersonCastArms.draw(pose, buffers, arm, sleeve,
                SpatialMantleVisuals.hand(age, side), side, slim, part,
                AnimationDirector.Style.MANTLE, age, ghost);
    }
}
