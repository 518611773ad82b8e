// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.saveddata;

/** Rain and thunder state with the ticks until each changes. */
public class WeatherData extends SavedData {
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;

    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; setDirty(); }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; setDirty(); }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int rainTime) { this.rainTime = rainTime; setDirty(); }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int thunderTime) { this.thunderTime = thunderTime; setDirty(); }
    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int clearWeatherTime) { this.clearWeatherTime = clearWeatherTime; setDirty(); }

    /** Counts the timers down; rain and thunder flip when theirs run out; clear weather holds both off. */
    public void tick() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = false;
            thundering = false;
            return;
        }
        if (rainTime > 0 && --rainTime == 0) raining = !raining;
        if (thunderTime > 0 && --thunderTime == 0) thundering = !thundering;
    }
}
