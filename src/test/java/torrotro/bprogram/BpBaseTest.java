/*
 * Checks the behavioural-program base library by writing a throwaway project per test, running the
 * program in a child JVM through TestProjects, and asserting on its console output or on the
 * test-space JSON that the analyze command writes. Tests share no state; in the first test the run
 * and analyze commands work on the same project one after the other.
 */
package torrotro.bprogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import torrotro.TestProjects;

class BpBaseTest {

	@Test
	void inParallelJoinsItsBranchesAndJsEventSetsBlock() throws Exception {
		// Main runs two inParallel branches that request a and b, then asks for after or c, while
		// 'no c' blocks every event whose name starts with c through a JS predicate, so after is
		// the only choice left at the third sync.
		Path project = TestProjects.create(Map.of("spec/js/m.js", String.join("\n",
				"bthread('main', function () {",
				"  inParallel(function () { sync({request: Event('a')}); }, function () { sync({request: Event('b')}); });",
				"  sync({request: [Event('after'), Event('c')]});",
				"});",
				"bthread('no c', function () { sync({block: EventSet('c*', function (e) { return e.name.startsWith('c'); })}); });")));
		var run = TestProjects.run(project, "--batch-mode", "--no-color", "run", project.toString());
		assertEquals(0, run.exitCode(), run.output());
		// Seeing after selected shows that both branches finished before main went on and that the
		// EventSet kept c out.
		assertTrue(run.output().contains("Selected: after"), run.output());

		var analyze = TestProjects.run(project, "--batch-mode", "analyze", project.toString());
		assertEquals(0, analyze.exitCode(), analyze.output());
		// The expected counts come from the program's own mapping of this model, so any change to
		// the model script changes them.
		assertTrue(analyze.output().contains("Found 9 states, connected by 9 edges"), analyze.output());
	}

	@Test
	void bpBaseChoicesComeBeforeOtherEvents() throws Exception {
		// At the start, plain could request its event and choice could pick red or green.
		Path project = TestProjects.create(Map.of("spec/js/m.js", String.join("\n",
				"bthread('plain', function () { sync({request: Event('plain')}); });",
				"bthread('choice', function () { choose('color', 'red', 'green'); });")));
		var analyze = TestProjects.run(project, "--batch-mode", "analyze", project.toString());
		assertEquals(0, analyze.exitCode(), analyze.output());
		// Analyze writes testSpace.json under products/run-source; start holds the start state's
		// id and each edge names its source state.
		var space = JsonParser.parseString(Files.readString(project.resolve("products/run-source/testSpace.json"))).getAsJsonObject();
		String start = space.get("start").getAsString();
		long fromStart = space.getAsJsonArray("edges").asList().stream()
				.filter(e -> e.getAsJsonObject().get("source").getAsString().equals(start)).count();
		// Two edges leave the start, the two colour choices; if plain were also offered there,
		// there would be three.
		assertEquals(2, fromStart);
	}

	@Test
	void storyFilesGetTheStorylinesDslAndItsEventsComeFirst() throws Exception {
		// The .story.js suffix gives this file the story, action and step functions, and the other
		// bthread competes with it by requesting noise.
		Path project = TestProjects.create(Map.of("spec/js/shop.story.js", String.join("\n",
				"story('buy', function () { action('checkout', function () { step('pay'); }); });",
				"bthread('other', function () { sync({request: Event('noise')}); });")));
		var run = TestProjects.run(project, "--batch-mode", "--no-color", "run", project.toString());
		assertEquals(0, run.exitCode(), run.output());
		String out = run.output();
		assertTrue(out.contains("Selected: EndOfAction checkout"), out);
		// If noise is never selected, its indexOf is -1 and the check fails, so both events must
		// appear, with the end of checkout first.
		assertTrue(out.indexOf("Selected: EndOfAction checkout") < out.indexOf("Selected: noise"), out);
	}
}
