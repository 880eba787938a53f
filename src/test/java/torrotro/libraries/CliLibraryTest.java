package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

/** CliSession (cli.js) through run: a pipeline whose output the callback checks, then a command that exits non-zero. */
class CliLibraryTest {

	@Test
	void pipelinePassesAndNonZeroExitFails() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/model.js", """
				//@provengo summon cli
				bthread("shell", function () {
				    const sh = new CliSession("sh", {environmentVariables: {WHO: "ada"}});
				    sh.doExecute("printenv WHO | tr a-z A-Z", {callback: function (out) { return out.nextLine() == "ADA"; }});
				    sh.doExecute("ls missing-file");
				});
				bthread("other shell", function () {
				    new CliSession("sh2").doExecute("true");
				});
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		// the first command passes (a failure there would skip the second); the second exits with 2
		assertEquals(1, result.exitCode(), result.output());
		assertTrue(result.output().contains("Commandline validation callback returned false"), result.output());

		// states holding a session's pending command can be compared, so the model can be mapped
		var analyze = TestProjects.run(project, "--batch-mode", "analyze", project.toString());
		assertEquals(0, analyze.exitCode(), analyze.output());
	}
}
