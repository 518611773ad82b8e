// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item.component;

/** How an arm swing looks and how many ticks it lasts. */
public record SwingAnimation(Type type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type {
        NONE,
        WHACK,
        STAB;
    }
}
