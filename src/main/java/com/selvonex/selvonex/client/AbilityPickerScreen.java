/*
 * A full-screen picker that lists the current power's abilities, passed in as a list, as one
 * button each, and hands the chosen ability back to the owning PowerSettingsScreen. init lays out
 * the current page, and each pager button changes pickPage and then calls clearWidgets and init
 * again, so every layout value is recomputed from pickPage and the screen size. Choosing an
 * ability or closing sets the owner as the current screen again.
 */
package com.selvonex.selvonex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

class AbilityPickerScreen extends Screen {
    /**
     * pickPage keeps its value across re-inits and resizes, and init clamps it each time.
     */
    final PowerSettingsScreen owner; final List abilities; int pickPage;
    AbilityPickerScreen(final PowerSettingsScreen owner, Component title, final List abilities) {
        super(title); this.owner = owner; this.abilities = abilities;
    }
    protected void init() {
        // Paged by the screen height so the pager stays visible.
        int rows = Math.max(2, (height - 95) / 23), pages = Math.max(1, (abilities.size() + rows - 1) / rows);
        // Clamping keeps the page valid if the screen shrinks or the list becomes shorter.
        pickPage = Math.max(0, Math.min(pages - 1, pickPage)); int start = 42;
        for (int index = pickPage * rows; index < Math.min(abilities.size(), (pickPage + 1) * rows); index++) {
            String selected = (String) abilities.get(index);
            addRenderableWidget(Button.builder(Component.literal(owner.name(selected) + "  ·  " + owner.binding(selected, "Settings")), v -> {
                // Clearing the owner's search matters because a non-blank search makes the owner
                // ignore its ability and list results from every power.
                owner.ability = selected; owner.page = 0; owner.search = ""; minecraft.gui.setScreen(owner);
            }).bounds(Math.max(12, (width - 320) / 2), start + (index - pickPage * rows) * 23, Math.min(320, width - 24), 20).build());
        }
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("‹ Previous"), v -> {
                // floorMod wraps from the first page back to the last, and Next at 33 wraps from
                // the last page back to the first.
                pickPage = Math.floorMod(pickPage - 1, pages); clearWidgets(); init();
            }).bounds(width / 2 - 145, height - 36, 105, 20).build());
            // The middle button only shows the page counter and does nothing when pressed.
            addRenderableWidget(Button.builder(Component.literal((pickPage + 1) + " / " + pages), v -> {})
                    .bounds(width / 2 - 35, height - 36, 70, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Next ›"), v -> {
                pickPage = (pickPage + 1) % pages; clearWidgets(); init();
            }).bounds(width / 2 + 40, height - 36, 105, 20).build());
        }
    }

    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float t) { }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float t) {
        g.fill(0, 0, width, height, 0xFA101823);
        g.centeredText(font, "Choose an ability · " + PowerSettingsScreen.title(owner.power), width / 2, 17, 0xFFE4EDF3);
        super.extractRenderState(g, x, y, t);
    }

    /**
     * Escape returns to the owning screen, not to the screen that opened the owner.
     */
    @Override public void onClose() {
        minecraft.gui.setScreen(owner);
    }
}
