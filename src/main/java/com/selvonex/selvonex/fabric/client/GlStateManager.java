package com.selvonex.selvonex.fabric.client;

/** Blend factors accepted by LegacyRenderSystem.blendFunc. */
public final class GlStateManager {
    /**
     * Only the destination factor affects rendering.
     */
    public enum SourceFactor { SRC_ALPHA, ONE }
    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA }
}
