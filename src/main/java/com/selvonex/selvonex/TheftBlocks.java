/*
 * Adjusts vanilla block results (collision shape, redstone signal strength and light emission) for
 * positions that lend or receive copied properties, returning the passed normal value when the
 * getter is not a Level or no rule applies. On the server it scans PropertyTheft.loans() for
 * matching position and dimension; on the client, direction and emission come from TheftClient
 * instead. Signal lookups re-enter the level, so two thread-local guards bound that recursion, and
 * delayed outputs keep per-side queues on the loan itself.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.TheftClient;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block behavior for transferred properties: collision shapes, one-way directions, Signal/Vibration/Delay outputs and light emission. */
public final class TheftBlocks {
    /**
     * Position whose unmodified direct signal is being read on this thread; signal returns the
     * normal value for it while set.
     */
    private static final ThreadLocal<BlockPos> RAW_DIRECT = new ThreadLocal<>();
    /**
     * Nesting count of delay-driven neighbour lookups on this thread, starting at 0.
     */
    private static final ThreadLocal<Integer> SIGNAL_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    public static VoxelShape collision(BlockGetter getter, BlockPos pos, CollisionContext ctx, VoxelShape normal) {
        if (!(getter instanceof Level level)) return normal;
        // ONE_WAY and RIGID sources lose all collision, and this check runs before SUPPORT, so a
        // position that is both becomes empty rather than a full block.
        if (TheftPhysics.source(level, pos, TheftTrait.ONE_WAY) || TheftPhysics.source(level, pos, TheftTrait.RIGID))
            return Shapes.empty();
        if (TheftPhysics.source(level, pos, TheftTrait.SUPPORT)) return Shapes.block();
        // A RIGID target is only made solid when its own shape is empty; non-empty shapes are left
        // as they are.
        if (TheftPhysics.target(level, pos, TheftTrait.RIGID) && normal.isEmpty()) return Shapes.block();
        Entity entity = ctx instanceof EntityCollisionContext context ? context.getEntity() : null;
        if (entity != null && TheftPhysics.target(level, pos, TheftTrait.FLEXIBLE)
                && entity.isShiftKeyDown())
            return Shapes.empty();
        if (entity != null && TheftPhysics.target(level, pos, TheftTrait.ONE_WAY)) {
            Vec3 dir = direction(level, pos);
            Vec3 approach = entity.position().subtract(Vec3.atCenterOf(pos));
            // Passes an entity moving along the direction, or one whose offset from the block
            // centre projects below -0.6; e.g. dir (0,0,1) with the entity 0.8 blocks toward -Z
            // gives -0.8, so the shape is empty.
            if (entity.getDeltaMovement().dot(dir) > 0.001 || approach.dot(dir) < -0.6) return Shapes.empty();
        }
        return normal;
    }

    public static Vec3 direction(Level level, BlockPos pos) {
        if (level.isClientSide()) return TheftClient.direction(pos);
        // The first matching ONE_WAY loan wins; with none, +Z is used.
        for (TheftLoan loan : PropertyTheft.loans())
            if (loan.trait == TheftTrait.ONE_WAY && pos.equals(loan.recipientBlock)
                    && TheftPlatform.dimension(level).equals(loan.dimension))
                return loan.direction;
        return new Vec3(0, 0, 1);
    }

    public static int signal(BlockGetter getter, BlockPos pos, Direction side, int normal, boolean direct) {
        if (!(getter instanceof Level level)) return normal;
        // Stops the nested getDirectSignal call made further down from being modified again, so it
        // yields the raw value.
        if (pos.equals(RAW_DIRECT.get())) return normal;
        if (TheftPhysics.source(level, pos, TheftTrait.SIGNAL)
                || TheftPhysics.source(level, pos, TheftTrait.VIBRATION)) return 0;
        int input = normal;
        // Only for weak signals at a DELAY source: the input is re-read from the neighbour
        // opposite side, and the depth cap of 8 ends chains of delay sources that would otherwise
        // recurse without limit.
        if (!direct && TheftPhysics.source(level, pos, TheftTrait.DELAY)
                && SIGNAL_DEPTH.get() < 8) {
            SIGNAL_DEPTH.set(SIGNAL_DEPTH.get() + 1);
            try {
                input = level.getSignal(pos.relative(side.getOpposite()), side);
            } finally {
                SIGNAL_DEPTH.set(SIGNAL_DEPTH.get() - 1);
            }
        }
        TheftLoan delay = null;
        int strongest = 0;
        // On the client no loans are read, so strongest stays 0, delay stays null and the input is
        // returned unchanged.
        if (!level.isClientSide()) for (TheftLoan loan : PropertyTheft.loans()) {
            if (!pos.equals(loan.recipientBlock) || !TheftPlatform.dimension(level).equals(loan.dimension)) continue;
            if (loan.trait == TheftTrait.SIGNAL || loan.trait == TheftTrait.VIBRATION)
                strongest = Math.max(strongest, loan.signal);
            if (loan.trait == TheftTrait.DELAY) delay = loan;
        }
        // Direct signals with a delay re-read the block's own direct signal with RAW_DIRECT set;
        // the previous value is restored so nested lookups for other positions keep their guard.
        if (direct && delay != null) {
            BlockPos previous = RAW_DIRECT.get();
            RAW_DIRECT.set(pos);
            try {
                input = level.getBlockState(pos).getDirectSignal(level, pos, side);
            } finally {
                RAW_DIRECT.set(previous);
            }
        }
        // Borrowed signal strength can only raise the input, never lower it.
        input = Math.max(input, strongest);
        if (delay == null) return input;
        return delayed(delay, side, input, level.getGameTime(), direct);
    }

    /**
     * Per side, the queue holds [due tick, level] pairs; a pair is added only when the input
     * differs from the last queued level (or the current output if empty), and due pairs are
     * popped with the last one becoming output. E.g. delay 2, output 0, input 15 at tick 100
     * queues [102, 15] and returns 0; at tick 102 it returns 15. Direct and weak signals keep
     * separate queues and outputs.
     */
    private static int delayed(TheftLoan loan, Direction side, int input, long now, boolean direct) {
        Map<Direction, ArrayDeque<double[]>> queues = direct
                ? loan.directDelayedSignals : loan.delayedSignals;
        Map<Direction, Integer> outputs = direct ? loan.directOutputs : loan.outputs;
        var queue = queues.computeIfAbsent(side, ignored -> new ArrayDeque<>());
        int output = outputs.getOrDefault(side, 0);
        int previous = queue.isEmpty() ? output : (int) queue.peekLast()[1];
        if (previous != input) queue.add(new double[]{now + loan.delay, input});
        while (queue.size() > 32) queue.removeFirst();
        while (!queue.isEmpty() && queue.peekFirst()[0] <= now) output = (int) queue.removeFirst()[1];
        outputs.put(side, output);
        return output;
    }

    /**
     * Server-side emission is clamped to at least 0.
     */
    public static int emission(BlockGetter getter, BlockPos pos, int normal) {
        if (!(getter instanceof Level level)) return normal;
        return level.isClientSide() ? TheftClient.emission(pos, normal)
                : Math.max(0, TheftProperties.emission(level, pos, normal));
    }

    /** True when immediately touching (or inside) a transferred source of the requested property. */
    public static boolean nearSource(Entity entity, TheftTrait trait) {
        // Checks the entity itself, then the six blocks around its position, then its own block
        // and the block it stands on.
        if (TheftPhysics.source(entity, trait)) return true;
        for (Direction side : Direction.values()) {
            if (TheftPhysics.source(entity.level(), entity.blockPosition().relative(side), trait))
                return true;
        }
        return TheftPhysics.source(entity.level(), entity.blockPosition(), trait)
                || TheftPhysics.source(entity.level(), entity.getOnPos(), trait);
    }

    private TheftBlocks() {}
}
