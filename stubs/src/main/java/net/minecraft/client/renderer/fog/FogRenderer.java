// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

/** Works out the fog of a frame from the render distance; no fog is drawn. */
public class FogRenderer {
    private final Vector4f color = new Vector4f(0.5F, 0.7F, 1.0F, 1.0F);
    private FogData last;

    /**
     * Environmental fog ends at the render distance and starts 10% before it; sky and clouds use
     * the same end.
     */
    public FogData setupFog(int renderDistanceChunks, float partialTick) {
        FogData data = new FogData();
        float distance = Math.max(2, renderDistanceChunks) * 16.0F;
        data.renderDistanceStart = distance - Math.min(distance * 0.1F, 4.0F * 16.0F);
        data.renderDistanceEnd = distance;
        data.environmentalStart = data.renderDistanceStart;
        data.environmentalEnd = distance;
        data.skyEnd = distance;
        data.cloudEnd = distance * 2.0F;
        last = data;
        return data;
    }

    /** The fog computed last frame, or null before the first. */
    public FogData lastFog() {
        return last;
    }

    public Vector4f getFogColor() {
        return new Vector4f(color);
    }
}
