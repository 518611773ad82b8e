// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/** The player list shown while the tab key is held: the connection's listed players, by name. */
public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private boolean visible;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The listed players of the current connection, sorted by name (empty without a connection). */
    public List<PlayerInfo> getPlayerInfos() {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return List.of();
        List<PlayerInfo> infos = new ArrayList<>(connection.getListedOnlinePlayers());
        infos.sort(Comparator.comparing(info -> info.getProfile().name(), String.CASE_INSENSITIVE_ORDER));
        return infos;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Draws one row per listed player, centred at the top of the screen. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!visible) return;
        List<PlayerInfo> infos = getPlayerInfos();
        int width = 0;
        for (PlayerInfo info : infos) width = Math.max(width, minecraft.font.width(info.getProfile().name()));
        int x = (graphics.guiWidth() - width) / 2;
        int y = 10;
        graphics.fill(x - 2, y - 1, x + width + 2, y + infos.size() * 9, 0x80000000);
        for (PlayerInfo info : infos) {
            graphics.text(minecraft.font, info.getProfile().name(), x, y, 0xFFFFFFFF, true);
            y += 9;
        }
    }
}
