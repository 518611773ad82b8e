// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core;

/** A registry that answers unknown ids with a default entry (e.g. air). */
public interface DefaultedRegistry<T> extends Registry<T> {}
