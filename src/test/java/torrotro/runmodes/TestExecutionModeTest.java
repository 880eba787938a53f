/*
 * Exercises the run mode end to end: each test writes a project with a two-way size model, runs
 * the program through TestProjects.run with command-line flags, then checks the exit code, the
 * output and the rows left in the project's SQLite runs database. The model fails only on the
 * large path, because the checker b-thread compares the ordered size with "small". Every expected
 * FAIL below therefore traces back to that branch or to a hook script. query is the shared way to
 * read results and opens its own connection on each call.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

/** run: each run source through the program, the hook scripts, --dry, --junit-report and the request errors. */
class TestExecutionModeTest {

	/** Two b-threads and a choice; the "large" path fails an assertion. */
	static final String MODEL = """
			bthread("customer", function () {
			    const size = choose("size", "small", "large");
			    sync({request: Event("order " + size, {size: size})});
			    sync({request: Event("pay")});
			});
			bthread("checker", function () {
			    const order = sync({waitFor: EventSet("orders", function (e) { return e.name.startsWith("order"); })});
			    sync({waitFor: Event("pay")});
			    rtv.eq(order.data.size, "small");
			});
			""";

	/** A run source: the "small" path, then the "large" one. */
	static final String TESTS = """
			[[{"name":"size: small","data":{"lib":"bp-base","type":"selection","name":"size","value":"small"}},
			  {"name":"order small","data":{"size":"small"}}, {"name":"pay"},
			  {"name":"rtv.eq small == small","data":{"lib":"RTV","type":"Eq","v1":"small","v2":"small"}}],
			 [{"name":"size: large","data":{"lib":"bp-base","type":"selection","name":"size","value":"large"}},
			  {"name":"order large","data":{"size":"large"}}, {"name":"pay"},
			  {"name":"rtv.eq large == small","data":{"lib":"RTV","type":"Eq","v1":"large","v2":"small"}}]]
			""";

	static Path project() throws Exception {
		// TESTS is written as tests.json, the name the -s option refers to in the tests below.
		return TestProjects.create(Map.of("spec/js/shop.js", MODEL, "tests.json", TESTS));
	}

	/** The rows of a query on the project's runs database, columns joined by "|". */
	static List<String> query(Path project, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// Opening a SQLite connection on a missing file creates that file, so any check on whether
		// the database exists must come before the first query.
		try (var db = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
				var rs = db.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				// JDBC columns are numbered from 1; a SQL NULL comes back as null, and String.join
				// writes it as the text null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}

	@Test
	void randomRunRecordsItsSuiteRunEventsAndTitle() throws Exception {
		Path project = project();
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		// Only the first joined row is read: the random source replays a single path, and its
		// title comes from the size selection.
		String run = query(project, "SELECT s.runSource, r.result, r.title FROM SuiteRun s JOIN SingleRun r ON r.suiteRunId = s.id").get(0);
		// the exit code follows the path the run took
		if (run.equals(":random|SUCCESS|size: small")) {
			assertEquals(ExitCode.AllGood.getValue(), result.exitCode(), result.output());
		} else {
			assertEquals(":random|FAIL|size: large", run);
			assertEquals(ExitCode.TestFailuresFound.getValue(), result.exitCode(), result.output());
		}
		// Either path selects four events, for example size: small, order small, pay and the
		// rtv.eq check, so this count holds whichever size was picked.
		assertEquals(List.of("4"), query(project, "SELECT count(*) FROM EventSelection"));
		assertEquals(1, query(project, "SELECT * FROM tags t JOIN scenarioTags st ON st.tagId = t.id WHERE t.TagName = 'size'").size());
	}

	@Test
	void fileRunSourceReplaysEachTestAndWritesJUnitTotals() throws Exception {
		Path project = project();
		// No --run-id is given, so both tests in tests.json run in file order; --after-failure
		// takes a shell command as its hook.
		var result = TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--junit-report",
				"--after-failure", "echo cleaning up", project.toString());
		assertEquals(ExitCode.TestFailuresFound.getValue(), result.exitCode(), result.output());
		assertEquals(List.of("tests.json|size: small|SUCCESS", "tests.json|size: large|FAIL"),
				query(project, "SELECT s.runSource, r.title, r.result FROM SuiteRun s JOIN SingleRun r ON r.suiteRunId = s.id ORDER BY r.id"));
		// The hook ran only for single run 2, the failing large path, and its record shows that
		// the hook itself succeeded.
		assertEquals(List.of("2|After Failure|SUCCESS"), query(project, "SELECT singleRunId, headline, result FROM ScriptRecord"));
		// The echo output, trailing newline included, is kept as an artifact file under the
		// folders 1 and 2.
		assertEquals("cleaning up\n", Files.readString(project.resolve("products/internal/artifacts/1/2/script-1.txt")));

		String junit = Files.readString(project.resolve("products/reports/junit/junit.xml"));
		// The totals count both replayed tests and the one failure, and the failed case is named
		// by its run title.
		assertTrue(junit.contains("failures=\"1\"") && junit.contains("tests=\"2\""), junit);
		assertTrue(junit.contains("<testcase name=\"size: large\""), junit);
		// the suite's and each test's time in seconds
		assertEquals(3, Pattern.compile("time=\"\\d+\\.\\d+\"").matcher(junit).results().count(), junit);
	}

	@Test
	void logRunSourceReplaysAStoredRun() throws Exception {
		Path project = project();
		// For a file source, --run-id picks a test by its 1-based position, so 2 replays the large
		// path, which is stored as single run 1.
		TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--run-id", "2", project.toString());
		// For :log, --run-id names a stored single run instead, so 1 replays the recorded large
		// path, which is stored as run 2.
		var result = TestProjects.run(project, "--batch-mode", "run", "-s", ":log", "--run-id", "1", project.toString());
		assertEquals(ExitCode.TestFailuresFound.getValue(), result.exitCode(), result.output());
		assertEquals(List.of("1|tests.json|FAIL", "2|:log|FAIL"),
				query(project, "SELECT r.id, s.runSource, r.result FROM SuiteRun s JOIN SingleRun r ON r.suiteRunId = s.id ORDER BY r.id"));
		// The replay must select the same events with the same data, in the same order, as the run
		// it came from.
		assertEquals(query(project, "SELECT eventName, eventData FROM EventSelection WHERE singleRunId = 1 ORDER BY id"),
				query(project, "SELECT eventName, eventData FROM EventSelection WHERE singleRunId = 2 ORDER BY id"));
	}

	@Test
	void aFailingBeforeTestScriptFailsTheTestAndDryRunRecordsNothing() throws Exception {
		Path project = project();
		// Under --dry, the failing before-test hook leaves the exit code at AllGood and no runs
		// database is written.
		var dry = TestProjects.run(project, "--batch-mode", "run", "--dry", "--before-test", "false", project.toString());
		assertEquals(ExitCode.AllGood.getValue(), dry.exitCode(), dry.output());
		assertFalse(Files.exists(project.resolve("products/internal/runs-db.db")));

		// Test 1 is the small path, which passes on its own, so the FAIL below can only come from
		// the hook: the shell command false exits with code 1.
		var result = TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--run-id", "1",
				"--before-test", "false", project.toString());
		assertEquals(ExitCode.TestFailuresFound.getValue(), result.exitCode(), result.output());
		assertEquals(List.of("FAIL|Running Before Test exit with an error (exit code = 1)"),
				query(project, "SELECT result, descriptionResult FROM SingleRun"));
		// Once the hook fails, the run's events are not executed, so every execution record of the
		// run is a SKIP.
		assertEquals(List.of("SKIP"), query(project, "SELECT DISTINCT result FROM ExecutionRecord"));
	}

	@Test
	void badRequestsEndWithAnErrorAndRecordNothing() throws Exception {
		Path project = project();
		var noId = TestProjects.run(project, "--batch-mode", "run", "-s", ":log", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), noId.exitCode(), noId.output());
		assertTrue(noId.output().contains("requires specifying a run id"), noId.output());

		// tests.json holds two tests, so id 3 is out of range; this is reported as an
		// ExecutionError rather than a BadRequest.
		var outOfRange = TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--run-id", "3", project.toString());
		assertEquals(ExitCode.ExecutionError.getValue(), outOfRange.exitCode(), outOfRange.output());
		assertTrue(outOfRange.output().contains("Illegal test Id number: 3"), outOfRange.output());

		var missing = TestProjects.run(project, "--batch-mode", "run", "-s", "missing.json", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), missing.exitCode(), missing.output());
		assertTrue(missing.output().contains("missing.json"), missing.output());

		// An entry whose class is java.util.HashMap is not read as an event, so the whole file
		// counts as a corrupted run source.
		Files.writeString(project.resolve("map.json"), "[[{\"class\":\"java.util.HashMap\",\"name\":\"pay\"}]]");
		var notAnEvent = TestProjects.run(project, "--batch-mode", "run", "-s", "map.json", project.toString());
		assertEquals(ExitCode.ExecutionError.getValue(), notAnEvent.exitCode(), notAnEvent.output());
		assertTrue(notAnEvent.output().contains("Corrupted run source file"), notAnEvent.output());

		// None of the four refused requests leaves a suite run behind.
		assertEquals(List.of(), query(project, "SELECT * FROM SuiteRun"));
	}
}
