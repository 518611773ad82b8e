// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes; each is looked up (or registered) in the sound registry. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "grass");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "gravel");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "glass");
    public static final SoundType SNOW = new SoundType(1.0F, 1.0F, "snow");
    public static final SoundType SLIME_BLOCK = new SoundType(1.0F, 1.0F, "slime_block");
    public static final SoundType HONEY_BLOCK = new SoundType(1.0F, 1.0F, "honey_block");
    public static final SoundType MUD = new SoundType(1.0F, 1.0F, "mud");
    public static final SoundType NETHERRACK = new SoundType(1.0F, 1.0F, "netherrack");
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F, "basalt");
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F, "amethyst_block");
    public static final SoundType METAL = new SoundType(1.0F, 1.0F, "metal");
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, "wool");
    public static final SoundType DECORATED_POT = new SoundType(1.0F, 1.0F, "decorated_pot");

    public final float volume;
    public final float pitch;
    private final String material;

    public SoundType(float volume, float pitch, String material) {
        this.volume = volume;
        this.pitch = pitch;
        this.material = material;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getStepSound() { return sound("step"); }
    public SoundEvent getBreakSound() { return sound("break"); }

    /**
     * A sound missing from the registry is registered here on first use, under
     * block.material.kind, while Minecraft registers its sound events up front and each sound type
     * holds fixed events.
     */
    private SoundEvent sound(String kind) {
        Identifier id = Identifier.withDefaultNamespace("block." + material + "." + kind);
        SoundEvent known = BuiltInRegistries.SOUND_EVENT.getValue(id);
        if (known != null) return known;
        synchronized (SoundType.class) {
            known = BuiltInRegistries.SOUND_EVENT.getValue(id);
            return known != null ? known : Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }
}
