/*
 * Pairs a decoder and an encoder over a buffer type; of builds one from lambdas, and the composite
 * overloads chain one to four field codecs into a codec for a whole value.
 */
package com.selvonex.selvonex.port;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encode, Function<B, V> decode) {
        return new StreamCodec<>() {
            @Override public V decode(B b) {
                return decode.apply(b);
            }
            @Override public void encode(B b, V v) {
                encode.accept(b, v);
            }
        };
    }

    /**
     * Lets a codec transformer be written after the codec, as in
     * ByteBufCodecs.INT.apply(ByteBufCodecs.list()).
     */
    default <R> R apply(Function<StreamCodec<B, V>, R> operation) {
        return operation.apply(this);
    }

    /**
     * Encodes the single field that f0 extracts and rebuilds the value by passing the decoded
     * field to make.
     */
    static <B, V, T0> StreamCodec<B, V> composite(StreamCodec<B, T0> c0, Function<V, T0> f0, Function<T0, V> make) {
        return of((b, v) -> c0.encode(b, f0.apply(v)), b -> make.apply(c0.decode(b)));
    }

    static <B, V, T0, T1> StreamCodec<B, V> composite(StreamCodec<B, T0> c0, Function<V, T0> f0,
                                                       StreamCodec<B, T1> c1, Function<V, T1> f1,
                                                       BiFunction<T0, T1, V> make) {
        // Fields are written in argument order and read back in the same order, since Java
        // evaluates make's arguments left to right; changing the codec order on only one side
        // would misread the stream.
        return of((b, v) -> { c0.encode(b, f0.apply(v)); c1.encode(b, f1.apply(v)); },
                b -> make.apply(c0.decode(b), c1.decode(b)));
    }

    static <B, V, T0, T1, T2> StreamCodec<B, V> composite(StreamCodec<B, T0> c0, Function<V, T0> f0,
                                                          StreamCodec<B, T1> c1, Function<V, T1> f1,
                                                          StreamCodec<B, T2> c2, Function<V, T2> f2,
                                                          Fn3<T0, T1, T2, V> make) {
        // For a value with fields a, b and c, the buffer holds c0's bytes for a, then c1's for b,
        // then c2's for c, and decoding consumes them in that sequence.
        return of((b, v) -> { c0.encode(b, f0.apply(v)); c1.encode(b, f1.apply(v)); c2.encode(b, f2.apply(v)); },
                b -> make.apply(c0.decode(b), c1.decode(b), c2.decode(b)));
    }

    static <B, V, T0, T1, T2, T3> StreamCodec<B, V> composite(StreamCodec<B, T0> c0, Function<V, T0> f0,
                                                             StreamCodec<B, T1> c1, Function<V, T1> f1,
                                                             StreamCodec<B, T2> c2, Function<V, T2> f2,
                                                             StreamCodec<B, T3> c3, Function<V, T3> f3,
                                                             Fn4<T0, T1, T2, T3, V> make) {
        return of((b, v) -> { c0.encode(b, f0.apply(v)); c1.encode(b, f1.apply(v)); c2.encode(b, f2.apply(v)); c3.encode(b, f3.apply(v)); },
                b -> make.apply(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b)));
    }

    /**
     * Three- and four-argument constructors need these because java.util.function only supplies
     * one- and two-argument functional interfaces.
     */
    interface Fn3<A, B, C, R> { R apply(A a, B b, C c); }
    interface Fn4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
}
