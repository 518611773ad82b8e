// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A colored dust particle of a given size. */
public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int rgb, float scale) {
        this.color = rgb & 0xFFFFFF;
        this.scale = Math.clamp(scale, 0.01F, 4.0F);
    }

    public DustParticleOptions(Vector3f rgb, float scale) {
        this((Math.round(rgb.x * 255) & 0xFF) << 16 | (Math.round(rgb.y * 255) & 0xFF) << 8 | (Math.round(rgb.z * 255) & 0xFF), scale);
    }

    public int getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
