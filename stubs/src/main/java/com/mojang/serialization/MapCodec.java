// Stand-in for the host (DataFixerUpper), written from the mod's calls; not the real library.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Writes a value as some fields of a map, and reads it back from them. */
public abstract class MapCodec<A> {
    /**
     * Writes into a plain String-keyed map; DataFixerUpper's MapCodec writes to a RecordBuilder
     * with keys of the format's own type, and reads from a MapLike.
     */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /**
     * DataFixerUpper has no static field or optionalField on MapCodec; its codecs' fieldOf and
     * optionalFieldOf make these.
     */
    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encodeStart(ops, value).map(t -> { into.put(name, t); return into; });
            }

            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T raw = input.get(name);
                if (raw == null) return DataResult.error("No key " + name);
                return codec.parse(ops, raw).mapError(e -> name + ": " + e);
            }
        };
    }

    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> into) {
                if (value.isEmpty()) return DataResult.success(into);
                return codec.encodeStart(ops, value.get()).map(t -> { into.put(name, t); return into; });
            }

            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T raw = input.get(name);
                if (raw == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, raw).map(Optional::of);
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> into) {
                return self.encode(from.apply(value), ops, into);
            }

            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }
        };
    }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(new Codec.Encoder<A>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        }, new Codec.Decoder<A>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m));
            }
        });
    }
}
