/*
 * Runs the analyze command on small models and checks the state space it writes to
 * products/run-source/testSpace.<format>. The checks cover node, edge and invalid-state counts in
 * JSON, a Graphviz file that dot accepts, a path highlighted from a run-source file, and a stable
 * state count for looping b-threads across repeated runs. The analyze helper builds the command
 * line, asserts exit 0 and returns the written file's text.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

class AnalysisModeTest {

	// start -who: ann/bob-> . -hello ann/bob-> . -bye-> . : 7 states, 6 edges; the two states from "hello bob" on are invalid.
	static final String MODEL = String.join("\n",
			"bthread('greet', function () {",
			"  var who = choose('who', 'ann', 'bob');",
			"  sync({request: Event('hello ' + who)});",
			"  sync({request: Event('bye & <see you>')});",
			"});",
			"bthread('no bob', function () {",
			"  sync({waitFor: Event('hello bob')});",
			"  bp.ASSERT(false, 'bob is not welcome');",
			"});");

	static Path project() throws Exception {
		return TestProjects.create(Map.of("spec/js/model.js", MODEL));
	}

	/**
	 * Argument order: --batch-mode, analyze, -f format, any extra options, then the project folder
	 * last.
	 */
	static String analyze(Path dir, String format, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("--batch-mode", "analyze", "-f", format));
		args.addAll(List.of(more));
		args.add(dir.toString());
		TestProjects.Result result = TestProjects.run(dir, args.toArray(String[]::new));
		assertEquals(0, result.exitCode(), result.output());
		return Files.readString(dir.resolve("products/run-source/testSpace." + format));
	}

	@Test
	void mapsEveryStateAndEdgeToJson() throws Exception {
		JsonObject space = JsonParser.parseString(analyze(project(), "json")).getAsJsonObject();
		JsonArray nodes = space.getAsJsonArray("nodes");
		assertEquals(7, nodes.size());
		assertEquals(6, space.getAsJsonArray("edges").size());
		assertEquals(2, StreamSupport.stream(nodes.spliterator(), false)
				.filter(n -> !n.getAsJsonObject().get("valid").getAsBoolean()).count());
	}

	@Test
	void graphvizOutputIsAcceptedByDot() throws Exception {
		// Without /usr/bin/dot the test is skipped rather than failed.
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/dot")), "graphviz is not installed");
		Path dir = project();
		String gv = analyze(dir, "gv");
		assertTrue(gv.contains("shape=\"hexagon\""), gv);
		Process dot = new ProcessBuilder("dot", "-Tsvg", "-o", dir.resolve("space.svg").toString(),
				dir.resolve("products/run-source/testSpace.gv").toString()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, with stderr merged into it, so dot cannot
		// stall on a full pipe.
		String dotOutput = new String(dot.getInputStream().readAllBytes());
		assertEquals(0, dot.waitFor(), dotOutput + "\n" + gv);
	}

	@Test
	void highlightDrawsThePathOfARunSourceFile() throws Exception {
		Path dir = project();
		// The run file selects "bob" for "who" and then has the "hello bob" event.
		Files.writeString(dir.resolve("bob.json"), "[[{\"name\":\"who: bob\",\"data\":{\"lib\":\"bp-base\","
				+ "\"type\":\"selection\",\"name\":\"who\",\"value\":\"bob\"}},{\"name\":\"hello bob\"}]]");
		String gv = analyze(dir, "gv", "--highlight", "bob.json");
		// two model edges, each drawn as two Graphviz edges around its label node
		assertEquals(4, gv.lines().filter(l -> l.contains("->") && l.contains("penwidth=\"2\"")).count(), gv);
		assertTrue(gv.contains("Highlighted: bob.json"), gv);
	}

	@Test
	void equalStatesOfLoopingBThreadsAreMergedOnEveryRun() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/loops.js", """
				bthread("x", function () { while (true) { sync({request: Event("a1")}); sync({request: Event("a2")}); } });
				bthread("y", function () { while (true) { sync({request: Event("c1")}); sync({request: Event("c2")}); } });
				"""));
		// Five analyses of the same project must agree. Each thread alternates between two
		// positions, so 2 × 2 = 4 merged states.
		for (int run = 0; run < 5; run++) {
			JsonObject space = JsonParser.parseString(analyze(project, "json")).getAsJsonObject();
			assertEquals(4, space.getAsJsonArray("nodes").size(), "run " + run);
		}
	}
}
