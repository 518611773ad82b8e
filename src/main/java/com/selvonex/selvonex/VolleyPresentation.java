/*
 * Builds VolleyVisualPacket messages for web clusters, blooms and invocations, and sends each
 * through send. send delivers to the caster and to every player within 192 blocks of the packet
 * center. bloom sends a phase 1 packet listing nearby targets and then calls silk, so the
 * cluster's own state goes out right after it.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server-side sampler and audience filter for volley visuals. */
public final class VolleyPresentation {

    private VolleyPresentation() {}

    public static void send(ServerLevel level, VolleyVisualPacket p) {
        for (ServerPlayer viewer : level.players()) {
            // The caster receives the packet at any distance; other viewers must be strictly
            // inside 192 blocks, so the compared squared distance is 36864.
            if (viewer.getUUID().equals(p.caster()) || viewer.position().distanceToSqr(p.center()) < 192 * 192) {
                PacketDistributor.sendToPlayer(viewer, p);
            }
        }
    }

    public static void silk(SpiderWebEntity web, boolean announce, boolean ended) {
        // Only server-side clusters send anything, so single webs and client copies return early.
        if (!(web.level() instanceof ServerLevel level) || !web.isCluster()) return;
        long now = level.getGameTime();
        long born = web.visualBorn();
        // An unset or future birth tick is rebuilt from the age and clamped at 0, so at tick 500
        // with age 40, born becomes 460.
        if (born < 0 || born > now) born = Math.max(0, now - web.age);
        // The phase is 3 once ended, otherwise 0 while flying and 2 when not flying; the anchor is
        // the web's own id and UUID.
        send(level, new VolleyVisualPacket(web.getUUID(),
                web.getOwnerUUID().orElse(NONE), web.position(), web.getDeltaMovement(), born,
                now, web.age, 0, ended ? 3 : web.isFlying() ? 0 : 2, announce,
                web.getId(), web.getUUID(), Vec3.ZERO, web.visualNormal().get3DDataValue(), List.of()));
    }

    public static void bloom(SpiderWebEntity web, Vec3 center, List<LivingEntity> targets) {
        ServerLevel level = (ServerLevel) web.level();
        long now = level.getGameTime();
        send(level, new VolleyVisualPacket(UUID.randomUUID(), web.getOwnerUUID().orElse(NONE),
                center, Vec3.ZERO, now, now, web.age, 0, 1, false, -1, NONE, Vec3.ZERO,
                web.visualNormal().get3DDataValue(), targets.stream()
                        .sorted(Comparator.comparingDouble(t -> t.position().distanceToSqr(center)))
                        .limit(24)
                        .map(t -> new VolleyVisualPacket.Target(t.getId(), t.getUUID())).toList()));
        silk(web, false, false);
    }

    /**
     * Sent as kind 1, phase 4, with an age of 0 and announce set.
     */
    public static void invoke(net.minecraft.server.level.ServerPlayer player, Vec3 target) {
        long now = player.level().getGameTime();
        send(player.level(), new VolleyVisualPacket(UUID.randomUUID(), player.getUUID(), player.position(),
                Vec3.ZERO, now, now, 0, 1, 4, true, -1, NONE, Vec3.ZERO, 1, List.of()));
    }

    /**
     * Sent as the caster when a web has no owner, and as anchorUuid wherever the anchor is -1.
     */
    private static final UUID NONE = new UUID(0, 0);
}
