// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.clock;

/** A clock that counts a dimension's day; ticksPerDay is the length of its day. */
public record WorldClock(long ticksPerDay) {}
