/*
 * Draws the theft cast arms in place of vanilla first-person hands while the theft animation runs
 * for the local player. It proceeds only if animations are enabled, the camera is the player,
 * AnimationDirector.owns reports the THEFT style, and the age lies within TheftVisuals.duration.
 * Both hand events are cancelled, but arms are drawn once, on the main hand event, through
 * FirstPersonCastArms with poses from TheftVisuals.hand. Buffered geometry is then flushed before
 * TheftVisuals.firstPerson draws the effect.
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

/** Client first-person hand presentation for theft only. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class TheftFirstPerson {
	private TheftFirstPerson() {
	}

	@SubscribeEvent
	public static void renderHands(RenderHandEvent event) {
		if (!PowerSettings.b("global.gameplay.animations_enabled"))
			return;
		// Nothing is drawn while spectating another entity, since the hands would not be this
		// player's.
		if (Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || !AnimationDirector.owns(AnimationDirector.Style.THEFT, mc.player.getUUID(), event.getPartialTick()))
			return;

		if (mc.player == null)
			return;
		float ticks = TheftVisuals.age(mc.player.getUUID(), event.getPartialTick());
		// Outside the animation window the vanilla hands render normally.
		if (ticks < 0 || ticks >= TheftVisuals.duration(mc.player.getUUID()))
			return;

		// Cancelling before the hand check hides the off hand too, while the arms are drawn only
		// once.
		event.setCanceled(true);
		if (event.getHand() != InteractionHand.MAIN_HAND)
			return;

		// An invisible player gets no arms, but the effect below is still drawn.
		if (!mc.player.isInvisible() && mc.getEntityRenderDispatcher().getRenderer(
				mc.player) instanceof AvatarRenderer<?> renderer) {
			PlayerModel model = renderer.getModel();
			boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
			// side -1 is the right arm and 1 the left; TheftVisuals.hand uses it to choose the
			// pose.
			drawArm(event, model.rightArm, model.rightSleeve, ticks, -1, slim,
					PlayerModelPart.RIGHT_SLEEVE);
			drawArm(event, model.leftArm, model.leftSleeve, ticks, 1, slim, PlayerModelPart.LEFT_SLEEVE);
		}

		// Flushing the batch writes the arm geometry before the theft effect renders on the same
		// pose stack.
		if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers)
			buffers.endBatch();
		TheftVisuals.firstPerson(event.getPoseStack(), ticks);
	}

	private static void drawArm(RenderHandEvent event, ModelPart arm, ModelPart sleeve, float ticks, int side,
			boolean slim, PlayerModelPart sleevePart) {
		FirstPersonCastArms.draw(event, arm, sleeve, TheftVisuals.hand(ticks, side), side, slim, sleevePart,
				AnimationDirector.Style.THEFT, ticks);
	}
}
