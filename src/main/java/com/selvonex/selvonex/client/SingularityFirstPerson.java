/*
 * Handles the first-person hand render while the local player's singularity cast owns the
 * animation. During the cast's first 24 ticks, vanilla hands are cancelled, both casting arms are
 * drawn on the main-hand pass, the buffered arm geometry is flushed, and then SingularityVisuals
 * draws the effect over the arms. The cast age drives both the arm pose and the effect.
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

/// Replaces the first-person hands with the singularity casting arms and
/// draws the singularity effect on top of them.
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SingularityFirstPerson {
  private SingularityFirstPerson() {}

  @SubscribeEvent
  public static void renderHands(RenderHandEvent event) {
    if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
    // Skipped while viewing through another entity, such as when spectating.
    if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.SINGULARITY,
        mc.player.getUUID(), event.getPartialTick())) return;
    if (mc.player == null) return;
    float ticks = SingularityVisuals.castAge(mc.player.getUUID(), event.getPartialTick());
    if (ticks < 0 || ticks >= 24.0F) return;
    // The event is cancelled before the hand check, so the off-hand pass draws nothing and the
    // arms are drawn only once.
    event.setCanceled(true);
    if (event.getHand() != InteractionHand.MAIN_HAND) return;
    // An invisible player gets no arms, but the effect below is still drawn.
    if (!mc.player.isInvisible()) {
      var renderer = mc.getEntityRenderDispatcher().getRenderer(mc.player);
      if ((Object) renderer instanceof AvatarRenderer<?> avatar) {
        PlayerModel model = (PlayerModel) (Object) avatar.getModel();
        boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
        // Side -1 is the right arm and 1 the left, matching the side values
        // SingularityVisuals.hand expects.
        drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
        drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
      }
    }
    // Flush the arm geometry first so the effect is drawn over the arms.
    if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
      buffers.endBatch();
    }
    SingularityVisuals.firstPerson(event.getPoseStack(), ticks);
  }

  private static void drawArm(RenderHandEvent event, ModelPart arm,
      ModelPart sleeve, float ticks, int side, boolean slim, PlayerModelPart sleevePart) {
    FirstPersonCastArms.draw(event, arm, sleeve, SingularityVisuals.hand(ticks, side), side,
        slim, sleevePart, AnimationDirector.Style.SINGULARITY, ticks);
  }
}
