// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

/** One settable option value with its default and an optional change listener. */
public final class OptionInstance<T> {
    private final String key;
    private final T defaultValue;
    private final Consumer<T> onChange;
    private T value;

    public OptionInstance(String key, T defaultValue) {
        this(key, defaultValue, v -> { });
    }

    public OptionInstance(String key, T defaultValue, Consumer<T> onChange) {
        this.key = key;
        this.defaultValue = Objects.requireNonNull(defaultValue);
        this.value = defaultValue;
        this.onChange = onChange;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        T next = Objects.requireNonNull(value);
        if (!next.equals(this.value)) {
            this.value = next;
            onChange.accept(next);
        }
    }

    public T defaultValue() {
        return defaultValue;
    }

    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
