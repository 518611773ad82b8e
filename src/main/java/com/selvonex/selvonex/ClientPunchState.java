/*
 * Charges a super jump on the client while the player sneaks on the ground, showing progress as an
 * overlay bar. Pressing jump once the charge passes a threshold sends a SuperJumpPacket carrying
 * the charge. The charge can also fire on the first tick after sneaking stops. Spider power
 * enables the same behaviour.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Client-side Punch power state.
 */
public class ClientPunchState {

    private static boolean hasPunchPower = false;
    private static float jumpCharge = 0f;
    private static boolean wasCharging = false;

    public static void setPunchPower(boolean has) {
        hasPunchPower = has;
        if (!has) {
            jumpCharge = 0f;
        }
    }

    public static boolean hasPunchPower() {
        return hasPunchPower;
    }

    public static float getJumpCharge() {
        return jumpCharge;
    }

    public static boolean isCharging() {
        return wasCharging;
    }

    /**
     * Called each client tick to handle charging and display.
     */
    public static void tickClient(Minecraft mc) {
        // Spider power alone is enough to use the charge.
        boolean hasPower = hasPunchPower || ClientSpiderState.hasSpiderPower();

        // Without the power or a player, or while time is frozen, the charge is cleared every
        // tick.
        if (!hasPower || mc.player == null || ClientTimeState.isFrozen()) {
            jumpCharge = 0f;
            wasCharging = false;
            return;
        }

        LocalPlayer player = mc.player;
        boolean holdingShift = mc.options.keyShift.isDown();
        boolean onGround = player.onGround();

        if (holdingShift && onGround) {
            wasCharging = true;
            // Charge grows by a per-tick step and is capped at 1.
            jumpCharge = Math.min(1f, jumpCharge + PowerSettings.f("punch.general.tick_client_min"));

            // Show charge indicator
            int totalBars = PowerSettings.i("punch.general.tick_client_repeat");
            int bars = (int)(jumpCharge * PowerSettings.f("punch.general.tick_client_bars"));
            // Clamping keeps both repeat counts non-negative. For example, charge 0.5 with factor
            // 10 and 10 total bars gives 5 full and 5 empty.
            bars = Math.clamp(bars, 0, totalBars);
            String barDisplay = "§e[" + "█".repeat(bars) + "░".repeat(totalBars - bars) + "] Super Jump: " + (int)(jumpCharge * PowerSettings.i("punch.general.tick_client_repeat_2")) + "%";
            player.sendOverlayMessage(Component.literal(barDisplay));

            // Check for jump while holding shift
            // This handles the case where you press shift first, then jump
            if (mc.options.keyJump.isDown() && jumpCharge > PowerSettings.f("punch.general.tick_client_isDown")) {
                // Super jump!
                if (ClientSpiderState.hasSpiderPower()) {
                    // The spider and punch paths both send the same SuperJumpPacket with the
                    // current charge.
                    launchSpiderSuperJump(player, jumpCharge);
                } else {
                    launchPunchSuperJump(player, jumpCharge);
                }
                // After a launch, charging starts from 0, so a still-held jump must wait for the
                // threshold again.
                jumpCharge = 0f;
                wasCharging = false;
            }
        } else {
            // Not holding shift or not on ground
            // Check if we were charging and now pressing jump
            if (wasCharging && mc.options.keyJump.isDown() && jumpCharge > PowerSettings.f("punch.general.tick_client_isDown_2")) {
                // Super jump with current charge
                if (ClientSpiderState.hasSpiderPower()) {
                    // This fires only on the first tick after sneaking stops or the player leaves
                    // the ground, because wasCharging is cleared just below.
                    launchSpiderSuperJump(player, jumpCharge);
                } else {
                    launchPunchSuperJump(player, jumpCharge);
                }
            }
            // Releasing sneak or leaving the ground always discards the charge, whether or not a
            // jump was sent.
            jumpCharge = 0f;
            wasCharging = false;
        }
    }

    private static void launchPunchSuperJump(LocalPlayer player, float charge) {
        PacketDistributor.sendToServer(new SuperJumpPacket(charge));
    }

    private static void launchSpiderSuperJump(LocalPlayer player, float charge) {
        PacketDistributor.sendToServer(new SuperJumpPacket(charge));
    }
}
