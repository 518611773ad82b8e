/*
 * Lets handlers edit a ClientInput's movement. The constructor copies its key presses and move
 * vector into a MutableInput, handlers change the public fields returned by getInput(), and
 * apply() writes them back. Nothing reaches the native input until apply() runs. At that point,
 * any direct change made to the native input's keys or move vector in the meantime is overwritten,
 * except the sprint flag.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import com.selvonex.selvonex.mixin.ClientInputAccessor;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public final class MovementInputUpdateEvent {
    public final ClientInput nativeInput;
    private final MutableInput input;

    public MovementInputUpdateEvent(ClientInput nativeInput) {
        this.nativeInput = nativeInput;
        this.input = new MutableInput(nativeInput);
    }

    public MutableInput getInput() {
        return input;
    }

    /** Writes the mutable key presses and move vector back onto the native input. */
    public void apply() {
        // Sprint comes from the current native state, because MutableInput has no field for it.
        nativeInput.keyPresses = new Input(
                input.up,
                input.down,
                input.left,
                input.right,
                input.jumping,
                input.shiftKeyDown,
                nativeInput.keyPresses.sprint()
        );
        ((ClientInputAccessor) nativeInput).powers$move(new Vec2(input.leftImpulse, input.forwardImpulse));
    }

    /**
     * Plain mutable snapshot with no range checks; impulses can be set to any float.
     */
    public static final class MutableInput {
        public float forwardImpulse;
        public float leftImpulse;
        public boolean up;
        public boolean down;
        public boolean left;
        public boolean right;
        public boolean jumping;
        public boolean shiftKeyDown;

        MutableInput(ClientInput clientInput) {
            Input keys = clientInput.keyPresses;
            this.up = keys.forward();
            this.down = keys.backward();
            this.left = keys.left();
            this.right = keys.right();
            this.jumping = keys.jump();
            this.shiftKeyDown = keys.shift();
            // The move vector's y is the forward impulse and x the left impulse; apply() rebuilds
            // the Vec2 in the same order, x as left and y as forward.
            this.forwardImpulse = clientInput.getMoveVector().y;
            this.leftImpulse = clientInput.getMoveVector().x;
        }
    }
}
