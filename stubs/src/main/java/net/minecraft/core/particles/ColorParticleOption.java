// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.particles;

/** A particle tinted with an ARGB color. */
public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        int argb = 0xFF000000 | (Math.round(r * 255) & 0xFF) << 16 | (Math.round(g * 255) & 0xFF) << 8 | (Math.round(b * 255) & 0xFF);
        return new ColorParticleOption(type, argb);
    }

    public int getColor() { return color; }
    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
