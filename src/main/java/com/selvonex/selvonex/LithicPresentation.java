/*
 * Runs on the server and turns a group of falling-block entities into lithic visual packets for
 * players. sample resolves the given ids to live falling blocks and computes their combined
 * bounds, average velocity and up to 257 nearest members. It sends one packet and returns the
 * centre to the caller. contact and finish send fixed-size packets with no members, and all three
 * route through send, which picks recipients by distance.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LithicPresentation {
	private LithicPresentation() {}

	public static Vec3 sample(ServerLevel level, UUID id, UUID owner, List<UUID> ids,
			Vec3 fallback, long born, int kind, int phase, boolean announce) {
		// Ids that no longer resolve, or that resolve to something other than a living falling
		// block, drop out here.
		var live = ids.stream()
				.map(level::getEntity)
				.filter(entity -> entity instanceof FallingBlockEntity block && block.isAlive())
				.map(entity -> (FallingBlockEntity) entity)
				.toList();
		// With no live blocks, the packet keeps the fallback position, a 0.7 half-extent and zero
		// velocity.
		var center = fallback;
		var extent = new Vec3(0.7, 0.7, 0.7);
		var velocity = Vec3.ZERO;
		if (!live.isEmpty()) {
			double minX = Double.POSITIVE_INFINITY;
			double minY = minX;
			double minZ = minX;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = maxX;
			double maxZ = maxX;
			for (var block : live) {
				var box = block.getBoundingBox();
				minX = Math.min(minX, box.minX);
				minY = Math.min(minY, box.minY);
				minZ = Math.min(minZ, box.minZ);
				maxX = Math.max(maxX, box.maxX);
				maxY = Math.max(maxY, box.maxY);
				maxZ = Math.max(maxZ, box.maxZ);
				velocity = velocity.add(block.getDeltaMovement());
			}
			// Example: blocks spanning x from 0 to 3 give a centre of 1.5 and a half-size of 1.75.
			center = new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
			// Half-size of the combined bounds, padded and capped at 32.
			extent = new Vec3(Math.min(32.0, (maxX - minX) / 2 + 0.25),
					Math.min(32.0, (maxY - minY) / 2 + 0.25),
					Math.min(32.0, (maxZ - minZ) / 2 + 0.25));
			// The summed velocity becomes the average over live blocks, and the list is non-empty
			// here, so there is no division by zero.
			velocity = velocity.scale(1.0 / live.size());
		}
		// This copy exists for the lambda below, which cannot capture center because it is
		// reassigned.
		var at = center;
		// From phase 2 on, the member list is empty, which LithicShape.valid requires of such
		// packets.
		var members = phase >= 2 ? List.<LithicVisualPacket.Member>of() : live.stream()
				.sorted(Comparator.comparingDouble(block -> block.position().distanceToSqr(at)))
				.limit(257L)
				.map(block -> new LithicVisualPacket.Member(block.getId(), block.getUUID(),
						block.position(), block.getDeltaMovement()))
				.toList();
		send(level, new LithicVisualPacket(id, owner, center, extent, velocity, born,
				level.getGameTime(), kind, phase, announce, members));
		return center;
	}

	/**
	 * Sent as kind 1 and phase 2, with born and sampled both set to the current game time.
	 */
	public static void contact(ServerLevel level, UUID owner, Vec3 at) {
		// Each contact is a one-off event with its own random id.
		send(level, new LithicVisualPacket(UUID.randomUUID(), owner, at,
				new Vec3(0.7, 0.7, 0.7), Vec3.ZERO, level.getGameTime(), level.getGameTime(),
				1, 2, false, List.of()));
	}

	public static void finish(ServerLevel level, UUID id, UUID owner, Vec3 at, long born,
			int kind, int phase) {
		// The final bounds are a 2.0 horizontal half-extent for kind 0 and 0.7 otherwise.
		send(level, new LithicVisualPacket(id, owner, at,
				new Vec3(kind == 0 ? 2.0 : 0.7, 1.0,
						kind == 0 ? 2.0 : 0.7), Vec3.ZERO,
				born, level.getGameTime(), kind, phase, false, List.of()));
	}

	private static void send(ServerLevel level, LithicVisualPacket packet) {
		for (var observer : level.players()) {
			// The caster always receives its own samples; others only
			// within 128 blocks.
			if (observer.getUUID().equals(packet.caster())
					|| observer.position().distanceToSqr(packet.center()) < 128.0 * 128.0) {
				PacketDistributor.sendToPlayer(observer, packet);
			}
		}
	}
}
