// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * The first-person hands: an empty main hand shows the player's arm, a held stack is placed in
 * front of its hand and drawn as one flat quad (item models are not loaded).
 */
public class ItemInHandRenderer {
    private static final Identifier ITEM_TEXTURE = Identifier.withDefaultNamespace("textures/atlas/items.png");

    /** Draws both hands with the frame's swing and equip progress. */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource buffers,
                                     AbstractClientPlayer player, PlayerRenderState state) {
        FirstPersonHandsAndItemsRenderState hands = state.firstPersonHandsAndItems;
        float swing = state.avatarRenderState.swingAnimation;
        int light = state.avatarRenderState.lightCoords;
        float mainEquip = hands.mainHandSwapScale * (1.0F - (hands.oldMainHandHeight
            + (hands.mainHandHeight - hands.oldMainHandHeight) * partialTick));
        float offEquip = hands.offHandSwapScale * (1.0F - (hands.oldOffHandHeight
            + (hands.offHandHeight - hands.oldOffHandHeight) * partialTick));
        renderArmWithItem(player, partialTick, InteractionHand.MAIN_HAND,
            hands.attackHand == InteractionHand.MAIN_HAND ? swing : 0.0F, player.getMainHandItem(), mainEquip, pose,
            buffers, light);
        renderArmWithItem(player, partialTick, InteractionHand.OFF_HAND,
            hands.attackHand == InteractionHand.OFF_HAND ? swing : 0.0F, player.getOffhandItem(), offEquip, pose,
            buffers, light);
    }

    /** Places one hand (lowered by equip progress, pushed forward by the swing) and draws it. */
    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, InteractionHand hand, float swingProgress,
                                  ItemStack stack, float equipProgress, PoseStack pose, MultiBufferSource buffers, int light) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        pose.pushPose();
        float reach = (float) Math.sin(Math.sqrt(swingProgress) * Math.PI);
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()) {
                // Only a translation places the arm; the game also turns the arm with the swing
                // and equip progress, which this stub leaves out.
                pose.translate(side * 0.64F, -0.6F + equipProgress * -0.6F, -0.72F - reach * 0.4F);
                renderPlayerArm(player, pose, buffers, light, arm);
            }
        } else {
            // A held stack is only shifted into place; the game's swing and bob rotations and its
            // special cases for maps, crossbows and used items are all left out.
            pose.translate(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F - reach * 0.4F);
            renderItem(stack, pose, buffers, light);
        }
        pose.popPose();
    }

    /** The arm of the player's model, in the player's skin. */
    private void renderPlayerArm(AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light,
                                 HumanoidArm arm) {
        EntityRenderer<? super AbstractClientPlayer, ?> renderer =
            Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        if (!((Object) renderer instanceof AvatarRenderer<?> avatar)) return;
        PlayerModel model = avatar.getModel();
        Identifier skin = player.getSkin() != null && player.getSkin().body() != null
            ? player.getSkin().body().texturePath() : Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entitySolid(skin));
        (arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm).render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
    }

    /** A held stack as one flat 16-pixel quad. */
    public void renderItem(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(ITEM_TEXTURE));
        PoseStack.Pose last = pose.last();
        float[][] corners = {{-0.25F, -0.25F}, {0.25F, -0.25F}, {0.25F, 0.25F}, {-0.25F, 0.25F}};
        for (float[] c : corners) {
            // Every corner gets UV (0, 0) and white, so the quad looks the same whatever the stack
            // holds.
            buffer.addVertex(last, c[0], c[1], 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }
}
