// Stand-in for the host (DataFixerUpper), written from the mod's calls; not the real library.
package com.mojang.serialization;

/** A value together with the format it is written in. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    public <U> Dynamic<U> convert(DynamicOps<U> out) { return new Dynamic<>(out, ops.convertTo(out, value)); }
}
