/*
 * Holds gravity state on the client. This covers personally flipped players, whether world gravity
 * is flipped and by which sources, and exempt players. It also holds the local view roll, which
 * eases toward a target, and whether flight is allowed. setFlippedData and setState take incoming
 * state, isEntityFlipped combines the flip data per entity, tick animates roll, and reset clears
 * everything.
 */
package com.selvonex.selvonex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class ClientGravityState {

    private static float targetRoll = 0f;
    private static boolean normalControls = false;
    private static boolean canFly = false;
    private static float roll = 0f;
    private static float prevRoll = 0f;

    private static boolean worldGravityFlipped = false;
    /**
     * Bit mask: bits 1 and 2 select the space and reality targeting rules, and bits 4 and 8 are
     * each rule's enemy-source bit.
     */
    private static int gravitySources;
    private static final Set<UUID> personallyFlippedPlayers = new HashSet<>();
    private static final Set<UUID> exemptPlayers = new HashSet<>();

    public static boolean mixinFlipped = false;
    public static final Set<Integer> eventPushedEntities = new HashSet<>();

    public static void setFlippedData(boolean worldFlipped, List<UUID> personallyFlipped, List<UUID> exempt) {
        // This overload assumes source mask 1.
        setFlippedData(worldFlipped, personallyFlipped, exempt, 1);
    }

    public static void setFlippedData(boolean worldFlipped, List<UUID> personallyFlipped,
                                      List<UUID> exempt, int sources) {
        worldGravityFlipped = worldFlipped;
        gravitySources = sources;
        // Both sets are replaced wholesale, not merged.
        personallyFlippedPlayers.clear();
        personallyFlippedPlayers.addAll(personallyFlipped);

        exemptPlayers.clear();
        exemptPlayers.addAll(exempt);
    }

    /**
     * When the enemy-source bit is set, enemy actors are never affected and players follow the
     * attack_players setting. All other entities, and every case without the bit, fall to the
     * power's normal targeting.
     */
    private static boolean worldTarget(String power, net.minecraft.world.entity.Entity entity,
                                       int enemySourceBit) {
        if ((gravitySources & enemySourceBit) != 0) {
            if (com.selvonex.selvonex.EnemyActors.isEnemy(entity)) return false;
            if (entity instanceof Player) return PowerSettings.b("global.enemies.attack_players");
        }
        return PowerSettings.target(power, entity, null);
    }

    /**
     * Check if a specific entity should be rendered flipped.
     * Checks both world gravity and personal flip.
     */
    public static boolean isEntityFlipped(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return false;
        // A personal flip applies even to exempt players.
        if (personallyFlippedPlayers.contains(entity.getUUID())) return true;
        // World flips need the world flag plus at least one enabled source whose targeting accepts
        // the entity. Exempt players are then excluded.
        if (worldGravityFlipped
                && ((gravitySources & 1) != 0 && worldTarget("space", entity, 4)
                || (gravitySources & 2) != 0 && worldTarget("reality", entity, 8))) {
            if (entity instanceof net.minecraft.world.entity.player.Player player
                    && exemptPlayers.contains(player.getUUID())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Allowing flight grants mayfly. Revoking it strips mayfly and active flying only outside
     * creative and spectator, so those modes keep their own flight.
     */
    public static void setState(float targetR, boolean normalCtrl, boolean fly) {
        ClientGravityState.targetRoll = targetR;
        ClientGravityState.normalControls = normalCtrl;
        ClientGravityState.canFly = fly;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            if (canFly) {
                mc.player.getAbilities().mayfly = true;
                mc.player.onUpdateAbilities();
            } else {
                if (!mc.player.isCreative() && !mc.player.isSpectator()) {
                    mc.player.getAbilities().mayfly = false;
                    mc.player.getAbilities().flying = false;
                    mc.player.onUpdateAbilities();
                }
            }
        }
    }

    public static boolean isReversed() {
        // Reversed means the target roll is within 1 degree of 180.
        return Math.abs(ClientGravityState.targetRoll - 180f) < 1f;
    }

    public static float getTargetRoll() {
        return targetRoll;
    }

    public static float getCurrentRoll() {
        return roll;
    }

    public static boolean isNormalControls() {
        return normalControls;
    }

    public static boolean canFly() {
        return canFly;
    }

    public static boolean shouldInvertControls() {
        return isReversed() && normalControls;
    }

    public static void tick() {
        prevRoll = roll;

        // When returning to 0 from above 200, roll climbs on to 360 instead of unwinding back
        // through 180. It then snaps to 0, with prevRoll too, so interpolation does not jump.
        if (targetRoll == 0 && roll > 200f) {
            roll += (360f - roll) * 0.15f;
            if (Math.abs(360f - roll) < 0.1f) {
                roll = 0f;
                prevRoll = 0f;
            }
        } else {
            // Roll closes 15% of the gap each tick and snaps once within 0.05.
            roll += (targetRoll - roll) * 0.15f;
            if (Math.abs(targetRoll - roll) < 0.05f) {
                roll = targetRoll;
            }
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null && canFly) {
            // mayfly is reasserted every tick while flight is allowed.
            mc.player.getAbilities().mayfly = true;
        }
    }

    public static float getRoll(float partialTick) {
        return prevRoll + (roll - prevRoll) * partialTick;
    }

    public static void reset() {
        targetRoll = 0f;
        normalControls = false;
        canFly = false;
        roll = 0f;
        prevRoll = 0f;
        worldGravityFlipped = false;
        gravitySources = 0;
        personallyFlippedPlayers.clear();
        exemptPlayers.clear();
        mixinFlipped = false;
        eventPushedEntities.clear();
    }
}
