package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.AbstractEventSelectionStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;

import torrotro.Main;

/**
 * Selects among the requested and not blocked events those with the highest
 * priority, as given by the prioritizer. The random choice among them follows
 * the tool's random generator (and so, its --random-seed).
 */
public class PrioritizedEventsESS extends AbstractEventSelectionStrategy {

	private ToIntFunction<BEvent> prioritizer = e -> 0;

	public PrioritizedEventsESS() {
		super(Main.rndGen.nextLong());
	}

	public void setPrioritizer(ToIntFunction<BEvent> prioritizer) {
		this.prioritizer = prioritizer;
	}

	@Override
	public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
		// JS event sets need a Rhino context.
		try (Context cx = BPjs.enterRhinoContext()) {
			return selectableEvents(bpss.getStatements(), bpss.getExternalEvents());
		}
	}

	private Set<BEvent> selectableEvents(Set<SyncStatement> statements, List<BEvent> externalEvents) {
		if (statements.isEmpty()) {
			return externalEvents.isEmpty() ? Collections.emptySet() : Set.of(externalEvents.get(0));
		}

		Set<BEvent> selectable = statements.stream()
				.flatMap(s -> s.getRequest().stream())
				.filter(e -> statements.stream().noneMatch(s -> s.getBlock().contains(e)))
				.collect(Collectors.toSet());
		if (selectable.isEmpty()) {
			return externalEvents.stream()
					.filter(e -> statements.stream().noneMatch(s -> s.getBlock().contains(e)))
					.findFirst().map(Set::of).orElse(Collections.emptySet());
		}

		int top = selectable.stream().mapToInt(prioritizer).max().getAsInt();
		return selectable.stream().filter(e -> prioritizer.applyAsInt(e) == top).collect(Collectors.toSet());
	}
}
