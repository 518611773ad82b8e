// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Natural mob spawning at one spot: one mob of a registered type of the category, if it fits. */
public final class NaturalSpawner {
    private NaturalSpawner() {}

    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                || !level.getBlockState(pos.below()).isSolid()) return;
        List<EntityType<?>> types = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type.getCategory() == category && type.canSummon()) types.add(type);
        }
        if (types.isEmpty()) return;
        types.get(level.getRandom().nextInt(types.size())).spawn(level, pos, EntitySpawnReason.NATURAL);
    }
}
