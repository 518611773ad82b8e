// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import java.util.Optional;

/** A tag holding one number. */
public interface NumericTag extends Tag {
    Number box();

    @Override default Optional<Number> asNumber() { return Optional.of(box()); }
}
