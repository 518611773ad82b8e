// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** Blending, format and RGBA write mask (bit 0 red .. bit 3 alpha) of a colour target. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public boolean writesAlpha() { return (writeMask & 8) != 0; }
}
