/*
 * Checks the create command. A project made in batch mode must run and print its greeting, and an
 * ensemble then built from it must hold 3 runs. An interactive create must take its answers from
 * standard input, and creating over an existing folder must be a BadRequest.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

class CreateModeTest {

	@Test
	void aNewProjectRunsAndMakesAnEnsemble() throws Exception {
		// Each test works in its own temp folder, so "demo" and "shop" never exist beforehand.
		Path dir = Files.createTempDirectory("torrotro-create");
		TestProjects.Result created = TestProjects.run(dir, "--batch-mode", "create", "demo");
		assertEquals(0, created.exitCode(), created.output());

		TestProjects.Result run = TestProjects.run(dir, "--batch-mode", "run", "demo");
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains("Goodbye"), run.output());

		// no samples yet: ensemble samples first; 6 scenarios give a suite of 3
		TestProjects.Result ensemble = TestProjects.run(dir, "--batch-mode", "ensemble", "--num-of-generations", "50", "demo");
		assertEquals(0, ensemble.exitCode(), ensemble.output());
		// The ensemble goes to the default file under the demo project's products/run-source
		// folder.
		String suite = Files.readString(dir.resolve("demo/products/run-source/ensemble.json"));
		assertEquals(3, JsonParser.parseString(suite).getAsJsonArray().size());
	}

	@Test
	void interactiveCreateTakesTheAnswersAndRefusesAnExistingFolder() throws Exception {
		Path dir = Files.createTempDirectory("torrotro-create");
		// Without --batch-mode the prompts are answered from this input: a title line, then two
		// "n" answers. Afterwards neither .gitignore nor config/ai may exist.
		TestProjects.Result created = TestProjects.runWithInput(dir, "My Shop\nn\nn\n", "create", "shop");
		assertEquals(0, created.exitCode(), created.output());
		assertTrue(Files.readString(dir.resolve("shop/README.md")).startsWith("# My Shop"));
		assertFalse(Files.exists(dir.resolve("shop/.gitignore")));
		assertFalse(Files.exists(dir.resolve("shop/config/ai")));

		// A second create with the same name finds the folder already there.
		TestProjects.Result again = TestProjects.run(dir, "--batch-mode", "create", "shop");
		assertEquals(ExitCode.BadRequest.getValue(), again.exitCode(), again.output());
	}
}
