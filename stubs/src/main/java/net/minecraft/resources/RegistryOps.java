// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

import java.util.List;
import java.util.Map;

/** A data format that also knows the registries, so codecs can resolve registry entries by id. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    /**
     * Keeps the whole RegistryAccess and forwards only the operations shown, whereas the real
     * class gives codecs a registry getter and owner for each registry key.
     */
    protected RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public RegistryAccess registries() { return registries; }

    public DynamicOps<T> delegate() { return delegate; }

    public <U> RegistryOps<U> withParent(DynamicOps<U> other) { return new RegistryOps<>(other, registries); }

    @Override public T empty() { return delegate.empty(); }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override public T createByte(byte value) { return delegate.createByte(value); }

    @Override public T createShort(short value) { return delegate.createShort(value); }

    @Override public T createInt(int value) { return delegate.createInt(value); }

    @Override public T createLong(long value) { return delegate.createLong(value); }

    @Override public T createFloat(float value) { return delegate.createFloat(value); }

    @Override public T createDouble(double value) { return delegate.createDouble(value); }

    @Override public T createList(List<T> values) { return delegate.createList(values); }

    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    @Override public DataResult<List<T>> getList(T input) { return delegate.getList(input); }

    @Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }

    @Override public String toString() { return "RegistryOps[" + delegate + "]"; }
}
