/*
 * Shows a two-page handbook: a left index with one button per entry, and a right page with the
 * selected entry's title, wrapped description and, when the entry has an output item, a 3×3 recipe
 * grid with an arrow and the result. Entries are built once per screen from registry lookups;
 * clicking an index button replaces the selected field, which the next frame reads to draw the
 * page. init lays out the panel and buttons from the current screen size, and extractRenderState
 * draws everything else plus the hovered item's tooltip.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ExampleMod;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AwakenersHandbookScreen extends Screen {
    private static final String PREFIX = "book.selvonex.";
    private static final int SIDEBAR_WIDTH = 141;
    private static final int INK = 0xFF3C3027, MUTED_INK = 0xFF705743, GOLD = 0xFFDDBA77;

    /**
     * Text keys are "book.selvonex." plus key and a suffix. A null output marks a text-only page;
     * otherwise the grid reads ingredient slots 0 to 8, and every recipe call passes nine.
     */
    private record Entry(String key, Item output, List<Item> ingredients) {
        Component title() {
            return text(key + ".title");
        }

        Component label() {
            return switch (key) {
                // These three use a separate .nav string on their index button instead of the full
                // title.
                case "handbook", "awakened", "extractor" -> text(key + ".nav");
                default -> title();
            };
        }
    }

    /**
     * Sixteen entries; ingredient ids fill the grid row by row and "air" leaves a slot empty.
     * Attunement and awakened have no output and show only text.
     */
    private final List<Entry> entries = List.of(
            recipe("handbook", "awakeners_handbook", "book", "redstone", "air", "air", "air", "air", "air", "air", "air"),
            new Entry("attunement", null, List.of()),
            new Entry("awakened", null, List.of()),
            recipe("extractor", "power_extractor", "iron_ingot", "quartz", "iron_ingot", "amethyst_shard", "ender_pearl", "amethyst_shard", "iron_ingot", "diamond", "iron_ingot"),
            recipe("assembly", "assembly_artifact", "copper_block", "iron_ingot", "copper_block", "iron_ingot", "redstone_block", "iron_ingot", "copper_block", "iron_ingot", "copper_block"),
            recipe("earth", "earth_artifact", "deepslate", "emerald_block", "deepslate", "emerald_block", "mud", "emerald_block", "deepslate", "emerald_block", "deepslate"),
            recipe("explosion", "explosion_artifact", "tnt", "gunpowder", "tnt", "gunpowder", "fire_charge", "gunpowder", "tnt", "gunpowder", "tnt"),
            recipe("frostfire", "frostfire_artifact", "blue_ice", "blaze_rod", "fire_charge", "blue_ice", "diamond", "fire_charge", "blue_ice", "blaze_rod", "fire_charge"),
            recipe("judge", "judge_artifact", "gold_block", "lapis_block", "gold_block", "diamond", "book", "diamond", "gold_block", "lapis_block", "gold_block"),
            recipe("punch", "punch_artifact", "red_concrete", "iron_block", "red_concrete", "iron_block", "golden_apple", "iron_block", "red_concrete", "iron_block", "red_concrete"),
            recipe("reality", "reality_artifact", "ender_eye", "crying_obsidian", "ender_eye", "crying_obsidian", "nether_star", "crying_obsidian", "ender_eye", "crying_obsidian", "ender_eye"),
            recipe("space", "space_artifact", "crying_obsidian", "amethyst_shard", "crying_obsidian", "ender_eye", "ender_pearl", "ender_eye", "crying_obsidian", "amethyst_shard", "crying_obsidian"),
            recipe("spider", "spider_artifact", "string", "cobweb", "string", "redstone", "fermented_spider_eye", "redstone", "string", "cobweb", "string"),
            recipe("status", "status_artifact", "air", "ghast_tear", "air", "glistering_melon_slice", "golden_carrot", "glass_bottle", "air", "glowstone_dust", "air"),
            recipe("theft", "theft_artifact", "glass", "amethyst_shard", "glass", "slime_ball", "ender_pearl", "honey_bottle", "glass", "amethyst_shard", "glass"),
            recipe("time", "time_artifact", "gold_block", "lapis_block", "gold_block", "diamond", "clock", "diamond", "gold_block", "lapis_block", "gold_block"));
    private Entry selected = entries.get(0);
    private int left, top, panelWidth, panelHeight;

    public AwakenersHandbookScreen() {
        super(Component.translatable("item.selvonex.awakeners_handbook"));
    }

    private static Entry recipe(String key, String output, String... ingredients) {
        // The output is looked up in the selvonex namespace, the ingredients in the default one.
        Item result = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("selvonex", output));
        List<Item> materials = Arrays.stream(ingredients)
                .map(id -> BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id)))
                .toList();
        return new Entry(key, result, materials);
    }

    private static Component text(String key) {
        return Component.translatable(PREFIX + key);
    }

    @Override
    protected void init() {
        // The panel is at most 342 by 198 and shrinks to leave 6 and 5 pixels of margin on small
        // screens, then is centred.
        panelWidth = Math.min(342, width - 12);
        panelHeight = Math.min(198, height - 10);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;

        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            // Buttons fill two columns 64 apart and rows 15 apart; index 5 lands in column 1, row
            // 2, at left+73 and top+73, and sixteen entries make eight rows, the last at top+148.
            int x = left + 9 + index % 2 * 64;
            int y = top + 43 + index / 2 * 15;
            addRenderableWidget(new IndexButton(entry, x, y));
        }
        addRenderableWidget(Button.builder(
                        Component.literal("×"), button -> onClose())
                .bounds(left + panelWidth - 24, top + 7, 16, 16).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int right = left + panelWidth, bottom = top + panelHeight;
        int divider = left + SIDEBAR_WIDTH;
        graphics.fill(0, 0, width, height, 0xB7191618);

        graphics.fill(left + 3, top + 4, right + 3, bottom + 4, 0x70000000);
        graphics.fill(left, top, right, bottom, 0xFF402923);
        graphics.fill(left + 3, top + 3, right - 3, bottom - 3, 0xFF242C29);
        graphics.fill(divider, top + 29, right - 4, bottom - 4, 0xFFEBD9B9);
        graphics.fill(divider, top + 29, divider + 3, bottom - 4, 0xFFC7B08D);
        graphics.fill(left + 4, top + 27, right - 4, top + 29, 0xFF886742);
        graphics.item(new ItemStack(ExampleMod.AWAKENERS_HANDBOOK.get()), left + 9, top + 7);
        graphics.text(font, title, left + 31, top + 11, GOLD, false);
        graphics.text(font, text("index"), left + 12, top + 33, 0xFF9FB6A1, false);

        int x = divider + 13;
        graphics.text(font, selected.title(), x, top + 41, INK, false);
        graphics.fill(x, top + 53, right - 13, top + 54, 0xFFBA9B72);
        int descriptionY = top + 61;
        // Wraps the description to the page width less a 13-pixel margin, one line every 10
        // pixels.
        for (FormattedCharSequence line : font.split(text(selected.key() + ".text"), right - x - 13)) {
            graphics.text(font, line, x, descriptionY, MUTED_INK, false);
            descriptionY += 10;
        }

        ItemStack hovered = ItemStack.EMPTY;
        if (selected.output() != null) {
            // Keeps the recipe 77 above the bottom unless the text runs past it; at full height
            // five description lines end at top+111 and fit, while a sixth pushes the recipe down.
            int recipeY = Math.max(descriptionY + 3, bottom - 77);
            graphics.text(font, text("recipe"), x, recipeY, INK, false);
            int gridY = recipeY + 13;
            for (int slot = 0; slot < 9; slot++) {
                int slotX = x + slot % 3 * 19, slotY = gridY + slot / 3 * 19;
                // Air gives an empty stack, which slot draws as a bare frame and never reports as
                // hovered.
                ItemStack stack = new ItemStack(selected.ingredients().get(slot));
                if (slot(graphics, stack, slotX, slotY, mouseX, mouseY)) hovered = stack;
            }
            graphics.text(font, "→", x + 66, gridY + 25, INK, false);
            ItemStack result = new ItemStack(selected.output());
            // The result sits beside the middle row of the grid, 19 below its top.
            if (slot(graphics, result, x + 83, gridY + 19, mouseX, mouseY)) hovered = result;
        }

        // super draws the index and close buttons over the page; the tooltip is queued afterwards
        // for the one hovered stack, since slots do not overlap.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (!hovered.isEmpty()) graphics.setTooltipForNextFrame(font, hovered, mouseX, mouseY);
    }

    /**
     * Left empty so nothing is drawn at this step; the full-screen fill in extractRenderState
     * supplies the backdrop.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    private boolean slot(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // The hover box includes the top-left edge and excludes x+18 and y+18, matching the
        // 18-pixel frame.
        boolean hovered = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
        graphics.fill(x, y, x + 18, y + 18, 0xFF9D8668);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, hovered ? 0xFFFFEAC5 : 0xFFCAB493);
        if (!stack.isEmpty()) graphics.item(stack, x + 1, y + 1);
        // Empty slots never count as hovered, so they never get a tooltip.
        return hovered && !stack.isEmpty();
    }

    private final class IndexButton extends Button {
        private final Entry entry;

        IndexButton(Entry entry, int x, int y) {
            // A click only changes selected; the page follows on the next frame, and the active
            // button is found by identity against selected.
            super(x, y, 61, 13, entry.label(), button -> selected = entry, DEFAULT_NARRATION);
            this.entry = entry;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), width = getWidth();
            boolean active = selected == entry;
            graphics.fill(x, y, x + width, y + getHeight(),
                    active ? 0xFF63775D : isHoveredOrFocused() ? 0xFF475849 : 0xFF323D34);
            if (active) graphics.fill(x, y, x + 2, y + getHeight(), GOLD);
            // The label is cut to fit 6 pixels inside the 61-pixel button width.
            String title = AwakenersHandbookScreen.this.font.plainSubstrByWidth(getMessage().getString(), width - 6);
            graphics.text(AwakenersHandbookScreen.this.font, title, x + 4, y + 3, active ? 0xFFF5E4BC : 0xFFD2D9C5, false);
        }
    }
}
