// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The vanilla creative tabs the stand-in offers, registered when this class loads. */
public final class CreativeModeTabs {
    public static final CreativeModeTab COMBAT = register("combat", "itemGroup.combat", () -> new ItemStack(Items.IRON_SWORD),
            (p, out) -> {
                out.accept(Items.BOW);
                out.accept(Items.CROSSBOW);
                out.accept(Items.TRIDENT);
                out.accept(Items.SHIELD);
                out.accept(Items.ARROW);
                out.accept(Items.IRON_SWORD);
                out.accept(Items.DIAMOND_SWORD);
            });
    public static final CreativeModeTab BUILDING_BLOCKS = register("building_blocks", "itemGroup.buildingBlocks",
            () -> new ItemStack(Items.STONE), (p, out) -> {
                // Lists every block item Items.all() yields, in that order, where the game's
                // building-blocks tab lists its own hand-picked set.
                for (Item item : Items.all()) if (item instanceof BlockItem) out.accept(item);
            });

    private CreativeModeTabs() {
    }

    private static CreativeModeTab register(String name, String title, java.util.function.Supplier<ItemStack> icon,
            CreativeModeTab.DisplayItemsGenerator items) {
        return Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name),
                CreativeModeTab.builder().title(Component.translatable(title)).icon(icon).displayItems(items).build());
    }
}
