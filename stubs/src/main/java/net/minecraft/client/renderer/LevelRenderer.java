// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The level's part of a frame. Chunk geometry is not built; the renderer keeps which 16x16x16
 * sections need a rebuild, and submits the visible entities through their renderers.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final Set<Long> dirtySections = new HashSet<>();
    private int entitiesSubmitted;
    private long verticesLastFrame;
    private long stageVertices;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) y & 0xFFFFF) << 22 | ((long) z & 0x3FFFFF);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(sectionKey(sectionX, sectionY, sectionZ));
    }

    /** Marks the section and its 26 neighbours for rebuilding. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    setSectionDirty(sectionX + dx, sectionY + dy, sectionZ + dz);
    }

    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return dirtySections.contains(sectionKey(sectionX, sectionY, sectionZ));
    }

    public int dirtySectionCount() {
        return dirtySections.size();
    }

    /** "Rebuilds" every dirty section (there is no geometry to build) and returns how many there were. */
    public int compileSections() {
        int count = dirtySections.size();
        dirtySections.clear();
        return count;
    }

    /**
     * Submits every entity the frustum can see (relative to the camera position) and draws the
     * submissions into a counting buffer source. Returns the number of entities submitted.
     */
    public int renderEntities(Iterable<? extends Entity> entities, Vec3 camera, Frustum frustum, float partialTicks,
                              CameraRenderState cameraState) {
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        SubmitNodeStorage storage = new SubmitNodeStorage();
        PoseStack pose = new PoseStack();
        frustum.prepare(camera.x, camera.y, camera.z);
        int count = 0;
        for (Entity entity : entities) {
            if (!dispatcher.shouldRender(entity, frustum, camera.x, camera.y, camera.z)) continue;
            dispatcher.submit(entity, partialTicks, camera.x, camera.y, camera.z, pose, storage, cameraState);
            count++;
        }
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        storage.render(buffers);
        buffers.endBatch();
        entitiesSubmitted = count;
        verticesLastFrame = buffers.verticesDrawn();
        return count;
    }

    /**
     * The level's part of a frame, in the host's order: the sky, the entities, the translucent
     * blocks, then the particles. Each step is its own method, so a step's end is a place to hook.
     */
    public void renderLevel(Camera camera, DeltaTracker delta, CameraRenderState cameraState) {
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // The camera's matrix already holds the view rotation, so the model-view part is identity.
        Frustum frustum = new Frustum(new Matrix4f(), camera.getViewRotationProjectionMatrix(new Matrix4f()));
        // Vertices drawn in the steps other than the entities (the stand-in draws none there
        // itself, so they are what hooks at those steps drew).
        long at = BufferBuilder.totalVertices();
        renderSky();
        stageVertices = BufferBuilder.totalVertices() - at;
        if (minecraft.level != null) {
            // The entity the camera sits in is not drawn unless the camera is behind or before it.
            List<Entity> entities = new ArrayList<>();
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity != camera.entity() || camera.isDetached()) entities.add(entity);
            }
            renderEntities(entities, camera.position(), frustum, partial, cameraState);
        }
        at = BufferBuilder.totalVertices();
        renderTranslucentBlocks();
        renderParticles();
        stageVertices += BufferBuilder.totalVertices() - at;
    }

    /** Vertices the last frame drew at its sky, translucent and particle steps. */
    public long stageVerticesLastFrame() { return stageVertices; }

    /** The sky: the stand-in has no sky geometry of its own. */
    public void renderSky() {
    }

    /** Translucent blocks (water, glass): chunk geometry is not built, so nothing is drawn. */
    public void renderTranslucentBlocks() {
    }

    /** Particles are simulated but not drawn. */
    public void renderParticles() {
    }

    public int entitiesSubmitted() { return entitiesSubmitted; }

    public long verticesLastFrame() { return verticesLastFrame; }
}
