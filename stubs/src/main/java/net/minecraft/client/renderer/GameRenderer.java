// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

/** Owns the main render target, the camera and the frame's fog and submissions. */
public class GameRenderer implements AutoCloseable {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final CameraRenderState cameraRenderState = new CameraRenderState();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private long frames;
    private boolean handsDrawn;
    private long verticesLastFrame;
    private long handVerticesLastFrame;

    public GameRenderer() {
        this(new Camera(), 854, 480);
    }

    public GameRenderer(Camera camera, int width, int height) {
        this.mainCamera = camera;
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public Camera mainCamera() { return mainCamera; }

    public Camera getMainCamera() { return mainCamera; }

    public FogRenderer fogRenderer() { return fogRenderer; }

    public SubmitNodeStorage submitNodeStorage() { return submitNodeStorage; }

    public CameraRenderState cameraRenderState() { return cameraRenderState; }

    public void resize(int width, int height) {
        mainRenderTarget.resize(width, height);
    }

    /**
     * Draws one frame: the level with its stages, then the first-person hands. Records how many
     * vertices the frame drew, in all and in the hands pass.
     */
    public void render(Minecraft minecraft, DeltaTracker delta) {
        long start = BufferBuilder.totalVertices();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        minecraft.levelExtractor.renderLevel(mainCamera, delta, cameraRenderState);
        long hands = BufferBuilder.totalVertices();
        handsDrawn = false;
        renderItemInHand(cameraRenderState, playerRenderState(minecraft, partial));
        handVerticesLastFrame = BufferBuilder.totalVertices() - hands;
        verticesLastFrame = BufferBuilder.totalVertices() - start;
        frameRendered();
    }

    /** The local player's state for the frame: its avatar as its renderer sees it, and its hands. */
    private PlayerRenderState playerRenderState(Minecraft minecraft, float partial) {
        PlayerRenderState state = new PlayerRenderState();
        LocalPlayer player = minecraft.player;
        EntityRenderer<? super LocalPlayer, ?> renderer = minecraft.getEntityRenderDispatcher().getRenderer(player);
        if (renderer.createRenderState(player, partial) instanceof AvatarRenderState avatar) state.avatarRenderState = avatar;
        state.firstPersonHandsAndItems.attackHand = player.swingingArm;
        return state;
    }

    /**
     * Draws the first-person hands: each hand's arm or held item, placed by its equip and swing
     * progress. Only in first person, with the HUD shown, for a player who is not spectating.
     */
    public void renderItemInHand(CameraRenderState camera, PlayerRenderState playerState) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !minecraft.options.getCameraType().isFirstPerson() || minecraft.gui.hud.isHidden()
                || player.isSpectator() || playerState.avatarRenderState == null) return;
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        itemInHandRenderer.renderHandsWithItems(camera.cameraEntityPartialTicks, new PoseStack(), buffers, player,
            playerState);
        buffers.endBatch();
        handsDrawn = true;
    }

    public ItemInHandRenderer itemInHandRenderer() { return itemInHandRenderer; }

    /** Whether the last frame drew the host's hands (false when a mod hid them or none were due). */
    public boolean handsDrawn() { return handsDrawn; }

    /** Vertices drawn by the last frame in all (level stages, entities and hands). */
    public long verticesLastFrame() { return verticesLastFrame; }

    /** Vertices drawn by the last frame's hands pass (a mod's hands included). */
    public long handVerticesLastFrame() { return handVerticesLastFrame; }

    /** Counts a finished frame. */
    public void frameRendered() { frames++; }

    public long frames() { return frames; }

    @Override
    public void close() {
        mainRenderTarget.destroyBuffers();
    }
}
