// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A rideable animal whose jump is charged by its rider. */
public abstract class AbstractHorse extends Animal {
    private boolean tamed;
    private float playerJumpPendingScale;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** The horse's own jump strength. */
    public double getCustomJump() { return getAttributeValue(Attributes.JUMP_STRENGTH); }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }

    /** Charge 0..1 from the rider; the next jump uses it. */
    public void onPlayerJump(int charge) {
        playerJumpPendingScale = charge >= 90 ? 1.0f : 0.4f + 0.4f * charge / 90.0f;
    }

    @Override
    public void aiStep() {
        if (playerJumpPendingScale > 0.0f && onGround()) {
            double power = getCustomJump() * playerJumpPendingScale + getJumpBoostPower();
            setDeltaMovement(getDeltaMovement().x, power, getDeltaMovement().z);
            hasImpulse = true;
            playerJumpPendingScale = 0.0f;
        }
        super.aiStep();
    }
}
