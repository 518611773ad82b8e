/*
 * Holds the local player in place during the grounded first phase of a Cataclysm charge. active()
 * is true only when the player is alive, the grounded_charge setting is on and the player's
 * Cataclysm state is in phase 0 with alpha above zero. While that holds, the input handler clears
 * all movement input. Both the input handler and the post-tick handler call brace(), which ends
 * flight, stops sprinting and replaces the velocity. Both handlers subscribe at the lowest
 * priority.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.CataclysmGrounding;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.EventPriority;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.MovementInputUpdateEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class CataclysmGroundingClient {
    private CataclysmGroundingClient() {
    }

    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isAlive() || !PowerSettings.b("frostfire.cataclysm.grounded_charge")) {
            return false;
        }
        // The state is sampled with a partial tick of 0, because neither caller has a frame time.
        // A null state means there is no active Cataclysm, so the player is not grounded.
        CataclysmVisuals.State s = CataclysmVisuals.state(mc.player.getUUID(), 0.0F);
        // Grounded only during the first phase while the effect is still visible.
        return s != null && s.packet().phase() == 0 && s.alpha() > 0.0F;
    }

    // Stops flight and sprinting and constrains velocity while charging.
    private static void brace() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // onUpdateAbilities runs only when flight actually changes, so it is not repeated on every
        // tick of the charge.
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        player.setSprinting(false);
        // The new velocity comes from CataclysmGrounding, given the current motion and whether the
        // player is supported.
        player.setDeltaMovement(CataclysmGrounding.velocity(player.getDeltaMovement(), CataclysmGrounding.supported(player)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        if (!active()) {
            return;
        }
        MovementInputUpdateEvent.MutableInput input = event.getInput();
        // Both impulses and every direction key are cleared, and jumping is turned off, so no
        // movement or jump input survives for this update.
        input.leftImpulse = 0.0F;
        input.forwardImpulse = 0.0F;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        brace();
    }

    /**
     * The brace is applied again after every client tick, whether or not an input update happened
     * in that tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ClientTickEvent.Post event) {
        if (active()) {
            brace();
        }
    }
}
