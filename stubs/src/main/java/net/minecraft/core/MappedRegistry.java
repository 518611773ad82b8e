// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A map-backed registry. Entries keep registration order and a numeric id. An optional bootstrap
 * (the classes whose static fields register the vanilla entries) runs once, before the first read.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, Set<Identifier>> tags = new HashMap<>();
    private final List<String> bootstrapClasses = new ArrayList<>();
    private boolean bootstrapped;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Names classes to load before the first read (their static initializers register entries). */
    public MappedRegistry<T> bootstrapFrom(String... classNames) {
        Collections.addAll(bootstrapClasses, classNames);
        return this;
    }

    protected void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String name : bootstrapClasses) {
            try {
                Class.forName(name, true, MappedRegistry.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // A holder class that the stand-in lacks registers nothing.
            }
        }
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        Holder.Reference<T> existing = byId.get(id);
        if (existing != null && existing.isBound()) {
            throw new IllegalStateException("Duplicate registration in " + key.identifier() + ": " + id);
        }
        // A value already registered under another id is accepted, overwriting its byValue entry
        // and taking a second numeric id, whereas the game throws on a duplicate value. Nothing is
        // ever frozen here, so registration also succeeds at any time.
        Holder.Reference<T> ref = existing != null ? existing : new Holder.Reference<>(this, entryKey, value);
        ref.bindValue(value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byNumber.add(value);
        return ref;
    }

    @Override public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    @Override public T getValue(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null || !ref.isBound() ? null : ref.value();
    }
    @Override public T getValue(ResourceKey<T> entryKey) { return entryKey == null ? null : getValue(entryKey.identifier()); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = byId.get(id);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return get(entryKey.identifier()); }
    @Override public boolean containsKey(Identifier id) { bootstrap(); return byId.containsKey(id) && byId.get(id).isBound(); }
    @Override public boolean containsKey(ResourceKey<T> entryKey) { return containsKey(entryKey.identifier()); }
    @Override public Set<Identifier> keySet() { bootstrap(); return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        bootstrap();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId.values()) if (ref.isBound()) out.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(out.entrySet());
    }
    @Override public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    @Override public Stream<T> stream() { bootstrap(); return new ArrayList<>(byNumber).stream(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public boolean isInTag(TagKey<T> tag, Identifier id) {
        Set<Identifier> members = tags.get(tag);
        return members != null && members.contains(id);
    }
    @Override public synchronized void bindTag(TagKey<T> tag, Iterable<Identifier> ids) {
        // Binding a tag again adds to its members instead of replacing them, unlike a tag reload
        // in the game, which sets each tag's contents anew.
        Set<Identifier> members = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        for (Identifier id : ids) members.add(id);
    }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
