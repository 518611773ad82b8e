// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

/** Packed 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) { return color >>> 24; }

    public static int red(int color) { return color >> 16 & 0xFF; }

    public static int green(int color) { return color >> 8 & 0xFF; }

    public static int blue(int color) { return color & 0xFF; }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int red, int green, int blue) { return color(255, red, green, blue); }

    public static int color(int alpha, int rgb) { return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF; }

    /**
     * This stub clamps to 0..1 and rounds, so 0.5 gives 128, whereas the game floors without
     * clamping and gives 127.
     */
    public static int as8BitChannel(float value) { return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F); }

    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(as8BitChannel(alpha), as8BitChannel(red), as8BitChannel(green), as8BitChannel(blue));
    }

    public static int opaque(int color) { return color | 0xFF000000; }

    public static int transparent(int color) { return color & 0xFFFFFF; }

    public static float alphaFloat(int color) { return alpha(color) / 255.0F; }

    public static float redFloat(int color) { return red(color) / 255.0F; }

    public static float greenFloat(int color) { return green(color) / 255.0F; }

    public static float blueFloat(int color) { return blue(color) / 255.0F; }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    /**
     * This stub rounds each channel, whereas the game floors the interpolated step, so a channel
     * here can come out one higher.
     */
    public static int lerp(float delta, int from, int to) {
        return color(Math.round(alpha(from) + delta * (alpha(to) - alpha(from))), Math.round(red(from) + delta * (red(to) - red(from))),
                Math.round(green(from) + delta * (green(to) - green(from))), Math.round(blue(from) + delta * (blue(to) - blue(from))));
    }

    public static int white(float alpha) { return color(as8BitChannel(alpha), 255, 255, 255); }

    public static int black(float alpha) { return color(as8BitChannel(alpha), 0, 0, 0); }
}
