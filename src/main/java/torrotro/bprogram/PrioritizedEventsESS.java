package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.SimpleEventSelectionStrategy;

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
public class PrioritizedEventsESS extends SimpleEventSelectionStrategy {

	private ToIntFunction<BEvent> prioritizer = e -> 0;

	public PrioritizedEventsESS() {
		super(Main.rndGen.nextLong());
	}

	public void setPrioritizer(ToIntFunction<BEvent> prioritizer) {
		this.prioritizer = prioritizer;
	}

	@Override
	public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
		Set<BEvent> selectable;
		// JS event sets need a Rhino context.
		try (Context cx = BPjs.enterRhinoContext()) {
			selectable = super.selectableEvents(bpss);
		}
		if (selectable.isEmpty()) {
			return selectable;
		}
		int top = selectable.stream().mapToInt(prioritizer).max().getAsInt();
		return selectable.stream().filter(e -> prioritizer.applyAsInt(e) == top).collect(Collectors.toSet());
	}
}
