/*
 * Exports a set of scenarios as an XES event log in XML, one trace per scenario and one event per
 * BEvent. Event names go to concept:name, and payloads are mapped recursively into XES attributes
 * by dataToXAttribute. Script arrays, sets and objects, and Java arrays, maps, lists and sets
 * become nested attribute lists or containers, while other values become string literals.
 * createLog builds a fixed sample log unrelated to the scenarios.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.ScriptableObject;

import torrotro.scenarios.Scenario;

public  class XesEncoder {

    /**
     * Shared XES factory, taken once from the registry default and used by every method here.
     */
    public static XFactory factory = XFactoryRegistry.instance().currentDefault();

    public static void writeEnsemble(Path destination, Set<Scenario> ensemble){
        try (OutputStream bw = newOutputStream(destination);){
            writeEnsemble(bw, ensemble);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }


    /**
     * Builds the whole log in memory and serializes it to the stream, which is left open for the
     * caller to close.
     */
    public static void writeEnsemble(OutputStream oStream, Set<Scenario> ensemble) throws IOException {
        XLog log = factory.createLog();
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());
        // Traces are numbered from 0 in the set's iteration order, for example "Trace number 0",
        // "Trace number 1".
        int count = 0;
        for (Scenario run : ensemble) {
            // Create trace
            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number " + count++);
            for (BEvent bEvent : run.getEvents()) {
                XEvent xEvent = factory.createEvent();
                XAttributeMap attributes = xEvent.getAttributes();
                Object data = bEvent.getData();
                // Map payloads are spread into one attribute per entry, keyed by the entry key's
                // string form.
                if(data instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        String key = entry.getKey().toString();
                        attributes.put(key, dataToXAttribute(key, entry.getValue()));
                    }
                } else if (data != null) {
                    attributes.put("data", dataToXAttribute("data", data));
                }
                XConceptExtension.instance().assignName(xEvent, bEvent.getName());
                trace.add(xEvent);
            }
            log.add(trace);
        }
        new XesXmlSerializer().serialize(log, oStream);
    }

    /**
     * Any existing file is deleted and recreated, so the output always starts empty.
     */
    public static BufferedOutputStream newOutputStream(Path path) throws IOException {
        File file = path.toFile();
        if (file.exists()){
            file.delete();
        }
        file.createNewFile();
         return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Recursively maps a value to an XES attribute named key. NativeArray and NativeSet must be
     * tested before ScriptableObject because both are ScriptableObjects. Numbers are not matched,
     * so they reach the final toString branch as literals.
     */
    private static XAttribute dataToXAttribute(String key, Object data) {
        // Null becomes the literal text "null" rather than an omitted attribute.
        if (data == null) {
            data = "null";
        }
        if (data instanceof String) {
            return factory.createAttributeLiteral(key, (String) data, null);
        }
        if (data instanceof Boolean) {
            return factory.createAttributeBoolean(key, (Boolean) data, null);
        }
        // Elements become child attributes keyed "0", "1", ... in iteration order.
        if (data instanceof NativeArray) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            for (Object element : (NativeArray) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;
        }
        // Sets are converted to Object[] in insertion order and then handled by the array branch.
        if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet) data;
            NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).toArray();
            return dataToXAttribute(key, nativeSetList);
        }
        // Plain script objects become a list whose children are keyed by property id.
        if (data instanceof ScriptableObject) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            ScriptableObject sob = (ScriptableObject) data;
            for (Object id : sob.getIds()) {
                attribute.getAttributes().put(id.toString(), dataToXAttribute(id.toString(), sob.get(id)));
            }
            return attribute;
        }
        if (data instanceof Object[]) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            Object[] array = (Object[]) data;
            for (int i = 0; i < array.length; i++) {
                String elementKey = String.valueOf(i);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, array[i]));
            }
            return attribute;
        }
        // Maps become an attribute container keyed by each key's string form.
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            XAttributeContainer attribute = factory.createAttributeContainer(key, null);
            map.forEach((k, v) -> attribute.getAttributes().put(k.toString(), dataToXAttribute(k.toString(), v)));
            return attribute;
        }
        if (data instanceof List) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            for (Object element : (List<?>) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;
        }
        if (data instanceof Set) {
            Object[] nativeSetList = Arrays.stream(((Set) data).toArray()).toArray();
            return dataToXAttribute(key, nativeSetList);
          }
        // Fallback: for example, the Double 2.5 becomes the literal "2.5".
        return dataToXAttribute(key, data.toString());
    }

    /**
     * Builds a fixed sample log of 3 traces with 10 identical events each, each event carrying
     * attributes "x" (with a nested "test"), "y"=3, a name and a resource.
     */
    public static XLog createLog(){
        XLog log = factory.createLog();
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());
        for(int i = 0; i < 3; i++) {
            // Create trace
            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number "+i);

            for(int j = 0; j < 10; j++) {
                // Create event
                XEvent event = factory.createEvent();
                XAttributeMap attributes = event.getAttributes();
                XAttributeLiteral x = factory.createAttributeLiteral("x", "abcdefg",null);
                attributes.put(x.getKey(),x);
                x.getAttributes().put("test",factory.createAttributeLiteral("test","subsub",null));
                XAttributeDiscrete y = factory.createAttributeDiscrete("y", 3L,null);
                attributes.put(y.getKey(),y );
                // Timestamps are j*10000 milliseconds after the epoch, so events in a trace are 10
                // seconds apart.
                XTimeExtension.instance().assignTimestamp(event, new Date(j*10000));
                XConceptExtension.instance().assignName(event, "myName");
                XOrganizationalExtension.instance().assignResource(event, "myResource");
                trace.add(event);
            }
            log.add(trace);
        }
        return log;
    }
}
