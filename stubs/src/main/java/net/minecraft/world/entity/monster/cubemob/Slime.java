// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A bouncing cube; its size scales its health and damage. */
public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    public int getSize() { return size; }

    public void setSize(int size, boolean resetHealth) {
        // The game's setSize also sets the experience reward to the new size and repositions the
        // slime; this stub does neither.
        this.size = Math.clamp(size, 1, 127);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(this.size * this.size);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2f + 0.1f * this.size);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(this.size);
        refreshDimensions();
        if (resetHealth) setHealth(getMaxHealth());
    }

    public boolean isTiny() { return size <= 1; }
}
