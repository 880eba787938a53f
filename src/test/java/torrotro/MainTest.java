/*
 * Runs the tool through TestProjects and checks its exit codes and output at start-up: with no
 * arguments, with --version, with an unknown command, with an invalid browser setting, with -p
 * nope, and on a project with no sources.
 */
package torrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void startsWithUsageVersionAndRejectsUnknownCommands() throws Exception {
		Path dir = Path.of(".").toAbsolutePath();
		// With no arguments the tool prints its usage and exits with BadRequest (4), not 0.
		var usage = TestProjects.run(dir);
		assertEquals(ExitCode.BadRequest.getValue(), usage.exitCode(), usage.output());
		assertTrue(usage.output().contains("usage: torrotro"), usage.output());

		var version = TestProjects.run(dir, "--version");
		assertEquals(0, version.exitCode(), version.output());

		var unknown = TestProjects.run(dir, "frobnicate");
		assertEquals(ExitCode.BadRequest.getValue(), unknown.exitCode(), unknown.output());
	}

	@Test
	void invalidEnumValuesAndConfigurationsStopTheStart() throws Exception {
		// One valid model file lets the runs below fail only because of their options.
		Path project = TestProjects.create(Map.of("spec/js/m.js", "bthread('a', function(){ sync({request: Event('e')}); });"));
		var browser = TestProjects.run(project, "--batch-mode", "-c", "selenium.browser=lynx", "run", "--dry", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), browser.exitCode(), browser.output());

		var badYaml = TestProjects.run(project, "--batch-mode", "-p", "nope", "run", "--dry", project.toString());
		assertEquals(ExitCode.ModelIntegrity.getValue(), badYaml.exitCode(), badYaml.output());

		// An empty project has nothing under spec/js, spec/bpmn or spec/combies, so the run stops
		// with MissingSourceFilesException's message.
		Path empty = TestProjects.create(Map.of());
		var noSources = TestProjects.run(empty, "--batch-mode", "run", "--dry", empty.toString());
		assertEquals(ExitCode.ModelIntegrity.getValue(), noSources.exitCode(), noSources.output());
		assertTrue(noSources.output().contains("No source files"), noSources.output());
	}
}
