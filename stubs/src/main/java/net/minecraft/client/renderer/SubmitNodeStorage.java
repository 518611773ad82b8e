// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Keeps the frame's submissions in order and replays them into a buffer source. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private interface Node {
        RenderType type();

        void draw(VertexConsumer buffer);
    }

    private record CustomNode(PoseStack.Pose pose, RenderType type, CustomGeometryRenderer renderer) implements Node {
        @Override
        public void draw(VertexConsumer buffer) {
            renderer.render(pose, buffer);
        }
    }

    private record ModelNode<S>(Model<? super S> model, S state, PoseStack.Pose pose, RenderType type, int light,
                                int overlay, int tint, int outlineColor) implements Node {
        @Override
        public void draw(VertexConsumer buffer) {
            PoseStack stack = new PoseStack();
            stack.last().set(pose);
            model.setupAnim(state);
            model.renderToBuffer(stack, buffer, light, overlay, tint);
        }
    }

    private final List<Node> nodes = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        nodes.add(new CustomNode(pose.last().copy(), type, renderer));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                                int overlay, int tint, TextureAtlasSprite sprite, int outlineColor) {
        // The sprite argument is dropped, and outlineColor is stored but never used by draw, so a
        // model keeps its own UVs and gets no outline, unlike the game, which applies both.
        nodes.add(new ModelNode<>(model, state, pose.last().copy(), type, light, overlay, tint, outlineColor));
    }

    public int size() {
        return nodes.size();
    }

    /** Draws every submission into the source, in submission order, then forgets them. */
    public void render(MultiBufferSource buffers) {
        for (Node node : nodes) node.draw(buffers.getBuffer(node.type()));
        nodes.clear();
    }

    public void clear() {
        nodes.clear();
    }
}
