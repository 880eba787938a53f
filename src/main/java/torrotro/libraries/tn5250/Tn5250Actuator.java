/*
 * Drives an AS400 terminal session over HTTP for TN5250 library events. Actions post their
 * argument to the terminal server and attach the returned screen to the summary. Assertions are
 * delegated to assertion event objects that read the screen back through readScreen. Every error
 * raised while handling an event is returned as an error summary.
 */
package torrotro.libraries.tn5250;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.libraries.tn5250.events.FieldTextAssertionEvent;
import torrotro.libraries.tn5250.events.ScreenTextAssertionEvent;
import torrotro.libraries.tn5250.events.TextAssertionEvent.Modifiers;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

/**
 * Drives an AS400 terminal through the terminal server at {@code tn5250.server}:
 * {@code POST connect|type|key} with the host, text or key name as body, {@code GET screen}; each reply is the screen.
 */
public class Tn5250Actuator implements Actuator {
    private final String server;
    private final HttpClient client = HttpClient.newHttpClient();

    public Tn5250Actuator(String server) {
        this.server = server.endsWith("/") ? server : server + "/";
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        // Events of other libraries are left to other actuators.
        if (!Tn5250Library.isTn5250Event(event)) {
            return Optional.empty();
        }
        NativeObject data = (NativeObject)event.getData();
        try {
            String type = data.get("type").toString();
            switch (type) {
                case "connect":
                    return screenSummary(call(type, data.get("host").toString()));
                case "type":
                    return screenSummary(call(type, data.get("text").toString()));
                case "key":
                    return screenSummary(call(type, data.get("key").toString()));
                case "assertScreen":
                    // The assertion events get this actuator so they can fetch the current screen
                    // themselves.
                    return Optional.of(new ScreenTextAssertionEvent(this, data.get("text").toString(), modifiers(data))
                            .performAssertion());
                case "assertField":
                    // JavaScript numbers arrive as doubles and are truncated to int here.
                    return Optional.of(new FieldTextAssertionEvent(this, ((Number)data.get("row")).intValue(),
                            ((Number)data.get("column")).intValue(), ((Number)data.get("length")).intValue(),
                            data.get("text").toString(), modifiers(data)).performAssertion());
                default:
                    // Thrown inside the try, so it ends up as an error summary from the general
                    // catch.
                    throw new TorrotroException("Unknown TN5250 action: " + type);
            }
        } catch (ConnectException e) {
            // Caught before the general case so the summary names the server it could not reach.
            return Optional.of(ActuationSummary.error(e, "Cannot connect to the TN5250 server at " + server));
        } catch (Exception e) {
            return Optional.of(ActuationSummary.error(e));
        }
    }

    @Override
    public void clean() {
    }

    /** The current screen, one line per row. */
    public String readScreen() {
        // Checked failures are rethrown unchecked, so callers need no throws clause.
        try {
            return call("screen", null);
        } catch (IOException | InterruptedException | TorrotroException e) {
            throw new IllegalStateException("Cannot read the TN5250 screen: " + e.getMessage(), e);
        }
    }

    private String call(String action, String body) throws IOException, InterruptedException, TorrotroException {
        // A null body leaves the builder's default GET, which is used only for "screen". Every
        // other action is a POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + action));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, including other 2xx codes, fails with the server's body in
        // the message.
        if (response.statusCode() != 200) {
            throw new TorrotroException("TN5250 server answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private static Optional<ActuationSummary> screenSummary(String screen) {
        ActuationSummary summary = ActuationSummary.ok();
        summary.add(LoggerArtifact.getTextMime("Screen", screen.getBytes()));
        return Optional.of(summary);
    }

    private static Modifiers[] modifiers(NativeObject data) {
        // A missing modifiers field means none. Each name is matched case-insensitively, and an
        // unknown name throws, which actuate reports as an error.
        List<?> names = data.get("modifiers") == null ? List.of() : (List<?>)data.get("modifiers");
        return names.stream()
                .map(name -> Arrays.stream(Modifiers.values()).filter(m -> m.name().equalsIgnoreCase(name.toString()))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown text assertion modifier: " + name)))
                .toArray(Modifiers[]::new);
    }
}
