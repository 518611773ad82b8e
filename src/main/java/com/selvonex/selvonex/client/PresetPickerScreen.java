/*
 * A list of presets that loads the chosen preset's values into an owning PowerSettingsScreen draft
 * and then returns to that screen. Each button writes the values through the owner's put, clears
 * the owner's invalid entries, sets the owner's status and shows the owner again, where they stay
 * a draft until Save.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.PowerPresets;
import com.selvonex.selvonex.PowerSettings;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

class PresetPickerScreen extends Screen {
    final PowerSettingsScreen owner;
    PresetPickerScreen(final PowerSettingsScreen owner, Component title) { super(title); this.owner = owner; }

    protected void init() {
        for (int i = 0; i < PowerPresets.IDS.size(); i++) {
            int index = i; Button choice = Button.builder(Component.literal(PowerPresets.LABELS.get(i)), v -> {
                // Each value goes through owner.put, so values equal to the server snapshot are
                // removed from the draft rather than stored. Keys the preset does not list keep
                // their current draft state.
                PowerPresets.values(PowerPresets.IDS.get(index)).forEach((key, value) -> owner.put(PowerSettings.DEFINITIONS.get(key), value));
                owner.invalid.clear(); owner.invalidText.clear();
                // Set after the puts, because each put empties status.
                owner.status = PowerPresets.LABELS.get(index) + " loaded as draft. Save changes to apply.";
                minecraft.gui.setScreen(owner);
            }).bounds(Math.max(12, (width - 280) / 2), 35 + i * 26, Math.min(280, width - 24), 22).build();
            choice.setTooltip(Tooltip.create(Component.literal(PowerPresets.DETAILS.get(i)
                    + " Replaces ALL settings in your draft. Save applies; Discard cancels.")));
            addRenderableWidget(choice);
        }
        // The Back button sits at a fixed y of 176, regardless of how many presets are listed.
        addRenderableWidget(Button.builder(Component.literal("Back"), v -> minecraft.gui.setScreen(owner))
                .bounds((width - 100) / 2, 176, 100, 20).build());
    }

    @Override public void onClose() {
        minecraft.gui.setScreen(owner);
    }
}
