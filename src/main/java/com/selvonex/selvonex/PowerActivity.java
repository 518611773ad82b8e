/*
 * Tracks and answers queries about ability activations, routing each ability id by the power
 * prefix before its first dot to that power's handler. Four world-wide abilities get extra
 * bookkeeping: WORLD_LEVELS maps "playerUUID/ability" to the dimension the player started it in,
 * and WORLD_OWNERS maps "ability/dimension id" to the player who owns it there, so active and stop
 * reach the world handlers only for that owner. started must be called when a world ability
 * begins, and stop, forget or clear removes the entries. Ownership checks cover owned and borrowed
 * powers and feed the passive checks for fall immunity.
 */
package com.selvonex.selvonex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class PowerActivity {
    /**
     * One owner per ability per dimension; if a second player starts the same ability in that
     * dimension, they overwrite the first owner, whose active and stop calls then do nothing.
     */
    private static final Map<String, UUID> WORLD_OWNERS = new HashMap<>();
    private static final Map<String, ResourceKey<Level>> WORLD_LEVELS = new HashMap<>();

    /**
     * Keyed per player and ability, e.g. "<uuid>/time.anchor".
     */
    private static String actorKey(ServerPlayer player, String ability) { return player.getUUID() + "/" + ability; }
    private static boolean world(String ability) {
        return Set.of("time.fast_forward", "time.anchor", "space.gravity", "reality.rotation").contains(ability);
    }

    /**
     * Uses the dimension recorded at start when there is one, otherwise the current one, so a
     * player who changed dimension still resolves to where they started, e.g.
     * "space.gravity/minecraft:overworld".
     */
    private static String worldKey(ServerPlayer player, String ability) {
        return ability + "/" + WORLD_LEVELS.getOrDefault(actorKey(player, ability), player.level().dimension()).identifier();
    }

    /**
     * Non-world abilities are not recorded here; restarting a world ability stops the earlier
     * activation first, so the old dimension's effect ends before its record is replaced.
     */
    public static void started(ServerPlayer player, String ability) {
        if (!world(ability)) return;
        if (WORLD_LEVELS.containsKey(actorKey(player, ability))) stop(player, ability);
        WORLD_LEVELS.put(actorKey(player, ability), player.level().dimension());
        WORLD_OWNERS.put(worldKey(player, ability), player.getUUID());
    }
    /** True when the player owns or has borrowed the power the ability belongs to. */
    public static boolean owns(Player player, String ability) {
        // Borrowing can only be checked for a server player, so on the client this depends on the
        // power's own state.
        if (player instanceof ServerPlayer serverPlayer
            && PropertyTheft.borrowed(serverPlayer, ability)) return true;
        // The prefix picks the check, e.g. "time.anchor" uses the time attachment; an unknown
        // prefix owns nothing.
        return switch (ability.split("\\.")[0]) {
            case "time" -> ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get());
            case "space" -> ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get());
            case "spider" -> ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get());
            case "punch" -> ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get());
            case "status" -> ModAttachments.get(player, ModAttachments.HAS_STATUS_POWER.get());
            case "reality" -> ModAttachments.get(player, ModAttachments.HAS_REALITY_POWER.get());
            case "frostfire" -> ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get());
            case "earth" -> ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get());
            case "judge" -> JudgePlatform.owns(player);
            case "explosion" -> ExplosionPlatform.owns(player);
            case "assembly" -> AssemblyRuntime.owns(player)
                || player instanceof ServerPlayer actor && AssemblyRuntime.borrowedMovement(actor, ability);
            case "theft" -> TheftPlatform.hasPower(player);
            default -> false;
        };
    }
    /** True when the player owns a power whose enabled passives grant fall immunity. */
    public static boolean fallImmune(Player player) {
        // A global switch turns off fall immunity for every power.
        if (!PowerSettings.b("global.gameplay.power_fall_immunity")) return false;
        for (String power : PowerTransfer.POWERS) {
            // Settings are read per power as "<power>.general.passives_enabled" and
            // "<power>.general.fall_immunity", and both must be true.
            String id = power + ".general";
            if (owns(player, id)
                && PowerSettings.b(id + ".passives_enabled")
                && PowerSettings.b(id + ".fall_immunity")) return true;
        }
        return false;
    }

    /** True when the player owns at least one power with passives enabled. */
    public static boolean hasPassives(Player player) {
        for (String power : PowerTransfer.POWERS) {
            String id = power + ".general";
            if (owns(player, id) && PowerSettings.b(id + ".passives_enabled")) return true;
        }
        return false;
    }

    public static boolean active(ServerPlayer player, String ability) {
        // A world ability counts as active only for its recorded owner, and only in the dimension
        // where it was started.
        if (world(ability) && !player.getUUID().equals(WORLD_OWNERS.get(worldKey(player, ability)))) return false;
        if (world(ability)) {
            ServerLevel level = player.level().getServer().getLevel(WORLD_LEVELS.getOrDefault(actorKey(player, ability), player.level().dimension()));
            // The recorded dimension may not be loaded on this server, which counts as inactive.
            if (level == null) return false;
            return switch (ability) {
                case "time.fast_forward", "time.anchor" -> TimeAbilityHandler.worldActivity(level, ability);
                case "space.gravity" -> SpaceAbilityHandler.worldActivity(level);
                case "reality.rotation" -> RealityAbilityHandler.worldActivity(level);
                default -> false;
            };
        }
        // Ids other than the four world ones are expected in the form "power.name"; parts[1] names
        // the ability for the handler.
        String[] parts = ability.split("\\.");
        return switch (parts[0]) {
            case "time" -> TimeAbilityHandler.activity(player, parts[1]);
            case "space" -> SpaceAbilityHandler.activity(player, parts[1]);
            case "spider" -> SpiderAbilityHandler.activity(player, parts[1]);
            case "punch" -> PunchAbilityHandler.activity(player, parts[1]);
            case "earth" -> EarthAbilityHandler.activity(player, parts[1]);
            case "reality" -> RealityAbilityHandler.activity(player, parts[1]);
            case "frostfire" -> FrostfireAbilityHandler.activity(player, parts[1]);
            // "slotN" maps to the zero-based slot N-1, e.g. "judge.slot3" checks slot 2; other
            // judge names count as inactive.
            case "judge" -> parts[1].startsWith("slot")
                && JudgeRuntime.active(player, Integer.parseInt(parts[1].substring(4)) - 1);
            case "explosion" -> ExplosionRuntime.active(player, parts[1]);
            case "assembly" -> AssemblyRuntime.active(player, ability);
            case "theft" -> PropertyTheft.activity(player, parts[1]);
            // Status abilities are active exactly while the player has the matching effect.
            case "status" -> switch (parts[1]) {
                case "strength" -> player.hasEffect(MobEffects.STRENGTH);
                case "speed" -> player.hasEffect(MobEffects.SPEED);
                case "regeneration" -> player.hasEffect(MobEffects.REGENERATION);
                default -> false;
            };
            default -> false;
        };
    }

    /** Stops the given activation; world-wide abilities are only stopped by their owner. */
    public static void stop(ServerPlayer player, String ability) {
        if (world(ability) && !player.getUUID().equals(WORLD_OWNERS.get(worldKey(player, ability)))) return;
        if (world(ability)) {
            ServerLevel level = player.level().getServer().getLevel(WORLD_LEVELS.getOrDefault(actorKey(player, ability), player.level().dimension()));
            // The world handler runs only if the level exists, but the bookkeeping below is
            // removed either way.
            if (level != null) switch (ability) {
                case "time.fast_forward", "time.anchor" -> TimeAbilityHandler.stopWorld(level, ability);
                case "space.gravity" -> SpaceAbilityHandler.stopWorld(level);
                case "reality.rotation" -> RealityAbilityHandler.stopWorld(level);
                default -> {}
            }
            // worldKey must be computed before the WORLD_LEVELS entry goes; removing that first
            // would make it fall back to the current dimension and miss the owner entry.
            WORLD_OWNERS.remove(worldKey(player, ability));
            WORLD_LEVELS.remove(actorKey(player, ability));
            return;
        }
        String[] parts = ability.split("\\.");
        switch (parts[0]) {
            case "time" -> TimeAbilityHandler.stopActivity(player, parts[1]);
            case "space" -> SpaceAbilityHandler.stopActivity(player, parts[1]);
            case "spider" -> SpiderAbilityHandler.stopActivity(player, parts[1]);
            case "punch" -> PunchAbilityHandler.stopActivity(player, parts[1]);
            case "earth" -> EarthAbilityHandler.stopActivity(player, parts[1]);
            case "reality" -> RealityAbilityHandler.stopActivity(player, parts[1]);
            case "frostfire" -> FrostfireAbilityHandler.stopActivity(player, parts[1]);
            // A slot id removes one slot; any other judge name clears them all.
            case "judge" -> {
                if (parts[1].startsWith("slot")) {
                    JudgeRuntime.remove(player, Integer.parseInt(parts[1].substring(4)) - 1);
                } else JudgeRuntime.clear(player);
            }
            case "explosion" -> ExplosionRuntime.stop(player, parts[1]);
            case "assembly" -> AssemblyRuntime.stop(player, ability);
            case "theft" -> PropertyTheft.stop(player, parts[1]);
            case "status" -> {
                switch (parts[1]) {
                    // Strength also removes haste, and regeneration also removes resistance, both
                    // tagged as status effects.
                    case "strength" -> { PowerEffects.remove(player, "status", MobEffects.STRENGTH); PowerEffects.remove(player, "status", MobEffects.HASTE); }
                    case "speed" -> PowerEffects.remove(player, "status", MobEffects.SPEED);
                    case "regeneration" -> { PowerEffects.remove(player, "status", MobEffects.REGENERATION); PowerEffects.remove(player, "status", MobEffects.RESISTANCE); }
                    default -> {}
                }
            }
            default -> {}
        }
    }

    /**
     * Returns null when nobody owns the ability in that level's dimension.
     */
    public static UUID worldOwner(String ability, Level level) { return WORLD_OWNERS.get(ability + "/" + level.dimension().identifier()); }

    /**
     * Drops the player's recorded start dimensions and every dimension they own, without calling
     * any stop handler.
     */
    public static void forget(UUID player) {
        WORLD_LEVELS.keySet().removeIf(key -> key.startsWith(player + "/"));
        WORLD_OWNERS.values().removeIf(player::equals);
    }
    public static void clear() { WORLD_OWNERS.clear(); WORLD_LEVELS.clear(); }
}
