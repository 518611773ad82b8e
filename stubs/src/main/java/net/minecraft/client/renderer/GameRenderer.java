// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Owns the main render target, the camera and the frame's fog and submissions. */
public class GameRenderer implements AutoCloseable {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final CameraRenderState cameraRenderState = new CameraRenderState();
    private long frames;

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

    /** Counts a finished frame. */
    public void frameRendered() { frames++; }

    public long frames() { return frames; }

    @Override
    public void close() {
        mainRenderTarget.destroyBuffers();
    }
}
