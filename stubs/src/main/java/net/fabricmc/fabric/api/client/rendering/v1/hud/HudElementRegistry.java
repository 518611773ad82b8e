// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD elements mods add, in drawing order (later ones are drawn over earlier ones). The host's
 * HUD calls {@link #renderAll(GuiGraphicsExtractor, DeltaTracker)} each frame after its own elements.
 */
public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).getKey().equals(id)) return i;
        }
        return -1;
    }

    private static void insert(int index, Identifier id, HudElement element) {
        synchronized (ELEMENTS) {
            if (indexOf(id) >= 0) {
                throw new IllegalArgumentException("HUD element " + id + " is already registered");
            }
            ELEMENTS.add(index < 0 ? ELEMENTS.size() : index, Map.entry(id, element));
        }
    }

    /** Adds an element drawn before (under) all others. */
    public static void addFirst(Identifier id, HudElement element) {
        insert(0, id, element);
    }

    /** Adds an element drawn after (over) all others. */
    public static void addLast(Identifier id, HudElement element) {
        insert(-1, id, element);
    }

    /** Adds an element drawn just before the element with id {@code beforeThis}. */
    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        synchronized (ELEMENTS) {
            int at = indexOf(beforeThis);
            if (at < 0) throw new IllegalArgumentException("No HUD element " + beforeThis);
            insert(at, id, element);
        }
    }

    /** Adds an element drawn just after the element with id {@code afterThis}. */
    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        synchronized (ELEMENTS) {
            int at = indexOf(afterThis);
            if (at < 0) throw new IllegalArgumentException("No HUD element " + afterThis);
            insert(at + 1, id, element);
        }
    }

    /** Removes an element; returns whether it was there. */
    public static boolean removeElement(Identifier id) {
        synchronized (ELEMENTS) {
            int at = indexOf(id);
            if (at < 0) return false;
            ELEMENTS.remove(at);
            return true;
        }
    }

    /** The elements in drawing order. */
    public static List<Map.Entry<Identifier, HudElement>> elements() {
        synchronized (ELEMENTS) {
            return List.copyOf(ELEMENTS);
        }
    }

    /** Draws every element in order. */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Map.Entry<Identifier, HudElement> entry : elements()) {
            entry.getValue().render(graphics, deltaTracker);
        }
    }
}
