// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

import java.util.Optional;

/** A sound by id, heard up to a fixed range or a range that grows with volume. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    private static final float DEFAULT_RANGE = 16.0F;

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location, Optional.empty()); }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) { return new SoundEvent(location, Optional.of(range)); }

    public Identifier getLocation() { return location; }

    /** How far the sound carries at a volume. */
    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE); }
}
