// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Rules for choosing a target: range and an optional selector. */
public class TargetingConditions {
    /** Extra test on a possible target. */
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }

    private final boolean isCombat;
    private double range = -1.0;
    private Selector selector;

    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Selector selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(ServerLevel level, LivingEntity source, LivingEntity target) {
        if (source == target || target == null || !target.isAlive() || target.isSpectator()) return false;
        if (isCombat && (source != null && !source.canAttack(target) || target.isInvulnerable())) return false;
        if (selector != null && !selector.test(target, level)) return false;
        return range < 0.0 || source == null || source.distanceToSqr(target) <= range * range;
    }
}
