/*
 * Keeps a client-side table of enemy state samples from network packets and draws a compact panel
 * for one of them. receive stores or drops samples and mirrors tracked ids into
 * EnemyActors.CLIENT_IDS, which known reads; clear empties both. render picks the crosshair target
 * or the nearest flagged sample, checks its age and range, then draws name, power, state, health,
 * exhaustion and ability. Both receive and render wipe everything when the client level object
 * changes, so samples never outlive a world switch. color and title format the packet's strings
 * for the panel.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.EnemyActors;
import com.selvonex.selvonex.EnemyStatePacket;
import com.selvonex.selvonex.PowerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Client memory and compact display for exact-power enemies. Samples older
 * than 40 ticks are not displayed.
 */
public final class EnemyHud {

    /**
     * received is the level game time at arrival, used for the 40-tick freshness check.
     */
    private record Sample(EnemyStatePacket packet, long received) {
    }

    private static final Map<UUID, Sample> ENEMIES = new HashMap<>();
    /**
     * Holds the last level seen, compared by identity to detect a world change.
     */
    private static Object level;

    private EnemyHud() {
    }

    public static boolean known(UUID id) {
        return EnemyActors.CLIENT_IDS.contains(id);
    }

    public static void receive(EnemyStatePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // A changed level clears samples before storing, so ids from the previous world are not
        // kept.
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
        }
        if (minecraft.level == null || !packet.valid())
            return;
        // An inactive packet removes the enemy from both the samples and the shared id set.
        if (!packet.active()) {
            ENEMIES.remove(packet.id());
            EnemyActors.CLIENT_IDS.remove(packet.id());
            return;
        }
        // Caps the table at 64 enemies: new ids are dropped once full, but ids already present
        // still update.
        if (ENEMIES.size() >= 64 && !ENEMIES.containsKey(packet.id()))
            return;
        ENEMIES.put(packet.id(), new Sample(packet, minecraft.level.getGameTime()));
        EnemyActors.CLIENT_IDS.add(packet.id());
    }

    public static void clear() {
        ENEMIES.clear();
        EnemyActors.CLIENT_IDS.clear();
    }

    /**
     * Colours are ARGB with full alpha. Any unlisted power gets the default tan.
     */
    public static int color(String power) {
        return switch (power) {
            case "spider" -> 0xFFEF807E;
            case "space" -> 0xFFA79AF9;
            case "time" -> 0xFF7FE0F3;
            case "reality" -> 0xFFE294F2;
            case "punch" -> 0xFFF4C66B;
            case "frostfire" -> 0xFF80DDF1;
            case "status" -> 0xFF8BE6AF;
            case "theft" -> 0xFFEBCF8C;
            default -> 0xFFCDB289;
        };
    }

    /**
     * Drops everything up to and including the first dot, turns underscores into spaces and
     * capitalises the first letter, for example "ability.frost_nova" becomes "Frost nova". Empty
     * input, or input ending at the dot, returns "".
     */
    public static String title(String value) {
        int dot = value.indexOf('.');
        String s = dot < 0 ? value : value.substring(dot + 1);
        s = s.replace('_', ' ');
        return s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Displays the enemy under the crosshair, or else the nearest perceived one,
     * if its sample is recent.
     */
    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != level) {
            clear();
            level = minecraft.level;
        }
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive())
            return;
        if (minecraft.gui.hud.isHidden() || !PowerSettings.b("global.enemies.hud_enabled"))
            return;

        Sample selected = null;
        // The crosshair target needs no 0x20 flag, but it is still subject to the age check below.
        if (minecraft.hitResult instanceof EntityHitResult entityHit)
            selected = ENEMIES.get(entityHit.getEntity().getUUID());
        if (selected == null) {
            // Squared distance, 1024, so the fallback search covers 32 blocks. Only samples with
            // flag 0x20 and at most 40 ticks old are candidates.
            double nearest = 32.0D * 32.0D;
            for (Sample sample : ENEMIES.values()) {
                if ((sample.packet.flags() & 0x20) == 0)
                    continue;
                if (minecraft.level.getGameTime() - sample.received > 40L)
                    continue;
                Entity entity = minecraft.level.getEntity(sample.packet.entityId());
                if (entity == null)
                    continue;
                double d = minecraft.player.distanceToSqr(entity);
                if (d < nearest) {
                    nearest = d;
                    selected = sample;
                }
            }
        }
        // A miss on both searches, or a crosshair sample older than 40 ticks, draws nothing.
        if (selected == null || minecraft.level.getGameTime() - selected.received > 40L)
            return;

        EnemyStatePacket packet = selected.packet;
        Entity entity = minecraft.level.getEntity(packet.entityId());
        if (entity == null)
            return;
        // The configured range is squared to match distanceToSqr.
        if (minecraft.player.distanceToSqr(entity)
                > PowerSettings.d("global.enemies.hud_range") * PowerSettings.d("global.enemies.hud_range"))
            return;

        // With a GUI width of 320, the panel is 204 wide at x = 58. Narrow screens shrink it to
        // leave 8 pixels on each side.
        int width = Math.min(204, graphics.guiWidth() - 16);
        int x = (graphics.guiWidth() - width) / 2;
        int y = Math.min(34, graphics.guiHeight() / 10);
        int clr = color(packet.power());
        // The background extends one pixel past the panel, and the 3-pixel strip on the left shows
        // the power colour.
        graphics.fill(x - 1, y - 1, x + width + 1, y + 64, 0xC9101722);
        graphics.fill(x, y, x + 3, y + 63, clr);

        // When several flags are set, the first listed wins, so Frozen outranks Phasing, Charging,
        // Recovering and Flying.
        String state = (packet.flags() & 2) != 0 ? "Frozen"
                : (packet.flags() & 0x10) != 0 ? "Phasing"
                        : (packet.flags() & 8) != 0 ? "Charging"
                                : (packet.flags() & 4) != 0 ? "Recovering"
                                        : (packet.flags() & 1) != 0 ? "Flying" : "Hostile";
        // The name is trimmed to the width left after the state text and 26 pixels of padding,
        // with a floor of 1.
        graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(
                entity.getName().getString() + " \u00b7 " + title(packet.power()),
                Math.max(1, width - 26 - minecraft.font.width(state))), x + 9, y + 6, clr, false);
        graphics.text(minecraft.font, state, x + width - 8 - minecraft.font.width(state),
                y + 6, 0xFFC2CBD5, false);

        int bar = width - 18;
        // Both ratios are clamped to [0, 1] so a bar never overflows its track.
        float health = Math.max(0f, Math.min(1f, packet.health() / packet.maxHealth()));
        float exhaustion = Math.max(0f, Math.min(1f, packet.exhaustion() / packet.maximum()));
        graphics.fill(x + 9, y + 21, x + 9 + bar, y + 27, 0xFF323C49);
        graphics.fill(x + 9, y + 21, x + 9 + (int) (bar * health), y + 27, 0xFFDB7278);
        // Current health is rounded up and the maximum truncated, so 0.3 health still reads as 1.
        graphics.text(minecraft.font, "Health " + (int) Math.ceil(packet.health()) +
                " / " + (int) packet.maxHealth(), x + 9, y + 31, 0xFFE3E9EF, false);
        String meter = PowerSettings.b("global.exhaustion.enabled")
                ? "Exh. " + (int) Math.ceil(packet.exhaustion()) + " / " + (int) packet.maximum()
                : "No exhaustion";
        graphics.text(minecraft.font, meter, x + width - 9 - minecraft.font.width(meter),
                y + 31, 0xFFE5C38B, false);
        // The enemy's own exhaustion meter, below its health.
        graphics.fill(x + 9, y + 43, x + 9 + bar, y + 47, 0xFF323C49);
        graphics.fill(x + 9, y + 43, x + 9 + (int) (bar * exhaustion), y + 47, 0xFFE5B566);
        // The ability line appears only when the packet carries a non-empty ability.
        if (!packet.ability().isEmpty())
            graphics.text(minecraft.font, title(packet.ability()), x + 9, y + 51, 0xFFB9C8D8, false);
    }
}
