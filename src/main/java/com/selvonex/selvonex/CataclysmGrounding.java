/*
 * Holds a player in place while a Cataclysm charge is active. On a server-side jump event by a
 * charging player, with the grounded-charge setting on, brace turns off flight, stops sprinting
 * and replaces the motion with at most a downward fall. supported decides whether the feet rest on
 * a block collision box, and velocity zeroes the fall once they do.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

@EventBusSubscriber(modid = "selvonex")
public final class CataclysmGrounding {
    private CataclysmGrounding() {
    }

    public static boolean supported(Player player) {
        AABB body = player.getBoundingBox();
        // Thin slab under the feet, from 0.002 below to 0.0001 above the body bottom, inset 0.001
        // on each side so touching a wall at the edges does not count.
        AABB feet = new AABB(
                body.minX + 0.001,
                body.minY - 0.002,
                body.minZ + 0.001,
                body.maxX - 0.001,
                body.minY + 0.0001,
                body.maxZ - 0.001);
        for (VoxelShape shape : player.level().getBlockCollisions(player, feet)) {
            for (AABB bounds : shape.toAabbs()) {
                // A box counts only if its top lies between 0.002 below and 0.00001 above the body
                // bottom and it overlaps the slab horizontally; a top 0.01 below fails.
                if (bounds.maxY > body.minY + 1.0E-5
                        || bounds.maxY < body.minY - 0.002
                        || bounds.maxX <= feet.minX || bounds.minX >= feet.maxX
                        || bounds.maxZ <= feet.minZ || bounds.minZ >= feet.maxZ) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drops horizontal and upward motion; keeps falling speed unless the player is supported.
     */
    public static Vec3 velocity(Vec3 current, boolean supported) {
        // NaN or infinite y becomes 0, and upward y becomes 0: y 0.4 gives 0, while -0.3 stays
        // -0.3.
        double vertical = Double.isFinite(current.y) ? Math.min(0.0, current.y) : 0.0;
        return new Vec3(0.0, supported ? 0.0 : vertical, 0.0);
    }

    public static void brace(ServerPlayer player) {
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            // onUpdateAbilities sends the changed flag to the client so its flight ends too.
            player.onUpdateAbilities();
        }
        player.setSprinting(false);
        player.setDeltaMovement(velocity(player.getDeltaMovement(), supported(player)));
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && PowerSettings.b("frostfire.cataclysm.grounded_charge")
                && FrostfireAbilityHandler.isChargingCataclysm(player.getUUID())) {
            brace(player);
        }
    }
}
