package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

/** Raw keyboard and mouse input, and the vanilla use/attack/pick triggers. */
public final class InputEvent {
    private InputEvent() {
    }

    /** A key press, release or repeat with its GLFW key code and action. */
    public static final class Key extends Event {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int nativeKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }

    public static class MouseButton extends Event {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        /** Posted before vanilla handles the button; cancelling it keeps the click from the game. */
        public static final class Pre extends MouseButton {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    /** A use, attack or pick key mapping about to act; cancelling it stops the vanilla action. */
    public static final class InteractionKeyMappingTriggered extends Event {
        private boolean swingHand = true;

        public boolean shouldSwingHand() {
            return swingHand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
