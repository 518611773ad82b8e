package com.selvonex.selvonex.client;

import com.selvonex.selvonex.PlayerCloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Draws a clone with the player model in its owner's skin, wrapped in the shifting reality glow.
 */
public final class PlayerCloneRenderer extends LivingEntityRenderer<PlayerCloneEntity, AvatarRenderState, PlayerModel> {
    public PlayerCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        addLayer(new CloneRealityGlowLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(PlayerCloneEntity clone, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(clone, state, partialTicks);
        state.id = clone.getId();
        state.skinTexture = skin(clone).body().texturePath();
    }

    /**
     * The owner's own skin while the owner is in the client's level, else the default skin their
     * UUID picks, or the plain default for a clone without an owner.
     */
    private static PlayerSkin skin(PlayerCloneEntity clone) {
        Minecraft mc = Minecraft.getInstance();
        return clone.getOwnerUUID().map(id -> mc.level != null
                        && mc.level.getPlayerByUUID(id) instanceof AbstractClientPlayer owner
                        && owner.getSkin() != null ? owner.getSkin() : DefaultPlayerSkin.get(id))
                .orElseGet(DefaultPlayerSkin::getDefaultSkin);
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skinTexture;
    }
}
