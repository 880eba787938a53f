/*
 * Holds a test plan as a set of scenarios. Duplicates collapse by Scenario equality, and two plans
 * are equal when they hold equal scenario sets.
 */
package torrotro.bprogram;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torrotro.scenarios.Scenario;

public class TestPlan {

    private final Set<Scenario> tracesList;

    public TestPlan(){
        tracesList = new HashSet<>();
    }

    /**
     * Copies the list into a new HashSet, dropping repeated scenarios.
     */
    public TestPlan(List<Scenario> tracesList){
        this.tracesList = new HashSet<>(tracesList);
    }

    /**
     * Keeps the given set itself, so later changes to it show in the plan and addTrace writes into
     * it.
     */
    public TestPlan(Set<Scenario> tracesList){
        this.tracesList = tracesList;
    }

    public Set<Scenario> getTraces(){
        return tracesList;
    }

    public void addTrace(Scenario trace){
        tracesList.add(trace);
    }

    public int getSize(){
        return tracesList.size();
    }

    @Override
    public boolean equals(Object other){
        if (this == other) return true;
        if (!(other instanceof TestPlan))return false;

        var otherTestPlan = (TestPlan)other;
        if(getSize() != otherTestPlan.getSize()) return false;
        return getTraces().equals(otherTestPlan.getTraces());
    }

    @Override
    public int hashCode() {
        // XOR of the scenario hashes is independent of order, matching set-based equality.
        return getTraces().stream().map(Object::hashCode).reduce(0, (acc, x) -> acc ^ x);
    }
}
