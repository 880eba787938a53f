package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

/**
 * When the user requests to stop at a specific location.
 */
public class PlannedHaltViolation extends Violation {
	private final String message;

	public PlannedHaltViolation(String message, ExecutionTrace counterExampleTrace) {
		super(counterExampleTrace);
		this.message = message;
	}

	@Override
	public String decsribe() {
		return "Planned halt: " + message;
	}
}
