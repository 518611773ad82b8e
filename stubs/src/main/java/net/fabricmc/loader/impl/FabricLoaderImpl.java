// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader's state. The launcher sets the side and the game directory and adds each mod it
 * reads from a metadata file; the mod reads them back through {@link FabricLoader}.
 * Defaults: side from the system property {@code fabric.side} ("client" unless "server"),
 * game directory from {@code fabric.gameDir} or the working directory.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private volatile EnvType environmentType =
            "server".equalsIgnoreCase(System.getProperty("fabric.side", "client")) ? EnvType.SERVER : EnvType.CLIENT;
    private volatile Path gameDir = Path.of(System.getProperty("fabric.gameDir", System.getProperty("user.dir")))
            .toAbsolutePath().normalize();
    private volatile boolean development = Boolean.getBoolean("fabric.development");
    private final Map<String, ModContainer> mods = Collections.synchronizedMap(new LinkedHashMap<>());

    private FabricLoaderImpl() {
    }

    @Override
    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public void setEnvironmentType(EnvType type) {
        this.environmentType = type;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path dir) {
        this.gameDir = dir.toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config directory " + dir, e);
        }
        return dir;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        synchronized (mods) {
            return Collections.unmodifiableList(new ArrayList<>(mods.values()));
        }
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }

    /** Records a loaded mod; returns its container. */
    public ModContainer addMod(String id, String name, String version) {
        Metadata metadata = new Metadata(id, name == null ? id : name, new SimpleVersion(version));
        ModContainer container = new Container(metadata);
        mods.put(id, container);
        return container;
    }

    private record SimpleVersion(String getFriendlyString) implements Version {
        @Override
        public String toString() {
            return getFriendlyString;
        }
    }

    private record Metadata(String getId, String getName, Version getVersion) implements ModMetadata {
    }

    private record Container(ModMetadata getMetadata) implements ModContainer {
    }
}
