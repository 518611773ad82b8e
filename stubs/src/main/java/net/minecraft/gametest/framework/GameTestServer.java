// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.gametest.framework;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** A server that runs automated game tests: no players are needed to keep things loaded. */
public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path worldPath) {
        super(worldPath);
    }
}
