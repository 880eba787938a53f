/*
 * Rebuilds a Scenario from stored event rows. Each row's bEvent text is parsed as JSON and turned
 * into a BEvent within the given JavaScript scope, in list order. Any conversion error aborts the
 * whole trace.
 */
package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.scenarios.Scenario;

public class DbTraceDecoder {

    /**
     * An empty list yields a Scenario with no events. Malformed JSON text raises org.json's
     * unchecked exception rather than a TorrotroException.
     */
    public static Scenario convertToTrace(List<EventSelectionEntry> runEvents, Scriptable scope) throws TorrotroException {
        List<BEvent> events = new ArrayList<>();
        for (EventSelectionEntry event : runEvents) {
            try {
                JSONObject jsonEvt = new JSONObject(event.getbEvent());
                BEvent bEvent = JsonTraceCodecUtils.jsonToEvent(jsonEvt, scope);
                events.add(bEvent);
            } catch (IOException | ClassNotFoundException e) {
                throw new TorrotroException("Event conversion failed: " + e.getMessage());
            }
        }
        return new Scenario(events);
    }
}
