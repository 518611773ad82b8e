// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A planned walk: the block positions to step through, toward a target. */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** Whether the last node is the target (the walk gets there). */
    public boolean canReach() { return reached; }
    public BlockPos getTarget() { return target; }
    public int getNodeCount() { return nodes.size(); }
    public BlockPos getNodePos(int index) { return nodes.get(index); }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    /** Where an entity stands on the next node: the node's bottom centre. */
    public net.minecraft.world.phys.Vec3 getNextEntityPos(net.minecraft.world.entity.Entity entity) {
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(getNextNodePos());
    }
    public BlockPos getNextNodePos() { return nodes.get(Math.min(nextNodeIndex, nodes.size() - 1)); }
}
