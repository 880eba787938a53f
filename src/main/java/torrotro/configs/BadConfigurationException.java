/*
 * A configuration error that keeps its bare problem text apart from the file it came from.
 */
package torrotro.configs;

import torrotro.TorrotroException;

/**
 * A problem in a configuration file.
 */
public class BadConfigurationException extends TorrotroException {
	/**
	 * Not final, so setFilePath can fill it in after the exception is created.
	 */
	private String filePath;
	private final String problem;

	public BadConfigurationException(String filePath, String problem) {
		super(problem);
		this.filePath = filePath;
		this.problem = problem;
	}

	public String getProblem() {
		return problem;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
