/*
 * Decides which cast style drives a player's arms. age routes to each style's visuals class,
 * duration gives that style's window, and select scans every Style in enum order, keeping the
 * smallest non-negative age that is still below its duration. The choice is memoized per player
 * UUID, keyed on game time and the exact float bits of the partial tick, and the whole cache
 * resets when the client level object changes. owns wraps select for renderers such as the
 * first-person hand hooks, which skip drawing unless they own the arms.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ClientFireJetState;
import com.selvonex.selvonex.EmberShape;
import com.selvonex.selvonex.LithicShape;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Chooses the one cast style that may animate a player's arms each frame: the youngest style whose
 * age is still within its duration.
 */
public final class AnimationDirector {
    /** The enum order breaks ties among casts of equal age. */
    public enum Style {
        AFFLICTION(32),
        CLEANSE(28),
        CLONE(26),
        COSMIC(34),
        SLAM(20),
        EMBER(32),
        ENTROPY(32),
        JET(72016),
        SHOCKWAVE(28),
        ICE(20),
        ICICLES(28),
        WEB(22),
        LEVITATION(26),
        LITHIC(36),
        METEOR(30),
        MOUSETRAP(28),
        BOOST(26),
        SWAP(28),
        SENSE(28),
        PUNCH(18),
        SINGULARITY(24),
        MANTLE(32),
        BUFF(32),
        STRATA(32),
        FREEZE(32),
        SPEED(28),
        ANCHOR(28),
        WEAVE(32),
        VOLLEY(32),
        PHYSICAL(32),
        THEFT(24),
        /**
         * duration ignores this value and asks CataclysmVisuals.duration for each cast.
         */
        CATACLYSM(Integer.MAX_VALUE);

        /**
         * The default window in game ticks that duration returns for styles without a per-cast
         * lookup; an age must stay strictly below it.
         */
        public final int ticks;

        Style(int ticks) {
            this.ticks = ticks;
        }
    }

    /**
     * The partial tick is stored as raw float bits, so a cache hit needs exactly the same float
     * and not merely a close one.
     */
    private record Cached(long tick, int partial, Style style) {}

    /**
     * Insertion order lets the first key serve as the oldest entry for eviction; re-putting an
     * existing key does not move it.
     */
    private static final Map<UUID, Cached> CACHE = new LinkedHashMap<>();
    /**
     * Kept only for an identity comparison, to notice that the client switched or left its world.
     */
    private static Object level;

    private AnimationDirector() {
    }

    /**
     * The age of the style's current effect for the player. A negative value means the style has no
     * retained effect, whether it never existed or has faded out.
     */
    public static float age(Style style, UUID id, float partial) {
        return switch (style) {
            case AFFLICTION -> AfflictionVisuals.age(id, partial);
            case CLEANSE -> CleanseVisuals.age(id, partial);
            case CLONE -> CloneArrivalVisuals.age(id, partial);
            case COSMIC -> CosmicInvocationVisuals.age(id, partial);
            case SLAM -> EarthSlamVisuals.age(id, partial);
            case EMBER -> EmberVisuals.age(id, partial);
            case ENTROPY -> EntropyVisuals.age(id, partial);
            // While the local player channels, or a remote beam exists for the id, the live beam
            // age is used. Otherwise a lingering afterglow reports its beam's channelTicks, which
            // does not advance with partial, and with neither the result is -1.
            case JET -> {
                Minecraft mc = Minecraft.getInstance();
                // isChanneling is client-wide state, so it counts only when the id is the local
                // player's.
                boolean local = mc.player != null && mc.player.getUUID().equals(id);
                if ((local && ClientFireJetState.isChanneling())
                    || ClientFireJetState.getRemoteBeams().containsKey(id)) yield ClientFireJetState.getVisualTicks(id, partial);
                ClientFireJetState.Afterglow fade = ClientFireJetState.getAfterglows().get(id);
                yield fade == null ? -1 : fade.beam().channelTicks();
            }
            case SHOCKWAVE -> GroundShockwaveVisuals.age(id, partial);
            case ICE -> IceCometVisuals.age(id, partial);
            case ICICLES -> IcicleBarrageVisuals.age(id, partial);
            case WEB -> ImpactWebVisuals.age(id, partial);
            case LEVITATION -> LevitationVisuals.age(id, partial);
            case LITHIC -> LithicVisuals.age(id, partial);
            case METEOR -> MeteorVisuals.age(id, partial);
            case MOUSETRAP -> MousetrapVisuals.age(id, partial);
            case BOOST -> PowerBoostVisuals.age(id, partial);
            case SWAP -> RealitySwapVisuals.age(id, partial);
            case SENSE -> SenseVisuals.age(id, partial);
            case PUNCH -> SeriousPunchVisuals.age(id, partial);
            // Singularity reports its cast gesture through castAge rather than age.
            case SINGULARITY -> SingularityVisuals.castAge(id, partial);
            case MANTLE -> SpatialMantleVisuals.age(id, partial);
            case BUFF -> StatusBuffVisuals.age(id, partial);
            case STRATA -> StrataVisuals.age(id, partial);
            case FREEZE -> TimeFreezeVisuals.age(id, partial);
            case SPEED -> TimeSpeedVisuals.age(id, partial);
            case ANCHOR -> TimelineAnchorVisuals.age(id, partial);
            case WEAVE -> VectorWeaveVisuals.age(id, partial);
            case VOLLEY -> VolleyVisuals.age(id, partial);
            case PHYSICAL -> PhysicalCastVisuals.age(id, partial);
            case THEFT -> TheftVisuals.age(id, partial);
            case CATACLYSM -> CataclysmVisuals.age(id, partial);
        };
    }

    /** The ticks the style occupies the arm, looked up per cast where the length varies. */
    public static int duration(Style style, UUID id) {
        return switch (style) {
            case EMBER -> EmberShape.gestureTicks(EmberVisuals.kind(id));
            case LITHIC -> LithicShape.gestureTicks(LithicVisuals.kind(id));
            case PHYSICAL -> PhysicalCastVisuals.lifetime(PhysicalCastVisuals.kind(id));
            case THEFT -> TheftVisuals.duration(id);
            case CATACLYSM -> CataclysmVisuals.duration(id);
            default -> style.ticks;
        };
    }

    /**
     * Picks the youngest active style for the player. The result is cached per world, game tick and
     * partial tick, so repeated queries in one frame agree.
     */
    public static Style select(UUID id, float partial) {
        var mc = Minecraft.getInstance();
        // Clearing on a world change keeps game-time keys from an earlier world from matching by
        // accident.
        if (mc.level != level) {
            CACHE.clear();
            level = mc.level;
        }
        // With no world every query shares tick -1, so results are still reused within that state.
        long tick = mc.level == null ? -1 : mc.level.getGameTime();
        int fraction = Float.floatToIntBits(partial);
        Cached cached = CACHE.get(id);
        if (cached != null && cached.tick() == tick && cached.partial() == fraction) return cached.style();
        Style selected = null;
        // Starting at Float.MAX_VALUE lets any valid age win, and the strict comparison below
        // keeps the earlier enum style on ties: SLAM and EMBER both at age 5 yields SLAM.
        float newest = Float.MAX_VALUE;
        for (Style style : Style.values()) {
            float age = age(style, id, partial);
            // For example, AFFLICTION at 10 of 32 and PUNCH at 3 of 18 gives PUNCH. With PUNCH at
            // 18, that age fails 18 < 18, so AFFLICTION wins.
            if (age >= 0 && age < duration(style, id) && age < newest) {
                selected = style;
                newest = age;
            }
        }
        // Once 128 players are cached, the oldest-inserted entry is dropped to bound the map.
        if (CACHE.size() >= 128) CACHE.remove(CACHE.keySet().iterator().next());
        // A null result is cached too, so "no style active" is also answered once per frame.
        CACHE.put(id, new Cached(tick, fraction, selected));
        return selected;
    }

    public static boolean owns(Style style, UUID id, float partial) {
        return select(id, partial) == style;
    }
}
