/*
 * Checks the sample command. The cases are random samples added across calls until --overwrite,
 * full sampling at depths 6 and 5, and XES output with one trace per run that refuses to be added
 * to. They also cover how event data maps into XES attributes, a depth limit on a model that never
 * ends, a failing algorithm setting as ExecutionError, and an output folder relative to the
 * project in which Set data stays as JSON objects. The helpers build the command line, check runs
 * are distinct and parse XES files.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torrotro.ExitCode;
import torrotro.TestProjects;

class SampleModeTest {

	/** The runs in a samples file, after checking that none repeats. */
	static int distinctRuns(Path file) throws Exception {
		// Runs are compared by their JSON text, so any repeated run shrinks the set and fails the
		// assertion.
		JSONArray runs = new JSONArray(Files.readString(file));
		Set<String> distinct = new HashSet<>();
		runs.forEach(r -> distinct.add(r.toString()));
		assertEquals(runs.length(), distinct.size(), "repeated runs in " + runs);
		return runs.length();
	}

	private static void sample(Path project, String... args) throws Exception {
		// Three slots beyond the given arguments: --batch-mode, sample, and the project folder
		// last. For example, {"--size", "5"} gives a 5-entry array.
		String[] all = new String[args.length + 3];
		all[0] = "--batch-mode";
		all[1] = "sample";
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = project.toString();
		var result = TestProjects.run(project, all);
		assertEquals(0, result.exitCode(), result.output());
	}

	@Test
	void randomSamplesAreAddedUntilOverwritten() throws Exception {
		Path project = ShopProject.create(false);
		Path samples = project.resolve("products/run-source/samples.json");
		sample(project, "--size", "5");
		assertEquals(5, distinctRuns(samples));
		sample(project, "--size", "4");
		// Adding 4 to the earlier 5 gives 9, all distinct, so later samples neither drop nor
		// repeat earlier ones.
		assertEquals(9, distinctRuns(samples));
		// --overwrite replaces the file, leaving only the 3 new runs.
		sample(project, "--size", "3", "--overwrite");
		assertEquals(3, distinctRuns(samples));
	}

	@Test
	void fullSamplingListsEveryRunOnce() throws Exception {
		Path project = ShopProject.create(false);
		// runs have 5 or 6 events: all 18 end within 6 events; within 5, the 9 longer ones are cut
		for (String maxDepth : new String[] {"6", "5"}) {
			Path out = project.resolve("full-" + maxDepth + ".json");
			sample(project, "-a", "full", "-m", maxDepth, "-o", out.toString());
			// The count is 18 at both depths.
			assertEquals(18, distinctRuns(out), "max depth " + maxDepth);
		}
	}

	@Test
	void xesOutputIsAnXesLogAndIsNotAddedTo() throws Exception {
		Path project = ShopProject.create(false);
		sample(project, "--size", "4", "-o", "runs.xes");
		Document xes = xes(project.resolve("runs.xes"));
		assertEquals("log", xes.getDocumentElement().getTagName());
		assertEquals(4, xes.getElementsByTagName("trace").getLength());

		// runs.xes already exists, and writing XES to it again is a BadRequest.
		var again = TestProjects.run(project, "--batch-mode", "sample", "-o", "runs.xes", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), again.exitCode(), again.output());
	}

	static Document xes(Path file) throws Exception {
		// This is a default, non-namespace-aware parser, so tags are matched by their names as
		// written.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	@Test
	void xesKeepsPlainEventDataAsOneAttributeAndObjectDataAsOnePerField() throws Exception {
		// Event data comes in three shapes: a string, a number and an object.
		Path project = TestProjects.create(Map.of("spec/js/pay.js", """
				bthread("pay", function () {
				    sync({request: Event("Pay", "card")});
				    sync({request: Event("Qty", 5)});
				    sync({request: Event("Ship", {to: "home"})});
				});
				"""));
		sample(project, "-o", "runs.xes");
		NodeList strings = xes(project.resolve("runs.xes")).getElementsByTagName("string");
		List<String> attributes = new ArrayList<>();
		for (int i = 0; i < strings.getLength(); i++) {
			Element string = (Element) strings.item(i);
			attributes.add(string.getAttribute("key") + "=" + string.getAttribute("value"));
		}
		// Plain data, whether a string or a number, lands under the key "data", while an object
		// gives one attribute per field, here "to".
		assertTrue(attributes.containsAll(List.of("data=card", "data=5", "to=home")), attributes.toString());
	}

	@Test
	void xesRunsOfAModelThatNeverEndsStopAtTheMaxDepth() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/loop.js",
				"bthread(\"Loop\", function () { while (true) { choose(\"Step\", \"l\", \"r\"); } });"));
		// 3 runs each stopped after 5 events give 3 × 5 = 15 events in the log.
		sample(project, "--size", "3", "-m", "5", "-o", "loop.xes");
		Document log = xes(project.resolve("loop.xes"));
		assertEquals(3, log.getElementsByTagName("trace").getLength());
		assertEquals(15, log.getElementsByTagName("event").getLength());
	}

	@Test
	void aSampleThatFailsIsAnError() throws Exception {
		Path project = ShopProject.create(false);
		// The setting sample.algorithm=fast, given before the mode, makes sampling fail with
		// ExecutionError.
		var result = TestProjects.run(project, "--batch-mode", "-c", "sample.algorithm=fast", "sample", project.toString());
		assertEquals(ExitCode.ExecutionError.getValue(), result.exitCode(), result.output());
	}

	@Test
	void anOutputFolderIsTheProjectsAndSetsOfObjectsStayObjects() throws Exception {
		// out/keep.txt means the project's out folder exists before sampling.
		Path project = TestProjects.create(Map.of("out/keep.txt", "", "spec/js/set.js",
				"bthread(\"s\", function () { sync({request: Event(\"Pick\", new Set([{size: \"S\"}, [1, 2]]))}); });"));
		// run from another folder: "-o out" is the project's "out" folder
		var result = TestProjects.run(project.resolve("spec"), "--batch-mode", "sample", "-o", "out", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		// The samples land in the project's out folder. This reads the data of the first event of
		// the first run.
		JSONArray run = new JSONArray(Files.readString(project.resolve("out/samples.json"))).getJSONArray(0);
		// The Set becomes a JSON array of its members, keeping the object and the inner array as
		// they are.
		assertEquals("[{\"size\":\"S\"},[1,2]]", run.getJSONObject(0).get("data").toString());
	}
}
