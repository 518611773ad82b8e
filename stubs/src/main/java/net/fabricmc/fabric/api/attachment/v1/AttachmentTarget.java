// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.impl.attachment.AttachmentStorage;

/**
 * Something that carries attachments (every entity, in the host). The host's classes implement
 * this interface; the default bodies keep the values in {@link AttachmentStorage}, one map per
 * target.
 */
public interface AttachmentTarget {
    /** The attached value, or null. */
    default <A> A getAttached(AttachmentType<A> type) {
        return AttachmentStorage.get(this, type);
    }

    default <A> A getAttachedOrThrow(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value == null) {
            throw new NullPointerException("No value attached for " + type.identifier() + " on " + this);
        }
        return value;
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value == null ? defaultValue : value;
    }

    /** The attached value; when none, the type's initializer makes one, which is attached and returned. */
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        Supplier<A> initializer = type.initializer();
        if (initializer == null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " has no initializer");
        }
        return getAttachedOrCreate(type, initializer);
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type, Supplier<A> initializer) {
        return AttachmentStorage.getOrCreate(this, type, initializer);
    }

    /** Attaches the value (null removes it); returns the previous value or null. */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return AttachmentStorage.set(this, type, value);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return AttachmentStorage.has(this, type);
    }

    /** Removes the value; returns it, or null if none was attached. */
    default <A> A removeAttached(AttachmentType<A> type) {
        return AttachmentStorage.set(this, type, null);
    }

    /** Replaces the value with the function's result on it (null if none); a null result removes it. */
    default <A> A modifyAttached(AttachmentType<A> type, UnaryOperator<A> modifier) {
        Objects.requireNonNull(modifier, "modifier");
        return AttachmentStorage.modify(this, type, modifier);
    }
}
