// SKELETON
package torrotro.analysis;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

import java.util.Optional;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Maps the states and transitions a DFS verifier visits into a {@link BProgramStateSpace}.
 */
public class StateSpaceMappingInspection implements ExecutionTraceInspection {

	@Override
	public String title() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Optional<Violation> inspectTrace(ExecutionTrace aTrace) {
		throw new UnsupportedOperationException("not yet");
	}

	public BProgramStateSpace getSpace() {
		throw new UnsupportedOperationException("not yet");
	}
}
