/*
 * Keeps the client's latest copy of a server-sent JSON state and uses it to drive the visuals, the
 * view, a screen, an environment query and a HUD panel. receive parses each packet and drops it if
 * it has more than 64 zones or anything throws. Otherwise it replaces the shared static state and
 * records the level and game time. valid() treats that state as current only while the same level
 * is loaded and fewer than 40 ticks have passed; owns, environment and render all check it first.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvonex.selvonex.ControlHints;
import com.selvonex.selvonex.ExampleMod;
import com.selvonex.selvonex.JudgeCatalog;
import com.selvonex.selvonex.JudgeNetwork;
import com.selvonex.selvonex.JudgeRule;
import com.selvonex.selvonex.JudgeView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class JudgeClient {
    /**
     * Replaced whole on each accepted packet, never edited in place; snapshot hands out this same
     * object.
     */
    private static JsonObject state = new JsonObject();
    private static Object world;
    /**
     * Game time of the last accepted packet, used both for staleness and to count down remaining
     * times between updates.
     */
    private static long received;

    public static void clear() {
        JudgeVisuals.reset();
        JudgeView.clear();
        state = new JsonObject(); world = null;
    }
    public static JsonObject snapshot() { return state; }
    public static void receive(JudgeNetwork.State p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            JsonObject next = JsonParser.parseString(p.json()).getAsJsonObject();
            // An oversized packet is dropped before any consumer sees it, so the previous state
            // stays in use.
            if (next.getAsJsonArray("zones").size() > 64) return;
            // Visuals take the packet before state is assigned, so a throw here leaves the old
            // state untouched.
            JudgeVisuals.accept(next);
            state = next;
            JudgeView.accept(next, mc.level, mc.player.getUUID());
            world = mc.level; received = mc.level.getGameTime();
            // An open JudgeScreen is updated in place; a new one opens only when the packet asks
            // for it and the player owns the state.
            if (mc.gui.screen() instanceof JudgeScreen s) s.receive(next);
            else if (p.open() && next.get("owns").getAsBoolean()) mc.gui.setScreen(new JudgeScreen(next));
        } catch (RuntimeException e) {
            ExampleMod.LOGGER.warn("Rejected malformed Judge presentation state", e);
        }
    }
    public static boolean owns() { return valid() && state.has("owns") && state.get("owns").getAsBoolean(); }
    /**
     * For example, a packet received at tick 1000 stays valid through tick 1039.
     */
    public static boolean valid() { Minecraft mc = Minecraft.getInstance(); return mc.level != null && world == mc.level && mc.level.getGameTime() - received < 40; }
    /**
     * Returns the lowest strength among zones that match the law, affect the player and contain
     * the player, and never more than fallback: with fallback 1.0 and containing zones of 0.5 and
     * 0.8, the result is 0.5.
     */
    public static double environment(int law, double fallback) {
        if (!valid()) return fallback; double v = fallback; Minecraft mc = Minecraft.getInstance();
        for (JsonElement e : state.getAsJsonArray("zones")) { JsonObject z = e.getAsJsonObject();
            if (z.get("law").getAsInt() == law && z.get("affects").getAsBoolean()) {
                double dx = mc.player.getX()-z.get("x").getAsDouble(), dy = mc.player.getY()-z.get("y").getAsDouble(), dz = mc.player.getZ()-z.get("z").getAsDouble(), r = z.get("radius").getAsDouble();
                // Comparing squared distance to squared radius avoids a square root.
                if (dx*dx+dy*dy+dz*dz <= r*r) v = Math.min(v, z.get("strength").getAsDouble()); } }
        return v; }
    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Shown only when the player owns the state or has at least one active law.
        if (!valid() || mc.player == null || mc.gui.hud.isHidden() || (!state.get("owns").getAsBoolean() && (!state.has("active") || state.getAsJsonArray("active").isEmpty()))) return;
        int x = 8, y = 8; g.fill(4,4,280,87,0xBF131B26);
        g.text(mc.font,"Judge \u00b7 "+state.getAsJsonArray("active").size()+" / 2 laws",x,y,0xFFFFDA86,false);
        JsonArray load = state.getAsJsonObject("loadout").getAsJsonArray("slots");
        // Reads exactly three slots, with keys Z, X and C assigned by slot index.
        for (int slot=0; slot<3; slot++) { JudgeRule saved = JudgeRule.parse(load.get(slot).getAsJsonObject()); JsonObject active=null;
            for (JsonElement v: state.getAsJsonArray("active")) if (v.getAsJsonObject().get("slot").getAsInt()==slot) active=v.getAsJsonObject();
            String prefix=ControlHints.text(""+"ZXC".charAt(slot))+" \u00b7 ";
            // remaining ticks, adjusted for time since the last update, rounded up to whole seconds
            String line = active == null ? saved.name() + " \u00b7 ready"
                : JudgeCatalog.get(active.get("law").getAsInt()).name() + " \u00b7 " + Math.max(0L, (active.get("remaining").getAsLong() - (mc.level.getGameTime()-received)+19L)/20L) + "s";
            // With 45 ticks remaining and 5 elapsed, (45-5+19)/20 gives 2 seconds. Lines are cut
            // to 230 pixels, with active slots in gold.
            g.text(mc.font,mc.font.plainSubstrByWidth(prefix+line, 230), x, y+14+slot*13, active == null ? 0xFFB5C5D4 : 0xFFFFDA86, false);
        }
        g.text(mc.font, ControlHints.text(owns() ? "V \u00b7 Lawbook" : "V \u00b7 Recall selected Theft loan"), x, y+65, 0xFF9DB1C5, false); }
}
