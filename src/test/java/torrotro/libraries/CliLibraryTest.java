package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

/** CliSession (cli.js) through run: a pipeline whose output the callback checks, then a command that exits non-zero; a command past its timeout. */
class CliLibraryTest {

	@Test
	void pipelinePassesAndNonZeroExitFails() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/model.js", """
				//@provengo summon cli
				bthread("shell", function () {
				    const sh = new CliSession("sh", {environmentVariables: {WHO: "ada"}});
				    sh.doExecute("printenv WHO | tr a-z A-Z", {callback: function (out) { return out.nextLine() == "ADA"; }});
				    sh.doExecute("ls missing-file");
				    sh.doExecute("echo ada", {callback: function (out) { pvg.rtv.set("who", String(out.nextLine())); return true; }});
				    sh.doExecute("echo hello @{who}");
				});
				bthread("other shell", function () {
				    new CliSession("sh2").doExecute("true");
				});
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		// the first command passes (a failure there would skip the second); the second exits with 2
		assertEquals(1, result.exitCode(), result.output());
		assertTrue(result.output().contains("Commandline validation callback returned false"), result.output());
		// the skipped steps after it are not evaluated, so the runtime value they never stored is no error
		assertTrue(result.output().contains("Test Result: FAIL"), result.output());

		// states holding a session's pending command can be compared, so the model can be mapped
		var analyze = TestProjects.run(project, "--batch-mode", "analyze", project.toString());
		assertEquals(0, analyze.exitCode(), analyze.output());
	}

	@Test
	void aCommandPastItsTimeoutIsAnErrorWithoutWaitingForIt() throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/model.js", """
				bthread("slow", function () {
				    new CliSession("s").doExecute("sh -c 'sleep 2; touch late; sleep 30'", {timeout: 500});
				});
				"""));
		long start = System.nanoTime();
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		assertEquals(2, result.exitCode(), result.output());
		assertTrue(System.nanoTime() - start < 20_000_000_000L, result.output());
		// the command was stopped at its timeout: it does not go on to write its file
		Thread.sleep(3000);
		assertFalse(Files.exists(project.resolve("late")), result.output());
	}
}
