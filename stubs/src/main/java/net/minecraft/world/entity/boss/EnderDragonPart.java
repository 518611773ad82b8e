// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** One hit box of the dragon: an entity of its own that belongs to its parent. */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;

    public EnderDragonPart(EnderDragon parentMob) {
        super(parentMob.getType(), parentMob.level());
        this.parentMob = parentMob;
    }
}
