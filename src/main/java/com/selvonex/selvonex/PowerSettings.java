/*
 * Builds a fixed catalogue of setting definitions in the static initializer. The helpers at,
 * ability, on, off, num and whole each add keys under the current power and ability group. Live
 * values are kept as whole read-only maps that are swapped, never edited, and game code reads them
 * through b, i, d and f, which fail on a key with no definition. On a server, load and apply
 * validate each entry through check and Definition.validate, raise the revision and publish one
 * map as both the local and the served copy; apply writes the file before publishing. A client
 * swaps in only the served copy with acceptSnapshot and gets the local one back with resetClient,
 * while the world helpers at the end gate entity targeting and block edits on these values.
 */
package com.selvonex.selvonex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selvonex.selvonex.fabric.compat.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The server-wide power settings: one definition per key with its default and range, the values
 * in force, and the client's copy of them. Values are served from the defaults until load() or a
 * snapshot replaces them, so settings can be read at any time, even before a world starts.
 */
public final class PowerSettings {
    /**
     * One setting. Keys are "power.ability.name"; toggles hold booleans, every other setting a
     * number within [min, max], a whole number when integer is set.
     */
    public record Definition(String key, String power, String ability, String label, String description,
                             String unit, JsonPrimitive defaultValue, double min, double max, boolean toggle,
                             boolean integer) {
        /** Returns the value in its stored form, e.g. 4.0 becomes 4 for a whole-number setting. */
        public JsonPrimitive validate(JsonPrimitive value) {
            // Toggles skip the range checks entirely; the 0 and 1 that on and off store as min and
            // max are never read for them, and a valid boolean comes back unchanged.
            if (toggle) {
                // A JSON number such as 1 or a string such as "true" is refused here, not
                // converted.
                if (value == null || !value.isBoolean()) throw new IllegalArgumentException(key + " must be true or false");
                return value;
            }
            // Numeric settings refuse booleans and strings, even a string that spells a number
            // such as "4".
            if (value == null || !value.isNumber()) throw new IllegalArgumentException(key + " must be a number");
            double v = value.getAsDouble();
            // The isFinite test is needed because NaN fails both comparisons and would otherwise
            // pass. Worked example: global.exhaustion.maximum has range 1 to 10000 and unit
            // exhaustion, so 0 is refused with "Enter 1–10000 exhaustion for Maximum".
            if (!Double.isFinite(v) || v < min || v > max)
                throw new IllegalArgumentException("Enter " + number(min) + "–" + number(max)
                        + (unit.isEmpty() ? "" : " " + unit) + " for " + label);
            // Runs after the range check, so a whole setting given an out-of-range fraction
            // reports the range. For global.enemies.max_active, 8.5 fails with "Max active must be
            // a whole number", while 8.0 passes.
            if (integer && v != Math.rint(v)) throw new IllegalArgumentException(label + " must be a whole number");
            // The primitive is rebuilt so one form is stored. A whole setting given 8.0 stores the
            // int 8, and a number setting given 4 stores the double 4.0. The int cast is exact
            // because integer is set only by whole, whose bounds are ints.
            return integer ? new JsonPrimitive((int) v) : new JsonPrimitive(v);
        }
    }

    /** Power ids in the order of PowerTransfer.POWERS; kept here so reading settings loads no game classes. */
    private static final List<String> POWERS = List.of("time", "space", "spider", "punch", "status", "reality",
            "frostfire", "earth", "theft", "judge", "explosion", "assembly");
    /**
     * Used only by save, so the settings file is indented with each key on its own line.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Insertion order follows the static block, so DEFINITIONS, defaults(), the file and network
     * copies all list keys in definition order. A key defined twice keeps its first position and
     * takes the later definition.
     */
    private static final Map<String, Definition> BUILDING = new LinkedHashMap<>();
    /** Every setting in the order the settings screen lists them. */
    public static final Map<String, Definition> DEFINITIONS = Collections.unmodifiableMap(BUILDING);
    /** Descriptions of the shared settings; every other description is derived from the name. */
    private static final Map<String, String> NOTES = Map.ofEntries(
            Map.entry("global.gameplay.prevent_world_destruction", "Stops every power from placing, moving or breaking blocks."),
            Map.entry("global.gameplay.animations_enabled", "Shows power particles, poses and visual effects."),
            Map.entry("global.gameplay.power_fall_immunity", "Lets powers whose passives grant it cancel fall damage."),
            Map.entry("global.exhaustion.enabled", "Abilities cost exhaustion and stop when the meter is full."),
            Map.entry("global.exhaustion.maximum", "Size of the exhaustion meter."),
            Map.entry("global.exhaustion.recovery_per_second", "Exhaustion recovered every second."),
            Map.entry("global.exhaustion.creative_exempt", "Players in creative mode pay no exhaustion."),
            Map.entry("global.exhaustion.reset_on_death", "Empties the exhaustion meter on respawn."),
            Map.entry("global.interface.show_meter", "Shows the exhaustion meter on the HUD."),
            Map.entry("global.audio.audible_range", "Distance at which power sounds can be heard."),
            Map.entry("global.enemies.enabled", "Allows powered enemies to exist."),
            Map.entry("global.enemies.attack_players", "Lets powered enemies target and hurt players."),
            Map.entry("global.enemies.world_abilities", "Lets powered enemies use abilities that change a whole dimension."),
            Map.entry("global.enemies.max_active", "Most powered enemies active at once."),
            Map.entry("global.enemies.drop_power_chance", "Chance that a defeated enemy drops its power artifact."),
            Map.entry("global.artifacts.cooldown_ticks", "Cooldown on every artifact after a power is inserted; 0 turns it off."));
    /** The group the helpers below add to. */
    private static String group, groupAbility;
    /**
     * values is what b/i/d/f read; local holds what this process loaded or saved itself. On a
     * client, a server snapshot replaces values until logout puts local back.
     */
    private static volatile Map<String, JsonPrimitive> values, local;
    /**
     * revision numbers the values in force, which on a client is the server snapshot's number, and
     * localRevision numbers local. Both start at 0, and each load or apply adds one to
     * localRevision and copies it to revision.
     */
    private static volatile int revision, localRevision;

    static {
        // Global settings; "gameplay" comes first because the settings screen opens on it.
        at("global", "gameplay"); on("animations_enabled", "power_fall_immunity"); off("prevent_world_destruction");
        // These calls yield global.exhaustion.enabled, creative_exempt, reset_on_death and
        // maximum; all four take their text from NOTES, since each key appears there.
        at("global", "exhaustion"); on("enabled", "creative_exempt", "reset_on_death"); num("maximum", 999, 1, 10000);
        // recovery_per_second gets the unit "exhaustion per second" from unit(), so 1000 is
        // refused with "Enter 0–999 exhaustion per second for Recovery per second".
        num("recovery_per_second", 10, 0, 999);
        at("global", "interface"); on("show_meter");
        // global.audio.enabled has no NOTES entry, so description() gives it the same text as
        // every other key named enabled.
        at("global", "audio"); on("enabled", "variations_enabled", "occlusion_enabled", "environment_enabled");
        // audible_range gets the unit blocks because its name contains range; volume and
        // occluded_gain get no unit, so their range message ends without one.
        num("volume", 1, 0, 2); num("audible_range", 48, 4, 256); num("occluded_gain", 0.5, 0, 1);
        num("environment_strength", 1, 0, 2);
        // Adds five keys, global.audio.cast_volume through global.audio.sustained_volume, each 1
        // within [0, 2].
        for (String phase : List.of("cast", "charge", "impact", "recovery", "sustained")) num(phase + "_volume", 1, 0, 2);
        at("global", "enemies");
        on("enabled", "attack_players", "flight_enabled", "structure_spawning", "hud_enabled");
        // whole stores int defaults: max_active is 8 and decision_ticks, whose name gives it the
        // unit ticks, is 10; validate later refuses fractions for both.
        off("world_abilities"); whole("max_active", 8, 0, 64); whole("decision_ticks", 10, 1, 200);
        // drop_power_chance is a plain number in [0, 1] with no unit; structure_scan_ticks is a
        // whole number of ticks from 1 to 2400.
        num("drop_power_chance", 0.25, 0, 1); whole("structure_scan_ticks", 100, 1, 2400);
        num("structure_activation_range", 48, 8, 256); num("hud_range", 32, 4, 256);
        // Adds one allow_ key per entry of POWERS, twelve in all; description() turns allow_time
        // into "Lets powered enemies spawn with the time power.".
        for (String power : POWERS) on("allow_" + power);
        at("global", "artifacts"); on("extractor_enabled"); whole("extractor_use_ticks", 70, 1, 1200);
        // global.artifacts.cooldown_ticks accepts 0 to 12000, the same range ability() gives every
        // ability's own cooldown_ticks.
        whole("cooldown_ticks", 100, 0, 12000);
        // Every power has a "general" group for its passives; it is listed first in each power.
        for (String power : POWERS) { at(power, "general"); on("passives_enabled", "fall_immunity"); }
        // Time
        at("time", "general"); on("damage_resistance_enabled");
        // The time.general group is opened again after the loop above, so these keys are appended
        // after every power's passives_enabled and fall_immunity, not beside them, in definition
        // order.
        whole("apply_permanent_time_buffs_damage_resistance_amplifier", 1, 0, 4); num("add_lengthSqr", 0.0001, 0, 1);
        whole("food_level_foodlevel", 20, 0, 20); num("saturation_level_saturationlevel", 5, 0, 20);
        num("on_living_incoming_damage_movement_force", 0.4, 0, 4);
        num("release_accumulated_damage_lengthSqr", 0.0001, 0, 1);
        num("release_accumulated_damage_movement_force", 2, 0, 8);
        num("release_accumulated_damage_movement_force_2", 0.5, 0, 4);
        whole("on_entity_tick_pre_movement_slowdown_duration", 10, 1, 200);
        whole("on_entity_tick_pre_movement_slowdown_amplifier", 6, 0, 255);
        whole("on_entity_tick_pre_jump_duration", 10, 1, 200);
        whole("on_entity_tick_pre_jump_amplifier", 128, 0, 255); whole("on_entity_tick_pre_if", 10, 1, 200);
        whole("on_entity_tick_pre_onEntityTickPre", 2, 0, 64); num("on_entity_tick_pre_getBbWidth", 0.01, 0, 1);
        // ability() opens time.freeze and adds enabled, activation_exhaustion 60, cooldown_ticks
        // 100 and exhaustion_per_second 0 before the freeze values that follow.
        ability("time", "freeze", 60, 100, 0); num("zone_radius_zone_radius", 50, 1, 128);
        // handle_xkey_x gets the "Source:" description because it starts with handle_, and its
        // range reaches below zero, to -2.
        whole("freeze_ticks_freeze_ticks", 600, 20, 12000); num("handle_xkey_x", 1, -2, 4);
        // A per-ability modify_blocks toggle is the kind of key setBlock and destroyBlock take;
        // with time.decay.modify_blocks false, any call passing that key changes no block.
        ability("time", "decay", 40, 100, 0); on("modify_blocks");
        whole("tick_decay_zones_tick_decay_zones_ticks", 100, 0, 131); num("tick_decay_zones_if", 12, 0, 48);
        num("tick_decay_zones_if_2", 12, 0, 48); num("tick_decay_zones_nextFloat", 0.3, 0, 1);
        whole("tick_decay_zones_tick_decay_zones_ticks_2", 10, 1, 200);
        whole("tick_decay_zones_tick_decay_zones_ticks_3", 115, 0, 131);
        num("tick_decay_zones_hit_radius", 12, 0, 48); num("tick_decay_zones_hit_radius_2", 4, 0, 16);
        num("tick_decay_zones_hit_radius_3", 12, 0, 48); num("tick_decay_zones_getY", 0.2, 0, 2);
        num("tick_decay_zones_getZ", 12, 0, 48); num("tick_decay_zones_getZ_2", 12, 0, 48);
        num("base_damage_1", 2, 0, 100); whole("tick_decay_zones_tick_decay_zones_ticks_4", 116, 0, 131);
        whole("tick_decay_zones_tick_decay_zones_ticks_5", 130, 0, 131);
        // fast_forward has exhaustion_per_second 4, so it keeps costing while active, unlike the
        // abilities around it.
        ability("time", "fast_forward", 50, 200, 4); num("on_server_tick_cx", 0.5, -2, 2);
        num("on_server_tick_cx_2", 0.5, -2, 2); whole("on_server_tick_getTickCount", 10, 1, 200);
        whole("on_server_tick_getDayTime", 149, 1, 200); whole("on_server_tick_dx", 65, 1, 257);
        whole("on_server_tick_dx_2", 32, 0, 128); whole("on_server_tick_dz", 65, 1, 257);
        whole("on_server_tick_dz_2", 32, 0, 128); whole("on_server_tick_if", 16, 0, 128);
        whole("on_server_tick_if_2", 16, 0, 128); num("on_server_tick_nextFloat", 0.5, 0, 1);
        ability("time", "anchor", 30, 100, 0);
        // The three rewind toggles default to true; description() words them "Turns restore time
        // on or off." and the like.
        ability("time", "rewind", 80, 400, 0); on("restore_time", "restore_weather", "restore_entities");
        // maximum_tier is a whole number from 1 to 10; exhaustion_per_second is 0 here.
        ability("time", "speed", 20, 20, 0); whole("maximum_tier", 5, 1, 10);
        whole("apply_time_speed_effects_movement_speed_amplifier", 1, 0, 10);
        whole("apply_time_speed_effects_dig_speed_duration", 2, 0, 10);
        whole("apply_time_speed_effects_dig_speed_amplifier", 1, 0, 10);
        // Space
        at("space", "general"); whole("tick_meteors_if", 2, 1, 20); num("tick_meteors_tickMeteors", 0.3, 0, 4);
        num("tick_meteors_tickMeteors_2", 0.3, 0, 4); num("tick_meteors_tickMeteors_3", 0.3, 0, 4);
        num("tick_meteors_tickMeteors_4", 0.02, 0, 1); whole("tick_meteors_if_2", 200, 1, 1200);
        whole("tick_meteors_blocksMotion", 2, 0, 2); whole("send_meteor_visual_distanceToSqr", 128, 0, 512);
        whole("send_meteor_visual_distanceToSqr_2", 128, 0, 512); whole("move_to_safe_spot_maxRadius", 8, 1, 32);
        whole("ensure_void_platform_radius", 16, 1, 64); num("return_from_void_getX", 0.5, -2, 2);
        num("return_from_void_getZ", 0.5, -2, 2);
        // Label example: meteor_scale_meteor_scale becomes "Meteor scale meteor scale", and since
        // the name has no unit word the range message carries no unit.
        ability("space", "meteor", 80, 300, 0); on("modify_blocks"); whole("meteor_scale_meteor_scale", 3, 1, 8);
        // fall_speed has a minimum of 0.1, so 0 is refused; handle_zkey_target_range is in blocks
        // because its name contains range.
        num("fall_speed", 1, 0.1, 4); num("handle_zkey_target_range", 64, 1, 256);
        whole("meteor_height_meteor_height", 60, 10, 200); whole("handle_zkey_startY", 5, 0, 64);
        num("handle_zkey_getX", 0.5, -2, 2); num("handle_zkey_getZ", 0.5, -2, 2);
        whole("explosion_power_explosion_power", 6, 0, 16); num("meteor_shell_meteor_shell", 2, 0, 16);
        whole("crater_radius_crater_radius", 8, 1, 24); num("create_semi_spherical_crater_if", 0.15, 0, 1);
        num("create_semi_spherical_crater_if_2", 0.25, 0, 1); num("create_semi_spherical_crater_if_3", 0.5, 0, 1);
        num("create_semi_spherical_crater_if_4", 0.7, 0, 1);
        num("create_semi_spherical_crater_nextDouble", 0.2, 0, 1);
        whole("detonate_meteor_fire_resistance_duration", 200, 0, 1200);
        whole("detonate_meteor_fire_resistance_duration_2", 60, 0, 1200);
        ability("space", "barrage", 50, 200, 0); on("modify_blocks"); whole("handle_zkey_getUUID", 40, 1, 400);
        whole("tick_barrages_tick_barrages_ticks", 5, 1, 100); num("spawn_mini_diagonal_meteor_impactDist", 8, 0, 48);
        num("spawn_mini_diagonal_meteor_spawnDist", 15, 0, 64);
        num("spawn_mini_diagonal_meteor_spawnDist_2", 10, 0, 64);
        num("spawn_mini_diagonal_meteor_spawnHeight", 25, 0, 128);
        num("spawn_mini_diagonal_meteor_spawnHeight_2", 10, 0, 64);
        num("spawn_mini_diagonal_meteor_movement_force", 1.5, 0.1, 8);
        num("spawn_mini_diagonal_meteor_containing", 2, 0, 8);
        // The void values accept negative numbers; the y-like entries here run from -64 to 320.
        ability("space", "void", 40, 100, 0); num("handle_ckey_teleportTo", 0.5, -1000, 1000);
        num("handle_ckey_teleportTo_2", 101, -64, 320); num("handle_ckey_teleportTo_3", 0.5, -1000, 1000);
        num("handle_ckey_voidPortalEffect", 0.5, -1000, 1000); num("handle_ckey_voidPortalEffect_2", 102, -64, 320);
        num("handle_ckey_voidPortalEffect_3", 0.5, -1000, 1000); num("handle_ckey_hit_radius", 8, 0, 48);
        num("handle_ckey_teleportTo_4", 8.5, -1000, 1000); num("handle_ckey_teleportTo_5", 101, -64, 320);
        num("handle_ckey_teleportTo_6", 8.5, -1000, 1000);
        // phase costs 2 exhaustion per second while active; phase_ticks_phase_ticks gets the unit
        // ticks.
        ability("space", "phase", 30, 100, 2); whole("phase_ticks_phase_ticks", 100, 1, 1200);
        ability("space", "gravity", 60, 200, 3); whole("gravity_ticks_gravity_ticks", 600, 20, 12000);
        // gravity_multiplier is the only value in this group with a range at or below zero, [-4,
        // 0], default -2.
        num("gravity_multiplier", -2, -4, 0); num("object_lift_object_lift", 0.1, 0, 1);
        num("tick_gravity_if", 0.001, 0, 1); num("tick_gravity_if_2", 0.001, 0, 1);
        num("tick_gravity_tickGravity", 0.001, 0, 1); num("tick_gravity_getBoundingBox", 0.1, 0, 2);
        num("tick_gravity_getDeltaMovement", 0.5, 0, 4); num("tick_gravity_if_3", 3, 0, 64);
        num("tick_gravity_fallDamage", 3, 0, 64);
        ability("space", "personal_gravity", 30, 100, 1);
        // flight has zero activation cost and cooldown and costs only its exhaustion_per_second of
        // 2.
        ability("space", "flight", 0, 0, 2);
        // Spider
        at("spider", "general"); whole("tick_isEmpty", 200, 1, 2400);
        // Each of the five stats gets a toggle and an amplifier, e.g.
        // spider.general.damage_boost_enabled and
        // spider.general.apply_permanent_spider_buffs_damage_boost_amplifier; unit() labels the
        // latter amplifier from its ending.
        for (String stat : List.of("damage_resistance", "damage_boost", "movement_speed", "dig_speed", "regeneration")) {
            on(stat + "_enabled"); whole("apply_permanent_spider_buffs_" + stat + "_amplifier", 0, 0, 4);
        }
        // spider.jump: cost 8, cooldown 10, with a base and a charge part for vertical and
        // horizontal values, each in [0, 4].
        ability("spider", "jump", 8, 10, 0); num("vertical_base", 0.5, 0, 4); num("vertical_charge", 1.2, 0, 4);
        num("horizontal_base", 0.3, 0, 4); num("horizontal_charge", 1.5, 0, 4);
        ability("spider", "sense", 10, 100, 0); whole("duration_ticks", 200, 1, 2400); num("radius", 24, 1, 64);
        ability("spider", "swing", 5, 10, 2); num("tick_swings_add", 0.08, 0, 1); num("tick_swings_if", 0.05, 0, 4);
        num("tick_swings_movement_force", 0.3, 0, 2); num("tick_swings_movement_force_2", 0.04, 0, 1);
        num("tick_swings_if_2", 0.5, 0, 1); num("tick_swings_if_3", 0.5, 0, 4); num("tick_swings_add_2", 0.02, 0, 1);
        // tick_swings_max has a floor of 0.5, so 0 is refused for it.
        num("tick_swings_add_3", 0.4, 0, 2); num("tick_swings_max", 3, 0.5, 32); num("tick_swings_max_2", 0.5, 0, 8);
        num("tick_swings_movement_force_3", 0.99, 0, 1); num("tick_swings_length", 2, 0.1, 8);
        // range is defined again under spider.zip; keys differ by the ability part, so both exist
        // side by side.
        num("range", 48, 4, 128); num("sky_anchor_height", 14, 2, 64); num("release_dart", 0.6, 0, 4);
        num("release_apex", 0.8, 0, 4);
        ability("spider", "wall_crawl", 0, 0, 1); num("cling_drag", 0.5, 0, 1); num("climb_speed", 0.2, 0, 1);
        num("slide_speed", 0.08, 0, 1); num("ceiling_lift", 0.1, 0, 1);
        ability("spider", "web_shot", 6, 10, 0); num("speed", 2.2, 0.1, 8);
        // zip adds range, speed and pull_speed as numbers and max_ticks as a whole number of ticks
        // from 1 to 200.
        ability("spider", "zip", 10, 20, 0); num("range", 48, 4, 128); num("speed", 1.6, 0.1, 6);
        num("pull_speed", 1.2, 0.1, 6); whole("max_ticks", 40, 1, 200);
        // Punch
        at("punch", "general"); on("damage_resistance_enabled");
        // Amplifier default 2 within [0, 4]; the damage_resistance_enabled toggle sits in the same
        // punch.general group.
        whole("apply_permanent_punch_buffs_damage_resistance_amplifier", 2, 0, 4);
        num("max_range_maxrange", 50, 1, 128); num("radius_radius", 3, 0.5, 8);
        whole("total_ticks_totalticks", 10, 1, 100); num("tick_client_min", 0.05, 0.005, 1);
        whole("tick_client_repeat", 20, 1, 40); num("tick_client_bars", 20, 0, 40);
        whole("tick_client_repeat_2", 100, 0, 100); num("tick_client_isDown", 0.1, 0, 1);
        num("tick_client_isDown_2", 0.1, 0, 1);
        // buff uses whole steps and maximum_tier from 0 to 9 with cost 20 and cooldown 40.
        ability("punch", "buff", 20, 40, 0); whole("strength_step", 1, 0, 5); whole("speed_step", 1, 0, 5);
        whole("maximum_tier", 4, 0, 9);
        // shockwave: cost 40, cooldown 100, modify_blocks on; handle_zkey_damage gets the unit
        // damage.
        ability("punch", "shockwave", 40, 100, 0); on("modify_blocks"); num("handle_zkey_hit_radius", 20, 0, 48);
        num("handle_zkey_if", 20, 0, 48); num("handle_zkey_damage", 10, 0, 100);
        num("handle_zkey_movement_force", 2, 0, 8); num("handle_zkey_movement_force_2", 0.8, -4, 4);
        num("handle_zkey_if_2", 16, 0, 25); num("handle_zkey_if_3", 20, 0, 25);
        num("handle_zkey_setDeltaMovement", 0.4, -4, 4); num("handle_zkey_setDeltaMovement_2", 0.6, -4, 4);
        num("handle_zkey_nextDouble", 0.4, 0, 4); num("handle_zkey_nextDouble_2", 0.4, -4, 4);
        whole("handle_zkey_if_4", 12, 0, 25); whole("handle_zkey_if_5", 12, 0, 25);
        num("handle_zkey_nextDouble_3", 0.5, 0, 1); num("handle_zkey_nextDouble_4", 0.2, 0, 4);
        num("handle_zkey_nextDouble_5", 0.1, 0, 4); num("handle_zkey_nextDouble_6", 0.2, 0, 4);
        num("handle_zkey_nextDouble_7", 0.5, 0, 1); num("handle_zkey_nextDouble_8", 0.2, 0, 4);
        // serious: cost 100, cooldown 400, modify_blocks on; tick_serious_punches_damage allows up
        // to 200.
        ability("punch", "serious", 100, 400, 0); on("modify_blocks");
        num("tick_serious_punches_movement_force", 0.5, 0, 1); num("tick_serious_punches_getX", 0.5, 0, 1);
        num("tick_serious_punches_getY", 0.5, 0, 1); num("tick_serious_punches_getZ", 0.5, 0, 1);
        num("tick_serious_punches_dot", 0, -64, 64); whole("tick_serious_punches_distSqr", 4, 0, 256);
        num("tick_serious_punches_dot_2", 0, -64, 64); num("tick_serious_punches_getY_2", 1, 0, 16);
        whole("tick_serious_punches_getZ_2", 16, 0, 1024); num("tick_serious_punches_damage", 30, 0, 200);
        num("tick_serious_punches_movement_force_2", 3, 0, 10);
        // table_flip: cost 50, cooldown 200; handle_ckey_radius is a whole number of blocks from 1
        // to 40.
        ability("punch", "table_flip", 50, 200, 0); on("modify_blocks"); whole("handle_ckey_radius", 12, 1, 40);
        num("handle_ckey_nextDouble", 0.35, 0, 1); whole("handle_ckey_liftHeight", 4, 1, 32);
        whole("handle_ckey_liftHeight_2", 4, 1, 32); whole("handle_ckey_getUUID", 590, 0, 2400);
        whole("handle_ckey_nextInt", 20, 1, 400); num("tick_falling_table_blocks_hit_radius", 0.5, 0, 4);
        whole("tick_falling_table_blocks_tickFallingTableBlocks", 100, 1, 1200);
        num("tick_falling_table_blocks_explode", 1.5, 0, 8);
        num("tick_levitating_blocks_setDeltaMovement", 0.5, 0, 4);
        // punch.jump repeats the spider.jump shape under its own group, with different defaults.
        ability("punch", "jump", 8, 10, 0); num("vertical_base", 0.6, 0, 4); num("vertical_charge", 1.6, 0, 4);
        num("horizontal_base", 0.2, 0, 4); num("horizontal_charge", 1.8, 0, 4);
        // Status
        ability("status", "strength", 25, 100, 0); whole("initial_amplifier", 0, 0, 9);
        // Strength, regeneration and speed share initial_amplifier, max_amplifier, tier_step and
        // duration_ticks, with durations up to 12000 ticks.
        whole("max_amplifier", 2, 0, 9); whole("tier_step", 1, 0, 9); whole("duration_ticks", 600, 20, 12000);
        ability("status", "regeneration", 30, 200, 0); whole("initial_amplifier", 0, 0, 9);
        whole("max_amplifier", 2, 0, 9); whole("tier_step", 1, 0, 9); whole("duration_ticks", 400, 20, 12000);
        ability("status", "speed", 20, 100, 0); whole("initial_amplifier", 0, 0, 9); whole("max_amplifier", 2, 0, 9);
        whole("tier_step", 1, 0, 9); whole("duration_ticks", 600, 20, 12000);
        // cleanse: remove_beneficial is defined with off, so it starts false.
        ability("status", "cleanse", 25, 200, 0); off("remove_beneficial");
        // The four debuffs share one shape; their ids come from StatusAbilityHandler.applyTieredDebuff.
        for (String debuff : List.of("weakness", "slowness", "nausea", "levitation")) {
            // Each debuff gets its own group, e.g. status.weakness.range_range, with the same
            // defaults; duration_ticks is capped at 2400 here, not 12000.
            ability("status", debuff, 20, 60, 0); num("range_range", 8, 1, 32); whole("initial_amplifier", 0, 0, 9);
            whole("max_amplifier", 2, 0, 9); whole("tier_step", 1, 0, 9); whole("duration_ticks", 200, 20, 2400);
        }
        // Reality
        at("reality", "general"); whole("cast_clone_random_ability_choice", 5, 1, 5);
        // reality.general holds only tuning values, each described as "Source:" by its cast_clone
        // prefix.
        num("cast_clone_random_ability_damage", 4, 0, 100);
        num("cast_clone_random_ability_movement_force", 1.2, 0, 8);
        num("cast_clone_random_ability_movement_force_2", 0.4, -4, 4);
        whole("cast_clone_random_ability_movement_slowdown_duration", 60, 0, 1200);
        whole("cast_clone_random_ability_movement_slowdown_amplifier", 1, 0, 9);
        whole("cast_clone_random_ability_weakness_duration", 100, 0, 1200);
        whole("cast_clone_random_ability_weakness_amplifier", 0, 0, 9);
        whole("cast_clone_random_ability_confusion_duration", 100, 0, 1200);
        num("cast_clone_random_ability_explode", 1.5, 0, 8); num("cast_clone_random_ability_hit_radius", 12, 0, 48);
        num("cast_clone_random_ability_movement_force_3", 1.5, 0, 8);
        num("cast_clone_random_ability_movement_force_4", 0.3, -4, 4);
        ability("reality", "swap", 20, 40, 0); num("handle_zkey_hit_radius_3", 16, 0, 64);
        num("handle_zkey_getY_2", 5, 0, 64); num("handle_zkey_movement_force", 0.5, 0, 1);
        whole("handle_zkey_sendToPlayersNear", 64, 0, 512);
        ability("reality", "mass_swap", 50, 200, 0); num("handle_zkey_hit_radius", 60, 0, 128);
        num("handle_zkey_hit_radius_2", 12, 0, 64); num("handle_zkey_getY", 5, 0, 64);
        // inversion costs 3 exhaustion per second while active.
        ability("reality", "inversion", 50, 200, 3); whole("handle_xkey_position", 200, 1, 2400);
        num("tick_reverse_zones_rad", 16, 1, 64); num("tick_reverse_zones_horizontalDistanceSqr", 0.0025, 0, 1);
        num("tick_reverse_zones_abs", 0.1, 0, 2); num("tick_reverse_zones_setDeltaMovement", 1, 0, 4);
        num("tick_reverse_zones_setDeltaMovement_2", 1, 0, 4);
        num("tick_reverse_zones_horizontalDistanceSqr_2", 0.01, 0, 4);
        num("tick_reverse_zones_horizontalDistanceSqr_3", 0.01, 0, 4);
        num("tick_reverse_zones_movement_force", 0.2, 0, 2); num("tick_reverse_zones_lengthSqr", 0.0025, 0, 1);
        num("tick_reverse_zones_getYRot", 180, -360, 360); num("tick_reverse_zones_distanceToSqr", 16, 0, 64);
        num("tick_reverse_zones_distanceToSqr_2", 16, 0, 64);
        ability("reality", "singularity", 90, 400, 0); on("modify_blocks");
        num("handle_xkey_movement_force", 8, 0, 32); whole("handle_xkey_getUUID", 160, 20, 2400);
        whole("tick_isClientSide", 170, 20, 2600);
        num("should_render_at_sqr_distance_shouldRenderAtSqrDistance", 256, 0, 1024);
        num("should_render_at_sqr_distance_shouldRenderAtSqrDistance_2", 256, 0, 1024);
        whole("tick_black_holes_elapsed", 160, 20, 2400); num("tick_black_holes_currentRadius", 8, 0, 32);
        num("tick_black_holes_currentRadius_2", 160, 1, 2400); num("tick_black_holes_currentRadius_3", 8, 0, 32);
        num("tick_black_holes_coreRadius", 3.5, 0, 8); num("tick_black_holes_coreRadius_2", 160, 1, 2400);
        num("tick_black_holes_coreRadius_3", 3.5, 0, 8); whole("tick_black_holes_tick_black_holes_ticks", 20, 1, 200);
        whole("tick_black_holes_tearRadius", 10, 0, 32); num("tick_black_holes_movement_force", 0.3, 0, 4);
        num("tick_black_holes_movement_force_2", 0.3, 0, 4); num("tick_black_holes_damage", 4, 0, 100);
        num("tick_black_holes_nextFloat", 0.3, 0, 1); num("tick_black_holes_radialSpeed", 0.8, 0, 4);
        num("tick_black_holes_radialSpeed_2", 0.3, 0, 4); num("tick_black_holes_radialSpeed_3", 2, 0, 16);
        num("tick_black_holes_swirlSpeed", 0.6, 0, 4); num("tick_black_holes_swirlSpeed_2", 1.5, 0, 16);
        num("tick_black_holes_swirlSpeed_3", 1, 0.1, 16); num("tick_black_holes_explode", 4, 0, 10);
        // rotation: cost 80, cooldown 400, 4 exhaustion per second; handle_ckey_nextStage is a
        // whole number from 1 to 4.
        ability("reality", "rotation", 80, 400, 4); whole("handle_ckey_nextStage", 4, 1, 4);
        whole("handle_ckey_WorldRotationState", 1200, 20, 24000);
        ability("reality", "random_gravity", 50, 200, 0); whole("handle_ckey_position", 200, 1, 200);
        whole("tick_random_gravity_AABB", 16, 0, 64); whole("tick_random_gravity_AABB_2", 16, 0, 64);
        whole("tick_random_gravity_AABB_3", 16, 0, 64); whole("tick_random_gravity_tickRandomGravity", 16, 0, 64);
        whole("tick_random_gravity_tickRandomGravity_2", 16, 0, 64);
        whole("tick_random_gravity_tickRandomGravity_3", 16, 0, 64);
        whole("tick_random_gravity_tick_random_gravity_ticks", 10, 1, 200);
        whole("tick_random_gravity_tick_random_gravity_ticks_2", 40, 1, 200);
        num("tick_random_gravity_tickRandomGravity_4", 0.2, 0, 4); num("tick_random_gravity_nextDouble", 3, 0, 8);
        num("tick_random_gravity_nextDouble_2", 0.2, 0, 8); num("tick_random_gravity_setDeltaMovement", 1, 0, 2);
        num("tick_random_gravity_setDeltaMovement_2", 0.02, 0, 1); num("tick_random_gravity_if", 0.5, 0, 2);
        num("tick_random_gravity_max", 0.6, 0, 1); num("tick_random_gravity_max_2", 0.3, 0, 4);
        whole("tick_random_gravity_tick_random_gravity_ticks_3", 1, 0, 200);
        whole("tick_random_gravity_tick_random_gravity_ticks_4", 200, 1, 200);
        // vector_field has cooldown 0, so only its activation cost of 30 limits it.
        ability("reality", "vector_field", 30, 0, 0); whole("handle_vkey_put", 200, 1, 2400);
        whole("handle_vkey_put_2", 400, 0, 6000); num("tick_vector_fields_hit_radius", 4, 0, 16);
        // copy_equipment defaults to true; handle_vkey_canSpawn is a whole number from 1 to 5.
        ability("reality", "clones", 70, 400, 0); on("copy_equipment"); whole("handle_vkey_canSpawn", 5, 1, 5);
        num("handle_vkey_cx", 2.5, 0, 16); num("handle_vkey_cz", 2.5, 0, 16);
        whole("handle_vkey_damage_resistance_duration", 100, 0, 1200);
        whole("handle_vkey_damage_resistance_amplifier", 1, 0, 4); whole("handle_vkey_getUUID", 1200, 20, 12000);
        // The exact key reality.clones.create_attributes_add gets the unit "health points";
        // create_attributes_add_2 and _3 match no rule and get no unit.
        num("create_attributes_add", 20, 1, 200); num("create_attributes_add_2", 0.3, 0, 1);
        num("create_attributes_add_3", 4, 0, 50); num("register_goals_MeleeAttackGoal", 1.2, 0, 4);
        whole("register_goals_addGoal", 3, 0, 10); num("register_goals_LookAtPlayerGoal", 8, 0, 64);
        whole("register_goals_addGoal_2", 4, 0, 10); whole("register_goals_addGoal_3", 3, 0, 10);
        whole("tick_clones_tick_clones_ticks", 60, 1, 1200);
        // Frostfire
        at("frostfire", "general");
        on("fire_immunity", "freeze_immunity", "damage_resistance_enabled", "damage_boost_enabled");
        whole("apply_permanent_frostfire_buffs_damage_resistance_amplifier", 1, 0, 4);
        whole("apply_permanent_frostfire_buffs_damage_boost_amplifier", 0, 0, 4);
        // melee_freeze_chance is a number in [0, 1]; the *_duration values after it get the unit
        // ticks.
        num("melee_freeze_chance", 0.5, 0, 1); whole("on_incoming_damage_freeze_duration", 100, 0, 1200);
        whole("on_incoming_damage_movement_slowdown_duration", 60, 0, 1200);
        whole("on_incoming_damage_movement_slowdown_amplifier", 1, 0, 9);
        whole("on_incoming_damage_burn_duration", 80, 0, 1200); whole("charge_ticks_chargeticks", 60, 1, 400);
        num("max_distance_maxdistance", 30, 1, 128); num("step_per_tick_steppertick", 4, 0.5, 16);
        num("max_range_maxrange", 30, 1, 96); whole("total_ticks_totalticks", 20, 1, 200);
        whole("send_ember_domain_visual_send_ember_domain_visual_ticks", 200, 1, 200);
        num("send_ice_comet_visual_movement_force", 0.5, 0, 4);
        whole("send_ice_comet_visual_distanceToSqr", 64, 0, 512);
        whole("send_ice_comet_visual_distanceToSqr_2", 64, 0, 512);
        num("send_ember_comet_visual_movement_force", 0.5, 0, 4); whole("send_ember_visual_center", 64, 0, 512);
        whole("send_ember_visual_center_2", 64, 0, 512); whole("tick_client_tick_client_ticks", 7, 1, 20);
        num("tick_client_add", 0.6, 0, 2); num("tick_client_add_2", 0.6, 0, 2); whole("tick_client_if", 10, 1, 100);
        // fireball and ice_comet define the same names under different groups, so no key collides;
        // only the defaults differ.
        ability("frostfire", "fireball", 25, 30, 0); on("modify_blocks");
        num("handle_xkey_movement_force", 1.5, 0, 8); num("handle_xkey_movement_force_2", 1.2, 0.1, 8);
        num("tick_projectiles_AABB", 1, 0, 8); num("tick_projectiles_AABB_2", 1, 0, 8);
        num("tick_projectiles_AABB_3", 1, 0, 8); num("tick_projectiles_AABB_4", 1, 0, 8);
        num("tick_projectiles_AABB_5", 1, 0, 8); num("tick_projectiles_AABB_6", 1, 0, 8);
        num("tick_projectiles_blocksMotion", 40, 1, 46); num("tick_projectiles_burn_duration", 100, 0, 1200);
        num("tick_projectiles_damage", 14, 0, 100); num("tick_projectiles_if", 9, 0, 27);
        num("tick_projectiles_freeze_duration", 0, 0, 1200); num("tick_projectiles_damage_2", 0, 0, 100);
        num("tick_projectiles_movement_slowdown_duration", 0, 0, 1200);
        num("tick_projectiles_movement_slowdown_amplifier", 0, 0, 9);
        // off makes frostfire.ice_comet.modify_blocks start false, unlike fireball's.
        ability("frostfire", "ice_comet", 25, 30, 0); off("modify_blocks");
        num("handle_xkey_movement_force", 1.5, 0, 8); num("handle_xkey_movement_force_2", 1.2, 0.1, 8);
        num("tick_projectiles_AABB", 1, 0, 8); num("tick_projectiles_AABB_2", 1, 0, 8);
        num("tick_projectiles_AABB_3", 1, 0, 8); num("tick_projectiles_AABB_4", 1, 0, 8);
        num("tick_projectiles_AABB_5", 1, 0, 8); num("tick_projectiles_AABB_6", 1, 0, 8);
        num("tick_projectiles_blocksMotion", 40, 1, 46); num("tick_projectiles_burn_duration", 0, 0, 1200);
        num("tick_projectiles_damage", 0, 0, 100); num("tick_projectiles_if", 0, 0, 27);
        num("tick_projectiles_freeze_duration", 140, 0, 1200); num("tick_projectiles_damage_2", 10, 0, 100);
        num("tick_projectiles_movement_slowdown_duration", 100, 0, 1200);
        num("tick_projectiles_movement_slowdown_amplifier", 2, 0, 9);
        // domain: cost 70, cooldown 300; handle_ckey_position is a whole number from 1 to 200.
        ability("frostfire", "domain", 70, 300, 0); whole("handle_ckey_position", 200, 1, 200);
        num("handle_ckey_px", 0.2, -2, 4); whole("tick_fire_rings_tick_fire_rings_ticks", 10, 1, 200);
        num("tick_fire_rings_r", 20, 0, 48); num("tick_fire_rings_speed", 0.2, 0, 4);
        num("tick_fire_rings_speed_2", 0.3, 0, 4); num("tick_fire_rings_nextDouble", 0.1, 0, 1);
        whole("tick_fire_rings_tick_fire_rings_ticks_2", 10, 1, 200); whole("tick_fire_rings_AABB", 20, 0, 48);
        whole("tick_fire_rings_AABB_2", 3, 0, 16); whole("tick_fire_rings_AABB_3", 20, 0, 48);
        whole("tick_fire_rings_AABB_4", 20, 0, 48); whole("tick_fire_rings_AABB_5", 4, 0, 16);
        whole("tick_fire_rings_AABB_6", 20, 0, 48); num("tick_fire_rings_getY", 400, 0, 2304);
        whole("tick_fire_rings_burn_duration", 60, 0, 1200); num("tick_fire_rings_damage", 3, 0, 100);
        // icicles: tick_getY has a floor of 0.05, and the detonate_* durations and amplifier are
        // whole numbers.
        ability("frostfire", "icicles", 35, 60, 0); num("handle_ckey_rx", 8, 0, 32); num("handle_ckey_rz", 8, 0, 32);
        num("handle_ckey_spawnY", 10, 0, 64); num("handle_ckey_spawnY_2", 6, 0, 32); num("tick_getY", 0.8, 0.05, 4);
        num("tick_hit_radius", 0.5, 0, 4); num("tick_hit_radius_2", 0.5, 0, 4);
        whole("tick_blocksMotion", 100, 1, 600); num("detonate_damage", 4, 0, 100);
        whole("detonate_freeze_duration", 60, 0, 1200); whole("detonate_movement_slowdown_duration", 60, 0, 1200);
        whole("detonate_movement_slowdown_amplifier", 1, 0, 9); whole("detonate_getZ", 64, 0, 512);
        // glacier: modify_blocks on; several tick_glaciers_* values have non-zero floors such as
        // 0.01 and 0.1.
        ability("frostfire", "glacier", 50, 100, 0); on("modify_blocks"); num("tick_glaciers_currentWidth", 1, 0, 8);
        num("tick_glaciers_currentWidth_2", 2, 0, 8); num("tick_glaciers_currentWidth_3", 1, 0, 4);
        num("tick_glaciers_currentHeight", 4, 0, 16); num("tick_glaciers_currentHeight_2", 1, 0, 4);
        num("tick_glaciers_if", 0.6, 0, 1); num("tick_glaciers_pow", 0.6, 0, 1);
        num("tick_glaciers_pow_2", 0.4, 0.01, 1); num("tick_glaciers_pow_3", 2, 0.1, 4);
        num("tick_glaciers_pow_4", 6, 0, 32); whole("tick_glaciers_tickGlaciers", 12, 0, 256);
        num("tick_glaciers_tickGlaciers_2", 0.5, 0, 4); num("tick_glaciers_tickGlaciers_3", 0.4, 0, 4);
        num("tick_glaciers_tickGlaciers_4", 0.5, 0, 4); num("tick_glaciers_tickGlaciers_5", 0.05, 0, 2);
        num("tick_glaciers_yMin", 0.6, 0, 1); num("tick_glaciers_needleSharpness", 1, 0, 4);
        num("tick_glaciers_needleSharpness_2", 0.5, 0, 4); num("tick_glaciers_if_2", 0.5, 0, 1);
        num("tick_glaciers_tickGlaciers_6", 2, 0, 8); num("tick_glaciers_if_3", 2.25, 0, 64);
        num("tick_glaciers_if_4", 2, -1, 8); num("tick_glaciers_tickGlaciers_7", 0.2, 0, 1);
        num("tick_glaciers_tickGlaciers_8", 0.6, 0, 1); whole("tick_glaciers_immutable", 200, 1, 6000);
        whole("tick_glaciers_AABB", 2, 0, 16); whole("tick_glaciers_tickGlaciers_9", 1, 0, 16);
        whole("tick_glaciers_freeze_duration", 100, 0, 1200); num("tick_glaciers_damage", 6, 0, 100);
        whole("tick_glaciers_movement_slowdown_duration", 60, 0, 1200);
        whole("tick_glaciers_movement_slowdown_amplifier", 2, 0, 9);
        // jet costs 12 exhaustion per second while active; its three toggles all start true.
        ability("frostfire", "jet", 10, 20, 12); on("modify_blocks", "pause_recovery", "sound_enabled");
        whole("handle_fire_jet_channel_handle_fire_jet_channel_ticks", 30, 1, 200);
        whole("tick_fire_breaths_tick_fire_breaths_ticks", 40, 0, 200); num("tick_fire_breaths_min", 12, 2, 48);
        num("tick_fire_breaths_min_2", 0.5, 0, 8); num("tick_fire_breaths_currentRadius", 2, 0, 8);
        num("tick_fire_breaths_radInt", 0.6, 0, 2); num("tick_fire_breaths_nextDouble_4", 0.1, 0, 1);
        num("tick_fire_breaths_nextDouble", 0.2, 0, 1); num("tick_fire_breaths_nextDouble_2", 0.5, 0, 1);
        num("tick_fire_breaths_nextDouble_3", 0.05, 0, 1); whole("tick_fire_breaths_burn_duration", 100, 0, 1200);
        num("tick_fire_breaths_damage", 2, 0, 100); num("tick_fire_breaths_movement_force", 0.3, 0, 4);
        num("tick_fire_breaths_movement_force_2", 0.1, -2, 2); num("sound_volume", 1, 0, 2);
        // max_speed_kmh gets the unit km/h, so 10 is refused with "Enter 18–720 km/h for Max speed
        // kmh".
        ability("frostfire", "flight", 0, 0, 3); on("roll_enabled"); num("max_speed_kmh", 180, 18, 720);
        num("cruise_speed_kmh", 108, 0, 720); num("acceleration", 0.08, 0.005, 1); num("steering", 0.05, 0, 1);
        num("braking", 0.06, 0.005, 1); num("roll_speed", 6, 0, 30); num("sonic_threshold", 2, 0.1, 10);
        whole("trail_particles", 4, 0, 32);
        // cataclysm has the longest cooldown among the abilities, 600 ticks; grounded_charge and
        // modify_blocks start true.
        ability("frostfire", "cataclysm", 150, 600, 0); on("grounded_charge", "modify_blocks");
        num("tick_ultimates_setDeltaMovement", 0, -1, 1); whole("tick_ultimates_progress", 60, 1, 400);
        num("tick_ultimates_progress_2", 60, 1, 400); whole("tick_ultimates_angle", 60, 1, 400);
        num("tick_ultimates_angle_2", 0.15, 0, 2); num("tick_ultimates_r", 3, 0, 16);
        num("tick_ultimates_r_2", 0.6, 0, 1); num("tick_ultimates_h", 0.5, -4, 8);
        num("tick_ultimates_h_2", 1.5, 0, 8); whole("tick_ultimates_tick_ultimates_ticks", 10, 1, 200);
        num("tick_ultimates_pitch", 0.6, 0, 2); num("tick_ultimates_pitch_2", 0.8, 0, 2);
        whole("tick_ultimates_tick_ultimates_ticks_2", 10, 1, 200); num("tick_ultimates_hit_radius", 4, 0, 16);
        num("tick_ultimates_movement_force", 1, 0, 8); num("tick_ultimates_movement_force_2", 0.3, -4, 4);
        num("tick_ultimates_damage", 2, 0, 100); num("tick_ultimates_secLeft", 20, 1, 20);
        num("tick_ultimates_hit_radius_2", 1, 0, 8); num("tick_ultimates_hit_radius_3", 0.5, 0, 4);
        num("tick_ultimates_movement_force_3", 1, 0, 8); whole("tick_ultimates_rBlock", 2, 0, 6);
        whole("tick_ultimates_if", 4, 0, 36); num("tick_ultimates_hit_radius_4", 1.5, 0, 8);
        num("tick_ultimates_damage_2", 12, 0, 100); num("tick_ultimates_movement_force_4", 1.5, 0, 8);
        num("tick_ultimates_movement_force_5", 0.5, -4, 4); whole("detonate_thermal_crater_craterRadius", 8, 1, 24);
        whole("detonate_thermal_crater_innerSq", 4, 0, 24); whole("detonate_thermal_crater_innerSq_2", 4, 0, 24);
        num("detonate_thermal_crater_if", 0.1, 0, 1); num("detonate_thermal_crater_if_2", 0.3, 0, 1);
        num("detonate_thermal_crater_if_3", 0.6, 0, 1); num("detonate_thermal_crater_if_4", 0.7, 0, 1);
        num("detonate_thermal_crater_nextDouble", 0.15, 0, 1); num("detonate_thermal_crater_AABB", 12, 0, 48);
        num("detonate_thermal_crater_AABB_2", 12, 0, 48); num("detonate_thermal_crater_AABB_3", 12, 0, 48);
        num("detonate_thermal_crater_detonateThermalCrater", 12, 0, 48);
        num("detonate_thermal_crater_detonateThermalCrater_2", 12, 0, 48);
        num("detonate_thermal_crater_detonateThermalCrater_3", 12, 0, 48);
        num("detonate_thermal_crater_distanceToSqr", 144, 0, 2304); num("detonate_thermal_crater_damage", 20, 0, 200);
        whole("detonate_thermal_crater_freeze_duration", 140, 0, 1200);
        whole("detonate_thermal_crater_movement_slowdown_duration", 100, 0, 1200);
        whole("detonate_thermal_crater_movement_slowdown_amplifier", 2, 0, 9);
        whole("detonate_thermal_crater_burn_duration", 100, 0, 1200);
        num("detonate_thermal_crater_movement_force", 2, 0, 8);
        num("detonate_thermal_crater_movement_force_2", 0.8, -4, 4);
        whole("detonate_thermal_crater_fire_resistance_duration", 200, 0, 1200);
        num("detonate_thermal_crater_setDeltaMovement", 0, -1, 1);
        // Earth
        at("earth", "general"); on("damage_resistance_enabled", "damage_boost_enabled");
        // Both earth amplifiers default to 2 within [0, 4].
        whole("apply_permanent_earth_buffs_damage_resistance_amplifier", 2, 0, 4);
        whole("apply_permanent_earth_buffs_damage_boost_amplifier", 2, 0, 4);
        // arena: max_radius_maxradius is a whole number from 3 to 48, and its label is "Max radius
        // maxradius".
        ability("earth", "arena", 50, 200, 0); on("modify_blocks"); whole("max_radius_maxradius", 10, 3, 48);
        whole("wall_height_wallheight", 5, 1, 32); whole("tick_expanding_arenas_tickExpandingArenas", 1, 1, 16);
        num("tick_expanding_arenas_getX", 0.5, -2, 2); num("tick_expanding_arenas_getY", 0.1, -2, 4);
        num("tick_expanding_arenas_getZ", 0.5, -2, 2); whole("tick_expanding_arenas_min", 48, 0, 512);
        whole("tick_expanding_arenas_min_2", 6, 0, 64); num("tick_expanding_arenas_min_3", 0.05, -2, 2);
        num("tick_expanding_arenas_min_4", 0.05, -2, 2);
        num("tick_expanding_arenas_tickExpandingArenas_2", 1.5, 0, 8);
        num("tick_expanding_arenas_tickExpandingArenas_3", 0.6, 0, 2);
        num("tick_expanding_arenas_tickExpandingArenas_4", 0.6, 0, 2); num("tick_expanding_arenas_value", 3, 0, 8);
        num("tick_expanding_arenas_value_2", 0.8, 0, 2); num("tick_expanding_arenas_getX_2", 0.5, -2, 2);
        num("tick_expanding_arenas_getY_2", 0.1, -2, 4); num("tick_expanding_arenas_getZ_2", 0.5, -2, 2);
        whole("tick_expanding_arenas_tickExpandingArenas_5", 40, 0, 512);
        num("tick_expanding_arenas_tickExpandingArenas_6", 0.05, -2, 2);
        num("tick_expanding_arenas_tickExpandingArenas_7", 0.05, -2, 2);
        num("tick_expanding_arenas_pitch", 0.7, 0, 2); num("tick_expanding_arenas_pitch_2", 0.5, 0, 2);
        num("tick_expanding_arenas_tickExpandingArenas_8", 1.5, 0, 8);
        num("tick_expanding_arenas_tickExpandingArenas_9", 3, 0, 8);
        num("tick_expanding_arenas_tickExpandingArenas_10", 0.6, 0, 2);
        num("tick_expanding_arenas_tickExpandingArenas_11", 2, 0, 8);
        num("tick_expanding_arenas_tickExpandingArenas_12", 1.2, 0, 2);
        num("tick_expanding_arenas_getX_3", 0.5, -2, 2); num("tick_expanding_arenas_getZ_3", 0.5, -2, 2);
        whole("tick_expanding_arenas_tickExpandingArenas_13", 60, 0, 512);
        // pillars: modify_blocks on; pillar counts and heights are whole numbers starting at 1.
        ability("earth", "pillars", 40, 100, 0); on("modify_blocks");
        whole("handle_zkey_targetTotalPillars", 20, 1, 64); whole("handle_zkey_targetTotalPillars_2", 6, 1, 64);
        num("handle_zkey_hit_radius", 12, 0, 64); num("handle_zkey_dist", 3, 0, 32);
        num("handle_zkey_dist_2", 9, 0, 32); whole("handle_zkey_pillarHeight", 4, 1, 32);
        whole("handle_zkey_pillarHeight_2", 4, 1, 32); num("tick_rising_pillars_AABB", 1, 0, 8);
        num("tick_rising_pillars_AABB_2", 3, 0, 8); whole("tick_rising_pillars_if", 4, 1, 32);
        // chunk: handle_xkey_target_range is a number of blocks from 1 to 128.
        ability("earth", "chunk", 35, 60, 0); on("modify_blocks"); num("handle_xkey_target_range", 32, 1, 128);
        whole("handle_xkey_radius", 3, 1, 8); num("handle_xkey_setDeltaMovement", 0.25, 0, 4);
        num("handle_xkey_movement_force_3", 2, 0, 8); whole("handle_xkey_movement_force_4", 20, 0, 200);
        num("tick_earth_chunks_nextDouble", 0.5, 0, 1); num("tick_earth_chunks_nextDouble_2", 0.3, 0, 4);
        num("tick_earth_chunks_nextDouble_3", 0.5, 0, 1); num("tick_earth_chunks_nextDouble_4", 0.2, 0, 4);
        num("tick_earth_chunks_nextDouble_5", 0.5, 0, 1); num("tick_earth_chunks_nextDouble_6", 0.3, 0, 4);
        num("tick_earth_chunks_hit_radius", 0.5, 0, 4); whole("tick_earth_chunks_tickEarthChunks", 3, 0, 3);
        num("tick_earth_chunks_explode", 2.5, 0, 10); whole("tick_earth_chunks_AABB", 4, 0, 16);
        whole("tick_earth_chunks_AABB_2", 4, 0, 16); whole("tick_earth_chunks_AABB_3", 4, 0, 16);
        whole("tick_earth_chunks_AABB_4", 4, 0, 16); whole("tick_earth_chunks_AABB_5", 4, 0, 16);
        whole("tick_earth_chunks_AABB_6", 4, 0, 16); num("tick_earth_chunks_damage", 12, 0, 100);
        // swarm: handle_xkey_movement_force_2 is defined with whole, so it refuses fractions
        // unlike its neighbour.
        ability("earth", "swarm", 45, 100, 0); on("modify_blocks"); num("handle_xkey_movement_force", 2.2, 0, 8);
        whole("handle_xkey_movement_force_2", 30, 0, 200); whole("handle_xkey_dx", 4, 0, 16);
        whole("handle_xkey_dx_2", 4, 0, 16); whole("handle_xkey_dx_3", 24, 1, 256); whole("handle_xkey_dz", 4, 0, 16);
        whole("handle_xkey_dz_2", 4, 0, 16); whole("handle_xkey_dz_3", 24, 1, 256);
        num("handle_xkey_nextDouble", 0.6, 0, 1); num("handle_xkey_nextDouble_2", 0.5, 0, 1);
        num("handle_xkey_nextDouble_3", 0.2, 0, 4); num("handle_xkey_nextDouble_4", 0.3, 0, 4);
        num("handle_xkey_nextDouble_5", 0.2, 0, 4); num("handle_xkey_nextDouble_6", 0.5, 0, 1);
        num("handle_xkey_nextDouble_7", 0.2, 0, 4); num("tick_levitating_swarms_nextDouble", 0.5, 0, 1);
        num("tick_levitating_swarms_nextDouble_2", 0.4, 0, 4); num("tick_levitating_swarms_nextDouble_3", 0.5, 0, 1);
        num("tick_levitating_swarms_nextDouble_4", 0.2, 0, 4); num("tick_levitating_swarms_nextDouble_5", 0.5, 0, 1);
        num("tick_levitating_swarms_nextDouble_6", 0.4, 0, 4); num("tick_levitating_swarms_hit_radius", 0.5, 0, 4);
        num("tick_levitating_swarms_explode", 1, 0, 10); num("tick_levitating_swarms_AABB", 1.5, 0, 8);
        num("tick_levitating_swarms_AABB_2", 1.5, 0, 8); num("tick_levitating_swarms_AABB_3", 1.5, 0, 8);
        num("tick_levitating_swarms_AABB_4", 1.5, 0, 8); num("tick_levitating_swarms_AABB_5", 1.5, 0, 8);
        num("tick_levitating_swarms_AABB_6", 1.5, 0, 8); num("tick_levitating_swarms_damage", 6, 0, 100);
        whole("tick_levitating_swarms_tick_levitating_swarms_ticks", 100, 0, 1200);
        whole("tick_levitating_swarms_tickLevitatingSwarms", 3, 0, 3);
        // slam defines no modify_blocks toggle, so a setBlock call passing
        // earth.slam.modify_blocks would fail in b() with an unknown key.
        ability("earth", "slam", 30, 60, 0); num("handle_ckey_hit_radius", 6, 0, 32);
        num("handle_ckey_getDeltaMovement", 0.5, -4, 4); num("handle_ckey_getDeltaMovement_2", 1, -4, 4);
        num("handle_ckey_getDeltaMovement_3", 0.5, -4, 4); num("handle_ckey_damage", 8, 0, 100);
        // mousetrap: tick_mousetraps_trapDamage gets the unit damage from unit()'s trapDamage
        // rule.
        ability("earth", "mousetrap", 30, 100, 0); on("modify_blocks"); num("handle_ckey_maxDist", 24, 1, 96);
        num("handle_ckey_hit_radius_2", 0.5, 0, 4); num("handle_ckey_getX", 0.5, -2, 2);
        num("handle_ckey_getZ", 0.5, -2, 2); whole("tick_mousetraps_tick_mousetraps_ticks", 4, 1, 40);
        whole("tick_mousetraps_tick_mousetraps_ticks_2", 3, 0, 8); whole("tick_mousetraps_abs", 3, 0, 8);
        num("tick_mousetraps_getX", 0.5, -2, 2); num("tick_mousetraps_getY", 0.5, -2, 4);
        num("tick_mousetraps_getZ", 0.5, -2, 2); num("tick_mousetraps_pitch", 0.6, 0, 2);
        num("tick_mousetraps_pitch_2", 0.1, 0, 1); num("tick_mousetraps_tickMousetraps_5", 1.5, 0, 8);
        whole("tick_mousetraps_tick_mousetraps_ticks_3", 40, 1, 400); num("tick_mousetraps_getX_2", 0.5, -2, 2);
        num("tick_mousetraps_getZ_2", 0.5, -2, 2); whole("tick_mousetraps_getZ_3", 40, 0, 512);
        num("tick_mousetraps_getZ_4", 0.3, 0, 4); num("tick_mousetraps_trapDamage", 10, 0, 100);
        num("tick_mousetraps_hit_radius", 1.5, 0, 8); num("tick_mousetraps_hit_radius_2", 1.5, 0, 8);
        whole("tick_mousetraps_movement_slowdown_duration", 100, 0, 1200);
        whole("tick_mousetraps_movement_slowdown_amplifier", 2, 0, 9);
        num("tick_mousetraps_tickMousetraps", 2.5, 0, 8); whole("tick_mousetraps_tickMousetraps_2", 16, 0, 128);
        num("tick_mousetraps_tickMousetraps_3", 0.05, -2, 2); num("tick_mousetraps_tickMousetraps_4", 0.02, -2, 2);
        // Theft
        at("theft", "general"); on("resistance_enabled", "advanced_stealing"); whole("resistance_amplifier", 0, 0, 4);
        // steal: cost 10, cooldown 40, with range in blocks from 1 to 64.
        ability("theft", "steal", 10, 40, 0); num("range", 16, 1, 64);
        // aim_angle ends with angle, so its unit is degrees; sun and moon each cost 1 exhaustion
        // per second.
        ability("theft", "sun", 60, 600, 1); num("light_radius", 12, 1, 32); num("aim_angle", 10, 1, 90);
        whole("duration_ticks", 1200, 0, 72000);
        ability("theft", "moon", 60, 600, 1); num("light_radius", 10, 1, 32); num("aim_angle", 10, 1, 90);
        whole("duration_ticks", 1200, 0, 72000); whole("light_level", 10, 0, 15);
        // maximum_serialized_bytes has no unit word, so a value of 100 is refused with "Enter
        // 1024–1048576 for Maximum serialized bytes".
        ability("theft", "item", 15, 100, 0); whole("maximum_serialized_bytes", 65536, 1024, 1048576);
        ability("theft", "ability", 30, 200, 0);
        ability("theft", "give", 5, 10, 0);
        // maintain has no activation cost and no cooldown, only a steady 0.5 exhaustion per
        // second.
        ability("theft", "maintain", 0, 0, 0.5); whole("duration_ticks", 1200, 0, 72000);
        // snapback, traits, heat, momentum and visuals are opened with at, not ability, so they
        // carry no cost or cooldown keys; theft.snapback still gets its own enabled toggle.
        at("theft", "snapback"); on("enabled", "modify_blocks"); num("damage", 4, 0, 100); num("recoil", 0.3, 0, 4);
        // Every trait value is a plain number; impact_cooldown_ticks is the whole number in this
        // group.
        at("theft", "traits"); num("maximum_impulse", 3, 0.1, 10); num("bounce_minimum", 0.4, 0, 4);
        num("bounce_strength", 0.85, 0, 2); num("brittle_damage_multiplier", 1.5, 1, 10);
        num("brittle_mining_multiplier", 3, 0.1, 20); whole("impact_cooldown_ticks", 10, 0, 200);
        // slip_friction accepts 0.05 to 1.1, so validate's message reads "Enter 0.05–1.1 for Slip
        // friction".
        num("impact_min_speed", 0.5, 0, 4); num("slip_friction", 0.98, 0.05, 1.1);
        num("spring_charge_rate", 0.05, 0.005, 1); num("spring_strength", 0.15, 0, 2);
        num("spring_max_force", 0.8, 0, 4); num("sticky_bind_radius", 0.5, 0, 4); num("sticky_drag", 0.5, 0, 1);
        num("sticky_velocity_blend", 0.5, 0, 1); num("tension_launch", 1.2, 0, 4); num("weight_drag", 0.85, 0, 1);
        num("weight_gravity", 0.04, 0, 1); num("weight_impact_max_damage", 10, 0, 100);
        num("weight_impact_scale", 6, 0, 40); num("weightless_fall_retention", 0.6, 0, 1);
        // heat has a single whole value, capacity_ticks, from 1 to 2400.
        at("theft", "heat"); whole("capacity_ticks", 200, 1, 2400);
        at("theft", "momentum"); num("bank_capacity", 4, 0.1, 16); whole("drain_ticks", 40, 1, 600);
        whole("burst_ticks", 40, 1, 600); num("burst_acceleration", 0.15, 0, 2); num("maximum_speed", 2.5, 0.1, 10);
        num("source_retention", 0.5, 0, 1);
        // visuals.duration_ticks is a whole number of ticks from 1 to 200.
        at("theft", "visuals"); whole("duration_ticks", 30, 1, 200); num("intensity", 1, 0, 2);
        num("ribbon_width", 0.08, 0.01, 1);
        // Potency of the four measured stat traits (TheftStats): share kept by the source and cap of the bonus.
        at("theft", "speed"); num("source_retention", 0.5, 0, 1); num("maximum_bonus", 0.1, 0, 1);
        // Each stat trait gets the same two keys; only the cap of maximum_bonus differs.
        at("theft", "jump"); num("source_retention", 0.5, 0, 1); num("maximum_bonus", 0.5, 0, 2);
        at("theft", "sharp"); num("source_retention", 0.5, 0, 1); num("maximum_bonus", 8, 0, 40);
        at("theft", "knockback"); num("source_retention", 0.5, 0, 1); num("maximum_bonus", 0.6, 0, 1);
        // Judge
        for (int slot = 1; slot <= 3; slot++) ability("judge", "slot" + slot, 40, 100, 2);
        // Explosion
        ability("explosion", "punch", 15, 10, 0); num("reach", 6, 1, 32); num("damage", 8, 0, 100);
        // The modify_blocks toggles of the explosion abilities are added after their numbers, so
        // they come last within each group.
        num("blast_strength", 1.5, 0, 8); on("modify_blocks");
        // barrage costs 4 exhaustion per second; interval_ticks is a whole number from 1 to 40.
        ability("explosion", "barrage", 20, 40, 4); whole("duration_ticks", 100, 1, 1200);
        whole("interval_ticks", 4, 1, 40); num("direct_damage", 4, 0, 100); num("range", 48, 4, 128);
        num("projectile_speed", 2, 0.1, 8); num("blast_strength", 1, 0, 8); on("modify_blocks");
        // nova: duration_ticks from 1 to 60, radius in blocks from 1 to 32.
        ability("explosion", "nova", 60, 300, 0); whole("duration_ticks", 9, 1, 60); num("radius", 6, 1, 32);
        num("blast_strength", 2, 0, 8); on("modify_blocks");
        // dash: speed has a floor of 0.1.
        ability("explosion", "dash", 30, 60, 0); whole("duration_ticks", 16, 1, 100); num("speed", 1.5, 0.1, 6);
        num("blast_strength", 2.5, 0, 8); on("modify_blocks");
        // flight and boost cost exhaustion per second, 3 and 6, and add a speed from 0.01 to 1.
        ability("explosion", "flight", 0, 0, 3); num("speed", 0.15, 0.01, 1);
        ability("explosion", "boost", 10, 20, 6); num("speed", 0.25, 0.01, 1);
        // last_stand has no activation cost and a 1200-tick cooldown; rearm_health gets the unit
        // "health points".
        ability("explosion", "last_stand", 0, 1200, 0); num("rearm_health", 8, 1, 40);
        num("blast_strength", 4, 0, 10); on("modify_blocks");
        // Assembly
        ability("assembly", "fists", 3, 0, 0.5); num("reach", 3.5, 1, 8); num("damage", 6, 0, 100);
        // The assembly abilities have cooldown 0; most of them cost 0.5 exhaustion per second.
        ability("assembly", "blades", 4, 0, 0.5); num("reach", 4, 1, 8); num("damage", 8, 0, 100);
        ability("assembly", "cannons", 6, 0, 0.5); num("damage", 6, 0, 100);
        // hit_exhaustion is not activation_exhaustion, so unit() gives it no unit.
        ability("assembly", "shields", 0, 0, 0.5); num("hit_exhaustion", 5, 0, 100);
        ability("assembly", "wings", 0, 0, 0.5);
        ability("assembly", "wheels", 0, 0, 0.5); num("speed", 0.6, 0.05, 4);
        ability("assembly", "legs", 0, 0, 0.5);
        // leap and slam cost exhaustion once and have no upkeep.
        ability("assembly", "leap", 10, 0, 0);
        ability("assembly", "slam", 20, 0, 0); num("radius", 5, 0, 16); num("damage", 8, 0, 100);
        // assembly.flight costs 2 exhaustion per second and has no values of its own.
        ability("assembly", "flight", 0, 0, 2);
        // Per-power audio switches and gains, read by PowerSoundscape.
        for (String power : POWERS) { at(power, "audio"); on("enabled"); num("volume", 1, 0, 2); }
        // Runs last because defaults() reads DEFINITIONS, which is complete only here. local and
        // values start as the same map and both revisions as 0, so resetClient before any load or
        // snapshot leaves the defaults in force.
        local = values = Collections.unmodifiableMap(defaults());
    }

    private PowerSettings() {}

    /**
     * Only sets the group that define reads; it adds no key.
     */
    private static void at(String power, String ability) { group = power; groupAbility = ability; }

    /** Starts an ability's group with the switch, costs and cooldown that Exhaustion reads. */
    private static void ability(String power, String ability, double cost, int cooldown, double upkeep) {
        // The switch comes first, so every ability group in definition order starts with its
        // enabled toggle.
        at(power, ability); on("enabled");
        // Cost and upkeep are numbers from 0 to 999, while the cooldown is a whole number of ticks
        // from 0 to 12000.
        num("activation_exhaustion", cost, 0, 999); whole("cooldown_ticks", cooldown, 0, 12000);
        num("exhaustion_per_second", upkeep, 0, 999);
    }

    private static void on(String... names) {
        // Toggles get 0 and 1 as bounds only to fill the record.
        for (String name : names) define(name, new JsonPrimitive(true), 0, 1, true, false);
    }

    private static void off(String... names) {
        // Same as on, but the default is false.
        for (String name : names) define(name, new JsonPrimitive(false), 0, 1, true, false);
    }

    private static void num(String name, double value, double min, double max) {
        // A default written as 40 is held as the double 40.0, and integer stays false, so any
        // fraction in range passes.
        define(name, new JsonPrimitive(value), min, max, false, false);
    }

    private static void whole(String name, int value, int min, int max) {
        // The default is an int primitive, and integer is set, so validate also refuses fractions.
        define(name, new JsonPrimitive(value), min, max, false, true);
    }

    private static void define(String name, JsonPrimitive value, double min, double max, boolean toggle, boolean integer) {
        // Example: after at("space", "meteor"), the name fall_speed becomes
        // space.meteor.fall_speed.
        String key = group + "." + groupAbility + "." + name;
        // Only the first letter is raised and underscores become spaces: tick_swings_max becomes
        // "Tick swings max", and handle_zkey_getX becomes "Handle zkey getX".
        String label = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).replace('_', ' ');
        // A NOTES entry wins over the derived text; description() still runs for every key because
        // getOrDefault takes its argument already evaluated.
        String description = NOTES.getOrDefault(key, description(name, label, toggle));
        // Toggles get an empty unit, since unit() is called only for numbers.
        BUILDING.put(key, new Definition(key, group, groupAbility, label, description, toggle ? "" : unit(key, name),
                value, min, max, toggle, integer));
    }

    /**
     * Names taken from a handler's method and expression ("tick_..._getX", "handle_zkey_...") are
     * tuning values; "Source:" keeps them out of the screen's Basic view.
     */
    private static String description(String name, String label, boolean toggle) {
        // The lower-case test catches camel-case names such as tick_meteors_tickMeteors; matches
        // needs the whole name to fit, so a prefix counts only at the start, as in
        // handle_zkey_hit_radius.
        if (!name.equals(name.toLowerCase(Locale.ROOT))
                || name.matches("(tick|handle|detonate|on|send|spawn|register|create|cast_clone|should|release_accumulated_damage|add|ensure|move|return)_.*"))
            return "Source: tuning value " + name + ".";
        // substring(6) drops "allow_", so allow_frostfire reads "Lets powered enemies spawn with
        // the frostfire power."
        if (name.startsWith("allow_")) return "Lets powered enemies spawn with the " + name.substring(6) + " power.";
        // The switch uses the bare name, so every ability's enabled or cooldown_ticks gets the
        // same wording whatever the power.
        return switch (name) {
            case "enabled" -> "Allows this ability to be used.";
            case "activation_exhaustion" -> "Exhaustion added each time the ability starts.";
            case "cooldown_ticks" -> "Ticks before the ability can start again.";
            case "exhaustion_per_second" -> "Exhaustion added every second while the ability stays active.";
            case "modify_blocks" -> "Lets this ability place, move or break blocks.";
            case "passives_enabled" -> "Master switch for this power's passive effects.";
            case "fall_immunity" -> "Cancels fall damage while this power's passives are on.";
            // Anything else derives from the label: roll_enabled gives "Turns roll enabled on or
            // off." and fall_speed gives "Fall speed.".
            default -> toggle ? "Turns " + label.toLowerCase(Locale.ROOT) + " on or off." : label + ".";
        };
    }

    /**
     * Rules are tried top to bottom, and the first match decides the unit.
     */
    private static String unit(String key, String name) {
        // Any name ending in amplifier, such as handle_vkey_damage_resistance_amplifier, stops
        // here before the damage rule.
        if (name.endsWith("amplifier")) return "amplifier";
        // Matched by full key, so only explosion.last_stand.rearm_health and that one clones key
        // get "health points".
        if (key.endsWith("rearm_health") || key.equals("reality.clones.create_attributes_add")) return "health points";
        // matches needs the whole name: damage, tick_projectiles_damage_2 and
        // tick_mousetraps_trapDamage match, but on_incoming_damage_freeze_duration does not and
        // falls through to ticks.
        if (name.matches("(.*_)?damage(_\\d+)?|.*trapDamage|.*_damage_\\d+")) return "damage";
        // Only the exact name or the one global key match; hit_exhaustion does not.
        if (name.equals("activation_exhaustion") || key.equals("global.exhaustion.maximum")) return "exhaustion";
        if (name.equals("exhaustion_per_second") || name.equals("recovery_per_second")) return "exhaustion per second";
        if (name.endsWith("_kmh")) return "km/h";
        // A substring test, so both duration_ticks and detonate_freeze_duration become ticks.
        if (name.contains("ticks") || name.contains("duration")) return "ticks";
        // contains is case-sensitive, so the test looks for these exact lower-case pieces and for
        // AABB in upper case, as in tick_glaciers_AABB.
        if (name.contains("radius") || name.contains("range") || name.contains("reach") || name.contains("dist")
                || name.contains("height") || name.contains("AABB")) return "blocks";
        // Matches aim_angle, whose unit becomes degrees.
        if (name.endsWith("angle")) return "degrees";
        // An empty unit makes validate leave the unit out of its message.
        return "";
    }

    private static String number(double value) {
        // Whole values print without a fraction and others print as Java doubles: 10000.0 gives
        // "10000", -2.0 gives "-2", 0.5 gives "0.5" and 0.0001 gives "1.0E-4". The size limit
        // keeps the long cast within range.
        return value == Math.rint(value) && Math.abs(value) < 1.0e9 ? Long.toString((long) value) : Double.toString(value);
    }

    // ── Reading ─────────────────────────────────────────────────────

    private static JsonPrimitive value(String key) {
        // The volatile field is read once, so this lookup sees one whole map even if a snapshot
        // swaps values at the same time.
        JsonPrimitive value = values.get(key);
        // An unknown key is an error rather than a default, so a misspelt key fails at its first
        // read.
        if (value == null) throw new IllegalArgumentException("Unknown power setting: " + key);
        return value;
    }

    /**
     * Conversion is Gson's: i on a setting defined with num narrows the number, so 40.0 reads as
     * 40 and 0.5 as 0.
     */
    public static boolean b(String key) { return value(key).getAsBoolean(); }
    public static int i(String key) { return value(key).getAsInt(); }
    public static double d(String key) { return value(key).getAsDouble(); }
    public static float f(String key) { return value(key).getAsFloat(); }

    /** A fresh, editable map of every default in definition order. */
    public static Map<String, JsonPrimitive> defaults() {
        // Built fresh on each call, so load and acceptSnapshot can fill it without touching any
        // map in force.
        Map<String, JsonPrimitive> result = new LinkedHashMap<>();
        // The record's own primitives are shared, not copied.
        DEFINITIONS.forEach((key, definition) -> result.put(key, definition.defaultValue()));
        return result;
    }

    /** The values in force, read-only. */
    public static Map<String, JsonPrimitive> snapshot() { return values; }

    /**
     * On a client after acceptSnapshot this is the server's number, not localRevision.
     */
    public static int revision() { return revision; }

    /**
     * Builds a fresh JsonObject in the order of the values map, so the caller may change it
     * without touching the values in force.
     */
    public static JsonObject networkValues() {
        JsonObject json = new JsonObject();
        // values is read once here, so every key comes from the same map.
        values.forEach(json::add);
        return json;
    }

    // ── Server side ─────────────────────────────────────────────────

    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("selvonex-power-settings.json"); }

    private static JsonPrimitive check(String key, JsonElement value) {
        // Looked up in DEFINITIONS, not in values, so a key is known exactly when the static block
        // defined it.
        Definition definition = DEFINITIONS.get(key);
        if (definition == null) throw new IllegalArgumentException("Unknown power setting: " + key);
        // JSON objects, arrays and JSON null are all refused here, since none of them is a
        // primitive.
        if (value == null || !value.isJsonPrimitive()) throw new IllegalArgumentException(key + " must be a single value");
        // The result is the stored form from validate, e.g. 8.0 becomes 8 for a whole setting.
        return definition.validate(value.getAsJsonPrimitive());
    }

    private static void publish(Map<String, JsonPrimitive> next, int nextRevision) {
        // One map serves as both copies, so after load or apply values and local are the same
        // until a snapshot arrives.
        local = values = Collections.unmodifiableMap(next);
        // values is written before revision, and both revisions get the same number.
        localRevision = revision = nextRevision;
    }

    /**
     * Validates every change against the revision the editor started from, writes the file and
     * only then takes the new values, so a refused or failed save changes nothing.
     */
    public static synchronized void apply(int expectedRevision, JsonObject changes) {
        // Example: two editors open at revision 3; the first apply publishes 4, and the second,
        // still passing 3, is refused.
        if (expectedRevision != localRevision)
            throw new IllegalStateException("Settings changed on the server. Reopen and try again.");
        // Starts from local in definition order, so a changed key keeps its place and every
        // unchanged key is carried over.
        Map<String, JsonPrimitive> next = new LinkedHashMap<>(local);
        // Unlike load, an unknown key throws here; the first bad change ends the call before save,
        // so neither the file nor the values change.
        for (Map.Entry<String, JsonElement> change : changes.entrySet())
            next.put(change.getKey(), check(change.getKey(), change.getValue()));
        try {
            // The file is written before publishing, so a failed write leaves the values in force
            // untouched.
            save(next);
        } catch (IOException ex) {
            // The IOException is wrapped unchecked, and its message names the full path.
            throw new UncheckedIOException("Could not write " + file() + ": " + ex.getMessage(), ex);
        }
        // Even an empty change set rewrites the file and adds one to the revision.
        publish(next, localRevision + 1);
    }

    /** Reads the settings file; a missing file means defaults, unknown keys are ignored and a bad value fails the load. */
    public static synchronized void load() throws IOException {
        Path file = file();
        // Starting from defaults means every key missing from the file keeps its default.
        Map<String, JsonPrimitive> next = defaults();
        // With no file, defaults are published and no file is created; only apply writes one.
        if (Files.exists(file)) {
            JsonElement root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // The reader is closed by try-with-resources, and a read error other than a parse
                // error leaves as the IOException it is.
                root = JsonParser.parseReader(reader);
            } catch (JsonParseException ex) {
                // Malformed JSON is reported as an IOException naming the full path.
                throw new IOException("Could not read " + file + ": " + ex.getMessage(), ex);
            }
            // An array or a bare value at the top is refused before any key is read.
            if (!root.isJsonObject()) throw new IOException(file + " must hold a JSON object");
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                // Keys this build does not define are skipped before check, so they never fail the
                // load.
                if (!DEFINITIONS.containsKey(entry.getKey())) continue;
                try {
                    // Each value is stored in its validated form.
                    next.put(entry.getKey(), check(entry.getKey(), entry.getValue()));
                } catch (IllegalArgumentException ex) {
                    // A bad value for a known key fails with the file name; the loop stops before
                    // publish, so the values in force stay as they were.
                    throw new IOException(file.getFileName() + ": " + ex.getMessage(), ex);
                }
            }
        }
        // Runs after the file was read, or when it was missing, and adds one to the revision, so
        // apply refuses an editor opened before this reload.
        publish(next, localRevision + 1);
    }

    private static void save(Map<String, JsonPrimitive> settings) throws IOException {
        Path path = file();
        // Does nothing when the directory already exists.
        Files.createDirectories(path.getParent());
        JsonObject json = new JsonObject();
        // Keys are written in the map's order, which is definition order when the map comes from
        // apply.
        settings.forEach(json::add);
        // Written beside the target and moved over it, so a crash never leaves half a file.
        Path temp = Files.createTempFile(path.getParent(), "selvonex-power-settings-", ".tmp");
        // The trailing newline ends the pretty-printed object; the temp file sits in the same
        // directory, so the move below stays on one file system.
        Files.writeString(temp, JSON.toJson(json) + "\n", StandardCharsets.UTF_8);
        // REPLACE_EXISTING overwrites the old file; where an atomic move is unsupported, the plain
        // replace below is used instead.
        try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException ex) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
    }

    // ── Client copy ─────────────────────────────────────────────────

    /** Takes the server's values; keys this build does not know are skipped, bad values keep their default. */
    public static void acceptSnapshot(JsonObject snapshot, int snapshotRevision) {
        // Starts from defaults, not from local, so a key the server leaves out takes this build's
        // default rather than a local value.
        Map<String, JsonPrimitive> next = defaults();
        for (Map.Entry<String, JsonElement> entry : snapshot.entrySet()) {
            // Unknown keys are skipped before check, so check's unknown-key error never fires
            // here.
            if (!DEFINITIONS.containsKey(entry.getKey())) continue;
            try {
                // Accepted values are stored in this build's form, e.g. a whole setting sent as
                // 8.0 becomes 8.
                next.put(entry.getKey(), check(entry.getKey(), entry.getValue()));
            } catch (IllegalArgumentException ignored) {
                // An out-of-range value from a newer server keeps the default.
            }
        }
        // Only values is replaced; local stays as it was, so resetClient can bring it back.
        values = Collections.unmodifiableMap(next);
        // localRevision is left alone, so apply on this process still compares against its own
        // count.
        revision = snapshotRevision;
    }

    /** Drops the server's copy on logout; an integrated server's own values come back. */
    public static void resetClient() {
        // Example: a client that loaded nothing itself falls back to the defaults set in the
        // static block, at revision 0.
        values = local;
        revision = localRevision;
    }

    // ── World access ────────────────────────────────────────────────

    /**
     * Whether an ability of the power may affect the entity. Spectators never are. Abilities of a
     * powered enemy spare other enemies and reach players only while enemies may attack players.
     */
    public static boolean target(String power, Entity entity, UUID owner) {
        // A null or spectator entity is refused before the owner is checked.
        if (entity == null || entity.isSpectator()) return false;
        // Extra rules apply only when the owner resolves to an enemy actor; a null owner or a
        // player owner skips them.
        if (owner != null && EnemyActors.find(owner) != null) {
            // Any entity EnemyActors counts as an enemy is spared by an enemy's ability.
            if (EnemyActors.isEnemy(entity)) return false;
            // Players are hit only while global.enemies.attack_players is on.
            if (entity instanceof Player) return b("global.enemies.attack_players");
        }
        // All remaining entities are fair game, including other players when the owner is not an
        // enemy.
        return true;
    }

    public static <T extends Entity> List<T> entities(String power, UUID owner, Level level, Class<T> type, AABB area) {
        // Passes an accept-all filter to the full overload, so only target limits the result.
        return entities(power, owner, level, type, area, entity -> true);
    }

    /** The entities of the type in the area that pass the filter and that the power may affect. */
    public static <T extends Entity> List<T> entities(String power, UUID owner, Level level, Class<T> type, AABB area,
                                                      Predicate<? super T> filter) {
        // The caller's filter runs first, and target is checked only for entities that pass it.
        return level.getEntitiesOfClass(type, area, entity -> filter.test(entity) && target(power, entity, owner));
    }

    /**
     * A power may change a block only while world destruction is allowed, the caller's own
     * setting is on and no Judge law protects the block.
     */
    private static boolean blockAllowed(String key, ServerLevel level, BlockPos pos) {
        // Checks run in order and stop at the first refusal, so protectedBlock is consulted only
        // when both settings allow. key must be a defined setting, or b throws.
        return !b("global.gameplay.prevent_world_destruction") && b(key) && !JudgeRuntime.protectedBlock(level, pos, 53);
    }

    public static boolean setBlock(String key, ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // A refusal returns false without touching the level, so callers cannot tell a refused
        // edit from a failed setBlock.
        return blockAllowed(key, level, pos) && level.setBlock(pos, state, flags);
    }

    public static boolean destroyBlock(String key, ServerLevel level, BlockPos pos, boolean drop) {
        // Same gate as setBlock; drop is passed through unchanged when the edit is allowed.
        return blockAllowed(key, level, pos) && level.destroyBlock(pos, drop);
    }
}
