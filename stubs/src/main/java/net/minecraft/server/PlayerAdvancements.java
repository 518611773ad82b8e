// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** One player's completed advancements. */
public class PlayerAdvancements {
    private ServerPlayer player;
    private final Set<Identifier> done = new LinkedHashSet<>();
    private boolean listening = true;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    public ServerPlayer player() { return player; }

    /** Returns true if the advancement was newly completed. */
    public boolean award(Identifier advancement) { return listening && done.add(advancement); }

    public boolean revoke(Identifier advancement) { return done.remove(advancement); }

    public boolean isDone(Identifier advancement) { return done.contains(advancement); }

    public Set<Identifier> done() { return Set.copyOf(done); }

    public void stopListening() { listening = false; }

    public void save() {}
}
