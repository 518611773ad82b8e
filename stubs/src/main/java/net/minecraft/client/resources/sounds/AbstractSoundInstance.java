// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound instance whose properties are plain fields that subclasses set. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    public Identifier getIdentifier() { return identifier; }

    public SoundSource getSource() { return source; }

    public boolean isLooping() { return looping; }

    public boolean isRelative() { return relative; }

    public int getDelay() { return delay; }

    /**
     * Plain field in this stub; Minecraft multiplies it by a volume sampled, with random, from the
     * resolved sound.
     */
    public float getVolume() { return volume; }

    /**
     * Likewise, Minecraft scales it by the resolved sound's sampled pitch.
     */
    public float getPitch() { return pitch; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public SoundInstance.Attenuation getAttenuation() { return attenuation; }

    @Override
    public String toString() {
        return "SoundInstance[" + identifier + "]";
    }
}
