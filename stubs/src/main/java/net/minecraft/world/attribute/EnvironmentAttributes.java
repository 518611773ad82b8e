// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.attribute;

/** The environment attributes. */
public final class EnvironmentAttributes {
    /**
     * The sun's angle in degrees: 0 at noon (straight up), 90 at sunset, 180 at midnight,
     * 270 at sunrise; it follows the level's day time (24000 ticks a day, noon at 6000).
     */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0f,
            level -> (float) (Math.floorMod(level.getDayTime() - 6000L, 24000L) / 24000.0 * 360.0));

    /** 1 by day, 0 by night, from the sun's angle. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0f,
            level -> (float) Math.clamp(Math.cos(Math.toRadians(SUN_ANGLE.compute(level))) * 2.0 + 0.5, 0.0, 1.0));

    private EnvironmentAttributes() {}
}
