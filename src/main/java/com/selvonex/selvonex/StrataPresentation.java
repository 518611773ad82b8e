/*
 * Samples strata pillar and arena blocks on the server and sends them to nearby players as
 * StrataVisualPacket payloads. A Stamp fixes the effect's id, caster, origin and start tick.
 * column samples the top of one pillar, pillars sends kind 0 packets, and arena sends kind 1
 * packets. Only the stamp owner and players within 160 blocks of the origin (squared distance
 * under 25,600) receive them.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Server-side stamps and visual packets for strata pillars and arenas. */
public final class StrataPresentation {
	public record Stamp(UUID id, UUID owner, Vec3 origin, long born) {}
	/**
	 * Offsets in the order centre, +x, -x, +z, -z; index i is both bit i of a column mask and the
	 * index into the palette.
	 */
	private static final int[][] PLUS = {{0,0},{1,0},{-1,0},{0,1},{0,-1}};
	private StrataPresentation() {}
	public static Stamp stamp(ServerPlayer p, Vec3 origin) { return new Stamp(UUID.randomUUID(), p.getUUID(), origin, p.level().getGameTime()); }
	public static StrataVisualPacket.Column column(ServerLevel level, int x, int z, int base, int height, int target, BlockState[] palette) {
		// Only when height is positive, sets bit i if the block at offset i on layer base+height
		// equals palette[i]; e.g. centre and +x matching give mask 3.
		int mask = 0; if (height > 0) for (int i=0;i<5;i++) if (level.getBlockState(new BlockPos(x+PLUS[i][0], base+height, z+PLUS[i][1])).equals(palette[i])) mask |= 1<<i;
		return new StrataVisualPacket.Column(new BlockPos(x, base, z), height, target, mask);
	}
	public static void pillars(ServerLevel level, Stamp s, List<StrataVisualPacket.Column> columns, boolean announce) {
		// ended needs a non-announce update with at least one column, and every column must be at
		// its target.
		boolean ended = !announce && !columns.isEmpty() && columns.stream().allMatch(c -> c.height()==c.target());
		for (ServerPlayer observer : level.players()) if (observer.getUUID().equals(s.owner()) || observer.position().distanceToSqr(s.origin())<25_600.0) {
			// Each observer gets its own list of the 64 columns nearest to it, which matches
			// StrataVisualPacket.MAX_COLUMNS.
			List<StrataVisualPacket.Column> nearest = columns.stream().sorted(Comparator.comparingDouble(c -> Vec3.atCenterOf(c.base()).distanceToSqr(observer.position()))).limit(64).toList();
			PacketDistributor.sendToPlayer(observer, new StrataVisualPacket(s.id(), s.owner(), s.origin(), s.born(), level.getGameTime(), 0, announce, ended, nearest, 0, 0, false, 0, 0));
		}
	}
	public static long arenaMask(ServerLevel level, Vec3 origin, int radius, int wallHeight, BlockState material) {
		// With walls, samples one block inside the radius at the top wall layer, base y +
		// wallHeight - 1; without walls, samples the full radius one block below the origin.
		if (radius == 0) return 0L; BlockPos base = BlockPos.containing(origin); int r = wallHeight > 0 ? Math.max(0, radius - 1) : radius; int y = base.getY() + (wallHeight > 0 ? wallHeight-1 : -1); long mask = 0L;
		// 64 steps of pi/32 cover the whole circle, and bit i marks a sampled block equal to
		// material.
		for (int i=0;i<64;i++) { double a = i * Math.PI / 32.0; BlockPos pos = new BlockPos(base.getX()+(int)Math.round(Math.cos(a)*r), y, base.getZ()+(int)Math.round(Math.sin(a)*r)); if (level.getBlockState(pos).equals(material)) mask |= 1L<<i; }
		return mask;
	}
	public static void arena(ServerLevel level, Stamp s, int radius, int wallHeight, boolean floor, BlockState material, boolean announce, boolean ended) {
		StrataVisualPacket p = new StrataVisualPacket(s.id(), s.owner(), s.origin(), s.born(), level.getGameTime(), 1, announce, ended, List.of(), radius, wallHeight, floor, net.minecraft.world.level.block.Block.getId(material), arenaMask(level, s.origin(), radius, wallHeight, material));
		for (ServerPlayer observer : level.players()) if (observer.getUUID().equals(s.owner()) || observer.position().distanceToSqr(s.origin())<25_600.0) PacketDistributor.sendToPlayer(observer, p);
	}
}
