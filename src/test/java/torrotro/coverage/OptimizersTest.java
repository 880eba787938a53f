/*
 * Checks that the genetic and brute-force optimizers pick, from eight small scenarios, the suite
 * that scores highest under a ranking counting distinct events. Only the pair abc and def reaches
 * all six events, so the expected answer is unique.
 */
package torrotro.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import torrotro.scenarios.Scenario;

class OptimizersTest {

	private static Scenario run(String... names) {
		// Each name becomes one BEvent, in the order given.
		return new Scenario(Arrays.stream(names).map(BEvent::new).collect(Collectors.toList()));
	}

	private static final Scenario ABC = run("a", "b", "c");
	private static final Scenario DEF = run("d", "e", "f");
	private static final Set<Scenario> SAMPLE = Set.of(ABC, DEF, run("a", "d"), run("b", "e"), run("c", "f"),
			run("a", "b"), run("e", "f"), run("c"));

	/** The number of different events in the suite: only {abc, def} covers all six. */
	private static final RankingFunction DISTINCT_EVENTS = suite -> suite.stream()
			.flatMap(s -> s.getEvents().stream()).collect(Collectors.toSet()).size();

	@Test
	void geneticOptimizerFindsTheBestSuite() {
		// With 2 wanted, abc+def scores 6, and every other pair scores less; for example abc+ef
		// scores 5 and ad+be scores 4.
		var plan = new GeneticOptimizer(0.7, 0.05, 200, 5).optimize(SAMPLE, 2, DISTINCT_EVENTS);
		assertEquals(Set.of(ABC, DEF), plan.getTraces());
		// Asking for 8 of the 8 scenarios leaves only one possible suite, the whole sample.
		assertEquals(new HashSet<>(SAMPLE), new GeneticOptimizer(0.7, 0.05, 10, 5).optimize(SAMPLE, 8, DISTINCT_EVENTS).getTraces());
	}

	@Test
	void bruteForceOptimizerFindsTheBestSuite() {
		var plan = new BruteForceOptimizer(2000).optimize(SAMPLE, 2, DISTINCT_EVENTS);
		assertEquals(Set.of(ABC, DEF), plan.getTraces());
	}
}
