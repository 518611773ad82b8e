/*
 * Runs power explosions through the level while a per-thread stack of Context records describes
 * each blast, so the Detonate handler can filter what it hits. Every public overload funnels into
 * the full private explode, which pushes a context, triggers the explosion and pops the context
 * afterwards. detonate and blockAllowed read only the top context, so a blast started while
 * another is being handled is judged by its own rules.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.level.ExplosionEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Applies uniform source protection to every explosive power. */
@EventBusSubscriber(modid = "selvonex")
public final class PowerExplosions {
    private record Context(String power, UUID owner, boolean blocks, boolean clones, boolean terrainOnly, java.util.Set<BlockPos> ground) {}
    /**
     * A stack rather than a single slot keeps an outer blast's context intact while an inner blast
     * is handled.
     */
    private static final ThreadLocal<Deque<Context>> CONTEXT = ThreadLocal.withInitial(ArrayDeque::new);
    private PowerExplosions() {}
    public static void explode(ServerLevel level, String power, UUID owner, Vec3 position, float strength, boolean fire, boolean blocks) { explode(level, power, owner, position, strength, fire, blocks, false); }
    public static void cloneBlast(ServerLevel level, UUID owner, Vec3 position, float strength) { explode(level, "reality", owner, position, strength, false, false, true); }
    private static void explode(ServerLevel level, String power, UUID owner, Vec3 position, float strength, boolean fire, boolean blocks, boolean clones) { explode(level, power, owner, position, strength, fire, blocks, clones, false, java.util.Set.of()); }
    /** Explodes while sparing the given ground positions; terrainOnly spares every entity. */
    public static void explodeProtected(ServerLevel level, String power, UUID owner, Vec3 position, float strength, boolean fire, boolean blocks, java.util.Set<BlockPos> ground, boolean terrainOnly) { explode(level, power, owner, position, strength, fire, blocks, false, terrainOnly, ground); }
    public static boolean blockAllowed(BlockPos pos) {
        Context context = CONTEXT.get().peek();
        // Outside any power explosion every position is allowed; inside one, only the protected
        // ground is refused.
        return context == null || !context.ground().contains(pos);
    }
    private static void explode(ServerLevel level, String power, UUID owner, Vec3 position, float strength, boolean fire, boolean blocks, boolean clones, boolean terrainOnly, java.util.Set<BlockPos> ground) {
        // The global setting overrides the caller and turns off block damage and, through the
        // explode call below, fire.
        blocks = blocks && !PowerSettings.b("global.gameplay.prevent_world_destruction");
        Deque<Context> stack = CONTEXT.get();
        // The ground set is copied so later changes by the caller cannot alter this blast's
        // protection.
        stack.push(new Context(power, owner, blocks, clones, terrainOnly, java.util.Set.copyOf(ground)));
        try {
            // The owner becomes the blast's source entity only when it is present in this level.
            Entity source = owner == null ? null : level.getEntity(owner);
            level.explode(source, position.x, position.y, position.z, strength, fire && blocks,
                    blocks ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        } finally {
            stack.pop();
            // Removing the emptied ThreadLocal leaves no deque attached to the thread.
            if (stack.isEmpty()) CONTEXT.remove();
        }
    }

    @SubscribeEvent public static void detonate(ExplosionEvent.Detonate event) {
        Context context = CONTEXT.get().peek();
        // Explosions not started through this class are left alone.
        if (context == null) return;
        // terrainOnly spares every entity; otherwise black holes, clones in a clone blast, the
        // owner and anything the power's targeting setting rejects are spared.
        event.getAffectedEntities().removeIf(e -> context.terrainOnly() || e instanceof BlackHoleEntity
                || (context.clones() && e instanceof PlayerCloneEntity) || e.getUUID().equals(context.owner())
                || !PowerSettings.target(context.power(), e, context.owner()));
        if (!context.blocks()) event.getAffectedBlocks().clear();
        else event.getAffectedBlocks().removeIf(pos -> !blockAllowed(pos));
    }
}
