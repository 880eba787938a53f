/*
 * Exercises the ensemble command on ShopProject and on a four-field form model. The checks cover
 * sampling before the ensemble when no samples exist, a 3-run suite covering all 11 event names,
 * the goals algorithm, an unknown ranking function as a BadRequest, and a goals search cut off by
 * a configured timeout. The helpers read a suite file and gather the distinct event names across
 * all its runs.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

class EnsembleModeTest {

	/**
	 * A suite file is a JSON array of runs, and each run is an array of event objects that have a
	 * "name".
	 */
	private static JSONArray runs(Path file) throws Exception {
		return new JSONArray(Files.readString(file));
	}

	/**
	 * Names from every run go into one set, so its size is how many distinct events the suite
	 * covers.
	 */
	private static Set<String> eventNames(JSONArray suite) {
		Set<String> names = new HashSet<>();
		for (int i = 0; i < suite.length(); i++) {
			suite.getJSONArray(i).forEach(e -> names.add(((org.json.JSONObject) e).getString("name")));
		}
		return names;
	}

	@Test
	void ensembleSamplesFirstThenWritesTheBestRankedSuite() throws Exception {
		Path project = ShopProject.create(false);
		// The -o file is resolved inside the project, as the read below shows.
		var result = TestProjects.run(project, "--batch-mode", "ensemble", "--size", "3", "--num-of-generations", "300",
				"-o", "suite.json", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		// samples.json exists afterwards even though no sample command was run first.
		assertTrue(Files.exists(project.resolve("products/run-source/samples.json")), result.output());
		JSONArray suite = runs(project.resolve("suite.json"));
		assertEquals(3, suite.length());
		// 3 runs can cover all 11 events: every color and size, with and without gift wrap
		assertEquals(11, eventNames(suite).size(), suite.toString());
	}

	@Test
	void goalsSuiteCoversEveryGoal() throws Exception {
		Path project = ShopProject.create(false);
		// Samples are made with the full algorithm before the goals ensemble runs.
		var sample = TestProjects.run(project, "--batch-mode", "sample", "-a", "full", project.toString());
		assertEquals(0, sample.exitCode(), sample.output());
		var result = TestProjects.run(project, "--batch-mode", "ensemble", "-a", "goals", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		JSONArray suite = runs(project.resolve("products/run-source/ensemble.json"));
		// one wrapped run per color is the smallest suite that meets the goals
		assertEquals(3, suite.length(), suite.toString());
		Set<String> names = eventNames(suite);
		assertTrue(names.containsAll(Set.of("color: red", "color: green", "color: blue", "Wrap")), names.toString());
		// No run in the suite turns the gift wrap down.
		assertTrue(!names.contains("gift wrap?: no"), names.toString());
	}

	@Test
	void missingRankingFunctionIsABadRequest() throws Exception {
		Path project = ShopProject.create(false);
		// "nope" names no ranking function.
		var result = TestProjects.run(project, "--batch-mode", "ensemble", "-a", "brute-force", "--ranking-function",
				"nope", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), result.exitCode(), result.output());
	}

	@Test
	void goalsSearchStopsAtItsTimeout() throws Exception {
		// Four fields with six values each make 6^4 = 1296 possible runs, and the meta-spec sets
		// 24 goals: one anyNamed goal per "field: value" name, such as "a: 1".
		Path project = TestProjects.create(Map.of("spec/js/form.js", """
				bthread("form", function () {
				    for (let f of ["a", "b", "c", "d"]) {
				        choose(f, 1, 2, 3, 4, 5, 6);
				    }
				});
				""", "meta-spec/goals.js", """
				function makeGoals() {
				    const goals = [];
				    for (let f of ["a", "b", "c", "d"]) {
				        for (let v = 1; v <= 6; v++) {
				            goals.push([anyNamed(f + ": " + v)]);
				        }
				    }
				    return goals;
				}
				"""));
		// a full search of this suite takes many minutes
		var result = TestProjects.run(project, "--batch-mode", "-c", "ensemble.goals.halt-condition.timeout=1sec",
				"-c", "ensemble.goals.generation-attempts=2", "ensemble", "-a", "goals", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		assertTrue(Files.exists(project.resolve("products/run-source/ensemble.json")), result.output());
	}
}
