// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Every known render pipeline, by location. */
public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> PIPELINES = new LinkedHashMap<>();

    /**
     * Only these three entity pipelines exist in this stub, so get returns null for any other
     * location that the game itself would define.
     */
    public static final RenderPipeline ENTITY_SOLID = register(entity("entity_solid", Optional.empty(), true));
    public static final RenderPipeline ENTITY_CUTOUT = register(entity("entity_cutout", Optional.empty(), false));
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(entity("entity_translucent", Optional.of(BlendFunction.TRANSLUCENT), false));

    private RenderPipelines() {}

    private static RenderPipeline entity(String name, Optional<BlendFunction> blend, boolean cull) {
        Identifier id = Identifier.withDefaultNamespace("pipeline/" + name);
        Identifier shader = Identifier.withDefaultNamespace("core/entity");
        return RenderPipeline.builder()
            .withLocation(id)
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(cull)
            .withColorTargetState(new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 15))
            .build();
    }

    /** Adds a pipeline; a second pipeline at the same location is refused. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        RenderPipeline previous = PIPELINES.putIfAbsent(pipeline.getLocation(), pipeline);
        if (previous != null && previous != pipeline)
            throw new IllegalArgumentException("Duplicate render pipeline " + pipeline.getLocation());
        return pipeline;
    }

    public static RenderPipeline get(Identifier location) {
        return PIPELINES.get(location);
    }

    public static Collection<RenderPipeline> getStaticPipelines() {
        return Collections.unmodifiableCollection(PIPELINES.values());
    }
}
