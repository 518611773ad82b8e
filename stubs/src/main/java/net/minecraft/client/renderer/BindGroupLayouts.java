// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/** The uniform layouts shared by the game's pipelines. */
public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder()
        .withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.builder()
        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder()
        .withSampler("Sampler0").build();
    public static final BindGroupLayout SAMPLER1 = BindGroupLayout.builder()
        .withSampler("Sampler1").build();
    public static final BindGroupLayout SAMPLER2 = BindGroupLayout.builder()
        .withSampler("Sampler2").build();

    private BindGroupLayouts() {}
}
