/*
 * Routes world events to JudgeRuntime checks and cancels the event, or trims its block list,
 * whenever a check refuses. Block breaking, placing, farmland trampling, explosions, entity
 * joining and right-click item and block use are each gated. Only placement reports back to
 * JudgeRuntime after an allowed action.
 */
package com.selvonex.selvonex;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "selvonex")
public final class JudgeEvents {
    @SubscribeEvent
    public static void breaking(final BlockEvent.BreakEvent e) {
        if (!JudgeRuntime.canBreak(e.getPlayer(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void placing(final BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof final Player p) {
            // Non-player placers skip the check entirely; the snapshot state is passed along with
            // the placed block, so both the old and new state reach JudgeRuntime.
            if (!JudgeRuntime.canPlace(p, e.getPos(), e.getPlacedBlock(), e.getBlockSnapshot().getState())) {
                e.setCanceled(true);
            } else {
                JudgeRuntime.placed(p, e.getPos(), e.getBlockSnapshot().getState(), e.getPlacedBlock());
            }
        }
    }

    @SubscribeEvent
    public static void trample(final BlockEvent.FarmlandTrampleEvent e) {
        // Only full Level instances are checked; other level accessors let trampling proceed.
        if (e.getLevel() instanceof final Level l && JudgeRuntime.protectedBlock(l, e.getPos(), 59)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(final ExplosionEvent.Detonate e) {
        // Positions removed from this list are spared, while the rest of the explosion still
        // proceeds.
        e.getAffectedBlocks().removeIf(pos -> !JudgeRuntime.explosionBlock(e.getLevel(), pos));
    }

    @SubscribeEvent
    public static void joining(final EntityJoinLevelEvent e) {
        // Passes whether the entity came from saved data, so reloaded entities can be judged apart
        // from new ones.
        if (!JudgeRuntime.mobInsertion(e.getEntity(), e.loadedFromDisk())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void use(final PlayerInteractEvent.RightClickItem e) {
        if (!JudgeRuntime.canUse(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void block(final PlayerInteractEvent.RightClickBlock e) {
        // && binds before ||, so this cancels when the player has 73 and targets a container block
        // entity, or when the held item is refused.
        if (JudgeRuntime.has(e.getEntity(), 73) && e.getLevel().getBlockEntity(e.getPos()) instanceof Container
                || !JudgeRuntime.canUse(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
        }
    }
}
