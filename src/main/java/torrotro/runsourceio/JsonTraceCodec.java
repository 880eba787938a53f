/*
 * Reads and writes test suites as JSON: an outer array of scenarios, each an array of event
 * objects. Decoding turns each event object into a BEvent through JsonTraceCodecUtils using the
 * held scope, and encoding does the reverse inside a Rhino context. Companion static and instance
 * methods read and write the same layout as raw JSON objects; the read side collects scenarios
 * into a set so identical traces collapse. Path overloads open the file and delegate to the reader
 * or writer versions, turning I/O failures into TorrotroException or UncheckedIOException.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.scenarios.Scenario;
import torrotro.util.EquialiableJsonObject;

public class JsonTraceCodec {
    /**
     * Null when built by the no-argument factory; passed unchanged to every event conversion.
     */
    Scriptable scope;

    private JsonTraceCodec(Scriptable scope) {
        this.scope = scope;
    }

    public static JsonTraceCodec getJsonTraceCodec(Scriptable scope) {
        return new JsonTraceCodec(scope);
    }

    public static JsonTraceCodec getJsonTraceCodec() {
        return new JsonTraceCodec(null);
    }

    /**
     * Reads the whole input into memory; each outer element must be an array of JSON objects, or
     * org.json throws JSONException. Scenario and event order are kept, and an empty outer array
     * gives an empty list.
     */
    public List<Scenario> decode(BufferedReader reader) throws IOException, ClassNotFoundException {
        JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
        ArrayList<Scenario> suite = new ArrayList<>();
        for (int i = 0; i < jsonSuite.length(); i++) {
            LinkedList<BEvent> test = new LinkedList<>();
            JSONArray jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j < jsonTest.length(); j++) {
                JSONObject jsonEvent = jsonTest.getJSONObject(j);
                test.add(JsonTraceCodecUtils.jsonToEvent(jsonEvent, scope));
            }
            suite.add(new Scenario(test));
        }
        return suite;
    }

    /**
     * NoSuchFileException and AccessDeniedException are IOException subclasses, so they are caught
     * first to get path-specific messages; the ClassNotFoundException case reports the path
     * without attaching the cause.
     */
    public List<Scenario> decode(Path path) throws TorrotroException {
        try (BufferedReader br = Files.newBufferedReader(path)) {
            return decode(br);
        } catch (NoSuchFileException e) {
            throw new TorrotroException("Path does not exist: " + path.toAbsolutePath(), e);
        } catch (AccessDeniedException e) {
            throw new TorrotroException("Access denied for this file: " + path.toAbsolutePath(), e);
        } catch (IOException ex) {
            throw new TorrotroException("Error reading file: " + ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            throw new TorrotroException("Corrupted run source file: " + path.toAbsolutePath());
        }
    }

    /**
     * The IOException is wrapped as unchecked, so callers need not declare it.
     */
    public void encode(Path destination, Iterable<Scenario> ensemble) {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            encode(bw, ensemble);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Closing the Gson JsonWriter also closes the given writer. Output has the form [[event,
     * event], [event]], one inner array per scenario.
     */
    public void encode(BufferedWriter bw, Iterable<Scenario> ensemble) throws IOException {
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray();
            for (Scenario trace : ensemble) {
                encodeTrace(jsonWriter, trace);
            }
            jsonWriter.endArray();
        }
    }

    public void encodeTrace(JsonWriter jsonWriter, Scenario trace) throws IOException {
        List<BEvent> traceEventsList = trace.getEvents();
        // A Rhino context is entered for this trace's conversions and closed by
        // try-with-resources; on a write failure the trace's events are logged and the exception
        // rethrown.
        try (Context context = BPjs.enterRhinoContext()) {
            jsonWriter.beginArray();
            for (BEvent bEvent : traceEventsList) {
                // jsonValue inserts the already-serialized event text as-is, without re-escaping
                // it.
                jsonWriter.jsonValue(JsonTraceCodecUtils.eventToJson(bEvent, scope).toString());
            }
            jsonWriter.endArray();
        } catch (IOException e) {
            Main.log.error("Failed to write Array to json: " + traceEventsList.stream().map(Object::toString).collect(Collectors.joining(", ")));
            throw e;
        }
    }

    /**
     * Static, since raw JSON reading needs no scope.
     */
    public static Set<List<EquialiableJsonObject>> getJsonEvents(Path path) {
        try (BufferedReader br = Files.newBufferedReader(path)) {
            return getJsonEvents(br);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static Set<List<EquialiableJsonObject>> getJsonEvents(BufferedReader reader) throws IOException {
        JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
        // A HashSet drops scenario order and merges scenarios whose lists compare equal under
        // LinkedList equality of EquialiableJsonObject elements, so two identical traces yield one
        // entry.
        Set<List<EquialiableJsonObject>> suite = new HashSet<>();
        for (int i = 0; i < jsonSuite.length(); i++) {
            LinkedList<EquialiableJsonObject> test = new LinkedList<>();
            JSONArray jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j < jsonTest.length(); j++) {
                JSONObject jsonEvent = jsonTest.getJSONObject(j);
                test.add(new EquialiableJsonObject(jsonEvent));
            }
            suite.add(test);
        }
        return suite;
    }

    public void writeJsonEvents(Path destination, Iterable<List<? extends JSONObject>> ensemble) {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            writeJsonEvents(bw, ensemble);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void writeJsonEvents(BufferedWriter bw, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray();
            // The lambda cannot throw the checked IOException, so it logs the trace and rethrows
            // it as UncheckedIOException, which leaves forEach and the outer try.
            ensemble.forEach(trace -> {
                try {
                    jsonWriter.beginArray();
                    // The Rhino context is entered and closed once per trace around writing its
                    // events.
                    try (Context context = BPjs.enterRhinoContext()) {
                        for (JSONObject bEvent : trace) {
                            jsonWriter.jsonValue(bEvent.toString());
                        }
                    }
                    jsonWriter.endArray();
                } catch (IOException e) {
                    Main.log.error("Failed to write Array to json: " + trace.stream().map(Object::toString).collect(Collectors.joining(", ")));
                    throw new UncheckedIOException(e);
                }
            });
            jsonWriter.endArray();
        }
    }
}
