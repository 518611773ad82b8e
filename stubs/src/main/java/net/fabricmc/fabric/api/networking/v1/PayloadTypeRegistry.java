// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The payload types each direction and phase may carry, with the codec that writes and reads
 * each. A payload can be sent only after its type is registered for that direction; the receiving
 * side decodes with the same codec.
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CONFIGURATION_C2S =
            new PayloadTypeRegistry<>("serverbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> CONFIGURATION_S2C =
            new PayloadTypeRegistry<>("clientbound configuration");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S =
            new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C =
            new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Client to server, configuration phase. */
    public static PayloadTypeRegistry<FriendlyByteBuf> configurationC2S() {
        return CONFIGURATION_C2S;
    }

    /** Server to client, configuration phase. */
    public static PayloadTypeRegistry<FriendlyByteBuf> configurationS2C() {
        return CONFIGURATION_S2C;
    }

    /** Client to server, play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return PLAY_C2S;
    }

    /** Server to client, play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    /** Same registry as {@link #configurationC2S()}. */
    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return CONFIGURATION_C2S;
    }

    /** Same registry as {@link #configurationS2C()}. */
    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CONFIGURATION_S2C;
    }

    /** Same registry as {@link #playC2S()}. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PLAY_C2S;
    }

    /** Same registry as {@link #playS2C()}. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PLAY_S2C;
    }

    /**
     * Registers the codec of a payload type. A type can be registered once per registry.
     *
     * @throws IllegalArgumentException if the type is already registered here
     */
    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type,
                                                                               StreamCodec<? super B, T> codec) {
        synchronized (codecs) {
            if (codecs.containsKey(type)) {
                throw new IllegalArgumentException("Payload type " + type + " is already registered for " + name);
            }
            codecs.put(type, codec);
        }
        return type;
    }

    public boolean contains(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    /** The codec registered for a type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> get(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super B, T>) codecs.get(type);
    }

    /** The registered types in registration order. */
    public Set<CustomPacketPayload.Type<?>> types() {
        synchronized (codecs) {
            return Set.copyOf(codecs.keySet());
        }
    }

    /** Writes a payload's body into the buffer with its registered codec. */
    @SuppressWarnings("unchecked")
    public void encode(B buffer, CustomPacketPayload payload) {
        StreamCodec<? super B, CustomPacketPayload> codec =
                (StreamCodec<? super B, CustomPacketPayload>) codecs.get(payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type() + " is not registered for " + name);
        }
        codec.encode(buffer, payload);
    }

    /** Reads a payload of the given type from the buffer with its registered codec. */
    public <T extends CustomPacketPayload> T decode(CustomPacketPayload.Type<T> type, B buffer) {
        StreamCodec<? super B, T> codec = get(type);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + type + " is not registered for " + name);
        }
        return codec.decode(buffer);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "PayloadTypeRegistry[" + name + "]";
    }
}
