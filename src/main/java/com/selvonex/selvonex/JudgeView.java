/*
 * Keeps a client-side snapshot of Judge law zones sent by the server and answers whether a law
 * reaches a given entity. accept replaces the whole snapshot at once and records the level, the
 * viewing player and the game time; clear drops all of it. has and strength both filter zones
 * through applies, which ignores every zone once the snapshot is more than 40 ticks old or the
 * entity is in another level. momentum uses law 8 to reshape the viewer's horizontal velocity,
 * keeping its running value in a static field between calls.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class JudgeView {
	// A law zone as last received from the server.
	private static final class Zone {
		final JudgeRule rule;
		final double x, y, z;
		final boolean affects;
		final UUID owner;
		Zone(JudgeRule rule, double x, double y, double z, boolean affects, UUID owner) {
			this.rule = rule;
			this.x = x;
			this.y = y;
			this.z = z;
			this.affects = affects;
			this.owner = owner;
		}
	}

	private static Vec3 momentum = Vec3.ZERO;
	private static List<Zone> zones = List.of();
	private static Level world;
	private static long received;
	private static UUID viewer;

	public static void clear() {
		momentum = Vec3.ZERO;
		zones = List.of();
		world = null;
		viewer = null;
	}

	public static void accept(JsonObject next, Level level, UUID player) {
		var list = new ArrayList<Zone>();
		for (var entry : next.getAsJsonArray("zones")) {
			var j = entry.getAsJsonObject();
			list.add(new Zone(JudgeRule.parse(j), j.get("x").getAsDouble(), j.get("y").getAsDouble(), j.get("z").getAsDouble(), j.get("affects").getAsBoolean(), UUID.fromString(j.get("owner").getAsString())));
		}
		// The list is built locally and published with one assignment, so a parse failure partway
		// through leaves the previous zones in place.
		zones = List.copyOf(list);
		world = level;
		viewer = player;
		received = level.getGameTime();
	}

	private static boolean applies(Zone z, Entity e, int law) {
		// Law 69 skips the viewer test and can match any entity. Every other law matches only the
		// viewer, and only in zones flagged affects.
		if (z.rule.law() != law || world != e.level()
				|| world.getGameTime() - received > 40
				|| law != 69 && !(e.getUUID().equals(viewer) && z.affects)
				|| !JudgeRuntime.condition(z.rule, e)) return false;
		// Creative and spectator players are exempt unless they own the zone.
		if (e instanceof Player player && !e.getUUID().equals(z.owner) && (player.isCreative() || player.isSpectator())) return false;
		var targets = z.rule.targets();
		if (targets.equals("Self") && !e.getUUID().equals(z.owner)
				|| targets.equals("Others") && e.getUUID().equals(z.owner)
				|| targets.equals("Players") && !(e instanceof Player)
				|| targets.equals("Mobs") && !(e instanceof Mob)
				|| targets.equals("Animals") && !(e instanceof Animal)
				|| targets.equals("Hostiles") && !(e instanceof Enemy)
				|| targets.equals("Summons") && JudgeRuntime.summonOwner(e) == null) return false;
		// Uses a sphere test on squared distances. With radius 16, any offset whose squares sum to
		// at most 256 is inside.
		var dx = e.getX() - z.x;
		var dy = e.getY() - z.y;
		var dz = e.getZ() - z.z;
		var r = z.rule.radius();
		return dx * dx + dy * dy + dz * dz <= r * r;
	}

	public static boolean has(Entity e, int law) {
		return zones.stream().anyMatch(z -> applies(z, e, law));
	}

	public static double strength(Entity e, int law, double fallback) {
		// Where zones overlap, the smallest strength wins, and with no matching zone the fallback
		// is returned.
		return zones.stream().filter(z -> applies(z, e, law)).mapToDouble(z -> z.rule.strength()).min().orElse(fallback);
	}

	public static Vec3 momentum(Entity e, Vec3 v) {
		if (!e.getUUID().equals(viewer)) return v;
		// Leaving every law-8 zone resets the stored momentum, so re-entering starts from the
		// current velocity.
		if (!has(e, 8)) {
			momentum = Vec3.ZERO;
			return v;
		}
		// Near-zero horizontal input passes through and leaves the stored momentum unchanged.
		if (v.horizontalDistanceSqr() < 1.0E-4) return v;
		var old = momentum.lengthSqr() == 0.0 ? v : momentum;
		var dot = old.multiply(1.0, 0.0, 1.0).normalize().dot(v.multiply(1.0, 0.0, 1.0).normalize());
		// Moving within about 32° of the previous direction (dot above 0.85) adds 0.012 to speed,
		// and a sharper turn subtracts 0.08, bounded to [0.08, 0.70]. Example: an old speed of 0.3
		// and a sharp turn give 0.22.
		var speed = Math.max(0.08, Math.min(0.70, old.horizontalDistance() + (dot > 0.85 ? 0.012 : -0.08)));
		momentum = v.multiply(1.0, 0.0, 1.0).normalize().scale(speed);
		// Vertical velocity is kept from the input, and only x and z take the new momentum.
		return new Vec3(momentum.x, v.y, momentum.z);
	}

	private JudgeView() {}
}
