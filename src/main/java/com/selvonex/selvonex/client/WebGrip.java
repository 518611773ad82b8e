/*
 * Decides, per player, whether a web anchor lies to the player's right, and caches the answer
 * until the anchor moves or the level changes. The result is held steady while the anchor stays
 * put, even if the player turns.
 */
package com.selvonex.selvonex.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class WebGrip {
    /**
     * The anchor that was measured, and whether it was on the right side.
     */
    private record Grip(Vec3 anchor, boolean right) {
    }

    /**
     * Insertion order lets the oldest entry be evicted first once 128 players are cached.
     */
    private static final Map<UUID, Grip> GRIPS = new LinkedHashMap<>();
    /**
     * Compared by identity only, to detect a level switch.
     */
    private static Object level;

    private WebGrip() {
    }

    public static boolean right(Player player, Vec3 anchor) {
        Minecraft mc = Minecraft.getInstance();
        // A new or unloaded level drops every cached grip.
        if (mc.level != level) {
            GRIPS.clear();
            level = mc.level;
        }

        Grip grip = GRIPS.get(player.getUUID());
        // Recompute when the anchor moves more than about 0.32 blocks, since sqrt(0.1) ≈ 0.316.
        boolean changed = grip == null || grip.anchor().distanceToSqr(anchor) > 0.1;
        if (changed) {
            Vec3 look = player.getLookAngle();
            // Look cross up gives the rightward vector; facing north (0,0,-1) it is (1,0,0), east.
            Vec3 rightVector = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
            // A positive dot product with that vector puts the anchor on the player's right.
            boolean given = anchor.subtract(player.getEyePosition()).dot(rightVector) > 0.0;
            grip = new Grip(anchor, given);

            // Updating an existing player's entry never evicts; a new player at 128 entries pushes
            // out the oldest.
            if (GRIPS.size() >= 128 && !GRIPS.containsKey(player.getUUID())) {
                GRIPS.remove(GRIPS.keySet().iterator().next());
            }
            GRIPS.put(player.getUUID(), grip);
        }
        return grip.right();
    }
}
