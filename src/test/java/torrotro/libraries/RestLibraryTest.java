/*
 * Runs a RESTSession model against an in-process HTTP server on a free loopback port. A GET with a
 * callback must pass and store a runtime value, and a POST that gets a code it does not expect
 * must fail the run with exit code 1.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import torrotro.TestProjects;

/** RESTSession (rest.js) against a local HTTP server: a call checked by its callback, then an unexpected code. */
class RestLibraryTest {

	@Test
	void callbackPassesAndUnexpectedCodeFails() throws Exception {
		// Port 0 lets the system choose a free port, which is later read back and written into the
		// model.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// String.valueOf turns a missing query into the text null instead of failing; who=ada
			// gives the body hello ada.
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			byte[] body = ("hello " + query.replace("who=", "")).getBytes(StandardCharsets.UTF_8);
			// Only /greet answers 200, and every other path gets 404 with the same kind of body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/greet") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The %d is filled with the server's port.
			Path project = TestProjects.create(Map.of("spec/js/model.js", """
					//@provengo summon rest
					bthread("api", function () {
					    const api = new RESTSession("http://127.0.0.1:%d");
					    api.get("/greet", {parameters: {who: "ada"}, callback: function (response) {
					        pvg.rtv.set("greeting", response.body);
					        return response.code == 200;
					    }});
					    api.post("/missing", {body: {greeting: "@{greeting}"}, expectedResponseCodes: [200, 201]});
					});
					""".formatted(server.getAddress().getPort())));
			var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
			assertEquals(1, result.exitCode(), result.output());
			// The POST to /missing gets 404, which is outside [200, 201], and the log must also
			// show greeting stored from the GET body.
			assertTrue(result.output().contains("actual 404"), result.output());
			assertTrue(result.output().contains("'greeting' to 'hello ada'"), result.output());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
