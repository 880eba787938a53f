package torrotro.testbooks;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;

import torrotro.scenarios.Scenario;

/**
 * Utility functions for testbooks
 *
 */
public class TestBookUtils {

    /**
     * Converts {COMBI, field, value} events to the hierarchical structure of maps that contains all the combi updates.
     * @param trace Trace or sub-trace of events to parse
     * @return Map(combi->Map(field->value)) with the requested items that COMBI updated.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> combiToMaps(Scenario trace) {
        Map<String, Map<String, String>> retVal = new HashMap<>();

        // dig out all the COMBIs
        trace.getEvents().stream()
                .filter(e -> e.getData() != null && e.getData() instanceof Map)
                .map(e -> (Map<String, Object>) e.getData())
                .filter(m -> m.containsKey("lib") && m.containsKey("field") && m.containsKey("value"))
                .filter(m -> m.get("lib").toString().equals("COMBI"))
                .forEach(m -> {
                    // Context.toString applies JavaScript string conversion, so script numbers and
                    // values come out in their JS text form.
                    String combiVarName = Context.toString(m.get("combi"));
                    String fieldName = Context.toString(m.get("field"));
                    String value = Context.toString(m.get("value"));
                    // Events for the same combi share one inner map. A later event for the same
                    // field overwrites the earlier value, so the last one in trace order wins.
                    if (!retVal.containsKey(combiVarName)) {
                        retVal.put(combiVarName, new HashMap<>());
                    }
                    retVal.get(combiVarName).put(fieldName, value);
                });

        return retVal;
    }

}
