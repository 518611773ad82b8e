// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.FriendlyByteBuf;

/**
 * An entity's synced values: a fixed table of items defined once by the entity class chain,
 * with dirty tracking so the server can send only what changed.
 */
public class SynchedEntityData {
    public static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object owner;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    /** The next free index for the class, counting the ids its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) { parent = ID_COUNTS.get(c); break; }
            }
            id = parent + 1;
        }
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        ID_COUNTS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null) {
            throw new IllegalArgumentException("Data value id " + id + " was not defined for " + (owner == null ? "?" : owner.getClass().getSimpleName()));
        }
        return (DataItem<T>) items[id];
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        return id >= 0 && id < items.length && items[id] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).getValue(); }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            item.setDirty(true);
            dirty = true;
            if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The changed values since the last call, clearing their dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> result = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.isDirty()) {
                item.setDirty(false);
                result.add(item.value());
            }
        }
        dirty = false;
        return result;
    }

    /** Values that differ from their defaults (what a newly tracking client needs). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> result = null;
        for (DataItem<?> item : items) {
            if (item != null && !item.isSetToDefault()) {
                if (result == null) result = new ArrayList<>();
                result.add(item.value());
            }
        }
        return result;
    }

    /** Applies values received from the other side. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // Here a value whose id is out of range or not defined is skipped. The game indexes
            // its item table directly, so such an id fails there instead of being ignored.
            DataItem<?> item = value.id() >= 0 && value.id() < items.length ? items[value.id()] : null;
            if (item == null) continue;
            assign(item, value);
            if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(item.getAccessor());
        }
        if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        if (!Objects.equals(value.serializer(), item.getAccessor().serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.getAccessor().id());
        }
        item.setValue((T) value.value());
    }

    public static class Builder {
        private final Object owner;
        private final DataItem<?>[] itemsById = new DataItem<?>[MAX_ID_VALUE + 1];

        public Builder(SyncedDataHolder owner) { this.owner = owner; }

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id < 0 || id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id);
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int last = -1;
            // The table ends at the highest defined id, and any gaps below it stay null. The
            // game's build throws if any id up to the last one was left undefined. Here a missing
            // id only shows up later, as an error from get or set.
            for (int i = 0; i < itemsById.length; i++) if (itemsById[i] != null) last = i;
            DataItem<?>[] items = new DataItem<?>[last + 1];
            System.arraycopy(itemsById, 0, items, 0, last + 1);
            return new SynchedEntityData(owner, items);
        }
    }

    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public void setValue(T value) { this.value = value; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public void setDirty(boolean dirty) { this.dirty = dirty; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    /** One value as sent: index, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        public void write(FriendlyByteBuf buffer) {
            // Serializers registered elsewhere (by mods) get their number on first use; both sides
            // share this table, so they agree on it.
            EntityDataSerializers.registerSerializer(serializer);
            // Because of the registration just above, an id is always found here. The game
            // registers nothing while encoding, and it fails to write a value whose serializer has
            // no id.
            int serializerId = EntityDataSerializers.getSerializedId(serializer);
            buffer.writeByte(id);
            buffer.writeVarInt(serializerId);
            serializer.codec().encode(buffer, value);
        }

        public static DataValue<?> read(FriendlyByteBuf buffer, int id) {
            int serializerId = buffer.readVarInt();
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
            if (serializer == null) throw new IllegalStateException("Unknown serializer type " + serializerId);
            return read(buffer, id, serializer);
        }

        private static <T> DataValue<T> read(FriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buffer));
        }

        /** Reads values up to the 0xFF end marker. */
        public static List<DataValue<?>> unpack(FriendlyByteBuf buffer) {
            List<DataValue<?>> values = new ArrayList<>();
            int id;
            while ((id = buffer.readUnsignedByte()) != 0xFF) values.add(read(buffer, id));
            return values;
        }

        public static void pack(List<DataValue<?>> values, FriendlyByteBuf buffer) {
            for (DataValue<?> value : values) value.write(buffer);
            buffer.writeByte(0xFF);
        }
    }
}
