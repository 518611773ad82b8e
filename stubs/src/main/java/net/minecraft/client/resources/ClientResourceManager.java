// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The client's resources: files under assets/<namespace>/ on the class path. */
public class ClientResourceManager {
    private final ClassLoader loader;

    public ClientResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public static String pathOf(Identifier id) {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    public boolean has(Identifier id) {
        return loader.getResource(pathOf(id)) != null;
    }

    /** Opens the resource, or empty when no such file is on the class path. */
    public Optional<InputStream> open(Identifier id) {
        return Optional.ofNullable(loader.getResourceAsStream(pathOf(id)));
    }

    public Optional<byte[]> read(Identifier id) {
        return open(id).map(in -> {
            try (in) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
