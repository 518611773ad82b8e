// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.sounds;

/** A sound that updates itself every client tick and can stop itself. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
