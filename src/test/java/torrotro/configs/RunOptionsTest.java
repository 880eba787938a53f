/*
 * Checks how RunOptions merges provengo.yml, an environment map and the -c and -p command-line
 * flags, and how it rejects a bad YAML file or a bad profile chain. Each case writes a fresh
 * project, replaces its provengo.yml, and builds RunOptions in this JVM with a fixed environment,
 * so the real machine environment plays no part.
 */
package torrotro.configs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torrotro.Main;
import torrotro.TestProjects;

class RunOptionsTest {

	@BeforeAll
	static void inTestMode() {
		// Set once before any test, because options() builds RunOptions inside the test JVM rather
		// than in a child process.
		Main.isTest = true;
	}

	/**
	 * The given flags come before the subcommand; for example ("-p", "child") becomes ["-p",
	 * "child", "run", projectPath].
	 */
	private static RunOptions options(String yaml, String... args) throws Exception {
		Path project = TestProjects.create(Map.of("spec/js/m.js", ""));
		Files.writeString(project.resolve("config/provengo.yml"), yaml);
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "run";
		all[args.length + 1] = project.toString();
		// The anonymous subclass replaces the environment lookup so every case sees the same
		// selenium server and dry-run values.
		return new RunOptions(all) {
			@Override
			protected Map<String, String> getSystemEnvironment() {
				return Map.of("PROVENGO_SELENIUM_SERVER", "http://from-env/", "PROVENGO_RUN_DRY", "true");
			}
		};
	}

	@Test
	void yamlNeedsItsVersion() {
		var ex = assertThrows(BadConfigurationException.class, () -> options("selenium:\n  browser: edge\n"));
		assertTrue(ex.getProblem().contains("version"));
		// The error names the file by its bare name, not by its path in the temp project.
		assertEquals("provengo.yml", ex.getFilePath());
	}

	@Test
	void yamlMustBeADictionary() {
		assertThrows(BadConfigurationException.class, () -> options("- a\n- b\n"));
	}

	@Test
	void precedenceIsCommandLineThenEnvironmentThenYaml() throws Exception {
		// Worked case: selenium.server is set in all three sources and the command-line value
		// wins; browser is set only in the YAML, giving edge; dry is false in the YAML but true in
		// the environment, so the environment wins; max-depth comes only from -c and reads back as
		// the int 2.
		var opts = options("version: 1\nselenium:\n  server: http://from-yaml/\n  browser: edge\nrun:\n  dry: false\n",
				"-c", "selenium.server=http://cli/", "-c", "scenario.max-depth=2");
		assertEquals("http://cli/", opts.get(Config.Keys.SELENIUM_SERVER, String.class));
		assertEquals("edge", opts.get(Config.Keys.SELENIUM_BROWSER, String.class));
		assertTrue(opts.get(Config.Keys.DRY_RUN, boolean.class));
		assertEquals(2, opts.get(Config.Keys.MAX_DEPTH, int.class));
	}

	@Test
	void profilesInheritFromTheirParents() throws Exception {
		// Child overrides the top-level chrome with firefox, while the tn5250 server comes only
		// from its parent, base.
		var opts = options("version: 1\nselenium:\n  browser: chrome\nprofiles:\n  base:\n    tn5250:\n      server: http://base/\n"
				+ "  child:\n    parent: base\n    selenium:\n      browser: firefox\n", "-p", "child");
		assertEquals("firefox", opts.get(Config.Keys.SELENIUM_BROWSER, String.class));
		assertEquals("http://base/", opts.get(Config.Keys.TN5250, String.class));
	}

	@Test
	void profileCyclesAndMissingProfilesAreErrors() {
		// Profiles a and b name each other as parent, so choosing a gives a cycle, and c is not
		// defined at all.
		String yaml = "version: 1\nprofiles:\n  a:\n    parent: b\n  b:\n    parent: a\n";
		assertTrue(assertThrows(BadConfigurationException.class, () -> options(yaml, "-p", "a")).getProblem().contains("cycle"));
		assertTrue(assertThrows(BadConfigurationException.class, () -> options(yaml, "-p", "c")).getProblem().contains("missing"));
	}
}
