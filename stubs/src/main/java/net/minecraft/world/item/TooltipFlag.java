// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (F3+H) and creative-only lines. */
public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }

        @Override public boolean isCreative() { return creative; }

        public Default asCreative() { return new Default(advanced, true); }
    }
}
