// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure (no generation in this stand-in: structures are placed by hand). */
public class Structure {
    private final String name;

    public Structure(String name) { this.name = name; }

    public String name() { return name; }
    @Override public String toString() { return "Structure[" + name + "]"; }
}
