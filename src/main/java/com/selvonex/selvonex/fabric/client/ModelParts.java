package com.selvonex.selvonex.fabric.client;

import net.minecraft.client.model.geom.ModelPart;

/** Model part helpers shared by the first-person and ghost renderers. */
public final class ModelParts {
    private ModelParts() {
    }

    /** Puts the overlay part (a sleeve, hat or jacket) where its base part is. */
    public static void copy(ModelPart target, ModelPart source) {
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
        target.xRot = source.xRot;
        target.yRot = source.yRot;
        target.zRot = source.zRot;
        target.xScale = source.xScale;
        target.yScale = source.yScale;
        target.zScale = source.zScale;
        target.visible = source.visible;
    }
}
