// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A named action bound to one input key. Pressing the bound key sets it down and queues one
 * click; {@link #consumeClick()} takes queued clicks one at a time.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(code);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    /** Every mapping created so far, in creation order. */
    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    /** A press of the key: every mapping bound to it gets one more queued click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) if (mapping.key.equals(key)) mapping.clickCount++;
    }

    /** Sets every mapping bound to the key down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) if (mapping.key.equals(key)) mapping.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) mapping.release();
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void release() {
        clickCount = 0;
        isDown = false;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    /** The key this mapping is bound to now. */
    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** True when a keyboard key with this code is the bound key. */
    public boolean matches(int keyCode) {
        return keyCode != InputConstants.KEY_UNKNOWN
                && key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == keyCode;
    }

    public boolean matches(InputConstants.Key other) {
        return key.equals(other);
    }

    @Override
    public String toString() {
        return name + "=" + key.getName();
    }

    /** A group of key mappings in the controls list. */
    public record Category(Identifier id) {
        private static final List<Category> REGISTERED = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (REGISTERED) {
                if (REGISTERED.contains(category)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                REGISTERED.add(category);
            }
            return category;
        }
    }
}
