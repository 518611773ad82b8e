// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.LevelReader;

/** Finds each entity's renderer and runs its extract and submit steps for a frame. */
public class EntityRenderDispatcher {
    private static final Identifier SHADOW_TEXTURE = Identifier.withDefaultNamespace("textures/misc/shadow.png");

    private final EntityModelSet modelSet;
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();
    private AvatarRenderer<Player> widePlayer;
    private AvatarRenderer<Player> slimPlayer;
    private EntityRenderer<Entity, EntityRenderState> fallback;

    public EntityRenderDispatcher() {
        this(null);
    }

    public EntityRenderDispatcher(EntityModelSet modelSet) {
        ModelLayers.bootstrap();
        this.modelSet = modelSet;
    }

    /** (Re)creates every renderer from the registered providers and model layers. */
    public void onResourceManagerReload() {
        EntityModelSet models = modelSet != null ? modelSet : EntityModelSet.vanilla();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, models);
        renderers = EntityRenderers.createEntityRenderers(context);
        widePlayer = new AvatarRenderer<>(context, false);
        slimPlayer = new AvatarRenderer<>(context, true);
        // Mods add layers to every living renderer as it is built (players have no single type).
        renderers.forEach((type, renderer) -> {
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) addModLayers(livingType(type), living, context);
        });
        addModLayers(null, widePlayer, context);
        addModLayers(null, slimPlayer, context);
        fallback = new EntityRenderer<>(context) {
            @Override
            public EntityRenderState createRenderState() {
                return new EntityRenderState();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> livingType(EntityType<?> type) {
        return (EntityType<? extends LivingEntity>) type;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addModLayers(EntityType<? extends LivingEntity> type, LivingEntityRenderer<?, ?, ?> renderer,
                                     EntityRendererProvider.Context context) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers(type, renderer,
            layer -> ((LivingEntityRenderer) renderer).addLayer((RenderLayer) layer), context);
    }

    private void ensureLoaded() {
        // Renderers are built on first use if no reload has run yet, whereas the game fills them
        // only through its resource reload, and its renderer map stays empty until then.
        if (fallback == null) onResourceManagerReload();
    }

    public Map<EntityType<?>, EntityRenderer<?, ?>> getRenderers() {
        ensureLoaded();
        return renderers;
    }

    public AvatarRenderer<Player> getPlayerRenderer(boolean slim) {
        ensureLoaded();
        return slim ? slimPlayer : widePlayer;
    }

    /** The renderer for the entity: the player renderer for players, else the type's own. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        ensureLoaded();
        if (entity instanceof Player) {
            boolean slim = entity instanceof AbstractClientPlayer player && player.getSkin() != null
                && player.getSkin().model() == PlayerModelType.SLIM;
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) (slim ? slimPlayer : widePlayer);
        }
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        // A type without a provider gets a base renderer that submits nothing and has no shadow,
        // so such entities draw nothing here; the game's lookup has no such fallback renderer.
        return renderer != null ? (EntityRenderer<? super T, ?>) renderer : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<T, ?> renderer = (EntityRenderer<T, ?>) getRenderer(entity);
        return renderer.shouldRender(entity, frustum, camX, camY, camZ, 1.0F);
    }

    /** Extracts the entity's state and submits it, placed relative to the camera position. */
    public <T extends Entity> EntityRenderState submit(T entity, float partialTicks, double camX, double camY,
                                                       double camZ, PoseStack pose, SubmitNodeCollector collector,
                                                       CameraRenderState camera) {
        return submitWith(getRenderer(entity), entity, partialTicks, camX, camY, camZ, pose, collector, camera);
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity, S extends EntityRenderState> EntityRenderState submitWith(
            EntityRenderer<? super T, S> renderer, T entity, float partialTicks, double camX, double camY,
            double camZ, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        EntityRenderer<T, S> typed = (EntityRenderer<T, S>) renderer;
        S state = typed.createRenderState(entity, partialTicks);
        pose.pushPose();
        double x = state.x - camX;
        double y = state.y - camY;
        double z = state.z - camZ;
        if (state.passengerOffset != null) {
            x += state.passengerOffset.x;
            y += state.passengerOffset.y;
            z += state.passengerOffset.z;
        }
        pose.translate(x, y, z);
        typed.submit(state, pose, collector, camera);
        if (state.shadowRadius > 0.0F && !state.isInvisible) {
            ShadowBuffers shadows = new ShadowBuffers(collector);
            renderShadow(pose, shadows, entity, state.shadowStrength, partialTicks, entity.level(),
                Math.min(state.shadowRadius, 32.0F));
            shadows.submit();
        }
        pose.popPose();
        return state;
    }

    /**
     * Draws the round shadow under an entity: one quad of the given size at its feet, darker the
     * greater the weight.
     */
    public static void renderShadow(PoseStack pose, MultiBufferSource buffers, Entity entity, float weight,
                                    float partialTicks, LevelReader level, float size) {
        // Draws one flat quad 1/64 of a block above the pose origin and ignores the entity,
        // partialTicks and level, whereas the game lays the shadow over the blocks beneath within
        // the radius and fades it with height above them. Alpha is the weight, clamped to 1, times
        // half of 255, so a weight of 1 gives 127.
        if (size <= 0.0F || weight <= 0.0F) return;
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityTranslucent(SHADOW_TEXTURE));
        PoseStack.Pose last = pose.last();
        int alpha = (int) (Math.min(1.0F, weight) * 0.5F * 255.0F);
        int color = alpha << 24 | 0xFFFFFF;
        float y = 0.015625F;
        float[][] corners = {{-size, -size, 0, 0}, {-size, size, 0, 1}, {size, size, 1, 1}, {size, -size, 1, 0}};
        for (float[] c : corners) {
            buffer.addVertex(last, c[0], y, c[1]).setColor(color).setUv(c[2], c[3])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(last, 0.0F, 1.0F, 0.0F);
        }
    }

    /** Vertices drawn into a buffer source, handed to a collector as custom geometry. */
    private static final class ShadowBuffers implements MultiBufferSource {
        private static final class Vertex {
            float x, y, z, u, v, nx, ny, nz;
            int color = 0xFFFFFFFF, overlayU, overlayV, lightU, lightV;
        }

        private final SubmitNodeCollector collector;
        private final Map<RenderType, List<Vertex>> vertices = new LinkedHashMap<>();

        ShadowBuffers(SubmitNodeCollector collector) {
            this.collector = collector;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Vertex> list = vertices.computeIfAbsent(type, t -> new ArrayList<>());
            return new VertexConsumer() {
                private Vertex v;

                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    v = new Vertex();
                    v.x = x; v.y = y; v.z = z;
                    list.add(v);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int r, int g, int b, int a) {
                    v.color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float w) { v.u = u; v.v = w; return this; }

                @Override
                public VertexConsumer setUv1(int u, int w) { v.overlayU = u; v.overlayV = w; return this; }

                @Override
                public VertexConsumer setUv2(int u, int w) { v.lightU = u; v.lightV = w; return this; }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) { v.nx = x; v.ny = y; v.nz = z; return this; }
            };
        }

        void submit() {
            // Positions were already transformed by the caller's pose, so they are replayed as given.
            PoseStack identity = new PoseStack();
            vertices.forEach((type, list) -> collector.submitCustomGeometry(identity, type, (p, buffer) -> {
                for (Vertex v : list) {
                    buffer.addVertex(v.x, v.y, v.z).setColor(v.color).setUv(v.u, v.v)
                        .setUv1(v.overlayU, v.overlayV).setUv2(v.lightU, v.lightV).setNormal(v.nx, v.ny, v.nz);
                }
            }));
        }
    }
}
