// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.impl.attachment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

/**
 * The attachment values of every target, one map per target object (held weakly, so a removed
 * entity's values go with it). The host saves the persistent entries with
 * {@link #persistentEntries(Object)} and copies them on respawn with {@link #copy(Object, Object, boolean)}.
 */
public final class AttachmentStorage {
    private static final Map<Object, Map<AttachmentType<?>, Object>> VALUES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentStorage() {
    }

    private static Map<AttachmentType<?>, Object> map(Object target, boolean create) {
        synchronized (VALUES) {
            Map<AttachmentType<?>, Object> map = VALUES.get(target);
            if (map == null && create) {
                map = new LinkedHashMap<>();
                VALUES.put(target, map);
            }
            return map;
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A get(Object target, AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> map = map(target, false);
        if (map == null) return null;
        synchronized (map) {
            return (A) map.get(type);
        }
    }

    public static boolean has(Object target, AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> map = map(target, false);
        if (map == null) return false;
        synchronized (map) {
            return map.containsKey(type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A getOrCreate(Object target, AttachmentType<A> type, Supplier<A> initializer) {
        Map<AttachmentType<?>, Object> map = map(target, true);
        synchronized (map) {
            A value = (A) map.get(type);
            if (value == null) {
                value = initializer.get();
                if (value != null) map.put(type, value);
            }
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A set(Object target, AttachmentType<A> type, A value) {
        Map<AttachmentType<?>, Object> map = map(target, value != null);
        if (map == null) return null;
        synchronized (map) {
            return (A) (value == null ? map.remove(type) : map.put(type, value));
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A modify(Object target, AttachmentType<A> type, UnaryOperator<A> modifier) {
        Map<AttachmentType<?>, Object> map = map(target, true);
        synchronized (map) {
            A value = modifier.apply((A) map.get(type));
            if (value == null) map.remove(type);
            else map.put(type, value);
            return value;
        }
    }

    /** A copy of every value attached to the target. */
    public static Map<AttachmentType<?>, Object> entries(Object target) {
        Map<AttachmentType<?>, Object> map = map(target, false);
        if (map == null) return Map.of();
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    /** A copy of the values whose type is saved with a codec. */
    public static Map<AttachmentType<?>, Object> persistentEntries(Object target) {
        Map<AttachmentType<?>, Object> result = entries(target);
        result.keySet().removeIf(type -> !type.isPersistent());
        return result;
    }

    /**
     * Copies attachments from an old target to its replacement: after a death only the types
     * marked copy-on-death, otherwise all of them.
     */
    public static void copy(Object from, Object to, boolean death) {
        for (Map.Entry<AttachmentType<?>, Object> entry : entries(from).entrySet()) {
            if (!death || entry.getKey().copyOnDeath()) {
                Map<AttachmentType<?>, Object> map = map(to, true);
                synchronized (map) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public static void clear(Object target) {
        VALUES.remove(target);
    }
}
