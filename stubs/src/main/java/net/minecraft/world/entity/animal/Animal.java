// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A passive mob that can be bred; it keeps an age (negative while young). */
public abstract class Animal extends PathfinderMob {
    private int age;
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return age < 0; }

    public boolean isInLove() { return inLove > 0; }
    public void setInLoveTime(int ticks) { this.inLove = ticks; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) age++;
        else if (age > 0) age--;
        if (inLove > 0) inLove--;
    }
}
