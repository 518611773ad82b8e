// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Factories for the game's render types, one instance per kind and texture. */
public final class RenderTypes {
    private static final int SMALL_BUFFER = 1536;
    private static final Map<String, Map<Identifier, RenderType>> CACHE = new HashMap<>();

    private RenderTypes() {}

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", RenderPipelines.ENTITY_SOLID, texture, false);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true);
    }

    private static RenderType textured(String name, RenderPipeline pipeline, Identifier texture, boolean sort) {
        return CACHE.computeIfAbsent(name, key -> new HashMap<>())
            .computeIfAbsent(texture, id -> new RenderType(name, pipeline, Map.of("Sampler0", id), SMALL_BUFFER, sort));
    }
}
