/*
 * Builds setting overrides for five power presets. The three lists run in parallel, so a preset's
 * id, label and description share one index. values turns that index into a mode and applies
 * overrides on top of PowerSettings defaults, and descriptions exposes each id with its
 * description as JSON.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public final class PowerPresets {
    /**
     * values uses each id's position as its mode, so reordering this list changes which preset
     * gets which overrides.
     */
    public static final List<String> IDS = List.of("survival", "adventurer", "destructive", "overpowered", "unrestricted");
    public static final List<String> LABELS = List.of("Survival", "Adventurer", "Destructive (default)", "Overpowered", "Unrestricted");
    public static final List<String> DETAILS = List.of("Protected terrain, reduced damage, stronger exhaustion costs and recovery windows. A starting point for survival modpacks.",
            "Protected terrain, original damage and exhaustion costs. Explore without destroying builds.", "Terrain destruction on, original damage, 999 exhaustion and 10 recovery per second. Strong abilities still have a cost.",
            "Terrain destruction on, half exhaustion costs, faster recovery. Greater freedom with a remaining limit.", "Terrain destruction on, no exhaustion, no configured activation cooldowns. Unrestricted power.");
    private PowerPresets() {}

    public static JsonObject descriptions() {
        JsonObject j = new JsonObject(); for (int i = 0; i < IDS.size(); i++) j.addProperty(IDS.get(i), DETAILS.get(i)); return j;
    }

    public static Map<String, JsonPrimitive> values(String id) {
        // mode is the preset's index in IDS
        int mode = IDS.indexOf(id); if (mode < 0) throw new IllegalArgumentException("Unknown preset: " + id);
        Map<String, JsonPrimitive> result = PowerSettings.defaults();
        boolean survival = mode == 0;
        // Only survival (0) and adventurer (1) protect terrain, while exhaustion and the meter are
        // turned off only for unrestricted (4).
        result.put("global.gameplay.prevent_world_destruction", new JsonPrimitive(mode < 2));
        result.put("global.exhaustion.enabled", new JsonPrimitive(mode != 4));
        result.put("global.interface.show_meter", new JsonPrimitive(mode != 4));
        result.put("global.exhaustion.recovery_per_second", new JsonPrimitive(mode == 3 ? 20 : 10));
        PowerSettings.DEFINITIONS.forEach((key, def) -> {
            // Survival scales exhaustion costs by 1.5, overpowered by 0.5 and unrestricted to 0,
            // and the rest keep their defaults; after rounding up, a default of 5 becomes 8 in
            // survival and 3 in overpowered.
            double factor = mode == 0 ? 1.5 : mode == 3 ? .5 : mode == 4 ? 0 : 1;
            if (key.endsWith(".activation_exhaustion") || key.endsWith(".exhaustion_per_second")) result.put(key, def.validate(new JsonPrimitive(Math.min(def.max(), Math.ceil(def.defaultValue().getAsDouble() * factor)))));
            // Survival cuts damage and health values to 35% of default, capped at 12 and floored
            // at the minimum, so a default of 20 gives 7 and a default of 40 gives 12.
            if (survival && (def.unit().equals("damage") || def.unit().equals("health points"))) result.put(key, def.validate(new JsonPrimitive(Math.max(def.min(), def.integer() ? Math.min(12, Math.ceil(def.defaultValue().getAsDouble() * .35)) : Math.min(12, def.defaultValue().getAsDouble() * .35)))));
            if (survival && key.endsWith(".affect_players")) result.put(key, new JsonPrimitive(false));
            if (survival && def.unit().startsWith("amplifier")) result.put(key, def.validate(new JsonPrimitive(Math.max(def.min(), Math.min(2, def.defaultValue().getAsInt())))));
            // Cooldowns drop to zero for unrestricted and rise to at least 40 ticks in survival.
            if (key.endsWith(".cooldown_ticks")) result.put(key, new JsonPrimitive(mode == 4 ? 0 : (mode == 0 ? Math.max(40, def.defaultValue().getAsInt()) : def.defaultValue().getAsInt())));
        });
        return result;
    }
}
