/*
 * Checks projects whose model is a BPMN diagram or a .combi file instead of JavaScript, and the
 * ctx context library. Each test writes its own project and runs the program through TestProjects,
 * reusing the sample and names helpers from ModelLibrariesTest.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static torrotro.libraries.ModelLibrariesTest.names;
import static torrotro.libraries.ModelLibrariesTest.sample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

/** Projects made of .bpmn or .combi files instead of JS, and the ctx. context library. */
class ModelSourcesTest {

	/**
	 * Claim leads to Review and then to the exclusive gateway OK, which branches to the Paid or
	 * the Rejected end event.
	 */
	private static final String BPMN = """
			<?xml version="1.0" encoding="UTF-8"?>
			<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" targetNamespace="http://example.org">
			  <process id="claim" isExecutable="true">
			    <startEvent id="start" name="Claim"/>
			    <task id="review" name="Review"/>
			    <exclusiveGateway id="ok" name="OK"/>
			    <endEvent id="paid" name="Paid"/>
			    <endEvent id="rejected" name="Rejected"/>
			    <sequenceFlow id="f1" sourceRef="start" targetRef="review"/>
			    <sequenceFlow id="f2" sourceRef="review" targetRef="ok"/>
			    <sequenceFlow id="f3" sourceRef="ok" targetRef="paid"/>
			    <sequenceFlow id="f4" sourceRef="ok" targetRef="rejected"/>
			  </process>
			</definitions>
			""";

	@Test
	void bpmnOnlyProjectWalksTheDiagramToAnEndEvent() throws Exception {
		// The bpmn.auto-start setting names the diagram file whose process is started.
		Path project = TestProjects.create(Map.of("spec/bpmn/claim.bpmn", BPMN,
				"config/provengo.yml", "version: 1\nbpmn.auto-start: claim.bpmn\n"));
		Set<String> runs = sample(project).stream().map(run -> {
			JSONObject end = run.get(run.size() - 1).getJSONObject("data");
			// Whichever branch is taken, the last event is the done event of the claim process.
			assertEquals(List.of("bpmn", "claim", "done"), List.of(end.get("lib"), end.get("bpmn"), end.get("type")));
			return String.join(",", names(run));
		}).collect(Collectors.toSet());
		// The gateway's choice event is named after the gateway and its target, as in OK: Paid,
		// and comes just before the end event of the same name.
		assertEquals(Set.of("Claim,Review,OK: Paid,Paid", "Claim,Review,OK: Rejected,Rejected"), runs);

		// The -f gv option makes analyze write a Graphviz file, testSpace.gv, beside the JSON.
		var analyze = TestProjects.run(project, "--batch-mode", "analyze", "-f", "gv", project.toString());
		assertEquals(0, analyze.exitCode(), analyze.output());
		String gv = Files.readString(project.resolve("products/run-source/testSpace.gv"));
		// The Java \\n is a literal backslash-n inside the Graphviz label text.
		assertTrue(gv.contains("label=\"Done:\\nPaid\"") && gv.contains("label=\"Done:\\nRejected\""), gv);
		assertTrue(gv.contains("BPMN/claim</font><br/>OK: Paid<br/>"), gv);
	}

	@Test
	void combiOnlyProjectSamplesItsCombinations() throws Exception {
		// Lines are a comment, the combi name, then one field per line with comma-separated
		// values.
		Path project = TestProjects.create(Map.of("spec/combies/shirts.combi", """
				# shirts on sale
				combi: shirt
				color: red, blue
				size: S, M, L
				"""));
		// For each run, only data with a value is kept and joined as field=value, giving strings
		// such as color=blue,size=M.
		Set<String> combinations = sample(project).stream()
				.map(run -> run.stream().map(e -> e.getJSONObject("data")).filter(d -> d.has("value"))
						.map(d -> d.getString("field") + "=" + d.getString("value")).collect(Collectors.joining(",")))
				.collect(Collectors.toSet());
		// 2 colours × 3 sizes = 6 distinct combinations.
		assertEquals(6, combinations.size(), combinations.toString());
		assertTrue(combinations.contains("color=blue,size=M"), combinations.toString());
	}

	@Test
	void contextQueriesStartBThreadsForTheirEntities() throws Exception {
		// Only r1 matches dirty at first, so clean starts for r1; after cleaned r1, mess marks r2
		// dirty, which starts clean for r2; shelf then removes b and a, logging the items left
		// after each removal.
		Path project = TestProjects.create(Map.of("spec/js/rooms.js", """
				ctx.populateContext([ctx.Entity("r1", "room", {dirty: true}), ctx.Entity("r2", "room", {dirty: false})]);
				ctx.registerQuery("dirty", function (e) { return e.type == "room" && e.dirty; });
				ctx.bthread("clean", "dirty", function (room) {
					sync({request: Event("clean " + room.id)});
					ctx.updateEntity(ctx.Entity(room.id, "room", {dirty: false}));
					sync({request: Event("cleaned " + room.id)});
				});
				bthread("mess", function () {
					sync({waitFor: anyNamed("cleaned r1")});
					ctx.updateEntity(ctx.Entity("r2", "room", {dirty: true}));
					sync({request: Event("mess r2")});
					bp.ASSERT(ctx.runQuery("dirty").map(function (e) { return e.id; }).join() === "r2", "r2 is dirty");
				});
				ctx.populateContext(["a", "b", "c"].map(function (id) { return ctx.Entity(id, "item"); }));
				ctx.registerQuery("items", function (e) { return e.type == "item"; });
				bthread("shelf", function () {
					sync({waitFor: anyNamed("cleaned r2")});
					["b", "a"].forEach(function (id) {
						ctx.removeEntity(id);
						bp.log.info("items: " + ctx.runQuery("items").map(function (e) { return e.id; }).join());
					});
				});
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		// The offset 10 is the length of the text Selected: followed by its space.
		List<String> selected = result.output().lines().filter(l -> l.contains("Selected: "))
				.map(l -> l.substring(l.indexOf("Selected: ") + 10)).collect(Collectors.toList());
		// The order shows that clean for r2 begins only after mess has made r2 dirty.
		assertEquals(List.of("clean r1", "cleaned r1", "mess r2", "clean r2", "cleaned r2"), selected);
		// Removing b leaves a,c and then removing a leaves c; the newline makes sure the second
		// log line lists c alone.
		assertTrue(result.output().contains("items: a,c") && result.output().contains("items: c\n"), result.output());
	}
}
