package com.selvonex.selvonex.fabric.compat.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Registers play payloads with Fabric networking. Server-bound handlers get a receiver at once;
 * client-bound handlers wait in CLIENT_HANDLERS until the client entrypoint installs them.
 */
public final class PayloadRegistrar {
    public static final Map<CustomPacketPayload.Type<?>, BiConsumer<?, Context>> CLIENT_HANDLERS = new LinkedHashMap<>();

    public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Context> handler) {
        PayloadTypeRegistry.playC2S().register(type, codec);
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, ctx) ->
                handler.accept(payload, new Context(ctx.player(), ctx.server())));
    }

    public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Context> handler) {
        PayloadTypeRegistry.playS2C().register(type, codec);
        CLIENT_HANDLERS.put(type, handler);
    }

    /** The receiving player and the executor of the side that received the payload. */
    public record Context(Player player, Executor executor) {
        public void enqueueWork(Runnable work) {
            executor.execute(work);
        }
    }
}
