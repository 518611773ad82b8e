// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

/** Small math helpers on float and double. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    private Mth() {
    }

    /**
     * This stub computes the value exactly with Math.sin, whereas the game looks sine and cosine
     * up in a table, so its values differ slightly from these.
     */
    public static float sin(double value) { return (float) Math.sin(value); }

    public static float cos(double value) { return (float) Math.cos(value); }

    public static float sqrt(float value) { return (float) Math.sqrt(value); }

    /**
     * This stub is exact, whereas the game's atan2 is its own table-based approximation, so angles
     * there can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(float value) { return (int) Math.floor(value); }

    public static int floor(double value) { return (int) Math.floor(value); }

    public static long lfloor(double value) { return (long) Math.floor(value); }

    public static int ceil(float value) { return (int) Math.ceil(value); }

    public static int ceil(double value) { return (int) Math.ceil(value); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static long clamp(long value, long min, long max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static int lerpInt(float delta, int start, int end) { return start + floor(delta * (end - start)); }

    public static double inverseLerp(double value, double start, double end) { return (value - start) / (end - start); }

    public static float inverseLerp(float value, float start, float end) { return (value - start) / (end - start); }

    public static double clampedLerp(double start, double end, double delta) {
        return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end);
    }

    public static double map(double value, double fromStart, double fromEnd, double toStart, double toEnd) {
        return lerp(inverseLerp(value, fromStart, fromEnd), toStart, toEnd);
    }

    /** An angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int degrees) {
        int d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }

    public static float degreesDifferenceAbs(float from, float to) { return Math.abs(degreesDifference(from, to)); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }

    public static double rotLerp(double delta, double start, double end) { return start + delta * wrapDegrees(end - start); }

    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    public static float approachDegrees(float value, float target, float step) {
        float diff = degreesDifference(value, target);
        return approach(value, value + diff, step);
    }

    public static int sign(double value) { return value == 0 ? 0 : value > 0 ? 1 : -1; }

    public static float abs(float value) { return Math.abs(value); }

    public static int abs(int value) { return Math.abs(value); }

    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }

    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }

    public static int positiveModulo(int value, int divisor) { return Math.floorMod(value, divisor); }

    public static float positiveModulo(float value, float divisor) { return (value % divisor + divisor) % divisor; }

    public static double positiveModulo(double value, double divisor) { return (value % divisor + divisor) % divisor; }

    public static double lengthSquared(double x, double y) { return x * x + y * y; }

    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }

    public static double length(double x, double y) { return Math.sqrt(lengthSquared(x, y)); }

    public static double length(double x, double y, double z) { return Math.sqrt(lengthSquared(x, y, z)); }

    public static float invSqrt(float value) { return 1.0F / (float) Math.sqrt(value); }

    public static double invSqrt(double value) { return 1.0 / Math.sqrt(value); }

    public static double frac(double value) { return value - Math.floor(value); }

    public static float frac(float value) { return value - (float) Math.floor(value); }

    public static float square(float value) { return value * value; }

    public static double square(double value) { return value * value; }

    public static int square(int value) { return value * value; }

    public static double smoothstep(double x) { return x * x * x * (x * (x * 6 - 15) + 10); }

    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return ARGB.colorFromFloat(0.0F, r, g, b) & 0xFFFFFF;
    }
}
