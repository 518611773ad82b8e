/*
 * Abstract model base: subclasses pose their parts in setupAnim and write their geometry into a
 * consumer in renderToBuffer. The default render type is an entity cutout for the given texture,
 * and subclasses may override it.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Entity model base that renders its geometry into a vertex consumer. */
public abstract class EntityModel<T> {
    public abstract void setupAnim(T source, float a, float b, float c, float d, float e);

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light,
                                        int overlay, int tint);

    public RenderType renderType(Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }
}
