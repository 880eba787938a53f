/*
 * Picks a fixed-size test suite by random search: it ranks the first SUITE_SIZE scenarios, then
 * ranks NUM_OF_ITERATIONS reshuffled prefixes of the same size and keeps the highest-ranked one.
 * An optional Statistics object receives the mean rank of the shuffled candidates.
 */
package torrotro.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

public class BruteForceOptimizer implements OptimizerInterface{
    private final Statistics statistics;
    private final int NUM_OF_ITERATIONS;

    public BruteForceOptimizer(int NUM_OF_ITERATIONS, Statistics statistics) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = statistics;
    }

    public BruteForceOptimizer(int NUM_OF_ITERATIONS) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = null;
    }
    @Override
    public TestPlan optimize(Set<Scenario> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        List<Scenario> list = new ArrayList<>(sample);
        // The unshuffled prefix is the starting best; a SUITE_SIZE larger than the sample makes
        // subList throw IndexOutOfBoundsException.
        HashSet<Scenario> bestSuite = new HashSet<>(list.subList(0, SUITE_SIZE));
        double bestRank = rankingFunction.rankTestSuite(bestSuite);
        for (int i =0; i < NUM_OF_ITERATIONS; i++) {
            Collections.shuffle(list);
            HashSet<Scenario> candidateSuite = new HashSet<>(list.subList(0, SUITE_SIZE));
            double candidateRank = rankingFunction.rankTestSuite(candidateSuite);
            // Strictly greater, so on a tie the earlier suite is kept.
            if (candidateRank > bestRank) {
                bestSuite = candidateSuite;
                bestRank = candidateRank;
            }
            if (statistics != null) {
                statistics.average += candidateRank;
            }
        }
        if(statistics != null) {
            // Only the shuffled candidates are summed, not the starting suite, so ranks 2, 4 and 6
            // over 3 iterations give 4.
            statistics.average /= NUM_OF_ITERATIONS;
        }


        return new TestPlan(bestSuite);
    }

    public static class Statistics {
        public double average;

        public Statistics() {
            average = 0;

        }

    }

}
