package com.selvonex.selvonex;

import com.selvonex.selvonex.client.PowerAudioClient;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientPlayerNetworkEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.MovementInputUpdateEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ViewportEvent;

import net.minecraft.client.Minecraft;

/**
 * Drives the client state classes: their per-tick work after each client tick, the gravity roll
 * of the camera and the mirrored strafe keys while upside down, and the reset on logout.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public class ClientVisuals {
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Each state checks for a missing player or level itself.
        ClientFireJetState.tickClient(mc);
        ClientFrostfireState.tickClient(mc);
        ClientSpiderState.tickClient(mc);
        ClientPunchState.tickClient(mc);
        ClientGravityState.tick();
        PowerAudioClient.tick();
    }

    /** Per-session state is dropped so nothing carries into the next world or server. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientFireJetState.reset();
        ClientGravityState.reset();
        ClientTimeState.reset();
        PowerAudioClient.reset();
    }

    /** The camera rolls with the local player's gravity, eased between ticks. */
    @SubscribeEvent
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float roll = ClientGravityState.getRoll(event.getPartialTick());
        if (roll != 0f) event.setRoll(event.getRoll() + roll);
    }

    /**
     * Upside down the view is mirrored, so with normal controls chosen the strafe keys swap to
     * keep A moving toward the left of the screen.
     */
    @SubscribeEvent
    public static void movementInput(MovementInputUpdateEvent event) {
        if (!ClientGravityState.shouldInvertControls()) return;
        MovementInputUpdateEvent.MutableInput input = event.getInput();
        boolean left = input.left;
        input.left = input.right;
        input.right = left;
        input.leftImpulse = -input.leftImpulse;
    }
}
