// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure, with its box. */
public class StructurePiece {
    protected BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }
}
