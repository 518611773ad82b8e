// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

/** Packs the overlay coordinates (hurt tint and white flash) sent with each entity vertex. */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteAmount, boolean hurt) {
        return pack(u(whiteAmount), v(hurt));
    }

    public static int u(float whiteAmount) {
        return (int) (whiteAmount * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }
}
