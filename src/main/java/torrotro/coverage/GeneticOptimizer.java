// SKELETON
package torrotro.coverage;

import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

/**
 * Picks a test suite of a given size out of a sample with a genetic algorithm, maximizing the ranking function.
 */
public class GeneticOptimizer implements OptimizerInterface {

    public GeneticOptimizer(double crossoverProb, double mutationProb, int numOfGenerations, int maxPhenotypeAge) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TestPlan optimize(Set<Scenario> sample, int suiteSize, RankingFunction rankingFunction) {
        throw new UnsupportedOperationException("not yet");
    }
}
