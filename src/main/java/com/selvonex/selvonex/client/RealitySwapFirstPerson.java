/*
 * Replaces the normal first-person hands with custom arms and effects while the local player's
 * reality swap animation runs. Each hand event first passes the settings, camera and
 * AnimationDirector ownership checks, then reads the animation age from RealitySwapVisuals. Only
 * ages from 0 up to but not including 28 ticks are handled; within that window both hand events
 * are cancelled. Only the main-hand event draws both arms through FirstPersonCastArms and then the
 * swap effects.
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
public final class RealitySwapFirstPerson {
  private RealitySwapFirstPerson() {}

  @SubscribeEvent
  public static void renderHands(RenderHandEvent event) {
    if (!PowerSettings.b("global.gameplay.animations_enabled")) {
      return;
    }
    // Hands are only replaced when looking through the local player, not while spectating another
    // entity.
    if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || !AnimationDirector.owns(
        AnimationDirector.Style.SWAP,
        minecraft.player.getUUID(),
        event.getPartialTick())) {
      return;
    }
    if (minecraft.player == null) {
      return;
    }
    float ticks = RealitySwapVisuals.age(minecraft.player.getUUID(), event.getPartialTick());
    // A negative age or one of 28 ticks or more leaves the vanilla hands untouched.
    if (ticks < 0.0F || ticks >= 28.0F) {
      return;
    }
    event.setCanceled(true);
    // The off-hand event is only cancelled, so both arms and the effects are drawn once per frame
    // on the main-hand event.
    if (event.getHand() != InteractionHand.MAIN_HAND) {
      return;
    }
    // Invisible players or non-avatar renderers skip the arms, but the effects below still draw.
    if (!minecraft.player.isInvisible()
        && minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player) instanceof AvatarRenderer<?> renderer) {
      PlayerModel model = renderer.getModel();
      boolean slim = minecraft.player.getSkin().model() == PlayerModelType.SLIM;
      // Side -1 is the right arm and 1 the left, passed on so RealitySwapVisuals.hand can pose
      // each one.
      drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim, PlayerModelPart.RIGHT_SLEEVE);
      drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
    }
    // Buffered arm geometry is flushed before the swap effects draw, when the source supports
    // batching.
    if (event.getMultiBufferSource()
        instanceof MultiBufferSource.BufferSource buffers) {
      buffers.endBatch();
    }
    RealitySwapVisuals.firstPerson(event.getPoseStack(), ticks);
  }

  /**
   * Draws one arm with its sleeve, posed by RealitySwapVisuals.hand for the current age and side,
   * using the swap style.
   */
  private static void drawArm(
      RenderHandEvent event,
      ModelPart arm,
      ModelPart sleeve,
      float ticks,
      int side,
      boolean slim,
      PlayerModelPart part) {
    FirstPersonCastArms.draw(
        event,
        arm,
        sleeve,
        RealitySwapVisuals.hand(ticks, side),
        side,
        slim,
        part,
        AnimationDirector.Style.SWAP,
        ticks);
  }
}
