// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.players;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;

/** Counts the players of a level that are active and asleep, for skipping the night. */
public class SleepStatus {
    private int activePlayers;
    private int sleepingPlayers;

    /** Recounts from the given players; returns whether the counts changed. */
    public boolean update(List<ServerPlayer> players) {
        int oldActive = activePlayers;
        int oldSleeping = sleepingPlayers;
        activePlayers = 0;
        sleepingPlayers = 0;
        for (ServerPlayer player : players) {
            if (player.isSpectator()) continue;
            activePlayers++;
            if (player.isSleeping()) sleepingPlayers++;
        }
        return (oldSleeping > 0 || sleepingPlayers > 0) && (oldActive != activePlayers || oldSleeping != sleepingPlayers);
    }

    public int sleepersNeeded(int percentage) {
        return Math.max(1, (int) Math.ceil(activePlayers * percentage / 100.0));
    }

    public boolean areEnoughSleeping(int percentage) {
        return sleepingPlayers >= sleepersNeeded(percentage);
    }

    public int amountSleeping() { return sleepingPlayers; }

    public int activePlayers() { return activePlayers; }

    public void removeAllSleepers() { sleepingPlayers = 0; }
}
