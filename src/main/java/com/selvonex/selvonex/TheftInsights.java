/*
 * Builds the descriptive text and preview numbers shown for a theft trait. A static initializer
 * reads a JSON catalogue from the class path once, keeping each entry's "effect" string in an
 * immutable map keyed by trait name. effect() prefers fixed wording for stat-based and special
 * traits and otherwise falls back to that catalogue or the trait title. offer() combines settings,
 * the player's state, a throwaway preview loan and the donor entity into one JsonObject describing
 * cost, upkeep, duration, readiness and how the trait is given.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Immutable presentation catalogue and effect descriptions for theft traits. */
public final class TheftInsights {

    private static final Map<String,String> EFFECTS;
    static {
        // A missing resource or malformed JSON throws here, and the catch turns that into
        // ExceptionInInitializerError, so the class becomes unusable rather than running with an
        // empty catalogue.
        try (InputStream in = TheftInsights.class
                .getResourceAsStream("/assets/selvonex/theft_catalogue.json")) {
            var effects = new HashMap<String,String>();
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(entry -> effects.put(entry.getKey(),
                            entry.getValue().getAsJsonObject().get("effect").getAsString()));
            EFFECTS = Map.copyOf(effects);
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * Settings prefix for a trait's cost values: SUN, MOON, ITEM and ABILITY have their own, and
     * every other trait shares "theft.steal".
     */
    public static String costKey(TheftTrait t) { return t == TheftTrait.SUN ? "theft.sun" : t == TheftTrait.MOON ? "theft.moon" : t == TheftTrait.ITEM ? "theft.item" : t == TheftTrait.ABILITY ? "theft.ability" : "theft.steal"; }
    /** Sound pitch for the material class of a trait. */
    public static float materialPitch(TheftTrait t) { return switch (t) {
        case WEIGHT, HARDNESS, RIGID, GRIP, SUPPORT, IMPACT, EXPLOSIVE -> 0.76F;
        case HEAT, FLAMMABLE, IGNITION, THERMAL -> 0.9F;
        case SHARP, ITEM -> 0.86F;
        case BRITTLE, SLIP, TRANSPARENT, REFLECTIVE, LIGHT, GLOW, SIGNAL, DELAY -> 1.22F;
        // Traits not listed in any group keep the neutral pitch of 1.0.
        case SUN -> 0.7F; case MOON -> 1.12F; default -> 1.0F; }; }
    public static String effect(TheftTrait t) {
        // Traits that TheftStats supports never reach the catalogue; a supported trait without its
        // own case shows only its title.
        if (TheftStats.supports(t)) return switch (t) {
            case SHARP -> "Steal measured attack strength from living donors.";
            case SPEED -> "Steal measured speed. Faster donors give more.";
            case JUMP -> "Steal native launch strength, including Jump Boost.";
            case KNOCKBACK -> "Steal the donor's actual knockback resistance.";
            default -> t.title; };
        return switch (t) {
            case ITEM -> "Borrow the real held item with safe custody and return to its owner.";
            case SUN -> "Remove daylight while other light sources keep working. Assign a portable warm light.";
            case MOON -> "Remove the moon and night sky light. Assign a portable cool light.";
            case ABILITY -> "Capture one native move, retaining its costs, cooldown and original mechanics.";
            // Only the text before the first semicolon is kept, with a period added when something
            // was cut, so "Slows falls; stacks" becomes "Slows falls.". Traits absent from the
            // catalogue show their title.
            default -> EFFECTS.getOrDefault(t.name(), t.title).split(";", 2)[0]
                    + (EFFECTS.getOrDefault(t.name(), t.title).contains(";") ? "." : ""); };
    }

    public static JsonObject offer(ServerPlayer p, PropertyTheft.Offer offer) {
        TheftTrait t = offer.trait(); JsonObject j = new JsonObject();
        String key = costKey(t), multiplier = "theft." + t.name().toLowerCase() + ".cost_multiplier";
        // && binds tighter than ||, so either exhaustion is off everywhere, or the player is in
        // creative and the creative exemption is on.
        boolean exempt = !PowerSettings.b("global.exhaustion.enabled")
                || p.isCreative() && PowerSettings.b("global.exhaustion.creative_exempt");
        // Activation cost is the base value times an optional per-trait multiplier, taken as 1.0
        // when that setting is not defined; a base of 2.0 with multiplier 1.5 gives 3.0.
        double cost = exempt ? 0 : PowerSettings.d(key + ".activation_exhaustion")
                * (PowerSettings.DEFINITIONS.containsKey(multiplier) ? PowerSettings.d(multiplier) : 1.0);
        // The preview loan is only passed to PropertyTheft.duration below, so the duration
        // reflects this offer's source and current game time.
        TheftLoan preview = new TheftLoan(p.getUUID(), t, offer.dimension(), offer.source(), offer.block(),
                offer.state(), offer.ability(), p.level().getGameTime());
        Entity donor = PropertyTheft.entity(offer.dimension(), offer.source());
        // Only a living donor with a matching effect seeds effectTicks from its effect's duration;
        // otherwise the preview keeps zero.
        if (donor instanceof LivingEntity living) {
            String donorEffect = TheftProperties.effectFor(t, donor);
            if (!donorEffect.isEmpty()) preview.effectTicks = TheftPlatform.effectDuration(living, donorEffect);
        }
        // Upkeep per second is the shared maintain rate, plus the trait's own rate for SUN and
        // MOON only.
        double upkeep = exempt ? 0 : PowerSettings.d("theft.maintain.exhaustion_per_second")
                + ((t == TheftTrait.SUN || t == TheftTrait.MOON) ? PowerSettings.d(key + ".exhaustion_per_second") : 0);
        j.addProperty("effect", effect(t));
        j.addProperty("cost", cost);
        j.addProperty("upkeep", upkeep);
        j.addProperty("duration", PropertyTheft.duration(preview));
        // Ready needs both room under the exhaustion maximum and a stored cooldown tick no later
        // than the current game time.
        j.addProperty("ready", Exhaustion.fits(Exhaustion.current(p), cost,
                PowerSettings.d("global.exhaustion.maximum"))
                && TheftPlatform.cooldown(p, key) <= p.level().getGameTime());
        // Checks run in order and the first match wins; the set lists the traits that are given to
        // blocks.
        j.addProperty("recipients", t == TheftTrait.FLIGHT ? "X toggles flight · V lands" :
                t == TheftTrait.TELEPORT ? "X teleports toward your aim" :
                t == TheftTrait.ABILITY ? "X uses the borrowed move" :
                t == TheftTrait.DESTINATION ? "Give to a projectile" :
                t == TheftTrait.MOMENTUM ? "Give to an entity" :
                Set.of(TheftTrait.SIGNAL, TheftTrait.DELAY, TheftTrait.ONE_WAY, TheftTrait.SUPPORT)
                        .contains(t) ? "Give to a block" : "X gives · Shift+X gives to self");
        return j;
    }

    private TheftInsights() {}
}
