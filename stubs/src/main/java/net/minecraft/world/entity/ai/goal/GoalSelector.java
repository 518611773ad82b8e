// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A mob's goals by priority (lower first). Each tick running goals that can no longer continue
 * stop, then idle goals that can start do, unless a running goal of higher or equal priority
 * holds one of their flags; running goals then tick.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal wrapped : goals) if (wrapped.getGoal() == goal) wrapped.stop();
        goals.removeIf(wrapped -> wrapped.getGoal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : goals) if (filter.test(wrapped.getGoal())) wrapped.stop();
        goals.removeIf(wrapped -> filter.test(wrapped.getGoal()));
    }

    public List<WrappedGoal> getAvailableGoals() { return goals; }

    public List<Goal> getRunningGoals() {
        List<Goal> running = new ArrayList<>();
        for (WrappedGoal wrapped : goals) if (wrapped.isRunning()) running.add(wrapped.getGoal());
        return running;
    }

    public void tick() {
        for (WrappedGoal wrapped : new ArrayList<>(goals)) {
            if (wrapped.isRunning() && !wrapped.getGoal().canContinueToUse()) wrapped.stop();
        }
        for (WrappedGoal wrapped : new ArrayList<>(goals)) {
            if (wrapped.isRunning()) continue;
            if (!blocked(wrapped) && wrapped.getGoal().canUse()) {
                for (WrappedGoal other : goals) {
                    if (other.isRunning() && other != wrapped && sharesFlag(other, wrapped)) other.stop();
                }
                wrapped.start();
            }
        }
        for (WrappedGoal wrapped : new ArrayList<>(goals)) {
            if (wrapped.isRunning()) wrapped.getGoal().tick();
        }
    }

    private boolean blocked(WrappedGoal candidate) {
        for (WrappedGoal other : goals) {
            if (other.isRunning() && sharesFlag(other, candidate) && !other.canBeReplacedBy(candidate)) return true;
        }
        return false;
    }

    private static boolean sharesFlag(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag flag : a.getGoal().getFlags()) if (b.getGoal().getFlags().contains(flag)) return true;
        return false;
    }
}
