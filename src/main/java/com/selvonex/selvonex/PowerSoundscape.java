/*
 * Maps ability action strings of the form "power.name" to audio parameters: owning power, sound
 * event id, material layer, loop and anchor flags, and gain values. Phase constants index PHASES,
 * and gains multiply several PowerSettings values. The set of profiled actions is read once from
 * the bundled audio_profiles.json during class initialisation, and a failure there aborts class
 * loading. The small smoothing helpers each move a value a fixed fraction toward its target per
 * call.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

public final class PowerSoundscape {
    public static final List<String> POWERS = List.of("time", "space", "spider", "punch", "status",
        "reality", "frostfire", "earth", "theft", "judge", "explosion", "assembly");
    /**
     * CAST through SUSTAIN are indexes into PHASES and must keep this order.
     */
    public static final List<String> PHASES = List.of("cast", "charge", "impact", "recover", "sustain");
    public static final int CAST = 0, CHARGE = 1, IMPACT = 2, RECOVER = 3, SUSTAIN = 4;
    private static final Set<String> LOOPS = Set.of("assembly.flight", "assembly.wheels",
        "explosion.barrage", "explosion.flight", "explosion.boost", "explosion.dash", "theft.sun",
        "theft.moon", "time.freeze", "time.decay",
        "space.phase", "space.flight", "spider.swing", "reality.singularity", "reality.inversion",
        "frostfire.flight", "frostfire.cataclysm", "frostfire.glacier", "frostfire.domain",
        "earth.arena", "earth.pillars", "earth.chunk", "earth.swarm", "earth.mousetrap");
    /**
     * Top-level keys of audio_profiles.json; eventId uses them to choose an ability-specific event
     * over a power-wide one.
     */
    private static final Set<String> PROFILES;
    static {
        // A missing resource yields a null stream, which fails in the reader and ends up as
        // ExceptionInInitializerError.
        try (var stream = PowerSoundscape.class.getResourceAsStream("/assets/selvonex/audio_profiles.json")) {
            PROFILES = Set.copyOf(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject().keySet());
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
    private PowerSoundscape() {
    }
    /**
     * Text before the first dot, or "" if there is none: "time.freeze" gives "time", "time" gives
     * "".
     */
    public static String power(String action) {
        int split = action.indexOf('.');
        return split < 0 ? "" : action.substring(0, split);
    }
    /**
     * Requires at most 80 characters and a known power prefix, plus one of these: a profile entry,
     * a ".cue" suffix, being frostfire.ice, or a matching ".enabled" setting definition.
     */
    public static boolean validAbility(String action) {
        return action.length() <= 80 && POWERS.contains(power(action)) && (PROFILES.contains(action)
            || action.endsWith(".cue") || action.equals("frostfire.ice") || PowerSettings.DEFINITIONS.containsKey(action + ".enabled"));
    }
    /**
     * theft.maintain always falls back to the power palette even if profiled. For example,
     * profiled "time.freeze" in phase 0 gives "ability_time_freeze_cast", and an unprofiled
     * "earth" action in phase 2 gives "power_earth_impact".
     */
    public static String eventId(String action, int phase) {
        return PROFILES.contains(action) && !action.equals("theft.maintain")
            ? "ability_" + action.replace('.', '_') + "_" + PHASES.get(phase)
            : "power_" + palette(action) + "_" + PHASES.get(phase);
    }
    public static String palette(String action) {
        return Set.of("frostfire.ice", "frostfire.glacier", "frostfire.ice_comet", "frostfire.icicles")
            .contains(action) ? "frostfire_ice" : power(action);
    }
    public static boolean anchored(String action) {
        return Set.of("time.freeze", "time.decay", "reality.singularity", "reality.inversion",
            "frostfire.glacier", "frostfire.domain", "earth.arena", "earth.pillars", "earth.chunk",
            "earth.swarm", "earth.mousetrap").contains(action);
    }
    /**
     * The square root softens loud requests: 1.0 becomes 0.8, and 4.0 gives 1.6, which is capped
     * at 1.25. NaN, infinite and non-positive input yield 0.
     */
    public static float authoredVolume(float requested) {
        return Float.isFinite(requested) && requested > 0.0F ? Math.min(1.25F, (float)Math.sqrt(requested) * 0.8F) : 0.0F;
    }
    public static String material(String action, int phase) {
        // Only cast and impact phases get a material layer, and the ice palette is checked before
        // the per-power table.
        if (phase != CAST && phase != IMPACT) return "";
        if (palette(action).equals("frostfire_ice")) return "ice";
        if (action.equals("frostfire.cataclysm")) return phase == IMPACT ? "ice" : "fire";
        return switch (power(action)) {
            case "spider" -> action.equals("spider.sense") ? "" : "silk";
            case "punch" -> action.equals("punch.table_flip") ? "stone" : "punch";
            case "reality" -> "fold";
            case "status" -> "chime";
            case "space" -> action.equals("space.meteor") || action.equals("space.barrage") ? (phase == IMPACT ? "stone" : "") : "fold";
            case "frostfire" -> "fire";
            case "explosion" -> "fire";
            case "earth" -> "stone";
            case "theft" -> "clasp";
            case "time" -> action.equals("time.decay") ? "stone" : "clock";
            default -> "";
        };
    }
    public static boolean isCannonLaunch(String action, int phase) {
        return phase == CHARGE && action.equals("assembly.cannons");
    }
    public static float distanceGain(double distance, double range) {
        // Distance is normalised by the range, with ranges below 1 treated as 1, then clamped to
        // [0,1] and passed through a smoothstep falloff. A sound halfway out gives 0.5, and one at
        // or beyond the range gives 0.
        double x = Math.max(0.0, Math.min(1.0, distance / Math.max(1.0, range)));
        return (float)(1.0 - x * x * (3.0 - 2.0 * x));
    }

    public static float crowdGain(int voices) {
        // Up to 4 voices keep full gain; 16 voices give 1/sqrt(4) = 0.5.
        return (float)(1.0 / Math.sqrt(Math.max(1.0, voices / 4.0)));
    }
    public static float priority(int phase, double distance, double range) {
        // The final else covers SUSTAIN and any out-of-range phase with 0.55.
        float weight = phase == IMPACT ? 1.15F : phase == CAST ? 1.0F : phase == CHARGE ? 0.85F
            : phase == RECOVER ? 0.35F : 0.55F;
        return weight * distanceGain(distance, range);
    }
    public static float occlusionGain(float current, boolean occluded) {
        float target = occluded ? PowerSettings.f("global.audio.occluded_gain") : 1.0F;
        // Moves 25% of the way per call toward the configured occluded gain, or back toward 1.
        return current + (target - current) * 0.25F;
    }
    public static float voiceGain(float current, float target, boolean releasing) {
        // Releasing voices fade more slowly, at 22% per call instead of 30%.
        return current + (target - current) * (releasing ? 0.22F : 0.3F);
    }
    public static boolean loops(String action) {
        return LOOPS.contains(action);
    }
    public static boolean enabled(String action) {
        String power = power(action);
        return POWERS.contains(power) && PowerSettings.b("global.audio.enabled")
            && PowerSettings.b(power + ".audio.enabled");
    }
    public static float gain(String action, int phase) {
        // Returns 0 when the global switch or the power switch is off, or when the phase is
        // outside PHASES.
        if (!enabled(action) || phase < 0 || phase >= PHASES.size()) return 0.0F;
        String setting = switch (phase) {
            case CHARGE -> "charge_volume";
            case IMPACT -> "impact_volume";
            case RECOVER -> "recovery_volume";
            case SUSTAIN -> "sustained_volume";
            default -> "cast_volume";
        };
        // The gain multiplies a 1.35 sustain boost (not for frostfire.jet), the per-action volume
        // if defined, a constant 1.25, and the global, per-power and per-phase volume settings.
        float sustained = phase == SUSTAIN && !action.equals("frostfire.jet") ? 1.35F : 1.0F;
        return sustained * (PowerSettings.DEFINITIONS.containsKey(action + ".audio_volume")
            ? PowerSettings.f(action + ".audio_volume") : 1.0F) * 1.25F * PowerSettings.f("global.audio.volume")
            * PowerSettings.f(power(action) + ".audio.volume") * PowerSettings.f("global.audio." + setting);
    }

    public static float approach(float current, float target) {
        return current + (target - current) * 0.16F;
    }


    public static float environmentGain(float time, float space, float master) {
        // Takes the stronger of time×0.35 and space×0.6, scales it by master and caps the cut at
        // 0.65. For example, time 1, space 0 and master 1 give 0.65.
        return 1.0F - Math.min(0.65F, Math.max(time * 0.35F, space * 0.6F) * master);
    }

    public static float environmentPitch(float time, float space, float master) {
        // The pitch cut is capped at 0.28; time 1 and master 1 give 0.75.
        return 1.0F - Math.min(0.28F, Math.max(time * 0.25F, space * 0.08F) * master);
    }
}
