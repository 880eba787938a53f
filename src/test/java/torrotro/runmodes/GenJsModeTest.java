/*
 * Runs gen-js into all.js and checks the build order: the base DSL's bthread function comes before
 * the shop model's text, and a TEST_BOOK function is present.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

class GenJsModeTest {

	@Test
	void writesTheProgramsJavaScriptInBuildOrder() throws Exception {
		Path project = ShopProject.create(false);
		var result = TestProjects.run(project, "--batch-mode", "gen-js", "-o", "all.js", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		String js = Files.readString(project.resolve("all.js"));
		int base = js.indexOf("function bthread(");
		int model = js.indexOf(ShopProject.MODEL);
		// Because base must be at least 0 and model must be greater than base, the model must be
		// present and must come after the base DSL.
		assertTrue(base >= 0 && model > base && js.contains("function TEST_BOOK("), js);
	}
}
