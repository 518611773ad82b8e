/*
 * Every configured number of overworld ticks, scans loaded chunks around each living,
 * non-spectator player in a non-peaceful overworld for valid starts of "selvonex:awakened_refuge".
 * A start qualifies when the center of its first piece's box, one block above that box's floor, is
 * within activation range of the player and standable. It then calls EnemyManager.spawnRefuge with
 * a site key built from the dimension and start chunk. The visited set lasts for one call only, so
 * it stops duplicates within a single scan, not across scans.
 */
package com.selvonex.selvonex;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/** Finds generated refuges near players and spawns their Awakened. */
public final class AwakenedRefuges {
	private AwakenedRefuges() {
	}

	public static void tick(MinecraftServer server) {
		// The scan is skipped when either setting is off or the overworld game time is not a
		// multiple of the scan interval.
		if (!PowerSettings.b("global.enemies.enabled") || !PowerSettings.b("global.enemies.structure_spawning")
				|| server.overworld().getGameTime() % PowerSettings.i("global.enemies.structure_scan_ticks") != 0) {
			return;
		}
		double activation = PowerSettings.d("global.enemies.structure_activation_range");
		// Chunk radius that covers the activation range plus one; for example, range 40 gives
		// ceil(2.5) + 1 = 4, a 9 by 9 chunk square.
		int spread = (int) Math.ceil(activation / 16.0) + 1;
		HashSet<String> visited = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			ServerLevel level = TheftPlatform.level(player);
			if (!player.isAlive() || player.isSpectator() || !level.dimension().equals(Level.OVERWORLD)
					|| level.getDifficulty() == Difficulty.PEACEFUL) {
				continue;
			}
			Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
			ChunkPos center = player.chunkPosition();
			for (int x = center.x() - spread; x <= center.x() + spread; x++) {
				for (int z = center.z() - spread; z <= center.z() + spread; z++) {
					// getChunkNow returns only chunks already loaded, so the scan never loads or
					// generates terrain.
					LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
					if (chunk == null) {
						continue;
					}
					for (StructureStart start : chunk.getAllStarts().values()) {
						// String.valueOf turns a null key into "null", which fails the comparison
						// instead of throwing.
						if (!start.isValid() || !"selvonex:awakened_refuge".equals(String.valueOf(
								structures.getKey(start.getStructure())))) {
							continue;
						}
						String site = TheftPlatform.dimension(level) + "/" + start.getChunkPos().x() + "/" + start.getChunkPos().z();
						if (visited.contains(site)) {
							continue;
						}
						BoundingBox area = start.getPieces().get(0).getBoundingBox();
						// Integer midpoint of the piece box in x and z; for example, minX 10 and
						// maxX 21 give 15.
						BlockPos origin = new BlockPos((area.minX() + area.maxX()) / 2, area.minY() + 1, (area.minZ() + area.maxZ()) / 2);
						// The distance is compared squared, so range 40 means a limit of 1600. A
						// site rejected here stays out of visited and can still qualify through a
						// later player in the same scan.
						if (player.position().distanceToSqr(Vec3.atBottomCenterOf(origin)) > activation * activation
								|| !standable(level, origin)) {
							continue;
						}
						visited.add(site);
						EnemyManager.spawnRefuge(level, Vec3.atBottomCenterOf(origin), site);
					}
				}
			}
		}
	}

	/**
	 * Needs a loaded chunk inside the world border, air at the spot and the block above it, and a
	 * solid block below: a two-high gap with a floor.
	 */
	static boolean standable(ServerLevel level, BlockPos position) {
		return level.hasChunkAt(position) && level.getWorldBorder().isWithinBounds(position)
				&& level.getBlockState(position).isAir() && level.getBlockState(position.above()).isAir()
				&& level.getBlockState(position.below()).isSolid();
	}
}
