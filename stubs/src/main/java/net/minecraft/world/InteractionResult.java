// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world;

/** The outcome of using an item, a block or an entity. */
public enum InteractionResult {
    /** The action happened; the hand swings. */
    SUCCESS,
    /** The action happened on the server only; the hand swings there. */
    SUCCESS_SERVER,
    /** The action happened without a swing. */
    CONSUME,
    /** The action was refused; nothing else is tried. */
    FAIL,
    /** Nothing happened; the next handler is tried. */
    PASS,
    /** Nothing happened with the item; the empty-hand action is tried. */
    TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME; }

    public boolean shouldSwing() { return this == SUCCESS || this == SUCCESS_SERVER; }
}
