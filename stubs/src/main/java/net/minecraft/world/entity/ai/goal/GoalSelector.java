// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Runs a mob's goals by priority; goals sharing a flag don't run together. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    /**
     * Nothing in this stub ever adds to this set, so every flag check below finds it empty and
     * never stops or blocks a goal; the game's selector lets callers disable and re-enable flags.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.m_26015_())) {
                wrapped.m_8041_();
                lockedFlags.values().removeIf(w -> w == wrapped);
                return true;
            }
            return false;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        m_262460_(filter);
    }

    /** Stops goals that can't go on, starts goals that can, then ticks the running ones. */
    public void m_25373_() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.m_7620_() && (flagDisabled(wrapped) || !wrapped.m_8045_())) {
                wrapped.m_8041_();
            }
        }
        lockedFlags.values().removeIf(w -> !w.m_7620_());
        availableGoals.stream().sorted((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_())).forEach(wrapped -> {
            if (!wrapped.m_7620_() && !flagDisabled(wrapped) && canReplaceAll(wrapped) && wrapped.m_8036_()) {
                for (Goal.Flag flag : wrapped.m_7684_()) {
                    WrappedGoal old = lockedFlags.get(flag);
                    if (old != null) {
                        old.m_8041_();
                    }
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.m_8056_();
            }
        });
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.m_7620_()) {
                wrapped.m_8037_();
            }
        }
    }

    public void tick() {
        m_25373_();
    }

    private boolean flagDisabled(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            if (disabledFlags.contains(flag)) {
                return true;
            }
        }
        return false;
    }

    private boolean canReplaceAll(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && !holder.m_26134_(wrapped)) {
                return false;
            }
        }
        return true;
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::m_7620_);
    }

}
