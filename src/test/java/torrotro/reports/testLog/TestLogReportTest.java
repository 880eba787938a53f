/*
 * Builds a project with a one-choice shop model and a two-run tests file, records runs of it, and
 * then drives the report command. The checks cover the HTML index, suite and run pages, a link
 * check over every page, JUnit XML, a rejected unknown format, and suite selection by ids and
 * ":last" queries. Values containing angle brackets must come out HTML-escaped. The helpers create
 * the project and list the suite folders a report wrote.
 */
package torrotro.reports.testLog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

/** report: the HTML test log and the JUnit view of recorded runs, and the suite queries. */
class TestLogReportTest {

	/**
	 * The second choice holds angle brackets so escaping can be checked, and rtv.eq fails whenever
	 * "<large>" is chosen.
	 */
	static final String MODEL = """
			bthread("shop", function () {
			    const size = choose("size", "small", "<large>");
			    rtv.eq(size, "small");
			});
			""";

	/**
	 * Two runs, each a selection followed by an Eq check. The second run compares "<large>" with
	 * "small", so it is the failing one.
	 */
	static final String TESTS = """
			[[{"name":"size: small","data":{"lib":"bp-base","type":"selection","name":"size","value":"small"}},
			  {"name":"check small","data":{"lib":"RTV","type":"Eq","v1":"small","v2":"small"}}],
			 [{"name":"size: <large>","data":{"lib":"bp-base","type":"selection","name":"size","value":"<large>"}},
			  {"name":"check <large>","data":{"lib":"RTV","type":"Eq","v1":"<large>","v2":"small"}}]]
			""";

	static Path project() throws Exception {
		return TestProjects.create(Map.of("spec/js/shop.js", MODEL, "tests.json", TESTS));
	}

	/**
	 * Names are sorted so the comparisons do not depend on the order Files.list returns.
	 */
	static List<String> suiteDirs(Path reportDir) throws Exception {
		try (Stream<Path> dirs = Files.list(reportDir.resolve("suites"))) {
			return dirs.map(d -> d.getFileName().toString()).sorted().toList();
		}
	}

	@Test
	void htmlAndJunitReportsShowSuitesRunsEventsAndScriptsWithWorkingLinks() throws Exception {
		Path project = project();
		// The exit code of this run is not checked because its second test fails by design. The
		// --setup text is expected on the suite page later.
		TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--setup", "echo ready", project.toString());
		var result = TestProjects.run(project, "--batch-mode", "report", "--offline", project.toString());
		// The report itself exits AllGood even though one recorded run failed.
		assertEquals(ExitCode.AllGood.getValue(), result.exitCode(), result.output());

		Path reports = project.resolve("products/reports");
		String index = Files.readString(reports.resolve("index.html"));
		assertTrue(index.contains("href=\"suites/suite-1/index.html\""), index);
		String suite = Files.readString(reports.resolve("suites/suite-1/index.html"));
		assertTrue(suite.contains("echo ready") && suite.contains("size: &lt;large&gt;"), suite);
		// run-2 is the "<large>" run, so its page must say FAIL and show the escaped check name.
		String run = Files.readString(reports.resolve("suites/suite-1/runs/run-2/index.html"));
		assertTrue(run.contains("FAIL") && run.contains("check &lt;large&gt;") && run.contains("RuntimeValuesActuator"), run);
		assertTrue(run.contains("<span class=\"tag\">size: &lt;large&gt;</span>"), run);

		// every relative link of every page leads to a file
		Pattern href = Pattern.compile("(?:href|src)=\"([^\"#:]+)\"");
		try (Stream<Path> pages = Files.walk(reports)) {
			for (Path page : pages.filter(p -> p.toString().endsWith(".html")).toList()) {
				var links = href.matcher(Files.readString(page));
				while (links.find()) {
					// Links are resolved against the page's own folder, so
					// suites/suite-1/index.html on the root index resolves to
					// reports/suites/suite-1/index.html.
					assertTrue(Files.exists(page.resolveSibling(links.group(1))), page + " -> " + links.group(1));
				}
			}
		}

		var junit = TestProjects.run(project, "--batch-mode", "report", "-f", "junit", "-o", "out", project.toString());
		assertEquals(ExitCode.AllGood.getValue(), junit.exitCode(), junit.output());
		// With -o out, the JUnit file lands under out/junit inside the project.
		String xml = Files.readString(project.resolve("out/junit/junit.xml"));
		// Two recorded tests, and one failure from the "<large>" run.
		assertTrue(xml.contains("errors=\"0\" failures=\"1\" skipped=\"0\" tests=\"2\""), xml);

		var unknown = TestProjects.run(project, "--batch-mode", "report", "-f", "docx", project.toString());
		assertEquals(ExitCode.BadRequest.getValue(), unknown.exitCode(), unknown.output());
	}

	@Test
	void suiteQueriesPickTheSuites() throws Exception {
		Path project = project();
		for (int i = 0; i < 3; i++) {
			// Reusing the same --run-id three times still gives three suites, numbered 1 to 3 as
			// the queries below show.
			TestProjects.run(project, "--batch-mode", "run", "-s", "tests.json", "--run-id", "1", project.toString());
		}
		// "1,3" selects ids from a list, ":last-2" selects the two newest suites and ":last" only
		// the newest.
		TestProjects.run(project, "--batch-mode", "report", "--suites", "1,3", "-o", "ids", project.toString());
		assertEquals(List.of("suite-1", "suite-3"), suiteDirs(project.resolve("ids")));
		TestProjects.run(project, "--batch-mode", "report", "--suites", ":last-2", "-o", "last2", project.toString());
		assertEquals(List.of("suite-2", "suite-3"), suiteDirs(project.resolve("last2")));
		TestProjects.run(project, "--batch-mode", "report", "--suites", ":last", "-o", "last", project.toString());
		assertEquals(List.of("suite-3"), suiteDirs(project.resolve("last")));

		var junit = TestProjects.run(project, "--batch-mode", "report", "-f", "junit", "--suites", "2", project.toString());
		assertEquals(ExitCode.AllGood.getValue(), junit.exitCode(), junit.output());
		// Without -o, the JUnit file goes under products/reports/junit.
		String xml = Files.readString(project.resolve("products/reports/junit/junit.xml"));
		assertTrue(xml.contains("<testsuite name=\"suite-2\"") && !xml.contains("suite-3"), xml);
	}
}
