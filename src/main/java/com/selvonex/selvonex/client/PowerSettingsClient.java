/*
 * Keeps the client's copy of the power settings and the exhaustion meter state, and draws the
 * mod's HUD overlays each frame. Server snapshots feed PowerSettings and the settings screen
 * through receive, while exhaustion packets update the static current, maximum and hasPower fields
 * through meter. canSustain reads those same fields to decide client-side whether a power prefix
 * may keep running, and hud draws a meter bar from them. On logout the meter and the other client
 * caches are reset.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonParser;
import com.selvonex.selvonex.ExhaustionStatePacket;
import com.selvonex.selvonex.JudgeRuntime;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.PowerSettingsNetwork;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientPlayerNetworkEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderGuiEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class PowerSettingsClient {
  /**
   * Exhaustion state shared by canSustain and hud; written by meter and reset on logout, which
   * leaves maximum at its last received value.
   */
  private static float current;
  private static float maximum = 999.0F;
  private static boolean hasPower;

  public static void receive(PowerSettingsNetwork.Snapshot snapshot) {
    // Settings are applied before any screen update, so an open or new settings screen sees the
    // new values.
    PowerSettings.acceptSnapshot(JsonParser.parseString(snapshot.values()).getAsJsonObject(), snapshot.revision());
    Minecraft minecraft = Minecraft.getInstance();
    // An open settings screen is refreshed in place; a new one opens only when the snapshot asks,
    // with the current screen as its parent.
    if (minecraft.gui.screen() instanceof PowerSettingsScreen screen) {
      screen.receive(snapshot);
    } else if (snapshot.open()) {
      minecraft.gui.setScreen(new PowerSettingsScreen(minecraft.gui.screen(), snapshot));
    }
  }

  public static boolean canSustain(String prefix) {
    LocalPlayer player = Minecraft.getInstance().player;
    // The climb and flight gates apply only while a local player exists.
    if (player != null && ((prefix.equals("spider.wall_crawl") && !JudgeRuntime.canClimb(player))
        || (prefix.endsWith(".flight") && !JudgeRuntime.canFly(player)))) {
      return false;
    }
    // Passes when the power is enabled and exhaustion is off, the creative exemption applies, or
    // one tick's cost still fits; e.g. current 990, maximum 999 and 200 per second gives 990 + 10
    // = 1000, which fails.
    return PowerSettings.b(prefix + ".enabled")
        && (!PowerSettings.b("global.exhaustion.enabled")
        || (Minecraft.getInstance().player != null
        && Minecraft.getInstance().player.isCreative()
        && PowerSettings.b("global.exhaustion.creative_exempt"))
        || current + PowerSettings.d(prefix + ".exhaustion_per_second") / 20.0 <= maximum);
  }

  public static void meter(ExhaustionStatePacket packet) {
    // The clamp uses the packet's maximum, so current never exceeds the maximum stored next.
    current = Math.clamp(packet.value(), 0.0F, packet.maximum());
    maximum = packet.maximum();
    hasPower = packet.hasPower();
    AssemblySelection.ownership(packet.assembly());
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    current = 0.0F;
    hasPower = false;
    AssemblySelection.ownership(false);
    JudgeClient.clear();
    EnemyHud.clear();
    TheftClient.clear();
    PowerSettings.resetClient();
  }

  @SubscribeEvent
  public static void hud(RenderGuiEvent.Post event) {
    // These overlays draw before the meter checks, so they still appear when the meter is hidden.
    AssemblySelection.render(event.getGuiGraphics());
    JudgeClient.render(event.getGuiGraphics());
    TheftClient.render(event.getGuiGraphics());
    EnemyHud.render(event.getGuiGraphics());
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null
        || !minecraft.player.isAlive()
        || minecraft.gui.hud.isHidden()
        || !hasPower
        || !PowerSettings.b("global.exhaustion.enabled")
        || !PowerSettings.b("global.interface.show_meter")) {
      return;
    }
    GuiGraphicsExtractor graphics = event.getGuiGraphics();
    int x = 8;
    int y = graphics.guiHeight() - 40;
    int width = 126;
    // A zero maximum gives an empty bar instead of dividing by zero.
    float ratio = maximum > 0.0F ? Math.clamp(current / maximum, 0.0F, 1.0F) : 0.0F;
    // Three colour bands: above 0.85, above 0.60, and the rest; e.g. 900 / 999 is about 0.90 and
    // takes the first.
    int color = ratio > 0.85F ? 0xFFF06B68 : ratio > 0.60F ? 0xFFEAB966 : 0xFF75D8CF;
    graphics.fill(x - 3, y - 3, x + width + 3, y + 19, 0xB5101923);
    // Current is rounded up and maximum truncated, so 0.2 of 999 shows as "1 / 999".
    graphics.text(minecraft.font, "Exhaustion " + (int) Math.ceil(current) + " / " + (int) maximum, x, y, 0xFFE4EDF3, false);
    graphics.fill(x, y + 12, x + width, y + 15, 0xFF30404E);
    // The filled part scales the 126-pixel track, so a ratio of 0.5 fills 63 pixels.
    graphics.fill(x, y + 12, x + (int) (width * ratio), y + 15, color);
  }
}
