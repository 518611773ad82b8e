// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util.datafix;

/** Kinds of saved data that carry a data version. Data is stored at the current version, so nothing is upgraded. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    ENTITY_CHUNK,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_RANDOM_SEQUENCES,
    SAVED_DATA_SCOREBOARD;
}
