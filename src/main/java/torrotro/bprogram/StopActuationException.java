/*
 * Carries the ActuationSummary of a stopped actuation and reuses the summary result's message as
 * its own.
 */
package torrotro.bprogram;

import torrotro.TorrotroException;
import torrotro.reports.ActuationSummary;

public class StopActuationException extends TorrotroException {

	private final ActuationSummary actuationSummary;

	/**
	 * The summary must be non-null and have a result, since its message is read here.
	 */
	public StopActuationException(ActuationSummary summary) {
		super(summary.getResult().getMessage());
		actuationSummary = summary;
	}

	public ActuationSummary getActuationSummary() {
		return actuationSummary;
	}
}
