/*
 * Starts a stub TN5250 server on a free port and runs a terminal model against it twice through
 * the CLI's --tn5250 option. The first run asserts that the screen contains the command that was
 * typed, and it must exit 0. The second asserts a command that was never typed, and it must fail
 * and name that text in its output.
 */
package torrotro.libraries.tn5250;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;
import torrotro.stubs.Tn5250Server;

class Tn5250LibraryTest {

	/**
	 * Only the %s text passed to assertScreen changes between the two runs.
	 */
	private static final String MODEL = """
			const term = Tn5250Session("as400.example.com");
			bthread("sign on", function () {
				term.connect();
				term.type("QSECOFR");
				term.press("enter");
				term.type("WRKACTJOB");
				term.assertField(1, 1, 40, "Connected to as400.example.com", ["Trim"]);
				term.assertScreen("%s", ["Contains"]);
			});
			""";

	@Test
	void typesIntoTheTerminalAndAssertsTheScreen() throws Exception {
		// Port 0 picks a free port, and getUrl hands the chosen address to the CLI.
		Tn5250Server terminal = new Tn5250Server(0);
		terminal.start();
		try {
			Path project = TestProjects.create(Map.of("spec/js/term.js", MODEL.formatted("WRKACTJOB")));
			var pass = TestProjects.run(project, "--batch-mode", "run", "--tn5250", terminal.getUrl(), project.toString());
			assertEquals(0, pass.exitCode(), pass.output());

			Path wrong = TestProjects.create(Map.of("spec/js/term.js", MODEL.formatted("WRKSPLF")));
			var fail = TestProjects.run(wrong, "--batch-mode", "run", "--tn5250", terminal.getUrl(), wrong.toString());
			assertNotEquals(0, fail.exitCode(), fail.output());
			assertTrue(fail.output().contains("WRKSPLF"), fail.output());
		} finally {
			terminal.stop();
		}
	}
}
