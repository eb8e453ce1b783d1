// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Scoreboard (Minecraft can't be had here).
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Objectives and the scores that score holders have in them. */
public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();

    /** Adds an objective with the name; the name must be new. */
    public Objective addObjective(String name, Component displayName) {
        if (objectivesByName.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        Objective objective = new Objective(this, name, displayName);
        objectivesByName.put(name, objective);
        return objective;
    }

    public Collection<Objective> m_83466_() {
        return objectivesByName.values();
    }

    /** The score of the holder in the objective, made (at 0) when missing. */
    public Score m_83471_(String owner, Objective objective) {
        return playerScores.computeIfAbsent(owner, k -> new LinkedHashMap<>())
                .computeIfAbsent(objective, o -> new Score(this, o, owner));
    }

    /** Every score in the objective, lowest first. */
    public Collection<Score> m_83498_(Objective objective) {
        List<Score> scores = new ArrayList<>();
        for (Map<Objective, Score> map : playerScores.values()) {
            Score score = map.get(objective);
            if (score != null) {
                scores.add(score);
            }
        }
        scores.sort(Comparator.comparingInt(Score::m_83400_));
        return scores;
    }
}
