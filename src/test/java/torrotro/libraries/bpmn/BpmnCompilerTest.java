/*
 * Compiles one BPMN file through the BPMN library's build stages and checks the generated
 * JavaScript for each gateway, activity, end event and the closing start call. It then runs that
 * script, behind the BPjs base and BPMN libraries, under a depth-first verifier. An inspection
 * records the outcome of each trace that stops in a state with no selectable event, so the test
 * can compare the set of reachable outcomes. The resource helper loads those script libraries from
 * the classpath.
 */
package torrotro.libraries.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.StringBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;

class BpmnCompilerTest {

	/** order.bpmn: start, parallel fork/join, an exclusive choice, inclusive split/join, two end events. */
	@Test
	void compilesEachGatewayAndEveryRunEndsInAnEndEvent() throws Exception {
		List<TorrotroBProgramBuilder.BuildStage> stages = BpmnLibrary.instance()
				.getBuildStages(Path.of("src/test/resources/bpmn"), List.of("order.bpmn"));
		// The file gives two stages, and the generated model code is read from the second one.
		assertEquals(2, stages.size());
		String code = stages.get(1).getContentCache();
		assertTrue(code.contains(".addParallelGateway(\"join\", {incomingEdges:[\"pack\", \"bill\"], outgoingEdges:[\"paid\"]"), code);
		assertTrue(code.contains(".addExclusiveGateway(\"paid\", {incomingEdges:[\"join\"], outgoingEdges:[\"notify\", \"cancelled\"]"), code);
		assertTrue(code.contains(".addInclusiveGateway(\"notified\", {incomingEdges:[\"mail\", \"sms\"]"), code);
		// nodes upstream of the inclusive join know it; the join itself does not
		assertTrue(code.contains(".addActivity(\"mail\", {incomingEdges: [\"notify\"], xmlName:\"Mail\", inclusive: [{ id: \"notified\""), code);
		assertTrue(code.contains(".addDoneEvent(\"shipped\", {incomingEdges:[\"notified\"], xmlName:\"Shipped\"});"), code);
		assertTrue(code.contains(".doStart();"), code);

		// Every path ends in one end event; the inclusive join waits for all its tokens, and fires once.
		var program = new StringBProgram(resource("dsls/bp-base.js") + resource("libs/bpmn.js") + code);
		Set<String> lastEvents = new TreeSet<>();
		var verifier = new DfsBProgramVerifier();
		verifier.addInspection(ExecutionTraceInspection.named("terminal states", trace -> {
			var state = trace.getLastState();
			// Only traces ending where no event can be selected count as finished runs. Each such
			// run is reduced to its Notified, Shipped and Cancelled events in trace order, joined
			// by commas, e.g. "Notified,Shipped".
			if (program.getEventSelectionStrategy().selectableEvents(state).isEmpty()) {
				lastEvents.add(trace.getNodes().stream().flatMap(n -> n.getEvent().stream()).map(BEvent::getName)
						.filter(n -> Set.of("Notified", "Shipped", "Cancelled").contains(n)).collect(Collectors.joining(",")));
			}
			// Returning empty means this inspection never reports a violation; it only collects
			// outcomes.
			return Optional.empty();
		}));
		var result = verifier.verify(program);
		assertTrue(result.getViolation().isEmpty(), String.valueOf(result.getViolation()));
		// Exactly two outcomes exist: Cancelled on its own, or Notified followed by Shipped. If
		// the inclusive join fired twice, an entry such as "Notified,Notified,Shipped" would
		// appear here.
		assertEquals(Set.of("Cancelled", "Notified,Shipped"), lastEvents);
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = BpmnCompilerTest.class.getClassLoader().getResourceAsStream(name)) {
			// The trailing newline keeps the last line of one script from running into the first
			// line of the next when they are concatenated.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n";
		}
	}
}
