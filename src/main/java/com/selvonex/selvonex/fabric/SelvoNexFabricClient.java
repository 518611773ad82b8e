/*
 * Bridges Fabric's client callbacks onto a NeoForge-style event bus held by FabricEvents, so the
 * mod's client classes can use one set of event handlers. Startup runs in a fixed order. It sets
 * up the protocol and assembly layer, records the client thread and installs the outgoing packet
 * sender. It then registers every handler class and posts the one-time registration events (key
 * mappings, entity renderers, layer definitions, shaders). Last, it attaches payload receivers and
 * forwards Fabric's tick, disconnect and HUD callbacks as events. Two public static methods post
 * level-stage and hand render events built from the current Minecraft state.
 */
package com.selvonex.selvonex.fabric;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.ClientVisuals;
import com.selvonex.selvonex.ExampleModClient;
import com.selvonex.selvonex.KeyMappings;
import com.selvonex.selvonex.client.AfflictionFirstPerson;
import com.selvonex.selvonex.client.AfflictionVisuals;
import com.selvonex.selvonex.client.AssemblyClient;
import com.selvonex.selvonex.client.AssemblySelection;
import com.selvonex.selvonex.client.CataclysmFirstPerson;
import com.selvonex.selvonex.client.CataclysmGroundingClient;
import com.selvonex.selvonex.client.CataclysmRenderer;
import com.selvonex.selvonex.client.CataclysmVisuals;
import com.selvonex.selvonex.client.CleanseFirstPerson;
import com.selvonex.selvonex.client.CleanseVisuals;
import com.selvonex.selvonex.client.CloneArrivalFirstPerson;
import com.selvonex.selvonex.client.CloneArrivalVisuals;
import com.selvonex.selvonex.client.CosmicInvocationFirstPerson;
import com.selvonex.selvonex.client.CosmicInvocationVisuals;
import com.selvonex.selvonex.client.EarthSlamFirstPerson;
import com.selvonex.selvonex.client.EarthSlamVisuals;
import com.selvonex.selvonex.client.EmberFirstPerson;
import com.selvonex.selvonex.client.EmberVisuals;
import com.selvonex.selvonex.client.EntropyFirstPerson;
import com.selvonex.selvonex.client.EntropyVisuals;
import com.selvonex.selvonex.client.ExplosionMaterial;
import com.selvonex.selvonex.client.ExplosionVisuals;
import com.selvonex.selvonex.client.FireJetFirstPerson;
import com.selvonex.selvonex.client.FireJetVisuals;
import com.selvonex.selvonex.client.GroundShockwaveFirstPerson;
import com.selvonex.selvonex.client.GroundShockwaveVisuals;
import com.selvonex.selvonex.client.IceCometFirstPerson;
import com.selvonex.selvonex.client.IceCometVisuals;
import com.selvonex.selvonex.client.IcicleBarrageFirstPerson;
import com.selvonex.selvonex.client.IcicleBarrageVisuals;
import com.selvonex.selvonex.client.ImpactWebFirstPerson;
import com.selvonex.selvonex.client.ImpactWebVisuals;
import com.selvonex.selvonex.client.JudgeVisuals;
import com.selvonex.selvonex.client.LevitationFirstPerson;
import com.selvonex.selvonex.client.LevitationVisuals;
import com.selvonex.selvonex.client.LithicFirstPerson;
import com.selvonex.selvonex.client.LithicVisuals;
import com.selvonex.selvonex.client.MeteorFirstPerson;
import com.selvonex.selvonex.client.MeteorVisuals;
import com.selvonex.selvonex.client.MousetrapFirstPerson;
import com.selvonex.selvonex.client.MousetrapVisuals;
import com.selvonex.selvonex.client.PhysicalCastFirstPerson;
import com.selvonex.selvonex.client.PhysicalCastVisuals;
import com.selvonex.selvonex.client.PowerBoostFirstPerson;
import com.selvonex.selvonex.client.PowerBoostVisuals;
import com.selvonex.selvonex.client.PowerSettingsClient;
import com.selvonex.selvonex.client.RealitySwapFirstPerson;
import com.selvonex.selvonex.client.RealitySwapVisuals;
import com.selvonex.selvonex.client.SenseFirstPerson;
import com.selvonex.selvonex.client.SenseVisuals;
import com.selvonex.selvonex.client.SeriousPunchFirstPerson;
import com.selvonex.selvonex.client.SeriousPunchVisuals;
import com.selvonex.selvonex.client.SingularityFirstPerson;
import com.selvonex.selvonex.client.SingularityVisuals;
import com.selvonex.selvonex.client.SpatialBlackHoleSky;
import com.selvonex.selvonex.client.SpatialMantleFirstPerson;
import com.selvonex.selvonex.client.SpatialMantleVisuals;
import com.selvonex.selvonex.client.StatusBuffFirstPerson;
import com.selvonex.selvonex.client.StatusBuffVisuals;
import com.selvonex.selvonex.client.StrataFirstPerson;
import com.selvonex.selvonex.client.StrataVisuals;
import com.selvonex.selvonex.client.TheftAppearance;
import com.selvonex.selvonex.client.TheftFirstPerson;
import com.selvonex.selvonex.client.TheftVisuals;
import com.selvonex.selvonex.client.TimeFreezeFirstPerson;
import com.selvonex.selvonex.client.TimeFreezeVisuals;
import com.selvonex.selvonex.client.TimeSpeedFirstPerson;
import com.selvonex.selvonex.client.TimeSpeedVisuals;
import com.selvonex.selvonex.client.TimelineAnchorFirstPerson;
import com.selvonex.selvonex.client.TimelineAnchorVisuals;
import com.selvonex.selvonex.client.VectorWeaveFirstPerson;
import com.selvonex.selvonex.client.VectorWeaveVisuals;
import com.selvonex.selvonex.client.VolleyFirstPerson;
import com.selvonex.selvonex.client.VolleyVisuals;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientPlayerNetworkEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.EntityRenderersEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RegisterKeyMappingsEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RegisterShadersEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderGuiEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderHandEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;
import com.selvonex.selvonex.fabric.compat.neoforge.network.registration.PayloadRegistrar;

import java.util.function.BiConsumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix4fStack;

/**
 * Has no instance state. Everything it wires up is stored in static fields of FabricEvents,
 * PacketDistributor and Fabric's registries, so onInitializeClient is meant to run once.
 */
public final class SelvoNexFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Protocol setup and the assembly layer registration run before any handler class is
        // registered or any event is posted.
        PowerProtocolClient.initializeClient();
        AssemblyClient.registerLayer();
        // Record which thread is the client thread.
        FabricEvents.clientThread = Thread.currentThread();
        // Outgoing client-to-server payloads are routed through Fabric networking. The sender is
        // installed before the registration events are posted, so a handler that sends during
        // those events already has one.
        PacketDistributor.clientSender = ClientPlayNetworking::send;

        // Register event handler classes.
        FabricEvents.register(MousetrapFirstPerson.class);
        // Registration only attaches handler classes; no events are delivered until the posts
        // below. Every class must be registered before those posts, or it misses them.
        FabricEvents.register(IcicleBarrageVisuals.class);
        FabricEvents.register(LithicFirstPerson.class);
        FabricEvents.register(SpatialMantleVisuals.class);
        FabricEvents.register(PowerBoostFirstPerson.class);
        FabricEvents.register(ExplosionMaterial.class);
        FabricEvents.register(AssemblyClient.class);
        FabricEvents.register(AssemblySelection.class);
        FabricEvents.register(ExplosionVisuals.class);
        FabricEvents.register(CataclysmRenderer.class);
        FabricEvents.register(CloneArrivalVisuals.class);
        FabricEvents.register(LevitationFirstPerson.class);
        FabricEvents.register(StrataFirstPerson.class);
        FabricEvents.register(CleanseVisuals.class);
        FabricEvents.register(GroundShockwaveFirstPerson.class);
        FabricEvents.register(IcicleBarrageFirstPerson.class);
        FabricEvents.register(MousetrapVisuals.class);
        FabricEvents.register(TimeFreezeFirstPerson.class);
        FabricEvents.register(CosmicInvocationVisuals.class);
        FabricEvents.register(CloneArrivalFirstPerson.class);
        FabricEvents.register(TimeSpeedVisuals.class);
        FabricEvents.register(GroundShockwaveVisuals.class);
        FabricEvents.register(SingularityVisuals.class);
        FabricEvents.register(IceCometFirstPerson.class);
        FabricEvents.register(StatusBuffVisuals.class);
        FabricEvents.register(IceCometVisuals.class);
        FabricEvents.register(VolleyFirstPerson.class);
        FabricEvents.register(LithicVisuals.class);
        FabricEvents.register(AfflictionFirstPerson.class);
        FabricEvents.register(VolleyVisuals.class);
        FabricEvents.register(TimeSpeedFirstPerson.class);
        FabricEvents.register(CataclysmFirstPerson.class);
        FabricEvents.register(PowerSettingsClient.class);
        FabricEvents.register(AfflictionVisuals.class);
        FabricEvents.register(SenseVisuals.class);
        FabricEvents.register(ImpactWebVisuals.class);
        FabricEvents.register(PhysicalCastFirstPerson.class);
        FabricEvents.register(SeriousPunchVisuals.class);
        FabricEvents.register(EarthSlamFirstPerson.class);
        FabricEvents.register(CataclysmGroundingClient.class);
        FabricEvents.register(EmberFirstPerson.class);
        FabricEvents.register(SpatialBlackHoleSky.class);
        FabricEvents.register(EntropyVisuals.class);
        FabricEvents.register(CleanseFirstPerson.class);
        FabricEvents.register(SingularityFirstPerson.class);
        FabricEvents.register(CataclysmVisuals.class);
        FabricEvents.register(PowerBoostVisuals.class);
        FabricEvents.register(EarthSlamVisuals.class);
        FabricEvents.register(ImpactWebFirstPerson.class);
        FabricEvents.register(EmberVisuals.class);
        FabricEvents.register(VectorWeaveVisuals.class);
        FabricEvents.register(PhysicalCastVisuals.class);
        FabricEvents.register(StrataVisuals.class);
        FabricEvents.register(MeteorFirstPerson.class);
        FabricEvents.register(FireJetFirstPerson.class);
        FabricEvents.register(FireJetVisuals.class);
        FabricEvents.register(CosmicInvocationFirstPerson.class);
        FabricEvents.register(RealitySwapFirstPerson.class);
        FabricEvents.register(MeteorVisuals.class);
        FabricEvents.register(TimelineAnchorFirstPerson.class);
        FabricEvents.register(LevitationVisuals.class);
        FabricEvents.register(TheftVisuals.class);
        FabricEvents.register(TheftFirstPerson.class);
        FabricEvents.register(TheftAppearance.class);
        FabricEvents.register(VectorWeaveFirstPerson.class);
        FabricEvents.register(SpatialMantleFirstPerson.class);
        FabricEvents.register(TimeFreezeVisuals.class);
        FabricEvents.register(RealitySwapVisuals.class);
        FabricEvents.register(TimelineAnchorVisuals.class);
        FabricEvents.register(JudgeVisuals.class);
        FabricEvents.register(StatusBuffFirstPerson.class);
        FabricEvents.register(SenseFirstPerson.class);
        FabricEvents.register(EntropyFirstPerson.class);
        FabricEvents.register(SeriousPunchFirstPerson.class);
        FabricEvents.register(ClientVisuals.class);

        // These two are registered after the visual classes but still before
        // RegisterKeyMappingsEvent is posted, so their key-mapping handlers receive it.
        FabricEvents.register(KeyMappings.class);
        FabricEvents.register(ExampleModClient.class);

        // Each of these events is posted exactly once, here. A handler class registered after this
        // point would never see key, renderer, layer or shader registration.
        FabricEvents.post(new RegisterKeyMappingsEvent());
        FabricEvents.post(new EntityRenderersEvent.RegisterRenderers());
        FabricEvents.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        FabricEvents.post(new RegisterShadersEvent());

        // Register receivers for the client-bound payloads.
        PayloadRegistrar.CLIENT_HANDLERS.forEach(SelvoNexFabricClient::register);

        // Forward Fabric's tick, disconnect and HUD callbacks as the matching events.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> FabricEvents.post(new ClientTickEvent.Post()));
        // Leaving a server is reported to handlers as LoggingOut, so per-session client state can
        // be dropped at that point.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, mc) -> FabricEvents.post(new ClientPlayerNetworkEvent.LoggingOut()));
        // A single HUD element under the id selvonex:exhaustion posts RenderGuiEvent.Post with the
        // graphics object g each time the HUD draws. The second argument d is not used. addLast
        // places it at the end of Fabric's HUD element order.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("selvonex", "exhaustion"),
                (g, d) -> FabricEvents.post(new RenderGuiEvent.Post(g)));
    }

    /**
     * The raw BiConsumer lets any payload type be passed to its handler without a cast. Fabric's
     * context is rewrapped as PayloadRegistrar.Context, which holds the player and an executor
     * that queues work on the client's event loop through execute. Handlers written against that
     * context therefore run unchanged on Fabric.
     */
    private static void register(CustomPacketPayload.Type<?> type, BiConsumer handler) {
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, ctx) -> handler
                .accept(payload, new PayloadRegistrar.Context(ctx.player(),
                        // Minecraft implements BlockableEventLoop.
                        ((BlockableEventLoop<?>) (Object) ctx.client())::execute)));
    }

    /**
     * Posts a {@link RenderLevelStageEvent} for the given stage while a level and player exist.
     */
    public static void render(RenderLevelStageEvent.Stage where) {
        // The Minecraft instance is read fresh on every call rather than cached.
        Minecraft mc = Minecraft.getInstance();
        // Before a world is joined, or after leaving it, no event is posted, so stage handlers can
        // rely on a non-null level and player.
        if (mc.level == null || mc.player == null) return;
        // A new PoseStack per call means each stage's handlers start from an identity pose.
        // Transforms left by one stage do not carry into the next.
        PoseStack poseStack = new PoseStack();
        // The model-view stack is global renderer state shared with all other drawing. Anything
        // pushed on it must be popped before returning.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        if (where == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The sky stage is posted with an identity model-view matrix.
            modelView.pushMatrix().identity();
        }
        // The finally block keeps the push and pop paired even if a handler throws. Without it,
        // one exception during AFTER_SKY would leave an extra identity matrix on the shared stack
        // for all later rendering.
        try {
            FabricEvents.post(
                    new RenderLevelStageEvent(where, poseStack, mc.gameRenderer.mainCamera(), mc.getDeltaTracker()));
        } finally {
            // This repeats the push condition, so the pop happens only when a push was made and
            // other stages leave the stack untouched.
            if (where == RenderLevelStageEvent.Stage.AFTER_SKY) {
                modelView.popMatrix();
            }
        }
    }

    /** Posts a hand render event for each hand; returns true if either was canceled. */
    public static boolean hands(CameraRenderState camera, PlayerRenderState playerState) {
        // Returns false, so nothing counts as canceled, before building any event.
        Minecraft mc = Minecraft.getInstance();
        // Skipped in third person, with the HUD hidden, in spectator mode or when no avatar state
        // exists. Handlers therefore only see hand events when first-person hands would be drawn.
        if (mc.player == null
                || !mc.options.getCameraType().isFirstPerson()
                || mc.gui.hud.isHidden()
                || mc.player.isSpectator()
                || playerState.avatarRenderState == null) return false;
        // All per-hand inputs come from the frame's render state, not from the live player, so
        // both events describe the same frame.
        FirstPersonHandsAndItemsRenderState state = playerState.firstPersonHandsAndItems;
        AvatarRenderState avatar = playerState.avatarRenderState;
        // One partial-tick value is used for the height interpolation and both events, keeping the
        // two hands in step within a frame.
        float partial = camera.cameraEntityPartialTicks;
        // Equip progress is the swap scale times one minus the interpolated hand height. For
        // example, swap scale 1, old height 0.5, height 1.0 and partial 0.5 give a lerp of 0.5 +
        // 0.5 × 0.5 = 0.75 and a progress of 0.25. A hand whose height stays at 1.0 gives 0.
        float mainEquipProgress =
                state.mainHandSwapScale * (1.0F - Mth.lerp(partial, state.oldMainHandHeight, state.mainHandHeight));
        // Same formula with the off-hand fields; the two hands' progress values are computed
        // independently.
        float offEquipProgress =
                state.offHandSwapScale * (1.0F - Mth.lerp(partial, state.oldOffHandHeight, state.offHandHeight));
        // Both events share one buffer source, and try-with-resources closes it after both posts,
        // including when the return below leaves the block.
        try (MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource()) {
            // Only the hand named by attackHand receives the swing value; the other receives 0, so
            // a swing never shows on both hands at once.
            RenderHandEvent main = FabricEvents.post(new RenderHandEvent(
                    InteractionHand.MAIN_HAND,
                    new PoseStack(),
                    buffers,
                    partial,
                    avatar.lightCoords,
                    state.attackHand == InteractionHand.MAIN_HAND ? avatar.swingAnimation : 0.0F,
                    mainEquipProgress));
            // The off-hand event is posted even if the main-hand event was canceled, so handlers
            // for both hands run every frame.
            RenderHandEvent off = FabricEvents.post(new RenderHandEvent(
                    InteractionHand.OFF_HAND,
                    new PoseStack(),
                    buffers,
                    partial,
                    avatar.lightCoords,
                    state.attackHand == InteractionHand.OFF_HAND ? avatar.swingAnimation : 0.0F,
                    offEquipProgress));
            // A cancel on either hand makes the whole call report true. The caller receives no
            // separate per-hand result.
            return main.isCanceled() || off.isCanceled();
        }
    }
}
