// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;

import java.util.Set;

/** Whether a stack's tooltip shows at all, and which component lines it hides. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public boolean shows(DataComponentType<?> type) { return !hideTooltip && !hiddenComponents.contains(type); }
}
