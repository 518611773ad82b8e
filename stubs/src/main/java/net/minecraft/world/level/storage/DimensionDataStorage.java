// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of one dimension, one object per type. With a folder, each object is read from
 * and written to "<id path>.json" there through its type's codec; without one it lives in memory.
 */
public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    private final Path folder;

    public DimensionDataStorage() { this(null); }
    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T known = (T) cache.get(type);
        if (known != null) return known;
        T loaded = load(type);
        T data = loaded != null ? loaded : type.constructor().get();
        cache.put(type, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        T known = (T) cache.get(type);
        if (known != null) return known;
        T loaded = load(type);
        if (loaded != null) cache.put(type, loaded);
        return loaded;
    }

    public synchronized void set(SavedDataType<?> type, SavedData data) {
        cache.put(type, data);
        data.setDirty();
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        if (folder == null) return null;
        Path file = file(type);
        if (!Files.isRegularFile(file)) return null;
        try {
            var json = com.google.gson.JsonParser.parseString(Files.readString(file));
            return type.codec().parse(JsonOps.INSTANCE, json).result().orElse(null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes every dirty object (when there is a folder) and marks it clean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            if (folder != null) {
                SavedDataType type = e.getKey();
                var encoded = type.codec().encodeStart(JsonOps.INSTANCE, data).result();
                if (encoded.isPresent()) {
                    try {
                        Path file = file(type);
                        Files.createDirectories(file.getParent());
                        Files.writeString(file, encoded.get().toString());
                    } catch (IOException ignored) {
                        continue;
                    }
                }
            }
            data.setDirty(false);
        }
    }
}
