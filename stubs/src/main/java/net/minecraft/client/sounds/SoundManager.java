// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Keeps the sounds that are playing. No audio is produced: a one-shot sound counts as playing
 * for {@link #ONE_SHOT_TICKS} ticks, a looping or tickable sound until it stops or is stopped.
 * Every play is recorded.
 */
public class SoundManager {
    public static final int ONE_SHOT_TICKS = 20;

    private final Map<SoundInstance, Integer> playing = new IdentityHashMap<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final Map<SoundInstance, Float> gains = new IdentityHashMap<>();
    private final Map<SoundInstance, Float> pitches = new IdentityHashMap<>();

    /** Starts the sound unless it is already playing or (when tickable) already stopped. */
    public void play(SoundInstance sound) {
        if (playing.containsKey(sound)) return;
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        playing.put(sound, 0);
        played.add(sound);
        refresh(sound);
    }

    /** The gain a sound plays at: its volume, kept within 0..1. */
    public float calculateVolume(SoundInstance sound) {
        return Math.clamp(sound.getVolume(), 0.0F, 1.0F);
    }

    /** The pitch a sound plays at: its pitch, kept within 0.5..2. */
    public float calculatePitch(SoundInstance sound) {
        return Math.clamp(sound.getPitch(), 0.5F, 2.0F);
    }

    /** Sets the sound's channel to its current gain and pitch. */
    public void refresh(SoundInstance sound) {
        gains.put(sound, calculateVolume(sound));
        pitches.put(sound, calculatePitch(sound));
    }

    /** The gain the sound's channel was last set to (0 when it never played). */
    public float gain(SoundInstance sound) {
        return gains.getOrDefault(sound, 0.0F);
    }

    /** The pitch the sound's channel was last set to (1 when it never played). */
    public float pitch(SoundInstance sound) {
        return pitches.getOrDefault(sound, 1.0F);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stopAll() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** Ticks the tickable sounds and ends the finished ones. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            int age = playing.get(sound) + 1;
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                    continue;
                }
                // A tickable sound may change its volume and pitch each tick.
                refresh(sound);
            }
            if (!sound.isLooping() && !(sound instanceof TickableSoundInstance) && age >= ONE_SHOT_TICKS + sound.getDelay()) {
                playing.remove(sound);
                continue;
            }
            playing.put(sound, age);
        }
    }

    public List<SoundInstance> playing() {
        return List.copyOf(playing.keySet());
    }

    /** Every sound started so far, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
