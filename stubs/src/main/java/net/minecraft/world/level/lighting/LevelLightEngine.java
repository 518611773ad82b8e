// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Light without propagation passes: sky light is 15 at or above a column's top block and 0 below;
 * block light falls by one per block (taxicab distance) from the known emitters, which are the
 * blocks checked through checkBlock (the level checks every block it sets).
 */
public class LevelLightEngine {
    private final Level level;
    private final Map<BlockPos, Integer> emitters = new HashMap<>();
    private final Set<SectionPos> emptySections = new HashSet<>();
    private final LayerLightEventListener sky;
    private final LayerLightEventListener block;

    public LevelLightEngine(Level level) {
        this.level = level;
        this.sky = pos -> pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        this.block = this::blockLight;
    }

    private synchronized int blockLight(BlockPos pos) {
        int best = 0;
        for (Map.Entry<BlockPos, Integer> e : emitters.entrySet()) {
            int v = e.getValue() - e.getKey().distManhattan(pos);
            if (v > best) best = v;
        }
        return best;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) { return layer == LightLayer.SKY ? sky : block; }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(Math.max(sky.getLightValue(pos) - skyDarken, 0), block.getLightValue(pos));
    }

    /** Re-reads the block at the position as a light source. */
    public synchronized void checkBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        int emission = state.getLightEmission();
        if (emission > 0) emitters.put(pos.immutable(), emission);
        else emitters.remove(pos);
    }

    /** Records whether a section holds only air. */
    public synchronized void updateSectionStatus(SectionPos pos, boolean empty) {
        if (empty) emptySections.add(pos);
        else emptySections.remove(pos);
    }
}
