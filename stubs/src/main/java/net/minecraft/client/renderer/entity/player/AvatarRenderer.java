// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws players with the player model (wide or slim arms). */
public class AvatarRenderer<T extends Player> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.id = entity.getId();
        state.isSpectator = entity.isSpectator();
        state.slim = model.isSlim();
        state.skinTexture = DEFAULT_SKIN;
        if (entity instanceof AbstractClientPlayer player) {
            PlayerSkin skin = player.getSkin();
            if (skin != null && skin.body() != null) state.skinTexture = skin.body().texturePath();
        }
        // A swing lasts six ticks; its progress runs from 0 to 1.
        state.swingAnimation = entity.swinging ? Math.min(1.0F, (entity.swingTime + partialTicks) / 6.0F) : 0.0F;
        state.attackTime = state.swingAnimation;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skinTexture == null ? DEFAULT_SKIN : state.skinTexture;
    }

    /** Turns the player to its body angle; a sleeping or flipped player is handled by the base. */
    @Override
    protected void setupRotations(AvatarRenderState state, PoseStack pose, float bodyRot, float scale) {
        super.setupRotations(state, pose, bodyRot, scale);
        if (state.isFallFlying) {
            pose.rotate(Axis.XP.rotationDegrees(-90.0F - state.xRot));
        }
    }
}
