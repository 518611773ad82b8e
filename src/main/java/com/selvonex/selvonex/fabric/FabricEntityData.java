/*
 * Keeps per-entity runtime data in one persistent NBT compound attached to each entity through the
 * Fabric attachment API, and registers a tracked-data serializer for optional UUIDs. get returns
 * that compound and creates an empty one on first access.
 */
package com.selvonex.selvonex.fabric;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityDataRegistry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class FabricEntityData {
    /**
     * The attachment starts as an empty CompoundTag and is saved and loaded with the entity
     * through CompoundTag.CODEC.
     */
    private static final AttachmentType<CompoundTag> DATA = AttachmentRegistry.<CompoundTag>builder()
            .initializer(CompoundTag::new)
            .persistent(CompoundTag.CODEC)
            .buildAndRegister(Identifier.fromNamespaceAndPath("selvonex", "entity_runtime"));

    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = optionalUuid();

    private static EntityDataSerializer<Optional<UUID>> optionalUuid() {
        // Writes the optional value with the UUID stream codec and registers the serializer with
        // Fabric under its id; this runs once, when the class is initialised.
        EntityDataSerializer<Optional<UUID>> result = EntityDataSerializer.<Optional<UUID>>forValueType(
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC));
        FabricEntityDataRegistry.register(
                Identifier.fromNamespaceAndPath("selvonex", "optional_uuid"), result);
        return result;
    }

    public static CompoundTag get(Entity entity) {
        return ((AttachmentTarget) entity).getAttachedOrCreate(DATA);
    }
}
