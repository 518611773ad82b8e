// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, TEXEL_BUFFER, SAMPLER }
