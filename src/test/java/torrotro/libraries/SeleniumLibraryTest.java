/*
 * Runs SeleniumSession models against a chromedriver child process and a one-page HTTP server on
 * loopback, both started once before the class's tests and stopped after them. If
 * /usr/bin/chromedriver is not executable, the assumption skips every test. project() writes a
 * provengo.yml that points the selenium server at the driver and places the given steps between
 * s.start and s.quit.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import torrotro.TestProjects;

/** SeleniumSession (selenium.js) through run, against chromedriver and a page served on loopback. */
class SeleniumLibraryTest {

	private static final Path CHROMEDRIVER = Path.of("/usr/bin/chromedriver");
	/**
	 * Typing a name and clicking Go sets #out to Hello followed by the name, and the tab link
	 * opens the same page in a new tab.
	 */
	private static final String PAGE = """
			<html><head><title>Greeter</title></head><body>
			<input id="name"><button id="go" onclick="document.getElementById('out').textContent='Hello '+document.getElementById('name').value">Go</button>
			<a id="tab" href="/" target="_blank">tab</a>
			<span id="out"></span></body></html>
			""";

	/**
	 * The driver, the page server and the driver port are shared by all tests and set up in
	 * start().
	 */
	private static Process driver;
	private static HttpServer pages;
	private static int driverPort;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(Files.isExecutable(CHROMEDRIVER), "no chromedriver");
		// Binding a socket to port 0 yields a free port number, and the socket is closed so
		// chromedriver can listen on it.
		try (ServerSocket s = new ServerSocket(0)) {
			driverPort = s.getLocalPort();
		}
		// The driver's output is discarded, so it is never read back by the test.
		driver = new ProcessBuilder(CHROMEDRIVER.toString(), "--port=" + driverPort).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		pages.start();
	}

	@AfterAll
	static void stop() {
		// These are null when the assumption skipped start() before they were created.
		if (driver != null) {
			driver.destroy();
		}
		if (pages != null) {
			pages.stop(0);
		}
	}

	private TestProjects.Result run(Path project) throws IOException, InterruptedException {
		return TestProjects.run(project, "--batch-mode", "run", project.toString());
	}

	private Path project(String steps) throws IOException {
		// The config template takes the driver's port, and the model template takes the page
		// server's port and then the step lines.
		return TestProjects.create(Map.of("config/provengo.yml", """
				version: 1
				selenium:
				  server: http://127.0.0.1:%d
				  implicit-wait: 300
				""".formatted(driverPort), "spec/js/model.js", """
				//@provengo summon selenium
				bthread("web", function () {
				    const s = new SeleniumSession("web");
				    s.start("http://127.0.0.1:%d/");
				%s
				    s.quit();
				});
				""".formatted(pages.getAddress().getPort(), steps)));
	}

	@Test
	void stepsPassUntilAWrongTextWhichFailsWithAScreenshot() throws Exception {
		// A right-click leaves #out empty; the tab is opened and selected by an explicit SwitchTab
		// event; Ada is typed and Go clicked, and hello ada matches ignoring case; the text is
		// then stored, typed back, read in the page through runCode with suffix !, and compared;
		// only the final Goodbye check fails.
		Path project = project("""
				    s.contextClick("//button[@id='go']");
				    s.assertText("css::#out", "");
				    s.click("css::#tab");
				    sync({request: bp.Event("SwitchTab (web)", {lib: "Selenium", type: "SwitchTab", session: "web", tabIndex: 1})});
				    s.writeText("css::#name", "Ada");
				    s.click("//button[@id='go']");
				    s.assertText("css::#out", "hello ada", ["IgnoreCase"]);
				    s.store("css::#out", "greeting");
				    s.writeText("css::#name", "@{greeting}", true);
				    s.runCode(function () {
				        pvg.log("setting typed :)");
				        pvg.rtv.set("typed", document.getElementById("name").value + pvg.data.suffix);
				    }, {suffix: "!"});
				    s.writeText("css::#name", "!");
				    s.assertText("css::#name", "@{typed}");
				    s.assertText("css::#out", "Goodbye");
				""");
		var result = run(project);
		// Exit code 1 marks a failed assertion, unlike the missing element below, which gives 2.
		assertEquals(1, result.exitCode(), result.output());
		assertTrue(result.output().contains("Expected: 'Goodbye'"), result.output());
		// A .png anywhere under products counts as the screenshot taken for the failure.
		try (Stream<Path> files = Files.walk(project.resolve("products"))) {
			assertTrue(files.anyMatch(f -> f.toString().endsWith(".png")), "a screenshot artifact");
		}
	}

	@Test
	void missingElementIsAnError() throws Exception {
		// The four leading spaces match the indentation of the model template.
		var result = run(project("    s.click(\"css::#no-such-button\");"));
		// A missing element is an error, exit code 2, rather than a failed check.
		assertEquals(2, result.exitCode(), result.output());
		assertTrue(result.output().contains("no such element"), result.output());
	}
}
