/*
 * Runs the modelling libraries through the program in child JVMs and checks the events they
 * produce, mostly by reading the samples.json that the sample command writes. The static helpers
 * sample and names are shared with ModelSourcesTest. Each test builds its own project, so tests
 * share nothing but these helpers.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

/** The modelling libraries (Combi, Constraints, StateMachine, EventCategory, TextAssertions), summoned and run. */
class ModelLibrariesTest {

	/** Samples the project; returns each run as its events' names and data. */
	static List<List<JSONObject>> sample(Path project, String... globalFlags) throws Exception {
		// Global flags must come before the sample subcommand, which takes the project path.
		List<String> args = new ArrayList<>(List.of("--batch-mode"));
		args.addAll(List.of(globalFlags));
		args.addAll(List.of("sample", project.toString()));
		var result = TestProjects.run(project, args.toArray(String[]::new));
		// Samples are read only after a zero exit, so a failed build shows its console output
		// rather than a missing-file error.
		assertEquals(0, result.exitCode(), result.output());
		// The top-level array holds one array per sampled run, and each element is an event object
		// with a name and data.
		JSONArray runs = new JSONArray(Files.readString(project.resolve("products/run-source/samples.json")));
		List<List<JSONObject>> samples = new ArrayList<>();
		for (int i = 0; i < runs.length(); i++) {
			List<JSONObject> events = new ArrayList<>();
			runs.getJSONArray(i).forEach(e -> events.add((JSONObject) e));
			samples.add(events);
		}
		return samples;
	}

	static List<String> names(List<JSONObject> run) {
		return run.stream().map(e -> e.getString("name")).collect(Collectors.toList());
	}

	@Test
	void combiByPhraseCoversEveryCombinationWithStringValues() throws Exception {
		// Size mixes a string with the number 42, to show that values reach the model and the
		// events as strings.
		Path project = TestProjects.create(Map.of("spec/js/order.js", """
				const order = Combi("order").field("size", "S", 42).field("payment", "card", "cash");
				bthread("buy", function () {
					const v = order.select();
					sync({request: Event("buy " + v.size + " by " + v.payment)});
				});
				"""));
		Set<String> combinations = sample(project).stream().map(run -> {
			// Every run starts with the Combi bookkeeping events start, set, set, done, and only
			// the fifth event is the model's own buy event.
			assertEquals(List.of("start", "set", "set", "done"), run.subList(0, 4).stream()
					.map(e -> e.getJSONObject("data").getString("action")).collect(Collectors.toList()));
			JSONObject size = run.get(1).getJSONObject("data");
			assertEquals("COMBI", size.getString("lib"));
			assertEquals("order", size.getString("combi"));
			// The number 42 must also arrive as a JSON string, not as a number.
			assertTrue(size.get("value") instanceof String, size.toString());
			return names(run).get(4);
		}).collect(Collectors.toSet());
		// 2 sizes × 2 payments = 4, and the set must equal these exactly, so every combination
		// appears and nothing else does.
		assertEquals(Set.of("buy S by card", "buy S by cash", "buy 42 by card", "buy 42 by cash"), combinations);
	}

	@Test
	void genBookShowsEachCombinationInAHeaderTable() throws Exception {
		// %1$s is the field and %2$s the value, so set.formatted("size", "M") gives an event named
		// order.size = M.
		String set = "{\"name\":\"order.%1$s = %2$s\",\"data\":{\"lib\":\"COMBI\",\"combi\":\"order\",\"action\":\"set\",\"field\":\"%1$s\",\"value\":\"%2$s\"}}";
		// A ready-made ensemble.json with one run of one set event lets gen-book work without
		// sampling first, and the book writer adds one step per event.
		Path project = TestProjects.create(Map.of(
				"spec/js/order.js", "const order = Combi(\"order\").field(\"size\", \"S\", \"M\").bthread();",
				"meta-spec/book-writer.js", "const TEST_BOOK = function (e, s) { s.addStep(e.name, \"\"); };",
				"products/run-source/ensemble.json", "[[" + set.formatted("size", "M") + "]]"));
		var result = TestProjects.run(project, "--batch-mode", "gen-book", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		String book = Files.readString(project.resolve("products/test-book/ensemble.html"));
		// The expected HTML is a header row with order spanning two cells, then a row with the
		// field and its value.
		assertTrue(book.contains("<th colspan=\"2\">order</th></tr>\n    <tr><td>size</td><td>M</td>"), book);
	}

	@Test
	void constraintsHoldInEverySample() throws Exception {
		// Three syncs each offer login, browse or pay, and the constraints are: no pay before
		// login, no browse after pay, and at most one login.
		Path project = TestProjects.create(Map.of("spec/js/shop.js", """
				bthread("shop", function () {
					for (let i = 0; i < 3; i++) sync({request: [Event("login"), Event("browse"), Event("pay")]});
				});
				Constraints.block("pay").until("login");
				Constraints.after(Event("pay")).block(["browse"]);
				Constraints.limit(anyNamed("login"), 1);
				"""));
		List<List<JSONObject>> samples = sample(project);
		for (var run : samples) {
			List<String> names = names(run);
			int pay = names.indexOf("pay");
			// When pay < 0 the run has no pay, so the login-before-pay rule holds trivially.
			assertTrue(pay < 0 || (names.indexOf("login") >= 0 && names.indexOf("login") < pay), names.toString());
			assertTrue(pay < 0 || !names.subList(pay, names.size()).contains("browse"), names.toString());
			assertTrue(names.stream().filter("login"::equals).count() <= 1, names.toString());
		}
		// Seven is the number of three-event runs the constraints allow: starting with login gives
		// browse-browse, browse-pay and pay-pay, and starting with browse gives login-browse,
		// login-pay, browse-login and browse-browse.
		assertEquals(7, samples.size());
	}

	@Test
	void stateMachineSummonedByItsFileNameAndPragma() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/order.states.js", """
				//@provengo summon StateMachines
				StateMachine("Order", {new: ["paid", "cancelled"], paid: ["shipped"]}, {color: "#FFE0C0"});
				""", "config/provengo.yml", "version: 1\nauto-summon: false\n"));
		Set<String> runs = new java.util.HashSet<>();
		for (var run : sample(project)) {
			runs.add(String.join(",", names(run)));
			JSONObject first = run.get(0).getJSONObject("data");
			JSONObject last = run.get(run.size() - 1).getJSONObject("data");
			// The first event of every run carries the library, the machine name, the start action
			// and the given colour.
			assertEquals(List.of("StateMachines", "Order", "start", "#FFE0C0"),
					List.of(first.get("lib"), first.get("machineName"), first.get("action"), first.get("color")));
			assertEquals("done", last.get("action"));
		}
		// New leads to paid or cancelled, and paid leads to shipped; the runs end at states with
		// no listed successors, giving exactly two paths.
		assertEquals(Set.of("new,paid,shipped", "new,cancelled"), runs);
	}

	@Test
	void eventCategoriesAndTextAssertionsRun() throws Exception {
		// Receipt waits for any Payment event, checks that the TextAssertions modifiers join as
		// these two names, and then requests its own event.
		Path project = TestProjects.create(Map.of("spec/js/shop.js", """
				const pay = EventCategory.create("Payment", "#AACCFF");
				const nav = EventCategory.create("Navigation");
				bthread("flow", function () {
					sync({request: nav.event("Home")});
					sync({request: pay.event("Pay", 10)});
				});
				bthread("receipt", function () {
					sync({waitFor: pay.any});
					bp.ASSERT([TextAssertions.IgnoreCase, TextAssertions.Contains].join() === "IgnoreCase,Contains", "modifiers");
					sync({request: nav.event("Receipt")});
				});
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Selected: Receipt"), result.output());
		assertTrue(result.output().contains("summon textassertion"), result.output());

		List<JSONObject> run = sample(project).get(0);
		// Navigation was created without a colour, so its data holds only lib and category, and
		// the comparison is of the whole JSON text.
		assertEquals("{\"lib\":\"EventCategory\",\"category\":\"Navigation\"}", run.get(0).getJSONObject("data").toString());
		JSONObject payData = run.get(1).getJSONObject("data");
		// The value is read with getInt, so it is compared as the int 10 beside the category and
		// colour strings.
		assertEquals(List.of("Payment", 10, "#AACCFF"), List.of(payData.get("category"), payData.getInt("value"), payData.get("color")));
	}

	@Test
	void summoningAnUnknownLibraryFailsTheBuild() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/m.js", """
				//@provengo summon nosuchlib
				bthread("a", function () { sync({request: Event("x")}); });
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		// An unknown library name must give the model-integrity exit code and name the library in
		// the message.
		assertEquals(ExitCode.ModelIntegrity.getValue(), result.exitCode(), result.output());
		assertTrue(result.output().contains("Cannot find library 'nosuchlib'"), result.output());
	}
}
