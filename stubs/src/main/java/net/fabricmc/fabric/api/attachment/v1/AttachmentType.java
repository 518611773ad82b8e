// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/**
 * A kind of data that can be attached to a target (an entity, a level, ...): its id, the
 * initializer that makes a default value, the codec that saves it (null when not persistent) and
 * whether it survives the player's death.
 */
public final class AttachmentType<A> {
    private final Identifier identifier;
    private final Supplier<A> initializer;
    private final Codec<A> persistenceCodec;
    private final boolean copyOnDeath;

    AttachmentType(Identifier identifier, Supplier<A> initializer, Codec<A> persistenceCodec, boolean copyOnDeath) {
        this.identifier = identifier;
        this.initializer = initializer;
        this.persistenceCodec = persistenceCodec;
        this.copyOnDeath = copyOnDeath;
    }

    public Identifier identifier() {
        return identifier;
    }

    /** Makes the default value, or null if the type has no initializer. */
    public Supplier<A> initializer() {
        return initializer;
    }

    /** The codec the value is saved with, or null if it is not saved. */
    public Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    /** Whether the value is copied to the new player object when a player respawns after death. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }
}
