// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** Creates and registers attachment types under unique ids. */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = Collections.synchronizedMap(new LinkedHashMap<>());

    private AttachmentRegistry() {
    }

    public static <A> Builder<A> builder() {
        return new Builder<>();
    }

    /** A type with no initializer that is not saved. */
    public static <A> AttachmentType<A> create(Identifier id) {
        return AttachmentRegistry.<A>builder().buildAndRegister(id);
    }

    /** A type with a default value that is not saved. */
    public static <A> AttachmentType<A> createDefaulted(Identifier id, Supplier<A> initializer) {
        return AttachmentRegistry.<A>builder().initializer(initializer).buildAndRegister(id);
    }

    /** A type saved with the codec, without an initializer. */
    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        return AttachmentRegistry.<A>builder().persistent(codec).buildAndRegister(id);
    }

    /** The type registered under the id, or null. */
    public static AttachmentType<?> getAttachmentType(Identifier id) {
        return TYPES.get(id);
    }

    static <A> AttachmentType<A> register(Identifier id, AttachmentType<A> type) {
        Objects.requireNonNull(id, "id");
        synchronized (TYPES) {
            if (TYPES.containsKey(id)) {
                throw new IllegalArgumentException("Attachment type " + id + " is already registered");
            }
            TYPES.put(id, type);
        }
        return type;
    }

    public static final class Builder<A> {
        private Supplier<A> initializer;
        private Codec<A> persistenceCodec;
        private boolean copyOnDeath;

        private Builder() {
        }

        /** The default value {@link AttachmentTarget#getAttachedOrCreate} attaches. */
        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = Objects.requireNonNull(initializer, "initializer");
            return this;
        }

        /** Saves the value with the codec when the target is saved. */
        public Builder<A> persistent(Codec<A> codec) {
            this.persistenceCodec = Objects.requireNonNull(codec, "codec");
            return this;
        }

        /** Keeps the value when a player dies and respawns. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<A> buildAndRegister(Identifier id) {
            return register(id, new AttachmentType<>(id, initializer, persistenceCodec, copyOnDeath));
        }
    }
}
