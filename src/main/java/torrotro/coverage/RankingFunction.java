/*
 * Scores a set of scenarios; optimizers treat higher scores as better.
 */
package torrotro.coverage;

import java.util.Set;

import torrotro.scenarios.Scenario;

public interface RankingFunction {
    double rankTestSuite(Set<Scenario> sample);
}
