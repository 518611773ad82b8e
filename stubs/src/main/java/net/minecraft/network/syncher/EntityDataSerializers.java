// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;

/** The built-in serializers, numbered in registration order so both sides agree on them. */
public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);

    static {
        // Only these six serializers get numbers here. Any serializer after STRING therefore has a
        // different id than in the game, which registers component and item serializers between
        // STRING and BOOLEAN.
        registerSerializer(BYTE);
        registerSerializer(INT);
        registerSerializer(LONG);
        registerSerializer(FLOAT);
        registerSerializer(STRING);
        registerSerializer(BOOLEAN);
    }

    private EntityDataSerializers() {}

    public static synchronized void registerSerializer(EntityDataSerializer<?> serializer) {
        if (!SERIALIZERS.contains(serializer)) SERIALIZERS.add(serializer);
    }

    public static synchronized EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static synchronized int getSerializedId(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }
}
