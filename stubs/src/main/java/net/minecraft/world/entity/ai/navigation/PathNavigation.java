// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Finds walking paths over the level's blocks (A* over block positions: a spot is walkable
 * when it and the block above are free and the block below is solid, or it is water and the
 * mob can float; steps go one block up or up to three down) and follows them by setting the
 * mob's wanted position node by node.
 */
public class PathNavigation {
    private static final int MAX_VISITED = 2048;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private boolean canFloat;
    private float maxDistance = 32.0f;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean canFloat() { return canFloat; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    /**
     * In this stub the multiplier scales the search distance limit; in Minecraft it scales how
     * many nodes the path finder may visit, while here that cap stays MAX_VISITED.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxDistance = 32.0f * multiplier; }

    public void stop() { path = null; }

    public boolean moveTo(double x, double y, double z, double speed) {
        // Accuracy 0 here, so the path must end on the target block; Minecraft's moveTo with
        // coordinates asks for accuracy 1.
        return moveTo(createPath(BlockPos.containing(x, y, z), 0), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        if (path.getNodeCount() > 1 && path.getNodePos(0).equals(mob.blockPosition())) path.advance();
        return true;
    }

    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    /**
     * A path from the mob to the target (ending within accuracy blocks of it), or, when it
     * cannot be reached, to the explored spot closest to it; null when there is none.
     */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = startPos();
        if (start == null || target == null) return null;
        if (start.distManhattan(target) > maxDistance * 3) return null;
        record Node(BlockPos pos, double g, double f) {}
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        open.add(new Node(start, 0, heuristic(start, target)));
        cost.put(start, 0.0);
        BlockPos best = start;
        double bestH = heuristic(start, target);
        int visited = 0;
        while (!open.isEmpty() && visited++ < MAX_VISITED) {
            Node current = open.poll();
            if (current.g > cost.getOrDefault(current.pos, Double.MAX_VALUE)) continue;
            double h = heuristic(current.pos, target);
            if (h < bestH) {
                bestH = h;
                best = current.pos;
            }
            if (current.pos.distManhattan(target) <= accuracy) {
                return new Path(rebuild(cameFrom, current.pos), target, true);
            }
            for (BlockPos next : neighbours(current.pos)) {
                if (next.distManhattan(start) > maxDistance * 2) continue;
                double g = current.g + 1.0 + Math.abs(next.getY() - current.pos.getY()) * 0.5;
                if (g < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, g);
                    cameFrom.put(next, current.pos);
                    open.add(new Node(next, g, g + heuristic(next, target)));
                }
            }
        }
        if (best.equals(start)) return null;
        return new Path(rebuild(cameFrom, best), target, false);
    }

    private static double heuristic(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    private static java.util.List<BlockPos> rebuild(Map<BlockPos, BlockPos> cameFrom, BlockPos end) {
        ArrayList<BlockPos> nodes = new ArrayList<>();
        for (BlockPos at = end; at != null; at = cameFrom.get(at)) nodes.add(at);
        Collections.reverse(nodes);
        return nodes;
    }

    private BlockPos startPos() {
        BlockPos pos = mob.blockPosition();
        for (int i = 0; i < 4 && !walkable(pos); i++) {
            if (!free(pos)) pos = pos.above();
            else pos = pos.below();
        }
        return walkable(pos) ? pos : mob.blockPosition();
    }

    private java.util.List<BlockPos> neighbours(BlockPos pos) {
        java.util.List<BlockPos> result = new ArrayList<>(4);
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            BlockPos side = pos.offset(d[0], 0, d[1]);
            if (walkable(side)) {
                result.add(side);
                continue;
            }
            BlockPos up = side.above();
            if (!free(side) && walkable(up) && free(pos.above(2))) {
                result.add(up);
                continue;
            }
            if (free(side) && free(side.above())) {
                for (int drop = 1; drop <= 3; drop++) {
                    BlockPos down = side.below(drop);
                    if (walkable(down)) {
                        result.add(down);
                        break;
                    }
                    if (!free(down)) break;
                }
            }
        }
        return result;
    }

    private boolean free(BlockPos pos) {
        return level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty();
    }

    private boolean walkable(BlockPos pos) {
        if (!free(pos) || !free(pos.above())) return false;
        if (!level.getFluidState(pos).isEmpty()) return canFloat;
        BlockPos below = pos.below();
        return !free(below) || canFloat && !level.getFluidState(below).isEmpty();
    }

    /** Follows the path: advances past reached nodes and aims the move control at the next one. */
    public void tick() {
        // Unlike Minecraft's tick, this one never checks whether the mob is stuck or the path is
        // stale, so a blocked mob keeps aiming at the same node.
        if (isDone()) return;
        BlockPos node = path.getNextNodePos();
        double dx = node.getX() + 0.5 - mob.getX(), dz = node.getZ() + 0.5 - mob.getZ();
        double dy = node.getY() - mob.getY();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0) {
            path.advance();
            if (isDone()) {
                mob.getMoveControl().stop();
                return;
            }
            node = path.getNextNodePos();
        }
        mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY(), node.getZ() + 0.5, speedModifier);
    }
}
