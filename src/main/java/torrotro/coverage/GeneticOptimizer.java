/*
 * Picks a fixed-size test suite from a sample of scenarios with a Jenetics genetic algorithm.
 * Candidate suites are encoded as subsets of the sample, scored by the given ranking function,
 * evolved for a bounded number of generations, and the best one found is returned as a TestPlan.
 */
package torrotro.coverage;

import io.jenetics.EnumGene;
import io.jenetics.PartiallyMatchedCrossover;
import io.jenetics.SwapMutator;
import io.jenetics.engine.Codec;
import io.jenetics.engine.Codecs;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.util.ISeq;

import java.util.HashSet;
import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

/**
 * Evolves test suites of a fixed size with a genetic algorithm (Jenetics), keeping the suite
 * the ranking function ranks best.
 */
public class GeneticOptimizer implements OptimizerInterface {
    private final double crossoverProb;
    private final double mutationProb;
    private final int numOfGenerations;
    /**
     * Individuals older than this many generations are replaced in the population.
     */
    private final int maxPhenotypeAge;

    public GeneticOptimizer(double crossoverProb, double mutationProb, int numOfGenerations, int maxPhenotypeAge) {
        this.crossoverProb = crossoverProb;
        this.mutationProb = mutationProb;
        this.numOfGenerations = numOfGenerations;
        this.maxPhenotypeAge = maxPhenotypeAge;
    }

    @Override
    public TestPlan optimize(Set<Scenario> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        // When the suite may hold the whole sample, there is nothing to choose. A sample of 10
        // with SUITE_SIZE 10 or more returns all 10.
        if (SUITE_SIZE >= sample.size()) {
            return new TestPlan(new HashSet<>(sample));
        }
        // Each genotype is a subset of exactly SUITE_SIZE distinct scenarios. Partially matched
        // crossover and swap mutation keep the genes distinct, so altered suites stay valid
        // subsets.
        Codec<ISeq<Scenario>, EnumGene<Scenario>> codec = Codecs.ofSubSet(ISeq.of(sample), SUITE_SIZE);
        Engine<EnumGene<Scenario>, Double> engine = Engine
                .builder((ISeq<Scenario> suite) -> rankingFunction.rankTestSuite(new HashSet<>(suite.asList())), codec)
                .maximizing()
                .alterers(new PartiallyMatchedCrossover<>(crossoverProb), new SwapMutator<>(mutationProb))
                .maximalPhenotypeAge(maxPhenotypeAge)
                // the ranking function is the user's JavaScript, so rank on this thread only
                .executor(Runnable::run)
                .build();
        // Stops after numOfGenerations generations and decodes the best phenotype seen across
        // them.
        ISeq<Scenario> best = engine.stream()
                .limit(numOfGenerations)
                .collect(EvolutionResult.toBestResult(codec));
        return new TestPlan(new HashSet<>(best.asList()));
    }
}
