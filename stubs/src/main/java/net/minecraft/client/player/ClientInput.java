// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The local player's movement input for a tick: which movement keys are down and the move vector. */
public class ClientInput {
    public static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);

    public Input keyPresses = NO_KEYS;
    /** x is the sideways impulse (left positive), y the forward impulse (forward positive). */
    protected Vec2 moveVector = Vec2.ZERO;

    /** Updates the input for the tick; the base input holds whatever was last set. */
    public void tick() {
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }

    public boolean hasForwardImpulse() {
        return moveVector.y > 1.0E-5F;
    }

    public void makeJump() {
        keyPresses = new Input(keyPresses.forward(), keyPresses.backward(), keyPresses.left(), keyPresses.right(),
                true, keyPresses.shift(), keyPresses.sprint());
    }
}
