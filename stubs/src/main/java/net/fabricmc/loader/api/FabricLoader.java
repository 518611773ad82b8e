// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/** The loader as the mod sees it: side, directories and the loaded mods. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    EnvType getEnvironmentType();

    /** The game's run directory. */
    Path getGameDir();

    /** The config directory ({@code <game dir>/config}), created if missing. */
    Path getConfigDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isDevelopmentEnvironment();
}
