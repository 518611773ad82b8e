// Stand-in for the host (DataFixerUpper), written from the mod's calls; not the real library.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Turns values of A into a data format (any DynamicOps) and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Parses a value held by a Dynamic. */
    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    /** Builds a codec from an encoder and a decoder written for any format. */
    interface Encoder<A> { <T> DataResult<T> encode(DynamicOps<T> ops, A value); }

    interface Decoder<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                // A null value gives an error result here instead of being passed on to the
                // encoder.
                if (value == null) return DataResult.error("Cannot encode null");
                return encoder.encode(ops, value);
            }

            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (input == null) return DataResult.error("Cannot parse null");
                return decoder.decode(ops, input);
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(new Encoder<B>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, B value) { return self.encodeStart(ops, from.apply(value)); }
        }, new Decoder<B>() {
            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        });
    }

    default <B> Codec<B> flatXmap(Function<? super A, DataResult<B>> to, Function<? super B, DataResult<A>> from) {
        Codec<A> self = this;
        return of(new Encoder<B>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, B value) { return from.apply(value).flatMap(a -> self.encodeStart(ops, a)); }
        }, new Decoder<B>() {
            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        });
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, DataResult<B>> to, Function<? super B, ? extends A> from) {
        return flatXmap(to, b -> DataResult.success(from.apply(b)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Encoder<List<A>>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> r = self.encodeStart(ops, value);
                    // The first failing element ends encoding with a bare error, and the elements
                    // already encoded are dropped.
                    if (r.isError()) return DataResult.error(r.errorMessage().orElse("error"));
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
        }, new Decoder<List<A>>() {
            @Override public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    List<A> out = new ArrayList<>();
                    for (T element : elements) {
                        DataResult<A> r = self.parse(ops, element);
                        // The first element that fails to parse gives a bare error with no partial
                        // list, whereas DataFixerUpper's list codec keeps the elements that did
                        // parse as a partial result.
                        if (r.isError()) return DataResult.error(r.errorMessage().orElse("error"));
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(new Encoder<Map<K, V>>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Map<K, V> values) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : values.entrySet()) {
                    // Each key must encode to a string, because it is read back through
                    // getStringValue. DataFixerUpper's unbounded map passes the encoded key to the
                    // ops as any value.
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError() || value.isError()) return DataResult.error("Cannot encode map entry " + e.getKey());
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        }, new Decoder<Map<K, V>>() {
            @Override public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        // One bad entry fails the whole map with no partial result, unlike
                        // DataFixerUpper, which keeps the entries that parsed.
                        if (key.isError() || value.isError()) return DataResult.error("Cannot parse map entry " + e.getKey());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        });
    }

    /** This codec as the value of one named field of a map. */
    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    static <A> Codec<A> unit(A value) {
        return of(new Encoder<A>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, A v) { return DataResult.success(ops.createMap(new LinkedHashMap<>())); }
        }, new Decoder<A>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return DataResult.success(value); }
        });
    }

    private static <N> Codec<N> number(String name, Function<Number, N> from, NumberWriter<N> writer) {
        return of(new Encoder<N>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, N value) { return DataResult.success(writer.write(ops, value)); }
        }, new Decoder<N>() {
            @Override public <T> DataResult<N> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(from).mapError(e -> "Not a " + name + ": " + e);
            }
        });
    }

    interface NumberWriter<N> { <T> T write(DynamicOps<T> ops, N value); }

    Codec<Boolean> BOOL = of(new Encoder<Boolean>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean value) { return DataResult.success(ops.createBoolean(value)); }
    }, new Decoder<Boolean>() {
        @Override public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    });

    Codec<Byte> BYTE = number("byte", Number::byteValue, new NumberWriter<Byte>() {
        @Override public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    });

    Codec<Short> SHORT = number("short", Number::shortValue, new NumberWriter<Short>() {
        @Override public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    });

    Codec<Integer> INT = number("int", Number::intValue, new NumberWriter<Integer>() {
        @Override public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    });

    Codec<Long> LONG = number("long", Number::longValue, new NumberWriter<Long>() {
        @Override public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    });

    Codec<Float> FLOAT = number("float", Number::floatValue, new NumberWriter<Float>() {
        @Override public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    });

    Codec<Double> DOUBLE = number("double", Number::doubleValue, new NumberWriter<Double>() {
        @Override public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    });

    Codec<String> STRING = of(new Encoder<String>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
    }, new Decoder<String>() {
        @Override public <T> DataResult<String> decode(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    });

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(
                i -> i >= min && i <= max ? DataResult.success(i) : DataResult.error("Value " + i + " outside [" + min + ", " + max + "]"),
                i -> i >= min && i <= max ? DataResult.success(i) : DataResult.error("Value " + i + " outside [" + min + ", " + max + "]"));
    }
}
