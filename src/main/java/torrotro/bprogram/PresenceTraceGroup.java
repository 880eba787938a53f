/*
 * Groups scenarios by the goal event sets they cover. A scenario belongs to the group when each
 * goal matches at least one of its events. Equality and hashing depend only on the goal set.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.util.Set;

import torrotro.scenarios.Scenario;
import torrotro.scenarios.ScenarioGroup;

public class PresenceTraceGroup implements ScenarioGroup {

    private final Set<EventSet> goals;

    public PresenceTraceGroup(Set<EventSet> goals){
        this.goals = goals;
    }

    public Set<EventSet> getGoals() {
        return goals;
    }

    @Override
    public boolean contains(Scenario trace) {
        // Counts the goals matched by some event. For goals {A,B} and events [A,C] the count is 1,
        // not 2, so contains is false. An empty goal set accepts every scenario.
        var goalsInPath = goals.stream().filter(goal -> trace.getEvents().stream().anyMatch(goal::contains)).count();
        return goals.size() == goalsInPath;
    }

    @Override
    public boolean equals(Object other){
        if (this == other) return true;
        if (!(other instanceof PresenceTraceGroup)) {
            return false;
        }
        if (((PresenceTraceGroup)other).getGoals().size()!=getGoals().size())
            return false;
        else
            return getGoals().equals(((PresenceTraceGroup)other).getGoals());
    }

    @Override
    public int hashCode() {
        // XOR of the goal hashes is independent of order, so equal goal sets always hash alike.
        return getGoals().stream().map(Object::hashCode).reduce(0, (acc, x) -> acc ^ x);
    }
}
