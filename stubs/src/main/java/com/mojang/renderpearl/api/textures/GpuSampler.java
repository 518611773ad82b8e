// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.textures;

/** Sampler description; there is no device object behind it. */
public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter) {
}
