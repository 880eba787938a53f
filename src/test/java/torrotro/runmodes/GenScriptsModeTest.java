/*
 * Checks gen-scripts on ShopProject. By default it must write one Python file per test plus
 * index.py in products/test-scripts/ensemble. A second run must be refused with BadRequest instead
 * of overwriting. With --single-file, all tests must go to the -o file. An unknown generator must
 * give ModelIntegrity.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

class GenScriptsModeTest {

	@Test
	void writesAScriptPerTestAndTheIndexThenRefusesToOverwrite() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-scripts", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		Path dir = project.resolve("products/test-scripts/ensemble");
		// The index content is compared exactly, including its trailing newline.
		assertEquals("# 2 tests\n", Files.readString(dir.resolve("index.py")));
		assertTrue(Files.readString(dir.resolve("test_1.py")).startsWith("# test 1\nstep(\"Start\")\n"));
		assertTrue(Files.readString(dir.resolve("test_2.py")).contains("step(\"Wrap\")"));

		// The scripts from the first run are still there, so this run must be refused.
		var again = TestProjects.run(project, "--batch-mode", "gen-scripts", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), again.exitCode(), again.output());
	}

	@Test
	void singleFileGoesToTheOutputFile() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-scripts", "--single-file", "-o", "all.py",
				project.toString());
		assertEquals(0, result.exitCode(), result.output());
		String script = Files.readString(project.resolve("all.py"));
		assertTrue(script.startsWith("# test 1\n") && script.contains("# test 2\n"), script);
		// In single-file mode index.py is written in the project folder itself.
		assertTrue(Files.exists(project.resolve("index.py")));
	}

	@Test
	void missingGeneratorIsAModelIntegrityError() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-scripts", "-g", "nope", project.toString());
		assertEquals(ExitCode.ModelIntegrity.getValue(), result.exitCode(), result.output());
	}
}
