/*
 * Chooses a test plan from sampled scenarios, given a target size and a ranking.
 */
package torrotro.coverage;

import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

public interface OptimizerInterface {
    TestPlan optimize(Set<Scenario> sample, int SUITE_SIZE, RankingFunction rankingFunction);
}
