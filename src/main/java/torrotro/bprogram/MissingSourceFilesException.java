package torrotro.bprogram;

import torrotro.TorrotroException;

/**
 * Thrown when a project has no model source files.
 */
public class MissingSourceFilesException extends TorrotroException {

	public MissingSourceFilesException(String projectPath) {
		super("No source files found under spec/js, spec/bpmn or spec/combies of " + projectPath);
	}
}
