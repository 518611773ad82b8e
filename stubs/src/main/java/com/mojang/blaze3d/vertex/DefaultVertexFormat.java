// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

/** The vertex layouts in common use. */
public final class DefaultVertexFormat {
    public static final VertexFormat EMPTY = VertexFormat.builder().named("empty").build();
    public static final VertexFormat POSITION = VertexFormat.builder().named("position")
        .add(VertexFormatElement.POSITION).build();
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder().named("position_color")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).build();
    public static final VertexFormat POSITION_TEX = VertexFormat.builder().named("position_tex")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.UV0).build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder().named("position_tex_color")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.UV0).add(VertexFormatElement.COLOR).build();
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = VertexFormat.builder().named("position_color_lightmap")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).add(VertexFormatElement.UV2).build();
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = VertexFormat.builder().named("position_color_tex_lightmap")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).add(VertexFormatElement.UV0)
        .add(VertexFormatElement.UV2).build();
    /**
     * In the game, NEW_ENTITY and BLOCK end with one byte of padding after the normal, but neither
     * builder here asks for padding.
     */
    public static final VertexFormat NEW_ENTITY = VertexFormat.builder().named("new_entity")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).add(VertexFormatElement.UV0)
        .add(VertexFormatElement.UV1).add(VertexFormatElement.UV2).add(VertexFormatElement.NORMAL).build();
    public static final VertexFormat BLOCK = VertexFormat.builder().named("block")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).add(VertexFormatElement.UV0)
        .add(VertexFormatElement.UV2).add(VertexFormatElement.NORMAL).build();
    public static final VertexFormat PARTICLE = VertexFormat.builder().named("particle")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.UV0).add(VertexFormatElement.COLOR)
        .add(VertexFormatElement.UV2).build();
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = VertexFormat.builder().named("position_color_normal_line_width")
        .add(VertexFormatElement.POSITION).add(VertexFormatElement.COLOR).add(VertexFormatElement.NORMAL)
        .add(VertexFormatElement.LINE_WIDTH).build();

    private DefaultVertexFormat() {}
}
