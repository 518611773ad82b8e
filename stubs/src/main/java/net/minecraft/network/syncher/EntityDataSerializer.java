// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How one type of synced entity value goes over the wire. */
public interface EntityDataSerializer<T> {
    StreamCodec<? super FriendlyByteBuf, T> codec();

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    default T copy(T value) { return value; }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super FriendlyByteBuf, T> codec) {
        return () -> codec;
    }
}
