// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A rectangle of an atlas, with its texture coordinates in the atlas (0..1). */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, int atlasWidth, int atlasHeight,
                              int x, int y, int width, int height) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + width) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + height) / atlasHeight;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public Identifier name() { return name; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int width() { return width; }
    public int height() { return height; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    /** The atlas u for a fraction (0..1) across the sprite. */
    public float getU(float fraction) { return u0 + (u1 - u0) * fraction; }

    /** The atlas v for a fraction (0..1) down the sprite. */
    public float getV(float fraction) { return v0 + (v1 - v0) * fraction; }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + name + " in " + atlasLocation + " at " + x + "," + y + "}";
    }
}
