/*
 * Enumerates the modes a run can be started in.
 */
package torrotro.configs;

public enum RunModeOption {
	Execute,
	Analyze,
	GenScripts,
	GenJs,
	Ensembler,
	ExecuteEnsemble,
	Sample,
	Report,
	GenTestBook,
	Create
}
