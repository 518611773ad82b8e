// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Movement input read each tick from the option key mappings (W/A/S/D, jump, sneak, sprint). */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }

    @Override
    public void tick() {
        keyPresses = new Input(
                options.keyUp.isDown(),
                options.keyDown.isDown(),
                options.keyLeft.isDown(),
                options.keyRight.isDown(),
                options.keyJump.isDown(),
                options.keyShift.isDown(),
                options.keySprint.isDown());
        float forward = impulse(keyPresses.forward(), keyPresses.backward());
        float left = impulse(keyPresses.left(), keyPresses.right());
        moveVector = new Vec2(left, forward).normalized();
    }
}
