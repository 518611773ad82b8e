// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One explosion on the server: finds the blocks in its radius that resist less than its power,
 * hurts and pushes the entities within twice the radius, then removes the blocks (and lights
 * fires when asked).
 */
public class ServerExplosion implements Explosion {
    /**
     * Blocks are picked by distance alone inside a sphere, with no random factor and no weakening
     * along the way, unlike Minecraft, which casts rays from the center whose power drops as they
     * pass through resistant blocks.
     */
    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final Explosion.BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, Vec3 center,
            float radius, boolean fire, Explosion.BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.center = center;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public ServerLevel level() { return level; }
    @Override public Vec3 center() { return center; }
    @Override public float radius() { return radius; }
    @Override public Entity getDirectSourceEntity() { return source; }
    @Override public Entity getIndirectSourceEntity() { return source; }
    @Override public boolean canTriggerBlocks() { return blockInteraction == Explosion.BlockInteraction.TRIGGER_BLOCK; }

    /** Runs the explosion: blocks are chosen first, entities are hurt, then the blocks go. */
    public int explode() {
        List<BlockPos> positions = calculateExplodedPositions();
        hurtEntities();
        if (blockInteraction != Explosion.BlockInteraction.KEEP) interactWithBlocks(positions);
        if (fire) createFire(positions);
        return positions.size();
    }

    /** Every non-air block within the radius whose blast resistance the power at its distance beats. */
    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> out = new LinkedHashSet<>();
        if (blockInteraction == Explosion.BlockInteraction.KEEP) return new ArrayList<>(out);
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = c.offset(dx, dy, dz);
            double dist = Vec3.atCenterOf(p).distanceTo(center);
            if (dist > radius) continue;
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            float power = radius * (1.0F - (float) (dist / radius)) * 1.3F;
            float resistance = state.getBlock().getExplosionResistance();
            if (resistance < 0 || power <= (resistance + 0.3F) * 0.3F) continue;
            out.add(p);
        }
        return new ArrayList<>(out);
    }

    private void hurtEntities() {
        float reach = radius * 2.0F;
        AABB box = new AABB(center.x - reach - 1, center.y - reach - 1, center.z - reach - 1,
                center.x + reach + 1, center.y + reach + 1, center.z + reach + 1);
        List<Entity> entities = level.getEntities(source, box, x -> true);
        for (Entity e : entities) {
            if (e.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            Vec3 dir = e.position().subtract(center);
            double len = dir.length();
            if (len == 0.0) continue;
            double impact = 1.0 - dist;
            // Damage ignores how much of the entity the blast can see, unlike Minecraft, which
            // scales the impact by that exposure.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurtServer(level, damageSource, damage);
            e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(impact / len)));
        }
    }

    private void interactWithBlocks(List<BlockPos> positions) {
        for (BlockPos p : positions) {
            // Blocks are only set to air here, with no drops and no reaction from the block,
            // unlike Minecraft, where exploded blocks can drop loot or be set off.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private void createFire(List<BlockPos> positions) {
        for (BlockPos p : positions) {
            if (level.getRandom().nextInt(3) == 0 && level.getBlockState(p).isAir()
                    && level.getBlockState(p.below()).isSolidRender()) {
                level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
            }
        }
    }
}
