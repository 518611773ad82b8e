// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-causing event (a step, a block placed, ...), heard within a radius. */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> STEP = Holder.direct(new GameEvent(16));

    /** Who caused the event and what block was involved. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) { return new Context(source, null); }
    }
}
