// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

/** Cursor position and grab state. The cursor is grabbed while no screen is open. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * A wheel turn at the cursor: the open screen scrolls; in game the hotbar selection moves one
     * slot per step against the wheel (wrapping) and the server is told.
     */
    public void onScroll(double xOffset, double yOffset) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
            return;
        }
        if (mc.player == null || mc.player.isSpectator() || yOffset == 0) return;
        net.minecraft.world.entity.player.Inventory inventory = mc.player.getInventory();
        int slot = Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset),
                net.minecraft.world.entity.player.Inventory.SELECTION_SIZE);
        inventory.setSelectedSlot(slot);
        if (mc.getConnection() != null) {
            mc.getConnection().send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(slot));
        }
    }
}
