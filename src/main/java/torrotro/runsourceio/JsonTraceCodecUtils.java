/*
 * Converts behavioral-program events and their JavaScript or Java payloads to JSON and back, and
 * serializes Rhino objects to Base64 text. Events go out through eventToJson, which delegates
 * payloads to the recursive dataToJson, and come back through jsonToEvent, whose "class" key picks
 * the target type. A second, streaming path (writeBPObject and its private add helpers) writes the
 * same kinds of values to a Gson JsonWriter, recursing through arrays and objects. Script
 * evaluation goes through short-lived Rhino contexts that are closed before results are returned.
 */
package torrotro.runsourceio;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.ComposableEventSet;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.JsEventSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.serialize.ScriptableInputStream;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

import torrotro.Main;
import torrotro.bprogram.eventsets.AnyNamed;
import torrotro.util.JsonObjectComparator;

/**
 * Contains utility functions to serialize/deserialize Json traces
 *
 */
public class JsonTraceCodecUtils {

    /**
     * Serializes any value with the script engine's own JSON.stringify, so Rhino objects come out
     * as JavaScript would print them; the value is bound to the script variable "obj".
     */
    public static String getJsonUsingJavascript(Object object) {
        String code = "JSON.stringify(obj);";
        HashMap<String, Object> objects = new HashMap<>();
        objects.put("obj", object);
        Object eventJson = getJavaScriptObject(objects, code);
        return eventJson.toString();
    }

    /**
     * Each map entry becomes a variable of that name in a fresh BPjs sub-scope, then the code is
     * evaluated there. For example, {"obj": x} with "JSON.stringify(obj);" returns x's JSON text.
     * The context is closed on exit, and the result is returned after that.
     */
    public static Object getJavaScriptObject(Map<String, Object> objects, String code) {
        Object retVal;
        try (Context context = BPjs.enterRhinoContext()) {
            Scriptable scope = BPjs.makeBPjsSubScope();
            objects.forEach((key, val) -> scope.put(key, scope, val));
            retVal = context.evaluateString(scope, code, "", 0, null);
        }
        return retVal;
    }

    /**
     * Inverse of eventToJson: rebuilds an event from its JSON, using the given scope for script
     * payloads through BEventDeserializer.
     */
    public static BEvent jsonToEvent(JSONObject jsonEvt, Scriptable scope)
            throws ClassNotFoundException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Properties that the target class does not map are skipped instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule simpleModule = new SimpleModule("d", Version.unknownVersion());
        BEventDeserializer bEventDeserializer= new BEventDeserializer(scope);
        simpleModule.addDeserializer(BEvent.class,bEventDeserializer);
        mapper.registerModule(simpleModule);
        // Without a "class" key the plain BEvent type is used. The class is looked up without
        // being initialised, so its static code does not run before the type check below.
        Class<?> targetClass=jsonEvt.has("class")? Class.forName(jsonEvt.getString("class"), false, JsonTraceCodecUtils.class.getClassLoader()): BEvent.class;
        // Only BEvent and its subclasses are accepted; any other named class is reported as
        // ClassNotFoundException.
        if (!BEvent.class.isAssignableFrom(targetClass)) {
            throw new ClassNotFoundException("Not an event class: " + targetClass.getName());
        }
        return (BEvent) mapper.readValue(jsonEvt.toString(), targetClass);
    }

    /**
     * Writes one JSON value for any payload, dispatching on runtime type; arrays, sets and objects
     * call back into this method for each element. A null value, or one whose text is "{none}",
     * becomes JSON null. Numbers other than Double and all unlisted types are written as their
     * toString string. Write errors are logged, not rethrown.
     */
    public static void writeBPObject(JsonWriter writer, Object o) {
        try {
            if (o == null || o.toString().equals("{none}")) {
                writer.nullValue();
                return;
            }

            if (o instanceof String) {
                writer.value((String) o);
            } else if (o instanceof Double) {
                writer.value((Double) o);
            } else if (o instanceof Boolean) {
                writer.value((Boolean) o);
            } else if (o instanceof NativeObject) {
                addNativeObject(writer, (NativeObject) o);
            } else if (o instanceof NativeArray) {
                addNativeArray(writer, (NativeArray) o);
            } else if (o instanceof NativeSet) {
                addNativeArray(writer,
                        nativeSetToArray((NativeSet) o));
            } else if (o instanceof JsEventSet) {
                addJsEventSet(writer, (JsEventSet) o);
            } else if (o instanceof ComposableEventSet) {
                addComposableEventSet(writer, (ComposableEventSet) o);
            } else if (o instanceof AnyNamed) {
                addAnyNamed(writer, (AnyNamed) o);
            } else if (o instanceof BEvent) {
                addBEventObject(writer, (BEvent) o);
            } else {
                // Fallback for every type not matched above, for example an Integer 5 is written
                // as the string "5".
                writer.value(o.toString());
            }
        } catch (IOException e) {
            Main.log.error("Failed to write object: " + o).logError(e);
        }
    }

    /**
     * Written as an object with the class name and the set's toString text; its members are not
     * expanded.
     */
    private static void addComposableEventSet(JsonWriter writer, ComposableEventSet composableEventSet) throws IOException {
        writer.beginObject();
        writer.name("class").value(composableEventSet.getClass().getCanonicalName());
        writer.name("data").value(composableEventSet.toString());
        writer.endObject();
    }

    /**
     * The predicate is stored as the JSON text produced by JSON.stringify, embedded as a string
     * value.
     */
    private static void addJsEventSet(JsonWriter writer, JsEventSet jsEventSet) throws IOException {
        writer.beginObject();
        writer.name("class").value(jsEventSet.getClass().getCanonicalName());
        writer.name("name").value(jsEventSet.getName());
        writer.name("predicate").value(getJsonUsingJavascript(jsEventSet.getPredicate()));
        writer.endObject();

    }

    /**
     * Elements are visited in index-id order and each is written through writeBPObject, so nested
     * arrays and objects recurse.
     */
    private static void addNativeArray(JsonWriter writer, NativeArray nativeArray) throws IOException {
        writer.beginArray();
        nativeArray.getIndexIds().stream()
                .map(nativeArray::get)
                .forEach(item -> writeBPObject(writer, item));
        writer.endArray();
    }

    private static void addAnyNamed(JsonWriter writer, AnyNamed anyNamed) throws IOException {
        writer.beginObject();
        writer.name("class").value(anyNamed.getClass().getCanonicalName());
        writer.name("name").value(anyNamed.getName());
        writer.endObject();
    }

    /**
     * Each property name is written before its value; a failure on one entry is logged and the
     * loop continues with the next entry.
     */
    private static void addNativeObject(JsonWriter writer, NativeObject nativeObject) throws IOException {
        writer.beginObject();
        nativeObject.entrySet()
                .stream()
                .forEach(entry -> {
                    try {
                        writer.name(entry.getKey().toString());
                        writeBPObject(writer, entry.getValue());
                    } catch (IOException e) {
                        Main.log.error("Failed to write nativeObject: " + nativeObject).logError(e);
                    }
                });
        writer.endObject();
    }

    /**
     * The payload is written under "data" after "class" and "name", recursing through
     * writeBPObject.
     */
    private static void addBEventObject(JsonWriter writer, BEvent bEvent) throws IOException {
        writer.beginObject();
        writer.name("class").value(bEvent.getClass().getCanonicalName());
        writer.name("name").value(bEvent.getName());
        Object data = bEvent.getData();
        writer.name("data");
        writeBPObject(writer, data);
        writer.endObject();
    }

    /**
     * Plain BEvent instances with script data keep only "name" and "data". Other events are turned
     * into a JSONObject from their bean getters, with "dataField" removed so "data" is not
     * duplicated. Any subclass also gets its "class" name, which jsonToEvent uses to choose the
     * type to rebuild.
     */
    public static JSONObject eventToJson(BEvent bEvent, Scriptable scope) {
        JSONObject jsonObject;
        if (isOriginalBEvent(bEvent)) {
            jsonObject = new JSONObject();
            jsonObject.put("name", bEvent.getName());
        } else {
            jsonObject = new JSONObject(bEvent);
            jsonObject.remove("dataField");
        }
        jsonObject.put("data", dataToJson(bEvent.getData(), scope));
        if(! bEvent.getClass().equals(BEvent.class)) {
            jsonObject.put("class", bEvent.getClass().getName());
        }
        return jsonObject;
    }

    /**
     * True only for the exact BEvent class whose data is a Scriptable; subclasses and Java data
     * take the bean-copy path.
     */
    private static boolean isOriginalBEvent(BEvent bEvent) {
        return bEvent.getClass().getName().equals(BEvent.class.getName()) &&
                (bEvent.getData() instanceof Scriptable);
    }

    /**
     * Recursively turns a payload into values that org.json accepts. Branch order matters:
     * NativeArray, NativeSet, NativeObject and NativeFunction are all ScriptableObjects, so they
     * must be tested before the generic ScriptableObject case.
     */
    public static Object dataToJson(Object data, Scriptable scope) {
        // JSONObject.NULL is used so the key is still present in the output object.
        if (data == null) return JSONObject.NULL;
        if (data instanceof String) return data;
        if (data instanceof ConsString) return data.toString();
        if (data instanceof Boolean) return data;
        if (data instanceof Number) return data;
        // Index ids keep array order, for example [1,"a"] becomes a JSONArray with 1 and "a".
        if (data instanceof NativeArray) {
            NativeArray arr = (NativeArray) data;
            return new JSONArray(arr.getIndexIds().stream()
                    .map(arr::get)
                    .map(item -> dataToJson(item, scope)).collect(Collectors.toList()));
        }
        // Elements are sorted with JsonObjectComparator before conversion, so output order does
        // not follow insertion order.
        if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet) data;
            NativeArray nativeArray = nativeSetToArray(ns);
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).sorted(new JsonObjectComparator())
                    .map(item -> dataToJson(item, scope)).toArray();
            return new JSONArray(nativeSetList);
        }
        if (data instanceof NativeObject) {
            NativeObject no = (NativeObject) data;
            JSONObject out = new JSONObject();
            Arrays.stream(no.getIds()).forEach(id -> {
                out.put(id.toString(), dataToJson(no.get(id), scope));
            });
            return out;
        }
        // Functions cannot be written as plain JSON, so they are stored as a "class" and "object"
        // pair holding the Base64 from serializeBase64. This needs the bp scope, and fails without
        // it.
        if (data instanceof NativeFunction) {
            if(scope == null) {
                throw new RuntimeException("Missing bp scope, Please contact Acme.");
            }
            NativeFunction nativeFunction = (NativeFunction) data;
            String nativeFunctionBase64 = serializeBase64(nativeFunction, scope);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("class", nativeFunction.getClass().getCanonicalName());
            jsonObject.put("object",nativeFunctionBase64);
            return jsonObject;
        }
        // Any other script object, for example a Java-backed scriptable, is expanded by its ids
        // like a plain object.
        if (data instanceof ScriptableObject) {
            ScriptableObject sob = (ScriptableObject) data;
            JSONObject out = new JSONObject();
            Arrays.stream(sob.getIds()).forEach(id -> {
                out.put(id.toString(), dataToJson(sob.get(id), scope));
            });
            return out;
        }
        if (data instanceof Object[]) {
            Object[] objArr = (Object[]) data;
            objArr = Arrays.stream(objArr).map(item -> dataToJson(item, scope)).toArray();
            return new JSONArray(objArr);
        }

        if (data instanceof Map) {
            Map<?, ?> mp = (Map<?, ?>) data;
            JSONObject out = new JSONObject();
            mp.forEach((k, v) -> {
                out.put(k.toString(), dataToJson(v, scope));
            });
            return out;
        }
        if (data instanceof List) {
            List<?> items = (List<?>) data;
            return new JSONArray(items.stream().map(item -> dataToJson(item, scope)).collect(Collectors.toList()));
        }
        // Java sets are sorted after conversion, unlike NativeSet, which is sorted before.
        if (data instanceof  Set) {
            Set<?> items = (Set<?>) data;
            List<Object> list = items.stream().map(item -> dataToJson(item, scope))
                    .sorted(new JsonObjectComparator())
                    .collect(Collectors.toList());
            return new JSONArray(list);
        }
        // Any unmatched type ends as its string form.
        return data.toString();
    }

    /**
     * Copies the set's elements into a new script array by running a forEach script in a separate
     * plain Rhino context. JavaScript Sets iterate in insertion order, so the array keeps that
     * order.
     */
    public static NativeArray nativeSetToArray(NativeSet ns) {
        String code = "const arr=[]; ns.forEach(e=>arr.push(e)); arr";
        NativeArray resultObj;
        try (Context curCtx = Context.enter()) {
            // The version is set before evaluation because the script uses const and
            // arrow-function syntax.
            curCtx.setLanguageVersion(200);
            ImporterTopLevel importer = new ImporterTopLevel(curCtx);
            Scriptable tlScope = curCtx.initStandardObjects(importer);
            tlScope.put("ns", tlScope, ns);
            resultObj = (NativeArray) curCtx.evaluateString(tlScope, code, "", 1, null);
        }
        return resultObj;
    }

    /**
     * Writes the object with Rhino's ScriptableOutputStream against the given scope and returns
     * the bytes as standard Base64.
     */
    public static String serializeBase64(ScriptableObject obj, Scriptable scope) {
        byte[] result;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ScriptableOutputStream outs = new ScriptableOutputStream(bytes, scope);) {
            outs.writeObject(obj);
            // Flushing before toByteArray makes sure buffered object data is included in the
            // result.
            outs.flush();
            result = bytes.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("IO exception serializing a object. Error message: " + ex.getMessage(), ex);
        }
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Inverse of serializeBase64; decoding or read failures are rethrown as RuntimeException.
     */
    public static ScriptableObject deserializeBase64(String object, Scriptable scope) {
        byte[] bytes = Base64.getDecoder().decode(object);
        try (ScriptableInputStream in = new ScriptableInputStream(new ByteArrayInputStream(bytes), scope)) {
            // The filter admits only classes matching the listed package patterns; the trailing
            // "!*" rejects every other class during readObject.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "org.mozilla.javascript.**;il.ac.bgu.cs.bp.bpjs.**;torrotro.**;java.lang.*;java.util.**;java.math.*;!*"));
            return (ScriptableObject) in.readObject();
        } catch (ClassNotFoundException | IOException ex) {
            throw new RuntimeException("Error reading a serialized object: " + ex.getMessage(), ex);
        }
    }
    /**
     * Each list key and list value becomes its JSON-array text, giving a string-to-string object.
     * For example, {["a","b"]: ["c"]} becomes {"[\"a\",\"b\"]":"[\"c\"]"}.
     */
    public static String mapToJson(Map<List<String>, List<String>> map){
        Map<String, String> jsonMap=map.entrySet().stream().collect(Collectors.toMap(k->new JSONArray(k.getKey()).toString(),
                                                v->new JSONArray(v.getValue()).toString()));
        return  new JSONObject(jsonMap).toString();
    }

    /**
     * Reverses mapToJson by parsing the outer object, then parsing each key and value string back
     * into a list. Malformed input raises RuntimeException wrapping the IOException.
     */
    public static Map<List<String>,List<String>> jsonToMap(String json){
        Map<List<String>,List<String>> map=new HashMap<>();
        // A null input gives an empty mutable map rather than an error.
        if(json==null) return map;
        ObjectMapper objectMapper= new ObjectMapper();
        try {
           Map<String,String> tempMap= objectMapper.readValue(json, new TypeReference<Map<String, String>>(){});
           for(String k:tempMap.keySet()){
               List<String> key = objectMapper.readValue(k, new TypeReference<List<String>>(){});
               List<String> value = objectMapper.readValue(tempMap.get(k), new TypeReference<List<String>>(){});
               map.put(key,value);
           }
           return map;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
