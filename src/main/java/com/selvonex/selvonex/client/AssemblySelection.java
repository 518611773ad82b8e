/*
 * Turns the three form keys and the mouse buttons into assembly choices on the client. Pressing X,
 * V or C records a pending form (shift with C picks cannons, while shift with X or V sends an
 * ability packet instead); a left or right click while it is pending sends that form with the
 * button, and releasing the key without a click sends it with button 0. The key and mouse paths
 * share the static fields below, and any failed readiness check clears them through cancel.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.selvonex.selvonex.AbilityPacket;
import com.selvonex.selvonex.AssemblyPacket;
import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.ClientTimeState;
import com.selvonex.selvonex.KeyMappings;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.InputEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(value = Dist.CLIENT, modid = "selvonex")
public final class AssemblySelection {
    private static final KeyMapping[] FORM_KEYS = {KeyMappings.KEY_X, KeyMappings.KEY_C, KeyMappings.KEY_V};
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    private static boolean hasAssembly;
    private static KeyMapping pressedKey;
    private static AssemblyRuntime.Form selectedForm = AssemblyRuntime.Form.NONE;
    private static boolean mouseSelected;
    /**
     * Bit set of LEFT and RIGHT presses already used for a selection, so their later releases can
     * be reported as handled too.
     */
    private static int consumedButtons;

    private AssemblySelection() {
    }

    public static boolean owns() {
        return hasAssembly;
    }

    static boolean selecting() {
        return selectedForm != AssemblyRuntime.Form.NONE;
    }

    public static void ownership(boolean owned) {
        hasAssembly = owned;
        // Losing the assembly also drops any half-made selection.
        if (!owned) cancel();
    }

    public static void cancel() {
        pressedKey = null;
        selectedForm = AssemblyRuntime.Form.NONE;
        mouseSelected = false;
    }

    private static boolean ready(Minecraft minecraft) {
        return hasAssembly
                && minecraft.player != null
                && minecraft.player.isAlive()
                && !minecraft.player.isSpectator()
                && minecraft.gui.screen() == null
                && minecraft.isWindowActive()
                && !ClientTimeState.isFrozen();
    }

    @SubscribeEvent
    public static void keyInput(InputEvent.Key event) {
        int action = event.getAction();
        // Key repeats are ignored, so holding a form key starts only one selection.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_RELEASE) return;
        for (KeyMapping key : FORM_KEYS) {
            if (key.matches(event.nativeKey())) {
                formKey(Minecraft.getInstance(), key, action == GLFW.GLFW_PRESS);
                return;
            }
        }
    }

    private static void formKey(Minecraft minecraft, KeyMapping key, boolean press) {
        if (!ready(minecraft)) {
            cancel();
            return;
        }
        if (!press) {
            if (key == pressedKey) {
                // Sends only if no click has already sent a choice; button 0 marks a release
                // without a click.
                if (!mouseSelected && selecting()) send(0);
                cancel();
            }
            return;
        }

        // A new press discards any earlier pending selection first.
        cancel();
        boolean modified = minecraft.options.keyShift.isDown();
        if (modified && key != KeyMappings.KEY_C) {
            // Shift with X sends ability 2 and with V ability 4, and no form is selected; shift
            // with C falls through and picks cannons below.
            PacketDistributor.sendToServer(new AbilityPacket(key == KeyMappings.KEY_X ? 2 : 4, true));
            return;
        }
        pressedKey = key;
        selectedForm = key == KeyMappings.KEY_X
                ? AssemblyRuntime.Form.FISTS
                : key == KeyMappings.KEY_V
                ? AssemblyRuntime.Form.SHIELDS
                : modified
                ? AssemblyRuntime.Form.CANNONS
                : AssemblyRuntime.Form.BLADES;
    }

    static boolean mouse(Minecraft minecraft, int button, boolean press) {
        // Button 0 maps to LEFT and 1 to RIGHT. Any other button gets flag 0.
        int flag = button == 0 ? LEFT : button == 1 ? RIGHT : 0;
        // Checked before readiness, so a consumed press still has its release handled after a
        // screen opens or the player dies.
        if (!press && (consumedButtons & flag) != 0) {
            consumedButtons &= ~flag;
            return true;
        }
        if (!ready(minecraft) || !minecraft.mouseHandler.isMouseGrabbed()) return false;
        // A fresh press clears any stale bit left for that button.
        if (press) consumedButtons &= ~flag;
        // Buttons other than left and right have flag 0, so they never choose a form and fall
        // through to the loop below, which handles form keys bound to mouse buttons.
        if (press && selecting() && flag != 0) {
            mouseSelected = true;
            consumedButtons |= flag;
            send(flag);
            return true;
        }
        for (KeyMapping key : FORM_KEYS) {
            if (key.matches(InputConstants.Type.MOUSE.getOrCreate(button))) {
                formKey(minecraft, key, press);
                return true;
            }
        }
        return false;
    }

    private static void send(int button) {
        PacketDistributor.sendToServer(AssemblyPacket.Input.select(selectedForm, button));
    }

    static void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!selecting() || !ready(minecraft) || minecraft.gui.hud.isHidden()) return;
        MutableComponent left = Component.translatable("assembly.selvonex.selector.left");
        MutableComponent right = Component.translatable("assembly.selvonex.selector.right");
        // The form name picks the label key; FISTS, for example, gives
        // assembly.selvonex.selector.fists.
        MutableComponent prior = Component.translatable("assembly.selvonex.selector." + selectedForm.name().toLowerCase(Locale.ROOT));
        int centreX = graphics.guiWidth() / 2;
        int centreY = graphics.guiHeight() / 2;
        // The left hint ends 13 pixels left of centre, the right one starts 13 pixels right of it,
        // and the form name sits centred beneath them.
        graphics.text(minecraft.font, left, centreX - 13 - minecraft.font.width(left), centreY - 4, 0xFFDBF5EE, true);
        graphics.text(minecraft.font, right, centreX + 13, centreY - 4, 0xFFDBF5EE, true);
        graphics.text(minecraft.font, prior, centreX - minecraft.font.width(prior) / 2, centreY + 12, 0xFF8FFFE2, true);
    }
}
