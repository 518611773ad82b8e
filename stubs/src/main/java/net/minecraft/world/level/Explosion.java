// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion as the entities it reaches see it. */
public interface Explosion {
    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();

    Entity getIndirectSourceEntity();

    boolean canTriggerBlocks();

    /** What an explosion does to blocks. */
    enum BlockInteraction { KEEP, DESTROY, TRIGGER_BLOCK }
}
