package torrotro;

/**
 * Exit codes of the tool. The test outcomes are the lowest non-zero codes,
 * every error code is above them.
 */
public enum ExitCode {
	AllGood(0),
	TestFailuresFound(1),
	TestExecutionErrors(2),
	TestExecutionErrorsAndFailures(3),
	BadRequest(4),
	ModelIntegrity(5),
	JSError(6),
	ExecutionError(7),
	IOError(8);

	private final int value;

	ExitCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
