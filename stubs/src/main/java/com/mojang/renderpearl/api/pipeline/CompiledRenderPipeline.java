// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline after "compilation": nothing is compiled, it only wraps the description. */
public record CompiledRenderPipeline(RenderPipeline info) {
    public boolean isValid() { return info != null; }
}
