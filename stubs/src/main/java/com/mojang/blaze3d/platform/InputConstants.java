// Stand-in for the host (Blaze3D), written from the mod's calls; not the real library.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

/** Input key identities: a key is a device type plus a code (GLFW key code, scan code or mouse button). */
public final class InputConstants {
    public static final int KEY_UNKNOWN = GLFW.GLFW_KEY_UNKNOWN;
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(KEY_UNKNOWN);

    private InputConstants() {
    }

    public enum Type {
        /** Keys of this type are GLFW key codes. */
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** Returns the one key object for this type and code, creating it on first use. */
        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(nameOf(v), this, v));
        }

        private String nameOf(int value) {
            if (this == MOUSE) {
                return switch (value) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "key.mouse.left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "key.mouse.right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            if (this == KEYBOARD) {
                if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z)
                    return prefix + "." + (char) ('a' + value - GLFW.GLFW_KEY_A);
                if (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9)
                    return prefix + "." + (char) ('0' + value - GLFW.GLFW_KEY_0);
                if (value == GLFW.GLFW_KEY_UNKNOWN) return "key.keyboard.unknown";
            }
            return prefix + "." + value;
        }
    }

    /** One physical input: type and code. Instances are interned per type, so == compares keys. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
