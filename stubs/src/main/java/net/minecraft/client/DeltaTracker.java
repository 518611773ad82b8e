// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

/** How far the client is between two game ticks, for interpolated rendering. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0.0F);
    DeltaTracker ONE = new Fixed(1.0F);

    /** Ticks elapsed since the last frame. */
    float getGameTimeDeltaTicks();

    /**
     * The fraction of the current tick elapsed. With runsNormally false the tracker ignores a
     * pause that freezes the game's own partial tick.
     */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    record Fixed(float partial) implements DeltaTracker {
        public float getGameTimeDeltaTicks() { return partial; }

        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partial; }

        public float getRealtimeDeltaTicks() { return partial; }
    }

    /**
     * The client's own tracker. The stand-in renders one frame per tick, so each frame advances
     * one whole tick and the partial tick is set explicitly (0 by default).
     */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;
        private boolean paused;
        private float pausedPartialTick;
        private long frames;

        /** Advances by the given number of ticks and returns how many whole ticks passed. */
        public int advance(float ticks) {
            deltaTicks = ticks;
            float total = partialTick + ticks;
            int whole = (int) Math.floor(total);
            partialTick = total - whole;
            frames++;
            return whole;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = Math.clamp(partialTick, 0.0F, 1.0F);
        }

        public void setPaused(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        public long frames() {
            return frames;
        }

        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
